package runtime;

/**
 * An event to send, addressed to a transport backend by name.
 */
public final class Event {
    private final String transportName;

    public Event(String transportName) {
        this.transportName = transportName;
    }

    public String getTransportName() {
        return transportName;
    }
}
