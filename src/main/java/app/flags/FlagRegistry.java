/*
 * Holds one process-wide FlagStore, created when the class is initialized and handed out by
 * getStore under the class lock. Building the registry also creates a FlagInitializer, whose
 * instance is not kept.
 */
package app.flags;

public final class FlagRegistry {
    private static FlagRegistry instance;

    private final FlagStore store;

    static {
        FlagRegistry registry = new FlagRegistry();
        synchronized (FlagRegistry.class) {
            instance = registry;
        }
    }

    private FlagRegistry() {
        store = new FlagStore();
        new FlagInitializer();
    }

    public static FlagStore getStore() {
        return (getInstance().store);
    }

    private static FlagRegistry getInstance() {
        synchronized (FlagRegistry.class) {
            return (instance);
        }
    }

}
