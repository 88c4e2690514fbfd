package app.flags.data;

/**
 * Common base of the typed flag readers.
 */
public abstract class FlagDataBase<T> {
}
