package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

/**
 * A handler of one server connection: the connection thread hands it each message and runs its states.
 */
public interface IConnection
{
	void attach();
	void detach();
	void processMessage(NetworkMessageID messageId, short messageDetail, byte[] messageData);
	void processState();
	void processStateless();
}
