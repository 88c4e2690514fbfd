/*
 * Deprecated base for typed flags that keep a fixed value and register themselves with the shared
 * FlagStore as they are constructed. Only a Boolean variant is defined, and the ord and key
 * arguments are accepted but not stored.
 */
package app.flags;

@Deprecated
public abstract class FlagValue<T> {
    private final T value;

    private FlagValue(int ord, String key, T value) {
        this.value = value;
        FlagRegistry.getStore().register(this);
    }

    @Deprecated
    public static BooleanFlagValue createBooleanFlag(int ord, String key, Boolean value) {
        return (new BooleanFlagValue(ord, key, value));
    }

    @Deprecated
    public static class BooleanFlagValue extends FlagValue<Boolean> {
        public BooleanFlagValue(int ord, String string, Boolean bool) {
            super(ord, string, bool);
        }
    }

} // End of class
