package validation;

/**
 * Published when data collection is switched on or off.
 */
public final class DataCollectionEvent {
    public final boolean enabled;

    public DataCollectionEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
