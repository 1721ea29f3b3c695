/*
 * Binder interface identified by a fixed descriptor string that Stub and Proxy share. The nested
 * Stub turns an IBinder into an IObjectWrapper: if the binder's local interface already implements
 * IObjectWrapper, that object is returned as is, and otherwise the binder is wrapped in a Proxy.
 */
package dynamic;

import android.os.IBinder;
import android.os.IInterface;

import androidx.annotation.NonNull;

import ipc.StubBase;

public interface IObjectWrapper extends IInterface {
    abstract class Stub extends StubBase implements IObjectWrapper {
        @NonNull
        public static IObjectWrapper fromBinder(@NonNull IBinder binder) {
            // A null binder gives null here.
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
                return iInterface instanceof IObjectWrapper ? (IObjectWrapper) iInterface : new Proxy(binder);
            }
        }

        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }
    }
}
