/*
 * Handles the connection to a server: it starts a ConnectionThread on a socket, then routes
 * incoming messages and periodic state processing to either a login sub-handler or an update
 * sub-handler, and queues outgoing requests on the inherited message queue. Both sub-handlers hold
 * a reference back to this handler. createConnectionThread must run before
 * updateConnectionTimeout, because mConnectionThread is only assigned there. fireMessage needs the
 * constructor that takes an event handler, since the other constructor leaves eventHandler null.
 */
package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ServerConnectionHandler extends ConnectionHandler implements IConnection 
{	
	/**
	 * fireMessage uses this without a null check, so firing events needs the five-argument
	 * constructor.
	 */
	protected AbstractNetworkEventHandler eventHandler;
	/**
	 * Assigned only in createConnectionThread; updateConnectionTimeout forwards to it.
	 */
	protected ConnectionThread mConnectionThread;
	
	protected Client client;
	
	//Login Sub Handler
	protected ServerConnectionLoginSubHandler m_serverConnectionLoginSubHandler;
	
	//Update Sub Handler
	protected ServerConnectionUpdateSubHandler m_serverConnectionUpdateSubHandler;
	
	/** 
	 * Constructor without an event handler.
	 */
	public ServerConnectionHandler(Client client, Version productVersion, AbstractProcessorStatistics statistics) 
	{
		// No events can be fired from an instance built this way, and the update sub-handler below
		// gets null login arguments.
		this.eventHandler = null;
		this.client = client;
		
		//Login Sub Handler
		m_serverConnectionLoginSubHandler = new ServerConnectionLoginSubHandler(this, client, productVersion, statistics, ConnectionThread.CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION);
		
		//Update Sub Handler
		m_serverConnectionUpdateSubHandler = new ServerConnectionUpdateSubHandler(this, productVersion, null);
	}
	
	/** 
	 * Constructor with an event handler that receives the fired network events.
	 */
	public ServerConnectionHandler(AbstractNetworkEventHandler eventHandler, Client client, Version productVersion, AbstractProcessorStatistics statistics, String[] loginArgs) 
	{
		// loginArgs goes only to the update sub-handler; the login sub-handler gets its
		// credentials later through setLoginNameAndPassword.
		this.eventHandler = eventHandler;
		this.client = client;
		
		//Login Sub Handler
		m_serverConnectionLoginSubHandler = new ServerConnectionLoginSubHandler(this, client, productVersion, statistics, ConnectionThread.CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION);
		
		//Update Sub Handler
		m_serverConnectionUpdateSubHandler = new ServerConnectionUpdateSubHandler(this, productVersion, loginArgs);
	}

	/**
	 * Nothing is done here; all periodic work goes through processState.
	 */
	@Override
	public void processStateless() 
	{
	}
	
	//Update Sub Handler
	public ServerConnectionUpdateSubHandler getServerConnectionUpdateSubHandler()
	{
		return m_serverConnectionUpdateSubHandler;
	}
	
	/**
	 * The event names this handler as its source and is handled on the calling thread before this
	 * method returns.
	 */
	public void fireMessage(NetworkEventType eventType, Object payload)
	{
		// construct the event here...
		NetworkEvent event = new NetworkEvent(this, eventType, payload);
		
		// and let the handleMessage() get the event to finish handling...
		eventHandler.handleMessage(event);
	}
	
	/**
	 * The caller blocks, polling every millisecond, until isConnectionActive reports true. An
	 * interrupt is only printed and the loop keeps going, so the method returns only once the
	 * connection is active. A repeated call replaces mConnectionThread with the new thread.
	 */
	public void createConnectionThread(Socket s, Client client) 
	{
		Debug.outputDebugMessage("Starting connectionThread...");
		mConnectionThread = new ConnectionThread(s, this, client);
		new Thread(mConnectionThread).start();
		
		// wait until the connection thread reports the connection as active
		do
		{
			try 
			{
				Thread.sleep(1L);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		while (!isConnectionActive());
	}
	
	//------------------------------------
	// Update Sub Handler Wait Methods
	//
	public boolean waitForUpdateAvailability()
	{
		return m_serverConnectionUpdateSubHandler.waitForUpdateAvailability();
	}
	
	public boolean isCompatible()
	{
		return m_serverConnectionUpdateSubHandler.isCompatible();
	}
	//------------------------------------
	
	public boolean waitForLoginSequenceToComplete()
	{
		return m_serverConnectionLoginSubHandler.waitForLoginSequenceToComplete();
	}
	
	//Pass through the loginName and password values.
	public void setLoginNameAndPassword(String loginName, String password)
	{
		m_serverConnectionLoginSubHandler.setLoginNameAndPassword(loginName, password);
	}
	
	/**
	 * Routing uses only the numeric ID: a value of 9 goes to the update sub-handler, while 10 or
	 * higher goes to the login sub-handler.
	 */
	@Override
	public void processMessage(NetworkMessageID id, short messageDetail, byte[] buffer) 
	{	
		// message IDs below 10 belong to the update sequence, the rest to the login sequence
		if (id.getValue() < 10)
			m_serverConnectionUpdateSubHandler.processMessage(id, messageDetail, buffer);
		else
			m_serverConnectionLoginSubHandler.processMessage(id, messageDetail, buffer);
	}

	@Override
	public void processState() 
	{
		// Nothing runs while the client state is null. Login states go to the login sub-handler
		// and every other state goes to the update sub-handler.
		if (getClientState() != null)
		{
			if (Client.ClientState.isLoginState(getClientState()))
				m_serverConnectionLoginSubHandler.processState();
			else
				m_serverConnectionUpdateSubHandler.processState();
		}
	}
	
	/**
	 * isTalk is read only for TALK_LISTEN; for TALK and LISTEN the selector type alone picks the
	 * talk or listen message. isOn then picks ON or OFF, and messageDetail is always 0.
	 */
	public void sendSelectorState(SelectorType selectorType, boolean isTalk, boolean isOn, short labelID) 
	{				
		ByteBuffer buffer = NetworkBuffer.newByteBuffer(4);

		// The short is widened to a 4-byte int with its sign kept, so a labelID of -1 is sent as
		// four 0xFF bytes.
		buffer.putInt(labelID);
		
		NetworkMessageID messageID = null;
		
		switch (selectorType)
		{
		case TALK:
			if (isOn)
				messageID = NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_ON;
			else
				messageID = NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_OFF;

			break;
		case LISTEN:
			if (isOn)
				messageID = NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_ON;
			else
				messageID = NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_OFF;
			break;
			
		case TALK_LISTEN:
			if (isTalk) //talk
			{
				if (isOn)
					messageID = NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_ON;
				else
					messageID = NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_OFF;
			}
			else
			{
				if (isOn)
					messageID = NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_ON;
				else
					messageID = NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_OFF;
			}
			break;
		}
		
		Debug.outputDebugMessage(String.format("Sending selector state to server: type = %s, isOn = %s, labelID = %s, " +
				"messageId = %s", selectorType, isOn, labelID, messageID));
		// The whole 4-byte backing array is the payload.
		getMessageQueue().queueMessageCopy(messageID, (short) 0, buffer.array());
	}

	public void sendVoiceActivity(boolean isActive)
	{
		NetworkMessageID messageID = NetworkMessageID.CLIENT_VOICE_ACTIVITY_DETECTION;
		// The payload is the serialised form of the isActive flag.
		LorlelioMessages.ClientVoiceActivityDetection clientVoiceActivity = new LorlelioMessages.ClientVoiceActivityDetection(isActive);
		getMessageQueue().queueMessageCopy(messageID, (short) 0, clientVoiceActivity.toByteArray());
	}
	
	public void sendConfigurationDataClientOptions() 
	{
		Debug.outputDebugMessage("Queueing NetworkMessageID.CONFIGURATION_DATA_CLIENT_OPTIONS to send to server");
		NetworkMessageID messageID = NetworkMessageID.CONFIGURATION_DATA_CLIENT_OPTIONS;
		// The payload is the client option bytes taken as they are from the client's configuration
		// data.
		getMessageQueue().queueMessageCopy(messageID, (short) 0, client.getConfigurationData().getClientOptionData());
	}

	public void sendConfigurationDataAudioOptions() 
	{
		Debug.outputDebugMessage("Queueing NetworkMessageID.CONFIGURATION_DATA_AUDIO_SETTINGS to send to server");
		NetworkMessageID messageID = NetworkMessageID.CONFIGURATION_DATA_AUDIO_SETTINGS;
		getMessageQueue().queueMessageCopy(messageID, (short) 0, client.getConfigurationData().getClientAudioData());
	}

	public void sendConfigurationDataSelectorAssignments() 
	{		
		Debug.outputDebugMessage("Queueing NetworkMessageID.CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS to send to server");
		NetworkMessageID messageID = NetworkMessageID.CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS;
		
		// The payload is the selector configuration bytes followed by each master selector
		// descriptor's bytes, in list order.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try
		{
			bos.write(client.getConfigurationData().getSelectorConfiguration().toByteArray());
			for (ClientSelectorDescriptor descriptor : client.getMasterSelectorList())
				bos.write(descriptor.toByteArray());
			
			byte[] data = bos.toByteArray();
			getMessageQueue().queueMessageCopy(messageID, (short) 0, data);
		}
		catch (IOException e)
		{
			// On a write failure the error is only logged and nothing is queued.
			Debug.outputDebugMessage(e.getMessage());
		}
		finally
		{
			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	
	public void releaseRemoteTalkRequest(LorlelioMessages.ReleaseRemoteTalkRequest request)
	{
		NetworkMessageID messageID = NetworkMessageID.RELEASE_REMOTE_TALK_REQUEST;
		getMessageQueue().queueMessageCopy(messageID, (short) 0, request.toByteArray());
	}

	/**
	 * A DisconnectRequest is serialised as it is but sent under the label-disable message ID.
	 */
	public void labelDisableRequest(LorlelioMessages.DisconnectRequest request) 
	{	
		NetworkMessageID messageID = NetworkMessageID.LABEL_DISABLE_REQUEST;
		getMessageQueue().queueMessageCopy(messageID, (short) 0, request.toByteArray());
	}

	public void dialSequenceRequest(LorlelioMessages.DialSequenceRequest request) 
	{
		NetworkMessageID messageID = NetworkMessageID.DIAL_SEQUENCE_REQUEST;
		
		try
		{
			// Serialising the request can throw UnsupportedEncodingException; in that case the
			// trace is printed and nothing is queued.
			getMessageQueue().queueMessageCopy(messageID, (short) 0, request.toByteArray());
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	
	public void updateConnectionTimeout(short connectionTimeout) 
	{
		// Throws NullPointerException if createConnectionThread has not run yet.
		mConnectionThread.updateConnectionTimeout(connectionTimeout);
	}
	
	public void dialDisconnRequest(LorlelioMessages.DialDisconnRequest request) 
	{	
		// The payload is empty; the label ID travels in the messageDetail field instead.
		NetworkMessageID messageID = NetworkMessageID.LABEL_DISCONNECT_REQUEST;
		
		// The first little-endian short of the request is sent as the label ID
		short labelId = ByteBuffer.wrap(request.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).getShort();
		getMessageQueue().queueMessageCopy(messageID, labelId, new byte[0]);
	}

	public void sendConfigurationDataLabelListFilteredRequest(LorlelioMessages.LabelListRequest request) 
	{
		NetworkMessageID messageID = NetworkMessageID.CONFIGURATION_DATA_LABEL_LIST_FILTERED_REQUEST;
		getMessageQueue().queueMessageCopy(messageID, (short) 0, request.toByteArray());
	}

	public void sendSelectorAssignments(LorlelioMessages.SelectorAssignmentRequest selectorAssignmentRequest) 
	{
		// This shares its message ID with sendConfigurationDataSelectorAssignments, but the
		// payload comes from the caller's request rather than from the client's stored
		// configuration.
		NetworkMessageID messageID = NetworkMessageID.CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS;
		getMessageQueue().queueMessageCopy(messageID, (short) 0, selectorAssignmentRequest.toByteArray());
	}
}
