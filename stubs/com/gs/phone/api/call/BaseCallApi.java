// Stand-in for the device SDK (the desk phone vendor's SDK, not in this tree): only the members the given code calls.
package com.gs.phone.api.call;

import android.os.RemoteException;

import com.gs.phone.listener.ICallStatusListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's call service: keeps the status listeners with their event masks, and delivers the
 * handset hook events the stand-in phone raises through fireHookEvent.
 */
public class BaseCallApi {

    /**
     * Event mask bit of the hook events.
     */
    public static final int EVENT_HOOK = 1024;

    private static final Map<ICallStatusListener, Integer> LISTENERS = new HashMap<ICallStatusListener, Integer>();

    public static synchronized boolean addStatusListener(String name, ICallStatusListener listener, int eventMask, boolean flag) {
        LISTENERS.put(listener, eventMask);
        return true;
    }

    public static synchronized boolean removeStatusListener(ICallStatusListener listener) {
        return LISTENERS.remove(listener) != null;
    }

    /**
     * The handset goes off hook (offHook true) or back on hook; every listener whose mask has the
     * hook bit is told, as the phone would.
     */
    public static synchronized void fireHookEvent(int hookType, boolean offHook) {
        for (Map.Entry<ICallStatusListener, Integer> entry : LISTENERS.entrySet()) {
            if ((entry.getValue() & EVENT_HOOK) != 0) {
                try {
                    entry.getKey().onHookEventChanged(hookType, offHook);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
