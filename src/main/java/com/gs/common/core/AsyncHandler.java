/*
 * Polls the remote manager on ServiceManager's background looper and turns its readiness into the
 * shared connection state. A detect message repeats every 250 ms until isReady is true and then
 * sets the subject to true. A death message sets the subject to false and restarts polling.
 */
package com.gs.common.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class AsyncHandler extends Handler {

    private static final String TAG = "AsyncHandler";

    public static final int MSG_CONNECTION_DETECT = 100;
    public static final int MSG_CONNECTION_DEATH = 101;

    private static final long DELAY_MILLIS = 250L;

    public AsyncHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CONNECTION_DETECT:
                Log.i(TAG, "Connection detect");
                if (!ServiceManager.get().isReady()) {
                    sendEmptyMessageDelayed(MSG_CONNECTION_DETECT, DELAY_MILLIS);
                } else {
                    ServiceManager.get().getConnectionSubject().set(true);
                }
                break;
            case MSG_CONNECTION_DEATH:
                Log.i(TAG, "on Connection death");
                ServiceManager.get().getConnectionSubject().set(false);

                // Pending detect messages are removed first, so only one polling chain runs after
                // a death.
                removeMessages(MSG_CONNECTION_DETECT);
                sendEmptyMessageDelayed(MSG_CONNECTION_DETECT, DELAY_MILLIS);
                break;
            default:
                break;
        }
    }
}
