package callback;

import tasks.ResultTask;

/**
 * Named source that lists ids asynchronously and accepts listener registration.
 */
public interface Source {
    String getName();

    ResultTask<String> listIds();

    void register(Listener listener);

    interface Listener {
    }
}
