package backends;

public interface BackendRegistry {
    /**
     * Returns null when no backend is registered under the name.
     */
    Backend get(String transportName);
}
