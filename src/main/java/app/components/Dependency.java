package app.components;

/**
 * A component's need for one instance, or for the set of all instances, of a type.
 */
public final class Dependency {
    final Class<?> type;
    final boolean set;

    private Dependency(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    public static Dependency required(Class<?> type) {
        return new Dependency(type, false);
    }

    public static Dependency requiredSet(Class<?> type) {
        return new Dependency(type, true);
    }
}
