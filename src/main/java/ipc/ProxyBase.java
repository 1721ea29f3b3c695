package ipc;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Remote side of a Binder interface: holds the remote binder and its interface descriptor.
 */
public class ProxyBase implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected ProxyBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
