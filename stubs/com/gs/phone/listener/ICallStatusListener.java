// Stand-in for the device SDK (the desk phone vendor's SDK, not in this tree): only the members the given code calls.
package com.gs.phone.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.gs.phone.entity.AudioRoute;
import com.gs.phone.entity.BaseConf;
import com.gs.phone.entity.BaseLine;
import com.gs.phone.entity.MpkMode;
import com.gs.phone.entity.ToastEvent;

import java.util.List;

/**
 * Call events from the phone's call service to the app.
 */
public interface ICallStatusListener extends IInterface {

    void onLineIdChanged(int oldLineId, int newLineId) throws RemoteException;

    void onLineStatusChanged(int lineId, BaseLine line, List<BaseLine> lines) throws RemoteException;

    void onConfStatusChanged(int lineId, BaseConf conf) throws RemoteException;

    void onCfgChanged() throws RemoteException;

    void onUcmCEIChanged(int lineId, String xmlBody) throws RemoteException;

    void onCallDetailChanged(int lineId) throws RemoteException;

    void onAudioRouteChanged(List<AudioRoute> usableAudioRoutes, AudioRoute inUseAudioRoute) throws RemoteException;

    void onToastEvent(ToastEvent event) throws RemoteException;

    void onHdmiStatusChanged(int type, boolean isConnect) throws RemoteException;

    void onWifiDisplayStatusChanged(boolean isConnect) throws RemoteException;

    void onHookEventChanged(int hookType, boolean isOffHook) throws RemoteException;

    void onMpkListChanged(List<MpkMode> newMpkList) throws RemoteException;

    void onFocusLineChanged(int focusLine) throws RemoteException;

    /**
     * In-process listener: the stand-in phone calls it directly.
     */
    abstract class Stub extends Binder implements ICallStatusListener {

        public Stub() {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
