/*
 * Declares asynchronous lookups of an installation ID and an installation token, both returned as
 * Tasks.
 */
package installations;

import com.google.firebase.installations.InstallationTokenResult;

import com.google.android.gms.tasks.Task;

public interface InstallationsApi {
    Task<String> getId();

    Task<InstallationTokenResult> getToken(boolean forceRefresh);

}
