/*
 * Declares asynchronous access to an installation id and to its token, with an option to force a
 * token refresh.
 */
package installations;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

public interface IdProvider {
    @NonNull
    Task<String> getId();

    @NonNull
    Task<InstallationTokenResult> getToken(boolean forceRefresh);
}
