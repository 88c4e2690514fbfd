package events;

/**
 * A published value, handed to each subscriber of its type.
 */
public final class Event<T> {
    private final T payload;

    public Event(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }
}
