package runtime;

/**
 * What is stored with an event so that its sending can be finished later.
 */
public interface Completion {
}
