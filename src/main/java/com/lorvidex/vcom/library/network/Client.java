/*
 * Holds the client side of a server connection: it opens the TCP data socket, trying the primary
 * server first and the secondary as a fallback, and hands it to a ServerConnectionHandler that
 * runs the login sequence. It also keeps the state the rest of the program reads: label info,
 * selector lists, connection-status bitmaps and active talk/listen counts. Callers send commands
 * through doClientAction and queries through getClientData. A connect action must come first,
 * because connect is the only place m_serverConnectionHandler is created and most actions forward
 * to it. shutdown turns off talk selectors that are on, reports each to the server, then stops all
 * connection threads.
 */
package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.callnotification.CallNotificationManager;
import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.Bitmap;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioMessages;
import com.lorvidex.vcom.library.types.LabelInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Client
{
	/**
	 * Public and written directly by connect. It moves through CONNECTION_IN_PROGRESS to
	 * CONNECTED, CONNECTION_PENDING or CONNECTION_ERROR, and is not reset when the link later
	 * drops.
	 */
	public ConnectionStatus m_connectionStatus = ConnectionStatus.NOT_CONFIGURED;
	
	public enum ConnectionStatus
	{
		NOT_CONFIGURED,
		READY_TO_CONNECT,
		CONNECTION_PENDING,
		CONNECTION_IN_PROGRESS,
		CONNECTED,
		CONNECTION_ERROR
	}
	
	protected InetAddress inetAddressServer;
	protected Socket m_socket;
    /**
     * Replaced by a new handler on every connect call that carries an event handler; stays null
     * before the first one.
     */
    protected ServerConnectionHandler m_serverConnectionHandler;
    protected AudioSocket m_audioSocket;
	/**
	 * openSocket sets this true on any successful socket connect, and establishDataSocket then
	 * sets it false after a secondary attempt.
	 */
	protected boolean m_connectedToPrimaryServer;
	/**
	 * Retries left for connect. With 0 a failed attempt ends as CONNECTION_ERROR; above 0 each
	 * failure uses one retry.
	 */
	protected int m_connectionRetries;
	/**
	 * Cleared at the start of connect and set only when an attempt fails while retries remain.
	 */
	protected Date m_lastConnectionFailureTime;
    protected String m_statusMessage;
    protected String m_listenLabelDescription;
    protected short m_clientLabelId;
    protected short m_clientLabelIndex;
    protected String m_talkLabelDescription;
    protected String m_clientSelectorName;
    /**
     * Read by isConnected, which indexes it by label index for client labels; stays null until
     * setConnectionStatusBitmap is called.
     */
    protected Bitmap connectionStatusBitmap;
    protected AbstractNetworkEventHandler eventHandler;
    protected ClientStatistics clientStatistics = new ClientStatistics();
    /**
     * Keyed by label id, kept in insertion order and cleared at the start of each connect with a
     * handler.
     */
    protected LinkedHashMap<Short, LabelInfo> labelInfoMap = new LinkedHashMap<Short, LabelInfo>(100);
    /**
     * 96 bytes; isSystemConnected puts each system type at its own offset (0, 32 or 64) plus the
     * system number.
     */
    protected Bitmap systemConnectionStatusBitmap = new Bitmap(new byte[96]);
    /**
     * Copy-on-write, so shutdown can iterate it while other threads replace its contents;
     * updateMasterSelectors refills this same list, so code holding the reference sees the new
     * selectors.
     */
    protected CopyOnWriteArrayList<ClientSelectorDescriptor> masterSelectorList = new CopyOnWriteArrayList<ClientSelectorDescriptor>();
    protected CopyOnWriteArrayList<ClientSelectorDescriptor> displayedSelectorList = new CopyOnWriteArrayList<ClientSelectorDescriptor>();
    // these variables should only be modified using the modify/set/reset methods
    protected int numActiveListenSelectors;
    protected int numActiveTalkSelectors;
    protected ConfigurationData configurationData;
    // store reference in client
    private CallNotificationManager callNotificationManager;
    
    public Client(UserInterfaceOptions.SelectorStyle selectorStyle, UserInterfaceOptions.SelectorSize selectorSize)
    {
        // ConfigurationData gets a reference back to this client along with the selector style and
        // size.
        configurationData = new ConfigurationData(this, selectorStyle, selectorSize);
        callNotificationManager = new CallNotificationManager();
    }
    
    public CallNotificationManager getCallNotificationManager()
    {
        return callNotificationManager;
    }
    
    public int getNumActiveListenSelectors () 
	{
		return numActiveListenSelectors;
	}

	public int getNumActiveTalkSelectors () 
	{
		return numActiveTalkSelectors;
	}
	
	public ConfigurationData getConfigurationData()
    {
        return configurationData;
    }

    public LinkedHashMap<Short, LabelInfo> getLabelInfoMap()
    {
        return labelInfoMap;
    }
    
    public LabelInfo getLabelInfo(Short labelId)
    {
        return labelInfoMap.get(labelId);
    }

    protected Bitmap getConnectionStatusBitmap()
    {
        return connectionStatusBitmap;
    }

    public void setConnectionStatusBitmap(Bitmap connectionStatusBitmap)
    {
        this.connectionStatusBitmap = connectionStatusBitmap;
    }

    protected Bitmap getSystemConnectionStatusBitmap()
    {
        return systemConnectionStatusBitmap;
    }

    public void setSystemConnectionStatusBitmap(Bitmap systemConnectionStatusBitmap)
    {
        this.systemConnectionStatusBitmap = systemConnectionStatusBitmap;
    }
    
    public CopyOnWriteArrayList<ClientSelectorDescriptor> getMasterSelectorList()
    {
        return masterSelectorList;
    }
    
    public CopyOnWriteArrayList<ClientSelectorDescriptor> getDisplayedSelectorList()
    {
        return displayedSelectorList;
    }

    
    public ServerConnectionHandler getServerConnectionHandler()
    {
        return m_serverConnectionHandler;
    }

    public ClientStatistics getClientStatistics()
    {
        return clientStatistics;
    }

    /**
     * The numeric codes split the states into a login group (1 to 5) and an update group (100 to
     * 109); isLoginState depends on that split.
     */
    public enum ClientState
	{
 
		LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST							(1),
		LOGIN_STATE_WAITING_TO_RECEIVE_LOGIN_RESPONSE					(2),
		LOGIN_STATE_READY_TO_ESTABLISH_AUDIO_CONNECTION					(3),
		LOGIN_STATE_READY_TO_SEND_SERVER_STATUS							(4),
		LOGIN_STATE_INCOMPATIBLE_VERSION								(5),
				
		UPDATE_STATE_READY_TO_SEND_APPLICATION_ID						(100),
		UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_COMPATIBILITY_RESPONSE(101),
		UPDATE_STATE_READY_TO_SEND_APPLICATION_INFO_REQUEST				(102),
		UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_INFO_RESPONSE 		(103),
		UPDATE_STATE_WAITING_TO_RECEIVE_USER_CONFIRMATION				(104),
		UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST				(105),
		UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_INFO_RESPONSE			(106),
		UPDATE_STATE_READY_TO_SEND_COMPONENT_DATA_REQUEST				(107),
		UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_DATA_RESPONSE			(108),
		UPDATE_STATE_CANCEL_UPDATE										(109);
		
		private static final int MAX_LOGIN_VALUE = 99;

		public static boolean isLoginState(ClientState clientState)
		{
			// For example LOGIN_STATE_INCOMPATIBLE_VERSION (5) gives true, and
			// UPDATE_STATE_READY_TO_SEND_APPLICATION_ID (100) gives false.
			return (clientState.getValue() < MAX_LOGIN_VALUE);
		}
		
		private final int value;

		private ClientState(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}
    
	/**
	 * Runs one command named by clientMessageType, reading its arguments from argMap by string
	 * key. Only ACTION_CONNECT_JAVA returns a value, the status string from connect; every other
	 * case returns null. Every case except connect dereferences m_serverConnectionHandler, either
	 * directly or from shutdown when a talk selector is on.
	 */
	public Object doClientAction(ClientMessageType clientMessageType, HashMap<String,Object> argMap)
	{
		Object returnObject = null;
		
        switch(clientMessageType)
		{
		    case ACTION_CONNECT_JAVA :
		        // serverPort and secondaryPort are unboxed from Integer, so a missing key throws
		        // NullPointerException; pass -1 as secondaryPort and null as secondaryAddress when
		        // there is no secondary server.
		        returnObject = connect((AbstractNetworkEventHandler)argMap.get("handler"),
		            (String)argMap.get("loginName"),(String)argMap.get("loginPassword"),(String)argMap.get("serverAddress"),
		            (Integer)argMap.get("serverPort"),(String)argMap.get("secondaryAddress"),(Integer)argMap.get("secondaryPort"),(String)argMap.get("clientAddress"), (Version)argMap.get("version"),
		            (AbstractProcessorStatistics)argMap.get("processorStatistics"),(String[])argMap.get("cmdLineArgs"));
		        break;
		    case ACTION_SHUTDOWN :
		        shutdown();
		        break;
		    case ACTION_SEND_VOICE_ACTIVITY :
		        m_serverConnectionHandler.sendVoiceActivity((Boolean)argMap.get("isOn"));
		        break;
		    case ACTION_SEND_SELECTOR_STATE :
		    	ClientSelectorDescriptor selectorDescriptor = (ClientSelectorDescriptor)argMap.get("selectorDescriptor");
		    	Boolean isTx = (Boolean)argMap.get("isTx");
		        // isTx decides which flag is sent: the descriptor's transmit state when true, its
		        // receive state when false.
		        m_serverConnectionHandler.sendSelectorState(selectorDescriptor.selectorType,isTx.booleanValue(),isTx.booleanValue() ? selectorDescriptor.isTxOn() : selectorDescriptor.isRxOn(),selectorDescriptor.labelId);
		        break;
		    case ACTION_SEND_CONFIGURATION_DATA_CLIENT_OPTIONS :
		        m_serverConnectionHandler.sendConfigurationDataClientOptions();
		        break;
		    case ACTION_SEND_CONFIGURATION_DATA_AUDIO_OPTIONS :
                m_serverConnectionHandler.sendConfigurationDataAudioOptions();
                break;
		    case ACTION_SEND_CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS :
                m_serverConnectionHandler.sendConfigurationDataSelectorAssignments();
                break;
		    case ACTION_RELEASE_REMOTE_TALK_REQUEST :
		        m_serverConnectionHandler.releaseRemoteTalkRequest((LorlelioMessages.ReleaseRemoteTalkRequest)argMap.get("releaseRemoteTalkRequest"));
                break;
		    case ACTION_LABEL_DISABLE_REQUEST :
                m_serverConnectionHandler.labelDisableRequest((LorlelioMessages.DisconnectRequest)argMap.get("labelDisableRequest"));
                break;
		    case ACTION_DIALSEQUENCE_REQUEST :
                m_serverConnectionHandler.dialSequenceRequest((LorlelioMessages.DialSequenceRequest)argMap.get("dialSequenceRequest"));
                break;
		    case LABEL_DISCONNECT_REQUEST :
                m_serverConnectionHandler.dialDisconnRequest((LorlelioMessages.DialDisconnRequest)argMap.get("dialDisconnRequest"));
                break;
		    default :
		        Debug.outputDebugMessage("Warning - unhandled case in doClientAction");
		        break;
		}
        
        return returnObject;
	}

	/**
	 * Answers one GET_* query. arg is the label id (Short) for GET_SINGLE_LABEL_INFO and is
	 * ignored otherwise. Unknown labels give null; a type without an answer gives null and a
	 * warning.
	 */
	public Object getClientData(ClientMessageType clientMessageType, Object arg)
	{
		Object returnObject = null;

		switch(clientMessageType)
		{
		    case GET_CLIENT_IS_CONNECTED :
		        // m_connectionStatus stays CONNECTED after a disconnect, so the link itself is asked
		        returnObject = Boolean.valueOf(m_serverConnectionHandler != null && m_serverConnectionHandler.isConnectionActive());
		        break;
		    case GET_ACTIVE_TALK_SELECTOR_COUNT :
		        returnObject = Integer.valueOf(numActiveTalkSelectors);
		        break;
		    case GET_SINGLE_LABEL_INFO :
		        // arg must be a Short label id; a different boxed type fails the cast.
		        returnObject = labelInfoMap.get((Short) arg);
		        break;
		    case GET_LABEL_INFO_MAP :
		        returnObject = labelInfoMap;
		        break;
		    case GET_AUDIO_SOCKET :
		        returnObject = m_audioSocket;
		        break;
		    case GET_CLIENT_ID :
		        returnObject = Short.valueOf(m_clientLabelIndex);
		        break;
		    case GET_CLIENT_SELECTOR_NAME :
		        returnObject = m_clientSelectorName;
		        break;
		    default :
		        Debug.outputDebugMessage("Warning - unhandled case in getClientData");
		        break;
		}

		return returnObject;
	}
	
	/**
	 * Walks a copy-on-write snapshot of the master list, so selectors added during shutdown are
	 * not released.
	 */
	private void shutdown()
	{	
		// release all active talk selectors
		for (ClientSelectorDescriptor descriptor : masterSelectorList)
        {
            // Only TALK and TALK_LISTEN selectors that are transmitting are released; listen-only
            // selectors are left alone.
            if ((descriptor.selectorType.equals(SelectorType.TALK) || descriptor.selectorType.equals(SelectorType.TALK_LISTEN)) && descriptor.isTxOn())
            {
                descriptor.setTxOn(false);
                // Each released selector takes one from the active talk count, which modifyTalkOn
                // keeps at or above zero.
                m_serverConnectionHandler.client.modifyTalkOn(-1);
                m_serverConnectionHandler.sendSelectorState(descriptor.selectorType,true,descriptor.isTxOn(),descriptor.labelId);
            }
        }
		// shutdown all threads
		ConnectionThread.stopAllConnectionThreads();
	}
	
	/**
	 * Entry point used by ACTION_CONNECT_JAVA: it installs a fresh ServerConnectionHandler and
	 * clears labels and selectors left from an earlier session before the connection attempt.
	 */
	protected String connect(AbstractNetworkEventHandler connectHandler,
	    String loginName, String loginPassword, String serverAddress, int serverPort, String secondaryAddress, int secondaryPort, String clientAddress,
	    Version version, AbstractProcessorStatistics processorStatistics, String[] cmdLineArgs)
    {
	    eventHandler = connectHandler;
	    m_serverConnectionHandler = new ServerConnectionHandler(eventHandler, this, version, processorStatistics, cmdLineArgs);
	    labelInfoMap.clear();
	    masterSelectorList.clear();
	    
	    return connect(loginName, loginPassword, serverAddress, serverPort, secondaryAddress, secondaryPort,  clientAddress);
    }
	
	/**
	 * Returns null on success, "" when the login sequence does not complete, and a readable
	 * message for socket or version failures. The message is the one returned by
	 * establishConnection, or the one kept in m_statusMessage on an incompatible version.
	 */
	protected String connect(String loginName, String loginPassword, String serverAddress, int serverPort, String secondaryAddress, int secondaryPort, String clientAddress)
	{
		String status = null;
		m_lastConnectionFailureTime = null;
		m_connectionStatus = ConnectionStatus.CONNECTION_IN_PROGRESS;
        
		status = establishConnection(loginName, loginPassword, serverAddress, serverPort, secondaryAddress, secondaryPort, clientAddress);

		if (status != null)
		{
			// With no retries left, the socket failure is final and none of the handler waits
			// below run.
			if (m_connectionRetries == 0)
			{
				m_connectionStatus = ConnectionStatus.CONNECTION_ERROR;
				return status;
			}

			// With retries left, the failure is recorded as pending and the method goes on to the
			// update, compatibility and login checks with the same handler.
			m_connectionStatus = ConnectionStatus.CONNECTION_PENDING;
			m_connectionRetries--;
			m_lastConnectionFailureTime = Calendar.getInstance().getTime();
		}
		else
		{
			m_connectionRetries = 0;
		}
		
		// check if there is an available update for installation
		if (m_serverConnectionHandler.waitForUpdateAvailability() == true)
		{
		    m_serverConnectionHandler.fireMessage(NetworkEventType.SHOW_UPDATE_DIALOG,null);
		}
		
		// confirm compatibility with server before continuing
		if (m_serverConnectionHandler.isCompatible() == false)
        {
		    m_statusMessage = "Software version is not compatible with Server!";
		    m_connectionStatus = ConnectionStatus.CONNECTION_ERROR;
		    return m_statusMessage;
        }

		// connection successful - could not be incompatible at this point, so no need to check
		// in this branch of code
		if (m_serverConnectionHandler.waitForLoginSequenceToComplete())
		{
		    m_statusMessage = "";
	        m_connectionStatus = ConnectionStatus.CONNECTED;
		}
		else
		{
		    m_connectionStatus = ConnectionStatus.CONNECTION_ERROR;
		    return "";
		}
		
		return null;
	}

	private String establishConnection(String loginName, String loginPassword, String serverAddress, int serverPort, String secondaryAddress, int secondaryPort, String clientAddress)
	{
		String status = null;
		// Reset before every attempt, so GET_CLIENT_ID gives -1 until the login sequence stores a
		// new index.
		m_clientLabelIndex = -1;

		m_clientLoginName = loginName;

		status = establishDataSocket(serverAddress, serverPort, secondaryAddress, secondaryPort, clientAddress);
		
        if (status != null)
        {
			Debug.outputDebugMessage("ERROR: unable to establish data socket");
        }
        else // successful connection to server - establish connection to login server
        {
            m_serverConnectionHandler.setLoginNameAndPassword(m_clientLoginName, loginPassword);
			// The connection thread is started only when establishDataSocket succeeded, so
			// m_socket here is always a connected socket.
			m_serverConnectionHandler.createConnectionThread(m_socket,this);
		}
		return status;
	}

	private String establishDataSocket(String serverAddress, int serverPort, String secondaryAddress, int secondaryPort, String clientAddress)
	{
	    String status = null;
		// must support label name as well as IP addr for serverAddress
		if (configurationData.setIpAddress(serverAddress))
		{
			status = "Virtual Matrix Host Name could not be resolved!";
			return status;
		}
		// Data and audio use the same port. The short cast wraps ports above 32767, so 40000 is
		// stored as -25536.
		configurationData.setIpPortForData((short) serverPort);
		configurationData.setIpPortForAudio((short) serverPort);
		
		if (secondaryAddress != null)
		{
            // if there is a secondary server specified, store that data as well
		    configurationData.setIpAddressForSecondaryServer(secondaryAddress);
		}
		
		// -1 marks no secondary port; any other value is stored for both data and audio, cast to
		// short as above.
		if (secondaryPort != -1)
		{
			// if there is a secondary server specified, store that data as well
		    configurationData.setIpPortForSecondaryServerData((short) secondaryPort);
			configurationData.setIpPortForSecondaryServerAudio((short) secondaryPort);
		}
		
		// try to connect to the primary server
		try
        {
		    Debug.outputDebugMessage(String.format("Connecting to primary server at %s:%d", serverAddress, serverPort));
		    openSocket(serverAddress, serverPort, clientAddress);
        } catch (UnknownHostException e)
        {
            // UnknownHostException and SocketException are both IOException subtypes; all three
            // branches log and set the same status.
            Debug.outputDebugMessage(e.getMessage());
            status = "Unable to connect to server";
        } catch (SocketException e)
        {
            Debug.outputDebugMessage(e.getMessage());
            status = "Unable to connect to server";
        } catch (IOException e)
        {
            Debug.outputDebugMessage(e.getMessage());
            status = "Unable to connect to server";
        }
        
		if (status == null)
		// connection to primary server was successful
		{
		    setConnectedToPrimaryServer(true);
		    Debug.outputDebugMessage(String.format("Connected to primary server at %s:%d", serverAddress, serverPort));
		}
		else
		// connection to primary server failed -- try secondary server then
		{
            // Fallback runs only when both a secondary address and a port other than -1 were
            // given; otherwise the primary failure status is returned.
            if ((secondaryAddress != null) && (secondaryPort != -1))
            {
                // reset variable
                status = null;
                // try to connect to the secondary server
                try
                {
                    Debug.outputDebugMessage(String.format("Connecting to secondary server at %s:%d", secondaryAddress, secondaryPort));
                    openSocket(secondaryAddress, secondaryPort, clientAddress);
                    Debug.outputDebugMessage(String.format("Connected to secondary server at %s:%d", secondaryAddress, secondaryPort));
                } catch (UnknownHostException e)
                {
                    Debug.outputDebugMessage(e.getMessage());
                    status = "Unable to connect to server";
                } catch (SocketException e)
                {
                    Debug.outputDebugMessage(e.getMessage());
                    status = "Unable to connect to server";
                } catch (IOException e)
                {
                    Debug.outputDebugMessage(e.getMessage());
                    status = "Unable to connect to server";
                }
                // Runs after the secondary attempt whether it worked or not, overriding the true
                // set inside openSocket.
                setConnectedToPrimaryServer(false);
            }
		}

		return status;
	}

    /**
     * Returns four bytes for a dotted-decimal string and null for anything else, such as host
     * names, which openSocket then resolves by name. Each part is narrowed with a byte cast, so
     * "192" is stored as -64.
     */
    public static byte[] getByteAddress(String ipAddress)
    {
        byte[] ipAddressByte = null;
        if (ipAddress.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
        {
            String[] ipParts = ipAddress.split("\\.");
            ipAddressByte = new byte[ipParts.length];
            for (int i = 0; i < ipParts.length; i++)
            {
                ipAddressByte[i] = (byte) Integer.parseInt(ipParts[i]);
            }
        }
        return ipAddressByte;
    }
	
	/**
	 * Resolves the address, optionally binds the local end to clientAddress, and connects with a
	 * 5000 ms timeout, storing the result in inetAddressServer and m_socket.
	 */
	private void openSocket(String address, int port, String clientAddress)
        throws UnknownHostException, SocketException, IOException
    {
        byte[] ipAddressByte = getByteAddress(address);
        if (ipAddressByte != null)
        {
            inetAddressServer = InetAddress.getByAddress(ipAddressByte);
        }
        else
        {
            inetAddressServer = InetAddress.getByName(address);
        }
		
        m_socket = new Socket();
        
        try
        {
            if (clientAddress != null)
            {
                // Port 0 lets the system pick any free local port on the chosen interface.
                m_socket.bind(new InetSocketAddress(clientAddress, 0));
            }
            
            m_socket.connect(new InetSocketAddress(inetAddressServer, port), 5000);
        }
        catch (IOException e)
        {
            // Closes the half-built socket before rethrowing, so a failed bind or connect leaves
            // no open socket behind; m_socket still refers to the closed one.
            m_socket.close();
            throw e;
        }
		
		// Reached for secondary connections too; the caller decides the final value.
		m_connectedToPrimaryServer = true;
    }

    protected AudioSocket getAudioSocket()
	{
		return m_audioSocket;
	}

	public short getClientLabelId()
	{
		return m_clientLabelId;
	}

	public short getClientLabelIndex()
    {
        return m_clientLabelIndex;
    }

	public InetAddress getInetAddress()
	{
	    return inetAddressServer;
	}

	public String getListenLabelDescription()
	{
		return m_listenLabelDescription;
	}
	
	public String getStatusMessage()
    {
        return m_statusMessage;
    }

	public String getTalkLabelDescription()
	{
		return m_talkLabelDescription;
	}
	
	public boolean isConnectedToPrimaryServer()
	{
		return m_connectedToPrimaryServer;
	}
	
	public void setAudioSocket(AudioSocket audioSocket)
	{
		this.m_audioSocket = audioSocket;
	}

	public void setClientLabelId(short clientLabelId)
	{
		this.m_clientLabelId = clientLabelId;
	}

	public void setClientLabelIndex(short clientLabelIndex)
    {
        this.m_clientLabelIndex = clientLabelIndex;
    }
	
	public void setConnectedToPrimaryServer(boolean connectedToPrimaryServer)
	{
		this.m_connectedToPrimaryServer = connectedToPrimaryServer;
	}
	
	public void setInetAddress(InetAddress inetAddress)
	{
	    this.inetAddressServer = inetAddress;
	}

	public void setListenLabelDescription(String listenLabelDescription)
	{
		this.m_listenLabelDescription = listenLabelDescription;
	}
	
	public void sendSelectorState(SelectorType selectorType, boolean isTx, boolean isOn, short labelId)
	{
	    m_serverConnectionHandler.sendSelectorState(selectorType, isTx, isOn, labelId);
	}
	
	protected void sendConfigurationDataClientOptions()
	{
	    m_serverConnectionHandler.sendConfigurationDataClientOptions();	    
	}

	public void setStatusMessage(String statusMessage)
    {
        this.m_statusMessage = statusMessage;
    }
	
	public void setTalkLabelDescription(String talkLabelDescription)
	{
		this.m_talkLabelDescription = talkLabelDescription;
	}
 
	public void setClientSelectorName(String clientSelectorName)
    {
        this.m_clientSelectorName = clientSelectorName;
    }
	
	/**
	 * Maps a system type and number to one bit of systemConnectionStatusBitmap. For example RTS
	 * system 3 gives bit 35 and DELEC system 0 gives bit 64.
	 */
	protected boolean isSystemConnected(LabelInfo.SystemType systemType, int systemNumber)
    {
        short bitIndex = 0;
        
        switch(systemType)
        {
            case LORLELIO :
                bitIndex = (short) (systemNumber + 0);
                break;
            case RTS :
                bitIndex = (short) (systemNumber + 32);
                break;
            case DELEC :
                bitIndex = (short) (systemNumber + 64);
                break;
            // Types other than the three listed keep bitIndex 0 and so read the LORLELIO system 0
            // bit.
            default :
                break;
        }
        
        return systemConnectionStatusBitmap.isSet(bitIndex);
    }

	protected String m_clientLoginName;
    /**
     * Null gives false. Only an LORLELIO client label with system index 0 is looked up in the
     * client connection bitmap. Other LORLELIO labels always count as connected, and other system
     * types use the system bitmap.
     */
    public boolean isConnected(LabelInfo labelInfo)
    {
        // check to see if the label is a proxy from this console or is a system label (off EM)
        // if the label is off EM, get the connection status from the EM
        // if not, get the information from the active server status bitmap
        if (labelInfo == null)
        {
            return false;
        }
        else if (labelInfo.getSystemType().equals(LabelInfo.SystemType.LORLELIO))
        {
            if ((labelInfo.getLabelCategory() == LabelInfo.VcomLabelCategory.VCOM_CLIENT.getValue()))
            // if off EM
            {
                if (labelInfo.getSystemIndex() == 0)
                // if client
                {
                    // Bit position is the label index, so this needs connectionStatusBitmap to
                    // have been set.
                    return getConnectionStatusBitmap().isSet(labelInfo.getLabelIndex());
                }
                else
                // if proxy from IP address
                {
                    return true;
                }
            }
            else
            // if proxy
            {
                return true;
            }
        }
        else
        // if system label
        {
            return isSystemConnected(labelInfo.getSystemType(),labelInfo.getSystemIndex());
        }
    }
	
	public void updateDisplayedSelectors()
	{
	    // Delegates to the login sub-handler, which builds the displayed list; needs a handler
	    // from connect.
	    m_serverConnectionHandler.m_serverConnectionLoginSubHandler.updateDisplayedSelectors();
	}
	
	/**
	 * Refills the existing list instead of replacing it, so references taken from
	 * getMasterSelectorList stay current.
	 */
	public void updateMasterSelectors(List<ClientSelectorDescriptor> selectorList)
	{
	    masterSelectorList.clear();
        masterSelectorList.addAll(selectorList);
	}
	
	/**
	 * Returns the count after adding but before clamping to zero. For example count 0 with amount
	 * -1 returns -1 and leaves the count at 0.
	 */
	public int modifyListenOn(int amount) 
	{
		numActiveListenSelectors+=amount;
		int prevNumActiveListenSelectors = numActiveListenSelectors;
		if(numActiveListenSelectors < 0) numActiveListenSelectors = 0;
		return prevNumActiveListenSelectors;
	}

	/**
	 * Same rule as modifyListenOn: count 1 with amount -2 returns -1 and stores 0.
	 */
	public int modifyTalkOn(int amount) 
	{
		numActiveTalkSelectors+=amount;
		int prevNumActiveTalkSelectors = numActiveTalkSelectors;
		if(numActiveTalkSelectors < 0) numActiveTalkSelectors = 0;
		return prevNumActiveTalkSelectors;
	}

	/**
	 * The reset methods set the counters straight to zero without any server message.
	 */
	public void resetListenOn() 
	{
		numActiveListenSelectors = 0;
	}

	public void resetTalkOn() 
	{
		numActiveTalkSelectors = 0;
	}
    
	/**
	 * Same tx/rx choice as ACTION_SEND_SELECTOR_STATE: the transmit flag is sent when isTx is
	 * true, the receive flag otherwise.
	 */
	public void sendSelectorState(ClientSelectorDescriptor selectorDescriptor, boolean isTx)
	{
	    m_serverConnectionHandler.sendSelectorState(selectorDescriptor.selectorType,isTx,isTx ? selectorDescriptor.isTxOn() : selectorDescriptor.isRxOn(),selectorDescriptor.labelId);
	}
}
