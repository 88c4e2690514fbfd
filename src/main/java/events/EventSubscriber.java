package events;

import java.util.concurrent.Executor;

public interface EventSubscriber {
    /**
     * The handler runs on the executor for each event of the type published afterwards.
     */
    <T> void subscribe(Class<T> type, Executor executor, EventHandler<T> handler);
}
