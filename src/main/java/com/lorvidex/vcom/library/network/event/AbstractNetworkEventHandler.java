package com.lorvidex.vcom.library.network.event;

/**
 * Receives the network events of a connection. ServerConnectionHandler.fireMessage calls
 * handleMessage synchronously, on the thread that fires the event (usually the connection thread).
 */
public abstract class AbstractNetworkEventHandler
{
	public abstract void handleMessage(NetworkEvent event);
}
