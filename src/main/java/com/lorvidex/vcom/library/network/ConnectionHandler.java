package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.messaging.MessageQueue;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import java.net.InetAddress;

/*
 * A connection handler is an abstract class which should be 
 * implemented to interface with a connection established by a call or 
 * call directly the connection thread.
 *
 */
public abstract class ConnectionHandler
{
	// data
    private String m_connectionId;
	private Client.ClientState m_clientState = Client.ClientState.UPDATE_STATE_READY_TO_SEND_APPLICATION_ID;
    private InetAddress m_destinationIpAddress;
    private int m_destinationIpPort;
    private InetAddress m_sourceIpAddress;
    private int m_sourceIpPort;

	private volatile boolean m_isTerminationPending;
	private volatile boolean m_isConnectionActive = false;
    
    // message queue
	private MessageQueue m_messageQueue = new MessageQueue();

	// accessors
	protected String getConnectionId() {
		return m_connectionId;
	}

	protected void setConnectionId(String connectionId) {
		m_connectionId = connectionId;
	}

	protected Client.ClientState getClientState() {
		return m_clientState;
	}
	
	protected void setClientState(Client.ClientState clientState) {
		m_clientState = clientState;
	}

	protected MessageQueue getMessageQueue() {
		return m_messageQueue;
	}
	
	public boolean isConnectionActive() {
		return m_isConnectionActive;
	}

	// constructor
	ConnectionHandler() {
	}

	public void setDestinationIpAddress(InetAddress iAdress, int iPort) {
		// data
		this.m_destinationIpAddress = iAdress;
		this.m_destinationIpPort = iPort;
	}

	public void setSourceIpAddress(InetAddress iAdress, int iPort) {
		// data
		m_sourceIpAddress = iAdress;
		m_sourceIpPort = iPort;
	}
	
	/**
	 * Waits for the connection Handler to become deactivated.
	 * If the connection is active, it will set termination pending so the connection handler will know
	 * to close down and set it to it's current state.
	 * @return the current state of the connection's activation.
	 */  
	public boolean waitForConnectionToDeactivate()
	{
		if(isConnectionActive())
		{
			setTerminationPending();
			while(isConnectionActive())
			{
				try
				{
					Thread.sleep(1);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		return m_isConnectionActive;
	}
	
	/*
	 * attaches to a connection, done automatically by connection thread
	 *
	 * @see #detach()
	 */
	public void attach()
	{
		m_messageQueue.enableMessageQueue();
        m_isTerminationPending = false;
        m_isConnectionActive = true;
	}
	
	/*
	 * Returns whether termination of the connection has been requested
	 *
	 * @see #setTerminationPending()
	 */
	public boolean isTerminationPending() {
		return m_isTerminationPending;
	}
		
	/*
	 * Requests termination of the connection and clears the client state
	 */
	public void setTerminationPending() {
		Debug.outputDebugMessage(String.format("[%s]: Setting termination pending",this.m_connectionId));
		m_clientState = null;
		m_isTerminationPending = true;
	}
	
	/*
	 * Detaches connection from a connection thread, 
	 * done automatically by the connection thread
	 *
	 * @see #attach()
	 */
	public void detach()
	{
		m_isTerminationPending = false;
		m_messageQueue.disableMessageQueue();
		Debug.outputDebugMessage(String.format("[%s]: Connection terminated", this.m_connectionId));
		m_isConnectionActive = false;
	}

	/*
	 * Replaces the message queue, disabling the old one
	 * and enabling the new one
	 *
	 * @see #detach()
	 */
	public void replaceMessageQueue(MessageQueue messageQueue) {
		m_messageQueue.disableMessageQueue();
		m_messageQueue = messageQueue;
		m_messageQueue.enableMessageQueue();
	}

	/*
	 * Requests a process state call with a new message
	 */
	public abstract void processMessage(NetworkMessageID messageId, short messageDetail, byte[] messageDataBytes);
	
	/*
	 * process new states not related to a particular message
	 */
	public abstract void processState();
	
	/*
	 * Called on every pass of the connection thread,
	 * independent of the handler's state.
	 */
	public abstract void processStateless();
}
