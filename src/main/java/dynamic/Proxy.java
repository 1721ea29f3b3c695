/*
 * Wraps a remote IBinder as an IObjectWrapper, tagged with the same descriptor that Stub uses.
 */
package dynamic;

import android.os.IBinder;

import ipc.ProxyBase;

public final class Proxy extends ProxyBase implements IObjectWrapper {
    Proxy(IBinder remote) {
        super(remote, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
