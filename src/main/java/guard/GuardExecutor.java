package guard;

/**
 * Runs sections one at a time on the calling thread; a section's exception reaches the caller.
 */
public class GuardExecutor {
    public interface Section<T> {
        T execute();
    }

    public synchronized <T> T run(Section<T> section) {
        return section.execute();
    }
}
