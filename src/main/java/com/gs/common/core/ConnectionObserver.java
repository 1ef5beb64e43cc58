/*
 * Adapts a java.util.Observer to IConnectionObserver: each update reads the boolean state of the
 * ConnectionSubject that fired and calls onServiceConnected for true or onServiceDisconnected for
 * false.
 */
package com.gs.common.core;

import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public class ConnectionObserver implements Observer {
    private static final String TAG = "ConnectionObserver";

    private IConnectionObserver observer;

    public ConnectionObserver(IConnectionObserver observer) {
        this.observer = observer;
    }

    @Override
    public void update(Observable o, Object arg) {
        // The observable must be a ConnectionSubject, or the cast throws ClassCastException.
        boolean status = ((ConnectionSubject) o).getState();
        Log.i(TAG, "update connection state " + status);

        if (status) {
            if (observer != null) {
                observer.onServiceConnected();
            }
        }else {
            if (observer != null) {
                observer.onServiceDisconnected();
            }
        }
    }

}
