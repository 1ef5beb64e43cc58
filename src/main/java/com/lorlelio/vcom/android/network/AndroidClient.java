package com.lorlelio.vcom.android.network;

import android.os.Handler;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.Client;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An Android specific subclass of the "Client" class.
 * It causes an "AndroidServerConnectionHandler" to be instantiated, which performs
 * the operations on the client's behalf and passes the resultant messages to the
 * given Android Handler for handling.
 */
public class AndroidClient extends Client implements Serializable {
    /**
     * Fixed so that serialized instances stay readable. Changing it breaks deserialization of
     * stored objects.
     */
    private static final long serialVersionUID = -5646857195438354275L;

    /**
     * Receives every network event. It is replaced by each init or connect call.
     */
    protected Handler messageHandler;

    /**
     * AndroidClient constructor
     *
     * @param selectorStyle the style of buttons used for the selectors
     * @param selectorSize  the size of buttons used for the selectors
     */
    public AndroidClient(UserInterfaceOptions.SelectorStyle selectorStyle,
                         UserInterfaceOptions.SelectorSize selectorSize) {
        super(selectorStyle, selectorSize);
    }


    /**
     * Prepares a connection handler without connecting. A later connect replaces both this handler
     * and the connection handler.
     */
    public void init(Handler messageHandler, Version version,
                     AbstractProcessorStatistics processorStatistics) {
        this.messageHandler = messageHandler;
        m_serverConnectionHandler = new AndroidServerConnectionHandler(messageHandler, this,
                version, processorStatistics);
    }

    /**
     * Connect method for the Android subclass
     */
    protected String connect(Handler handle, String loginName, String password,
                             String serverIp, int port, String secondaryAddress, int secondaryPort,
                             Version version,
                             AbstractProcessorStatistics processorStatistics) {
        // The handler is assigned before the connection handler is built, so every event from the
        // new connection reaches it.
        messageHandler = handle;
        m_serverConnectionHandler = new AndroidServerConnectionHandler(
                messageHandler, this, version, processorStatistics);

        // Cleared before connecting, so labels and selectors from an earlier session do not
        // remain.
        labelInfoMap.clear();
        masterSelectorList.clear();

        return connect(loginName, password, serverIp, port, secondaryAddress, secondaryPort, null);
    }

    /**********************************************************************
     *
     * CLIENTACTION METHODS
     * - method that process the parameters in the HashMap and makes the actual call to the
     * connection handler, returning the result from the connection handler method call
     *
     **********************************************************************/

    /**
     * allows clients to initiate a desired client action
     *
     * @param aClientAction the specified action
     * @param hashMap       the parms to be passed to the processing method for this action
     * @return the result of the call to the connection handler
     */
    @Override
    public Object doClientAction(ClientMessageType aClientAction, HashMap<String, Object> hashMap) {
        // ACTION_CONNECT_ANDROID is handled here; every other action returns the superclass result.
        Object result = null;
        switch (aClientAction) {
            case ACTION_CONNECT_ANDROID:
                // The keys must match exactly. serverPort and secondaryPort are unboxed to int, so
                // a missing port throws NullPointerException. A value of the wrong type throws
                // ClassCastException.
                result =
                        connect(
                                (Handler) hashMap.get("handler"),
                                (String) hashMap.get("loginName"),
                                (String) hashMap.get("loginPassword"),
                                (String) hashMap.get("serverAddress"),
                                (Integer) hashMap.get("serverPort"),
                                (String) hashMap.get("secondaryAddress"),
                                (Integer) hashMap.get("secondaryPort"),
                                (Version) hashMap.get("version"),
                                (AbstractProcessorStatistics) hashMap.get("processorStatistics"));
                break;

            default:
                result = super.doClientAction(aClientAction, hashMap);
                break;
        }
        return result;
    }
}
