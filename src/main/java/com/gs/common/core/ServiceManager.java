/*
 * Acts as the process-wide client of the remote manager binder. It fetches that binder from
 * android.os.ServiceManager by reflection, caches it as remoteManager, and forwards getService and
 * isReady to it, answering null or false while it is unavailable. A background handler thread runs
 * AsyncHandler, which init starts polling. When the remote binder dies, the cache is cleared, API
 * managers that implement IDeathCallback are told, and a death message goes first in the handler
 * queue so the connection state drops and polling restarts.
 */
package com.gs.common.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.gs.common.client.ApiClient;
import com.gs.common.death.IDeathCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 加载GS服务，获取API和观察者对象
 */
public class ServiceManager extends IServiceManager.Stub {
    private static final String TAG = "ServiceManager";

    private IServiceManager remoteManager = null;//远程服务对象
    private HandlerThread handlerThread = null;
    private Handler syncHandler = null;//用来处理消息的加载
    private ConnectionSubject connectionSubject;

    private static ServiceManager instance = new ServiceManager();

    private ServiceManager() {
    }

    public static ServiceManager get() {
        return instance;
    }

    public void init() {
        Log.i(TAG, "init");
        getSyncHandler().obtainMessage(AsyncHandler.MSG_CONNECTION_DETECT).sendToTarget();
    }

    /**
     * Creates the thread and its handler on first use, so the looper exists before AsyncHandler is
     * built.
     */
    public Handler getSyncHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("connect_service");
            handlerThread.start();
        }
        if (syncHandler == null) {
            syncHandler = new AsyncHandler(handlerThread.getLooper());
        }
        return syncHandler;
    }

    public ConnectionSubject getConnectionSubject() {
        if (connectionSubject == null) {
            connectionSubject = new ConnectionSubject();
        }
        return connectionSubject;
    }

    /**
     * Names looked up through ApiClient.getApi when the remote binder dies, to reach managers that
     * need a death notice.
     */
    private static String[] apiSimpleNames = {
            "BaseLineApi",
            "CallLogApi",
            "BaseContactsApi",
            "DbusApi",
            "AudioRouteApi",
            "CallToneApi",
            "CallSettingApi",
            "SettingPhoneApi",
            "BaseAccountApi",
            "BaseCallApi",
            "LDAPContactsApi"
    };

    //获取远程服务对象
    private IServiceManager getRemoteManager() {
        // If the lookup returns null or fails, nothing is cached and the next call tries again.
        if (remoteManager == null) {
            try {
                Class<?> cls = Class.forName("android.os.ServiceManager");
                Method method = cls.getMethod("getService", String.class);
                final IBinder binder = (IBinder) method.invoke(null, AppContext.GS_SERVICES);
                // Registering for death here means a lost binder clears the cache, so the
                // following call resolves a fresh one.
                linkDeathRecipient(binder);
                remoteManager = IServiceManager.Stub.asInterface(binder);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return remoteManager;
    }

    //获取服务
    @Override
    public IBinder getService(String name) {
        IServiceManager serviceManager = getRemoteManager();
        if (serviceManager != null) {
            try {
                return serviceManager.getService(name);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public boolean isReady() {
        IServiceManager serviceManager = getRemoteManager();
        if (serviceManager != null) {
            try {
                return serviceManager.isReady();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    //监听服务死亡
    private void linkDeathRecipient(final IBinder binder) {
        if (binder == null) {
            return;
        }
        final IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                onBinderDied();
            }
        };

        IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                // The wrapper unlinks itself before forwarding, so each link reports one death.
                binder.unlinkToDeath(this, 0);
                recipient.binderDied();
            }
        };

        try {
            binder.linkToDeath(deathRecipient, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //当服务死亡时调用
    private void onBinderDied() {
        Log.d(TAG, "doBinderDied");
        remoteManager = null;

        for (String name : apiSimpleNames) {
            IDeathCallback callback;
            try {
                // Any failure, such as a name not added to the builder or no built client yet,
                // leaves the callback null and the name is skipped.
                callback = (IDeathCallback) ApiClient.getInstance().getApi(name);
            } catch (Exception e) {
                callback = null;
            }
            if (callback != null) {
                callback.onServiceDied();
            }
        }

        Message msg = getSyncHandler().obtainMessage(AsyncHandler.MSG_CONNECTION_DEATH);
        // Putting the death message first lets AsyncHandler mark the connection down before any
        // queued detect message runs.
        getSyncHandler().sendMessageAtFrontOfQueue(msg);
    }
}
