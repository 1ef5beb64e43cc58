/*
 * Keeps a bound Android service and a client callback paired across reconnects. init must supply a
 * Context before connect or disconnect do anything. connect binds with the intent from
 * getServiceIntent, and the shared ServiceConnection converts the returned binder with
 * asInterface, marks the binding connected and re-registers the stored callback. mService is the
 * live interface and becomes null when the remote process dies, while connected tracks only
 * whether a binding is held.
 */
package com.gs.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

public abstract class BaseServiceCallback<T extends IInterface, C extends IInterface> implements IBinderService {

    private static final String TAG = "BaseServiceCallback";
    protected T mService;

    private boolean connected = false;

    C callback;

    private Context context = null;

    public void init(final Context context) {
        this.context = context;
        connected = false;
    }

    @Override
    public void connect() {
        if (context == null) {
            Log.w(TAG, "connect: the Api has not been added " + getClass().getSimpleName());
            return;
        }
        // An existing binding is released first, so each connect call starts a fresh bind.
        if (connected) {
            context.unbindService(serviceConnection);
        }
        Intent intent = getServiceIntent();
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void disconnect() {
        if (context == null) {
            Log.w(TAG, "connect: the Api has not been added " + getClass().getSimpleName());
            return;
        }
        if (connected) {
            context.unbindService(serviceConnection);
            // unbindService does not trigger onServiceDisconnected, so clear the flag here
            connected = false;
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = asInterface(service);
            if (mService == null) {
                connected = false;
                Log.i(TAG, "onServiceConnected mService == null");
            } else {
                connected = true;
                Log.i(TAG, "onServiceConnected mService != null");
                // A callback stored before the service arrives, or before a reconnect, is
                // registered here each time the binding comes up.
                if (callback != null) {
                    registerCallback(callback);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            // The binding stays registered until disconnect() unbinds it, so connected is kept.
            mService = null;
        }
    };

    public abstract void registerCallback(C callback);

    public abstract void unregisterCallback(IInterface callback);

    protected abstract T asInterface(IBinder service);

    /**
     * Returns false without waiting, because connect only starts an asynchronous bind; the caller
     * must retry after onServiceConnected has set mService.
     */
    protected boolean callServiceConnected() throws RemoteException {
        if (mService == null) {
            Log.w(TAG, "no call service found ! start registering ! please try again !");
            connect();
            return false;
        }
        return true;
    }

}
