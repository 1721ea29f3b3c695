/*
 * Stand-in for the device's messaging-token service (Google Play services and Google's servers,
 * which these machines lack), as a Robolectric shadow of FirebaseMessaging's token call; every
 * Robolectric run of the project uses it (src/test/resources/robolectric.properties). The rest of
 * firebase-messaging is the served library. Like the real service it hands out one token per
 * installation: made when first asked, kept in the app's data and the same on later calls.
 */
package standin;

import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    @Implementation
    protected Task<String> getToken() {
        synchronized (ShadowFirebaseMessaging.class) {
            SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("standin_messaging_token", 0);
            String token = store.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                store.edit().putString("token", token).commit();
            }
            return Tasks.forResult(token);
        }
    }
}
