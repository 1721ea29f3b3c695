package installations;

import androidx.annotation.NonNull;

import com.google.firebase.installations.InstallationTokenResult;

import tasks.Deferred;

public interface IdProvider {
    @NonNull
    Deferred<String> getId();

    @NonNull
    Deferred<InstallationTokenResult> getToken(boolean forceRefresh);
}
