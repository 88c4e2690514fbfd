package installations;

import com.google.firebase.installations.g_2;

import com.google.android.gms.tasks.Task;

/**
 * Both calls return a ResultTask rather than the value itself.
 */
public interface InstallationsApi {
    Task<String> getId();

    Task<g_2> getToken(boolean forceRefresh);

}
