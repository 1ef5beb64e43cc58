/*
 * Receives phone events (line, conference, config, audio route, toast, HDMI, hook, Wi-Fi display,
 * MPK list and focus line) through a Binder stub, and replays each one on a chosen Looper thread
 * by calling an empty hook method that subclasses can override. Each stub method packs its
 * arguments, if any, into a small holder object or a boxed value and posts it under its own
 * message code. MyHandler switches on that code, unpacks the payload and calls the hook of the
 * same name. The handler must exist before the stub is built, because the stub captures it once.
 * destroy drops queued messages and releases both the handler and the stub.
 */
package com.gs.phone.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.gs.phone.entity.AudioRoute;
import com.gs.phone.entity.BaseConf;
import com.gs.phone.entity.BaseLine;
import com.gs.phone.entity.MpkMode;
import com.gs.phone.entity.ToastEvent;

import java.util.List;

public class CallStatusListener {
    private static final String TAG = "CallStatusListener";
    /**
     * Set once by initHandler from the constructor and cleared by destroy; every event is
     * delivered through it.
     */
    private Handler handler = null;
    /**
     * Binder stub built in initCallback; it is an IBinder, so it can be passed across processes to
     * receive events.
     */
    public ICallStatusListener callback;

    /**
     * A null looper makes MyHandler use the Handler no-argument constructor, which binds to the
     * calling thread's Looper, so this form must be called on a thread that has one.
     */
    public CallStatusListener() {
        this(null);
    }

    public CallStatusListener(Looper looper) {
        // initHandler must run before initCallback because the stub copies the handler reference
        // at build time; reversed, every posted message would have no target handler.
        initHandler(looper);
        initCallback();
    }

    /**
     * Message payload for code 1 that carries both line ids, since Message.arg1 and arg2 go unused
     * by the stub here.
     */
    private static class LineIdObj {
        int oldLineId, newLineId;

        LineIdObj(int oldLineId, int newLineId) {
            this.oldLineId = oldLineId;
            this.newLineId = newLineId;
        }
    }

    /**
     * Payload for code 2 that bundles the changed line with the full line list, so both reach the
     * hook from a single message.
     */
    private static class LineStatusObj {
        int lineId;
        BaseLine line;
        List<BaseLine> lines;

        LineStatusObj(int lineId, BaseLine line, List<BaseLine> lines) {
            this.lineId = lineId;
            this.line = line;
            this.lines = lines;
        }
    }

    /**
     * Payload for code 4 pairing a line id with its conference state.
     */
    private static class ConfObj {
        int lineId;
        BaseConf conf;

        ConfObj(int lineId, BaseConf conf) {
            this.lineId = lineId;
            this.conf = conf;
        }
    }

    /**
     * Payload shared by codes 128 and 16; code 16 leaves xml null and only lineId is read.
     */
    private static class CommonObj {
        int lineId;
        String xml;

        CommonObj(int lineId, String xml) {
            this.lineId = lineId;
            this.xml = xml;
        }
    }

    /**
     * Payload for code 32 carrying the usable routes and the route in use.
     */
    private static class AudioObj {
        List<AudioRoute> routes;
        AudioRoute route;

        AudioObj(List<AudioRoute> routes, AudioRoute route) {
            this.routes = routes;
            this.route = route;
        }
    }

    private class MyHandler extends Handler {

        MyHandler() {
        }

        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Logs the code in hex, so code 4096 appears as what=0x1000.
            Log.d(TAG, "what=0x" + Integer.toHexString(msg.what) + " msg=" + msg);
            switch (msg.what) {
                case 1: {
                    LineIdObj obj = (LineIdObj) msg.obj;
                    onLineIdChanged(obj.oldLineId, obj.newLineId);
                    break;
                }
                case 2: {
                    LineStatusObj obj = (LineStatusObj) msg.obj;
                    onLineStatusChanged(obj.lineId, obj.line, obj.lines);
                    break;
                }
                case 4: {
                    ConfObj obj = (ConfObj) msg.obj;
                    onConfStatusChanged(obj.lineId, obj.conf);
                    break;
                }
                case 8: {
                    onCfgChanged();
                    break;
                }
                case 128: {
                    CommonObj obj = (CommonObj) msg.obj;
                    onUcmCEIChanged(obj.lineId, obj.xml);
                    break;
                }
                case 16: {
                    CommonObj obj = (CommonObj) msg.obj;
                    onCallDetailChanged(obj.lineId);
                    break;
                }
                case 32: {
                    AudioObj obj = (AudioObj) msg.obj;
                    onAudioRouteChanged(obj.routes, obj.route);
                    break;
                }
                case 256: {
                    onToastEvent((ToastEvent) msg.obj);
                    break;
                }
                case 512: {
                    // For codes 512 and 1024 the int travels in arg1 and the boolean is autoboxed
                    // into obj, then unboxed by this cast.
                    onHdmiStatusChanged(msg.arg1, (Boolean) msg.obj);
                    break;
                }
                case 1024: {
                    onHookEventChanged(msg.arg1, (Boolean) msg.obj);
                    break;
                }
                case 8192: {
                    onWifiDisplayStatusChanged((Boolean) msg.obj);
                    break;
                }
                case 2048: {
                    // Unchecked cast; the list type is trusted from the stub method that posted
                    // code 2048.
                    onMpkListChanged((List<MpkMode>) msg.obj);
                    break;
                }
                case 4096: {
                    // The int focus line is autoboxed in the stub and unboxed here.
                    onFocusLineChanged((Integer) msg.obj);
                    break;
                }
                // Unknown codes are ignored.
                default:
                    break;
            }
        }
    }

    // Binder callbacks are forwarded as messages to the handler's thread.
    private void initCallback() {
        // Always true during construction, since callback is set only here and cleared only by
        // destroy.
        if (callback == null) {
            // Captured in a local so each stub method posts to the handler that existed at build
            // time rather than reading the field on the binder thread.
            final Handler targetHandler = handler;
            callback = new ICallStatusListener.Stub() {
                @Override
                public void onLineIdChanged(int oldLineId, int newLineId) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onLineIdChanged from " + oldLineId + " to " + newLineId);
                    }
                    // Message.obtain reuses a pooled Message; sendToTarget queues it on
                    // targetHandler, so the hook runs later on the Looper thread, not inside this
                    // Binder call.
                    Message.obtain(targetHandler, 1, 0, 0, new LineIdObj(oldLineId, newLineId)).sendToTarget();
                }

                @Override
                public void onLineStatusChanged(int lineId, BaseLine line, List<BaseLine> lines) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onLineStatusChanged " + line.toString());
                    }
                    Message.obtain(targetHandler, 2, 0, 0, new LineStatusObj(lineId, line, lines)).sendToTarget();
                }

                @Override
                public void onConfStatusChanged(int lineId, BaseConf conf) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onConfStatusChanged ");
                    }
                    Message.obtain(targetHandler, 4, 0, 0, new ConfObj(lineId, conf)).sendToTarget();
                }

                @Override
                public void onCfgChanged() throws RemoteException {
                    // No payload is needed, so obj is null and the handler calls onCfgChanged
                    // without reading it.
                    Message.obtain(targetHandler, 8, 0, 0, null).sendToTarget();
                }

                @Override
                public void onUcmCEIChanged(int lineId, String xmlBody) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onUcmCEIChanged lineId=" + lineId + ",xml->" + xmlBody);
                    }
                    Message.obtain(targetHandler, 128, 0, 0, new CommonObj(lineId, xmlBody)).sendToTarget();
                }

                @Override
                public void onCallDetailChanged(int lineId) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onCallDetailChanged lineId=" + lineId);
                    }
                    // Reuses CommonObj with a null xml.
                    Message.obtain(targetHandler, 16, 0, 0, new CommonObj(lineId, null)).sendToTarget();
                }

                @Override
                public void onAudioRouteChanged(List<AudioRoute> usableAudioRoutes, AudioRoute inUseAudioRoute) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onAudioRouteChanged ");
                    }
                    Message.obtain(targetHandler, 32, 0, 0, new AudioObj(usableAudioRoutes, inUseAudioRoute)).sendToTarget();
                }

                @Override
                public void onToastEvent(ToastEvent event) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onToastEvent ");
                    }
                    Message.obtain(targetHandler, 256, 0, 0, event).sendToTarget();
                }

                @Override
                public void onHdmiStatusChanged(int type, boolean isConnect) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onHdmiStatusChanged,type=" + type + ",isConnect=" + isConnect);
                    }
                    // Hdmi type goes in arg1 and isConnect is boxed into obj; the hook receives
                    // them in the same order.
                    Message.obtain(targetHandler, 512, type, 0, isConnect).sendToTarget();
                }

                @Override
                public void onWifiDisplayStatusChanged(boolean isConnect) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onWifiDisplayStatusChanged,isConnect=" + isConnect);
                    }
                    Message.obtain(targetHandler, 8192, 0, 0, isConnect).sendToTarget();
                }

                @Override
                public void onHookEventChanged(int hookType, boolean isOffHook) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onHookEventChanged,isOffHook=" + isOffHook);
                    }
                    Message.obtain(targetHandler, 1024, hookType, 0, isOffHook).sendToTarget();
                }

                @Override
                public void onMpkListChanged(List<MpkMode> newMpkList) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onMpkListChanged,newMpkList=" + newMpkList);
                    }
                    Message.obtain(targetHandler, 2048, 0, 0, newMpkList).sendToTarget();
                }

                @Override
                public void onFocusLineChanged(int focusLine) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onFocusLineChanged,lineId=" + focusLine);
                    }
                    // The last stub method; its code 4096 matches the handler case that calls
                    // onFocusLineChanged.
                    Message.obtain(targetHandler, 4096, 0, 0, focusLine).sendToTarget();
                }
            };
        }
    }

    /**
     * Picks the looper-bound MyHandler constructor when a looper is given, otherwise the calling
     * thread's looper.
     */
    private void initHandler(Looper looper) {
        if (looper != null) {
            handler = new MyHandler(looper);
        } else {
            handler = new MyHandler();
        }
    }

    /**
     * Calling destroy twice throws a NullPointerException, because handler is already null on the
     * second call.
     */
    public void destroy() {
        // A null token removes every pending callback and message, so events queued before destroy
        // never reach the hooks.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        callback = null;
    }

    /**
     * Empty hooks from here on are meant to be overridden; each runs on the handler's Looper
     * thread with the values the stub received.
     */
    public void onLineIdChanged(int oldLineId, int newLineId) {

    }

    public void onLineStatusChanged(int lineId, BaseLine line, List<BaseLine> lines) {

    }

    public void onConfStatusChanged(int lineId, BaseConf conf) {

    }

    public void onCfgChanged() {

    }

    public void onUcmCEIChanged(int lineId, String xmlBody) {

    }

    public void onCallDetailChanged(int lineId) {

    }

    public void onAudioRouteChanged(List<AudioRoute> usableAudioRoutes, AudioRoute inUseAudioRoute) {

    }

    public void onToastEvent(ToastEvent event) {

    }

    public void onHdmiStatusChanged(int type, boolean isConnect) {

    }

    public void onWifiDisplayStatusChanged(boolean isConnect) {

    }

    public void onHookEventChanged(int hookType, boolean isOffHook) {

    }

    public void onMpkListChanged(List<MpkMode> newMpkList) {

    }

    /**
     * Receives the focus line id unboxed from code 4096.
     */
    public void onFocusLineChanged(int focusLine) {

    }
}
