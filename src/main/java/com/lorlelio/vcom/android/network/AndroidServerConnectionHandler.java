package com.lorlelio.vcom.android.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.network.ServerConnectionHandler;
import com.lorvidex.vcom.library.network.event.NetworkEventType;

/**
 * AndroidServerConnectionHandler is a simple class that knows how to package a vCom specific
 * message and send it to the listener's Android Handler.
 */
public class AndroidServerConnectionHandler extends ServerConnectionHandler {

    /**
     * Events are posted to this Handler, so they are handled on its Looper thread, not on the
     * thread that fires them.
     */
    protected Handler androidHandler;

    /**
     * the AndroidServerConnectionHandler constructor
     *
     * @param messageHandler       the handler for the listener (the client) of messages coming from
     *                             the ServerConnectionHandler
     * @param androidClient          the client library associated with the listener (client)
     * @param version              the vCom version number
     * @param processorStatistics  the CPU statistics for the particular processor
     */
    public AndroidServerConnectionHandler(Handler messageHandler, AndroidClient androidClient,
                                          Version version, AbstractProcessorStatistics processorStatistics) {
        super(androidClient, version, processorStatistics);

        androidHandler = messageHandler;
    }

    /**
     * @see ServerConnectionHandler#fireMessage
     */
    @Override
    public void fireMessage(NetworkEventType messageType, Object payload) {
        // Each event builds its own Message. Receivers read the event type from the data Bundle
        // under the key "NetworkEventType".
        Message message = new Message();
        Bundle bundle = new Bundle();

        bundle.putSerializable("NetworkEventType", messageType);
        message.setData(bundle);
        // With no payload, obj stays null, so receivers must allow a null obj.
        if (payload != null) {
            message.obj = payload;
        }

        // Queued, not handled inline. The payload object is shared by reference, so it should not
        // be changed after firing.
        androidHandler.sendMessage(message);
    }
}
