/*
 * Describes a named source that lists string IDs asynchronously and takes listeners.
 */
package callback;

import com.google.android.gms.tasks.Task;

public interface Source {
    String getName();

    Task<String> listIds();

    void register(Listener listener);

    interface Listener {
    }
}
