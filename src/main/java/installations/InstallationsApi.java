package installations;

import com.google.firebase.installations.g_2;

import tasks.ResultTask;

/**
 * Both calls return a ResultTask rather than the value itself.
 */
public interface InstallationsApi {
    ResultTask<String> getId();

    ResultTask<g_2> getToken(boolean forceRefresh);

}
