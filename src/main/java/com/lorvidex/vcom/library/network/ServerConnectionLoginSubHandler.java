/*
 * Logs a client in to a voice server and then keeps the client's configuration, selector states
 * and call notifications in step with what the server sends. processState is polled repeatedly and
 * acts on the connection handler's client state: it queues a login request, waits for a reply,
 * opens and tests the audio socket, then queues a server status report about once per second.
 * processMessage decodes each incoming message into ConfigurationData or Client updates and
 * reports changes through fireMessage on the connection handler. The volatile flags
 * mLoginSequenceComplete and mLoginSuccessful link the state machine to
 * waitForLoginSequenceToComplete, and many message cases raise update events only once the
 * sequence is complete. updateDisplayedSelectors rebuilds the displayed selector list from the
 * master list after any change that can affect visibility.
 */
package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.callnotification.CallNotificationItem;
import com.lorvidex.vcom.library.callnotification.CallNotificationManager;
import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.Bitmap;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorConfiguration;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.messages.CallNotificationMessage;
import com.lorvidex.vcom.library.messaging.structures.messages.ClientVoiceActivityIndication;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.messaging.structures.requests.LoginRequest;
import com.lorvidex.vcom.library.messaging.structures.requests.ServerStatusRequestv2;
import com.lorvidex.vcom.library.messaging.structures.requests.ServerStatusRequestv3;
import com.lorvidex.vcom.library.messaging.structures.requests.ServerStatusRequestv5;
import com.lorvidex.vcom.library.messaging.structures.responses.ClientLoginAcceptedMessage;
import com.lorvidex.vcom.library.messaging.structures.responses.ClientLoginRejectedMessage;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioMessages;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.lorvidex.vcom.library.types.LabelType;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sub-handler that the server connection handler drives through the IConnection calls attach,
 * processMessage, processState and detach; it keeps no socket of its own apart from the audio
 * socket it hands to the Client.
 */
public class ServerConnectionLoginSubHandler implements IConnection {

    /**
     * Owner of the client state, the outgoing message queue and the event dispatch; every state
     * change and event from this class goes through it.
     */
    private ServerConnectionHandler mServerConnectionHandler;
    /**
     * Shared client model holding configuration data, the selector lists, statistics and
     * talk/listen counters that the message cases update.
     */
    private Client mClient;
    private CallNotificationManager mCallNotificationManager;
    /**
     * Holds the server version; it is overwritten when CLIENT_LOGIN_ACCEPTED arrives, and later
     * version checks read that value.
     */
    private Version mVersion;
    /**
     * Supplies the system load, processor load and battery values that go into each server status
     * request.
     */
    private AbstractProcessorStatistics mProcessorStatistics;

    /**
     * Read only when the login request is built, so both must be set through
     * setLoginNameAndPassword before the state reaches LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST.
     */
    private String mLoginName, mLoginPassword;
    /**
     * Written by processState and detach and read by waitForLoginSequenceToComplete in a polling
     * loop; volatile makes each write visible to that loop without locking.
     */
    private volatile boolean mLoginSequenceComplete, mLoginSuccessful;
    /**
     * Created only when the login request is queued, and read only in the waiting state, which
     * always comes after that step.
     */
    private ElapsedTime mTimeForLoginResponse;

	/**
	 * Last timeout value taken from a KEEP_ALIVE message; it is compared with each new one so that
	 * the handler is updated only when the value changes.
	 */
	private int mConnectionTimeout;

    // ** Server status request message data
    private long m_serverStatusMessageTime;


    /**
     * Package-private; the client must be non-null because its call notification manager is
     * fetched here and kept for the life of the handler.
     */
    ServerConnectionLoginSubHandler(ServerConnectionHandler serverConnectionHandler,
                                           Client client,
                                           Version version,
                                           AbstractProcessorStatistics processorStatistics,
										   int connectionTimeout) {
    	
        mServerConnectionHandler = serverConnectionHandler;
        mLoginSequenceComplete = false;
        mLoginSuccessful = false;
        // Set to the current time here, but attach resets it to 0, so the first status report goes
        // out as soon as the status state is reached.
        m_serverStatusMessageTime = System.currentTimeMillis();
        mClient = client;
        mCallNotificationManager = client.getCallNotificationManager();
        mVersion = version;
        mProcessorStatistics = processorStatistics;
		mConnectionTimeout = connectionTimeout;
    }

    /**
     * Also names the connection after the login name, so the handler's connection id follows
     * whatever user name was set last.
     */
    public void setLoginNameAndPassword( String loginName, String loginPassword ) {
        mLoginName = loginName;
        mLoginPassword = loginPassword;
        mServerConnectionHandler.setConnectionId( mLoginName );
    }

    @Override
    public void attach() {
        // Zero is earlier than any current time, so the first check in
        // LOGIN_STATE_READY_TO_SEND_SERVER_STATUS passes at once and a status request is queued
        // without waiting a second.
        m_serverStatusMessageTime = 0;
    }

    /**
     * Runs once for each received message; messageDetail carries a per-message value such as an
     * entry count, label index or timeout, and messageData is wrapped in a ByteBuffer that the
     * decoding code reads from.
     */
    @Override
    public void processMessage(NetworkMessageID networkMessageId, short messageDetail, byte[] messageData) {
        // Fetched once per message; every configuration case writes into this same object, so
        // later readers see the update.
        ConfigurationData configurationData = mClient.getConfigurationData();
        ByteBuffer buf = NetworkBuffer.newByteBuffer(messageData);

        switch (networkMessageId)
        {
            // -- Configuration messages --
            // System options
            case CONFIGURATION_DATA_SYSTEM_OPTIONS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_SYSTEM_OPTIONS", mLoginName));
                // During login the options are just stored; after login the old address, ports and
                // colours are saved first so the new values can be compared with them.
                if (!mLoginSequenceComplete) {
                    configurationData.setSystemOptions(buf);
                }
                else {
                    // See if IP address for Audio or Data has changed in the system options....
                    long iIPAddressBefore = configurationData.getIpAddress();
                    int iDataPortBefore = configurationData.getIpPortForData();
                    int iAudioPortBefore = configurationData.getIpPortForAudio();
                    long voiceActivityIndicationTextColorBefore =  configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor();
                    long voiceActivityIndicationBackgroundColorBefore = configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor();
                    configurationData.setSystemOptions(buf);
                    long iIPAddressAfter = configurationData.getIpAddress();
                    int iDataPortAfter = configurationData.getIpPortForData();
                    int iAudioPortAfter = configurationData.getIpPortForAudio();
                    // A change to the server address or to either port marks the connection for
                    // termination, because the open data and audio paths use the old values.
                    if (iIPAddressBefore != iIPAddressAfter || iDataPortBefore != iDataPortAfter || iAudioPortBefore != iAudioPortAfter) {
                        // Only an address or data-port change announces new primary server info; a
                        // change to the audio port alone still ends the connection but fires no
                        // such event.
                        if (iIPAddressBefore != iIPAddressAfter || iDataPortBefore != iDataPortAfter) {
                            mServerConnectionHandler.fireMessage(NetworkEventType.PRIMARY_SERVER_INFO_UPDATED, null);
                        }
                        setTerminationPending();
                    }
                    // Colours are compared separately from the address, so a colour change alone
                    // fires its event without ending the connection.
                    if(voiceActivityIndicationTextColorBefore !=  configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor() ||
                            voiceActivityIndicationBackgroundColorBefore != configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor()){
                        mServerConnectionHandler.fireMessage(NetworkEventType.VOICE_ACTIVITY_COLOR_UPDATED,null);
                    }
                }
                // Fired for every system options message, before and after login, because the
                // options are stored in both paths.
                mServerConnectionHandler.fireMessage(NetworkEventType.SECONDARY_SERVER_INFO_UPDATED, null);
                break;

            case CONFIGURATION_DATA_AUDIO_SETTINGS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_AUDIO_SETTINGS", mLoginName));
                configurationData.setAudioOptions(buf);
                // Audio settings are stored at any time, but capture and playback are restarted
                // only after login, because before that the audio path has not yet been set up.
                if (mLoginSequenceComplete)
                    mServerConnectionHandler.fireMessage(NetworkEventType.RESTART_AUDIO_CAPTURE_AND_PLAYBACK, null);
                break;

            case CLIENT_AUDIO_CONFIGURATION:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_AUDIO_CONFIGURATION", mLoginName));
                configurationData.setAudioOptions(buf);
                // Skips the restart when the connection is already marked to end, since the audio
                // path is about to be closed anyway.
                if (mLoginSequenceComplete && !mServerConnectionHandler.isTerminationPending()) {
                    mServerConnectionHandler.fireMessage(NetworkEventType.RESTART_AUDIO_CAPTURE_AND_PLAYBACK_RESET_PACKET_ID, null);
                }
                break;

            case CONFIGURATION_DATA_CLIENT_OPTIONS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_CLIENT_OPTIONS", mLoginName));
                //hide disabled refresh if setting has changed
                if (mLoginSequenceComplete) {
                    // Stays null when no client options were stored before, so the null check
                    // below forces a selector refresh the first time.
                    Boolean originalHideDisabled = null;
                    if(configurationData.getClientOptions() != null){
                        originalHideDisabled = configurationData.getClientOptions().isHideDisabledSelectors();
                    }
                    configurationData.setClientOptions(buf);
                    if (originalHideDisabled == null || originalHideDisabled.booleanValue() != configurationData.getClientOptions().isHideDisabledSelectors()) {
                        updateDisplayedSelectors();
                    }
                } else {
                    configurationData.setClientOptions(buf);
                }
                // The event carries the login-complete flag, so listeners can tell a setup-time
                // update from a change made later.
                mServerConnectionHandler.fireMessage(NetworkEventType.CLIENT_CONFIGURATION_UPDATED, mLoginSequenceComplete);
                break;

            case CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS (iSize: %d) ... # of Entries: %d", mLoginName, messageData.length, messageDetail ));
                // Builds a new selector configuration from the payload against the master selector
                // list; after login the displayed list is rebuilt from it and listeners are sent
                // the result.
                configurationData.setSelectorConfiguration( new SelectorConfiguration(buf, mClient.getMasterSelectorList(), mClient) );

                if (mLoginSequenceComplete) {
                    updateDisplayedSelectors();
                    mServerConnectionHandler.fireMessage( NetworkEventType.SELECTOR_UPDATED, mClient.getDisplayedSelectorList() );
                    mServerConnectionHandler.fireMessage( NetworkEventType.REFRESH_MICROPHONE_STATE, null );
                }
                break;

            case CONFIGURATION_DATA_LABEL_LIST_UPDATE:
                // Raw map fetched from the client; the update below changes it directly, so every
                // holder of this map sees the change.
                LinkedHashMap labelList = (LinkedHashMap)
                        mClient.getClientData( ClientMessageType.GET_LABEL_INFO_MAP, null);
                // A detail of -1 means that no label index was sent and the whole map is cleared;
                // any other value names the single label to update from the payload.
                if ( messageDetail != -1 ) {
                    // Label index provided - update this label
                    ConfigurationData.updateLabelMap(messageDetail, buf, labelList, mClient);
                    if ( mLoginSequenceComplete )
                        mServerConnectionHandler.fireMessage( NetworkEventType.LABEL_INFO_UPDATED, messageDetail );
                }
                else {
                    // No label index provided - remove all existing entries
                    labelList.clear();
                }
                break;

            case CONFIGURATION_DATA_LABEL_LIST_FILTERED_RESPONSE:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_LABEL_LIST_FILTERED_RESPONSE (iSize: %d) ... # of Entries: %d", mLoginName, messageData.length, messageDetail ));
                if ( mLoginSequenceComplete )
                    mServerConnectionHandler.fireMessage( NetworkEventType.ALL_LABELS_UPDATED, null );
                break;


            case CONFIGURATION_DATA_SYSTEM_LIST:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_SYSTEM_LIST (iSize: %d) ... # of Systems: %d", mLoginName, messageData.length, messageDetail ));
                // A system count of zero or less leaves the stored system list unchanged.
                if ( messageDetail > 0 )
                    configurationData.setSystemList(messageDetail, buf);
                break;

            case CONFIGURATION_DATA_USER_INTERFACE_OPTIONS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_USER_INTERFACE_OPTIONS (iSize: %d) ... MessageDetail: %d", mLoginName, messageData.length, messageDetail ));
                // Older servers are checked against the version stored at login acceptance, and
                // their user interface options messages are dropped without any event.
                if ( mVersion.getServerVersion() >= Version.MIN_SERVER_VERSION_USER_INTERFACE_SETTINGS ) {
                    configurationData.getUserInterfaceOptions().updateOptions(buf);
                    mServerConnectionHandler.fireMessage( NetworkEventType.USER_INTERFACE_OPTIONS_UPDATED, null);
                }
                break;

            // -- Connection changes --
            case CLIENT_CONNECTION_STATE_CHANGE:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_CONNECTION_STATE_CHANGE (Data Size: %d, messageDetail: %d)", mLoginName, messageData.length, messageDetail));
                // Replaces the client connection bitmap with the raw payload; the displayed list
                // is rebuilt only after login, because the enabled state of each selector depends
                // on it.
                mClient.setConnectionStatusBitmap(new Bitmap(messageData));
                if ( mLoginSequenceComplete ) {
                    updateDisplayedSelectors();
                    mServerConnectionHandler.fireMessage( NetworkEventType.CONNECTION_STATUS_UPDATED, mClient.getDisplayedSelectorList() );
                }
                break;

            case SYSTEM_CONNECTION_STATE_CHANGE:
                Debug.outputDebugMessage(String.format("{%s}: Processing SYSTEM_CONNECTION_STATE_CHANGE (Data Size: %d)", mLoginName, messageData.length));
                mClient.setSystemConnectionStatusBitmap(new Bitmap(messageData));
				// Unlike the client state change, the selector list is rebuilt here before login
				// as well; only the event is held back until login is complete.
				if (mLoginSequenceComplete) {
					updateDisplayedSelectors();
					mServerConnectionHandler.fireMessage(NetworkEventType.CONNECTION_STATUS_UPDATED, mClient.getDisplayedSelectorList());
                }
				else
				{
					updateDisplayedSelectors();
				}
                break;

            // -- State messages --
            case CLIENT_LOGIN_ACCEPTED: {
                // A decoding exception is only printed, so the code below runs with whatever this
                // variable holds.
                ClientLoginAcceptedMessage loginAcceptedMessage = null;
                try {
                    loginAcceptedMessage = new ClientLoginAcceptedMessage(buf);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Debug.outputDebugMessage("Processing CLIENT_LOGIN_ACCEPTED: clientId = " + loginAcceptedMessage.getClientId());
                // The server's client id becomes the client's label index, which later goes into
                // the audio test packet and is used to filter out the client's own selector.
                mClient.setClientLabelIndex(loginAcceptedMessage.getClientId());
                Debug.outputDebugMessage("Client's labelIndex = " + loginAcceptedMessage.getClientId());
                mClient.setTalkLabelDescription(loginAcceptedMessage.getTalkLabelDescription());
                mClient.setListenLabelDescription(loginAcceptedMessage.getListenLabelDescription());
                // The version is stored before the compatibility check, so the version-gated code
                // elsewhere sees the real server version even when login is then refused.
                mVersion.setServerVersion(loginAcceptedMessage.getDwSoftwareVersion());
                Debug.outputDebugMessage("Server version: " + Version.getVersion(mVersion.getServerVersion()));
                // A server older than the minimum fails login here, although it accepted the
                // login; the client state is not advanced, because CLIENT_LOGIN_COMPLETE does
                // that.
                if (loginAcceptedMessage.getDwSoftwareVersion() < Version.MIN_SERVER_VERSION_JAVA) {
                    mServerConnectionHandler.fireMessage(NetworkEventType.LOGIN_FAILED, "Client is incompatible with old server version. Please contact Acme Audio for more information.");
                    mServerConnectionHandler.setTerminationPending();
                }
                break;
            }
            case CLIENT_LOGIN_REJECTED:
                // Each known rejection code maps to a user-facing text, and an unknown code falls
                // back to a generic one; every rejection ends with LOGIN_FAILED and termination.
                ClientLoginRejectedMessage clientLoginRejectedMessage = new ClientLoginRejectedMessage(buf);
                Debug.outputDebugMessage("Processing CLIENT_LOGIN_REJECTED: " + clientLoginRejectedMessage.getLoginResponseCode());
                String errorMessage;
                switch (clientLoginRejectedMessage.getLoginResponseCode()) {
                    case LOGIN_REJECTED_FOR_UNKNOWN_USER:
                        errorMessage = "Provided user name and/or password is invalid!";
                        break;
                    case LOGIN_REJECTED_FOR_DUPLICATE_LOGIN:
                        errorMessage = "User is already logged on to the system!";
                        break;
                    case LOGIN_REJECTED_FOR_INCOMPATIBLE_VERSION:
                        errorMessage = "Software version is not compatible with Server!";
                        break;
                    case LOGIN_REJECTED_FOR_CLIENT_SUSPENSION:
                        errorMessage = "Login privilege has been disabled!";
                        break;
                    case LOGIN_REJECTED_FOR_INCORRECT_CLIENT_TYPE:
                        errorMessage = "User name can only be used with a Device Interface!";
                        break;
                    case LOGIN_REJECTED_FOR_INSUFFICENT_LICENSES:
                        errorMessage = "System at licensed capacity. Please try again later.";
                        break;
                    default:
                        errorMessage = "Login rejected!";
                        break;
                }
                mServerConnectionHandler.fireMessage( NetworkEventType.LOGIN_FAILED, errorMessage);
                mServerConnectionHandler.setTerminationPending();
                break;

            case CLIENT_LOGIN_COMPLETE:
                // Moves the state machine on, so the next processState call opens and tests the
                // audio socket.
                mServerConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_ESTABLISH_AUDIO_CONNECTION);
                break;

            // Server is configured to save/restore TALK states...
            case CLIENT_RESTORE_TALK_STATE:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_RESTORE_TALK_STATE", mLoginName ));
                // Each bit stands for one label; a bitmap of 2500 entries is indexed by label id
                // minus 10,000, and any other size by LabelInfo.getOldLabelId. For example, label
                // 10,042 in a 2500-entry bitmap reads bit 42.
                Bitmap broadcastBitmap = new Bitmap(messageData);
                for ( ClientSelectorDescriptor selector : mClient.getDisplayedSelectorList() ) {
                    // Formatters (spacers, call notification windows) have no label, and always-on
                    // selectors are skipped because updateDisplayedSelectors turns them on and locks them itself.
                    if ( !selector.isFormatter() && !selector.alwaysOnInvisible && !selector.alwaysOnVisible ) {
                        // Assumes every displayed non-formatter selector has label info; the
                        // result is used without a null check.
                        LabelInfo labelInfo = (LabelInfo) mClient.getClientData( ClientMessageType.GET_SINGLE_LABEL_INFO, selector.labelId );
                        if(labelInfo.getSelectorListenOnlyName() != null && labelInfo.getSelectorListenOnlyName().length() > 0) {
                        	if(selector.selectorType.equals(SelectorType.TALK) && selector.latchDisable==false && labelInfo.getSettings().latchDisable==false) {
	                            if (broadcastBitmap.size() == 2500) {
									selector.setTxOn(broadcastBitmap.isSet((short) (labelInfo.getLabelId() - 10_000)));
	                            } else {
									selector.setTxOn(broadcastBitmap.isSet((short) (LabelInfo.getOldLabelId(labelInfo))));
	                            }
                        	}
                        }
                        else if(selector.latchDisable==false && labelInfo.getSettings().latchDisable==false) {
                            // For labels without a listen-only name, any selector type takes the
                            // restored talk bit, but only when neither the selector nor the label
                            // disables latching. Labels with such a name restore talk only on TALK
                            // selectors.
                            if (broadcastBitmap.size() == 2500) {
								selector.setTxOn(broadcastBitmap.isSet((short) (labelInfo.getLabelId() - 10_000)));
                            } else {
                                selector.setTxOn(broadcastBitmap.isSet((short) (LabelInfo.getOldLabelId(labelInfo))));
                            }
                        }
                        // A selector that was set on only raises the talk count and is reported to
                        // the server when it can talk; a LISTEN selector with the bit set changes
                        // only locally.
                        if (selector.isTxOn() && (selector.selectorType.equals(SelectorType.TALK) || selector.selectorType.equals(SelectorType.TALK_LISTEN) )) {
                            mClient.sendSelectorState(selector, true);
                            mClient.modifyTalkOn(1);
                        }

                        // Fired for every non-formatter, non-always-on selector handled here,
                        // whether or not its talk state changed.
                        mServerConnectionHandler.fireMessage( NetworkEventType.REFRESH_MICROPHONE_STATE, selector.labelId );
                    }
                }
                break;

            // Server is configured to save/restore LISTEN states...
            case CLIENT_RESTORE_LISTEN_STATE:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_RESTORE_LISTEN_STATE", mLoginName ));
                // Same indexing rule as the talk bitmap, but with no latch checks; for labels with
                // a listen-only name only LISTEN selectors take the restored bit.
                Bitmap listenStateBitmap = new Bitmap(messageData);
                for ( ClientSelectorDescriptor selector : mClient.getDisplayedSelectorList() ) {
                    if ( !selector.isFormatter() && !selector.alwaysOnInvisible && !selector.alwaysOnVisible ) {
                        LabelInfo labelInfo = (LabelInfo) mClient.getClientData( ClientMessageType.GET_SINGLE_LABEL_INFO, selector.labelId );
                        if(labelInfo.getSelectorListenOnlyName() != null && labelInfo.getSelectorListenOnlyName().length() > 0) {
                        	if(selector.selectorType.equals(SelectorType.LISTEN)) {
	                            if (listenStateBitmap.size() == 2500) {
									selector.setRxOn(listenStateBitmap.isSet((short) (labelInfo.getLabelId() - 10_000)));
	                            } else {
	                                selector.setRxOn(listenStateBitmap.isSet((short) (LabelInfo.getOldLabelId(labelInfo))));
	                            }
                        	}
                        }
                        else {
                            if (listenStateBitmap.size() == 2500) {
								selector.setRxOn(listenStateBitmap.isSet((short) (labelInfo.getLabelId() - 10_000)));
                            } else {
                                selector.setRxOn(listenStateBitmap.isSet((short) (LabelInfo.getOldLabelId(labelInfo))));
                            }
                        }
                        // Each restored listen-capable selector that is on sends its state and
                        // raises the listen count by one; no microphone refresh follows, unlike
                        // the talk path.
                        if (selector.isRxOn() && (selector.selectorType.equals(SelectorType.LISTEN) || selector.selectorType.equals(SelectorType.TALK_LISTEN) )) {
                            mClient.sendSelectorState(selector, false);
                            mClient.modifyListenOn(1);
                        }
                    }
                }
                break;

                // Server is configured to save/restore TALK states...
            case CLIENT_RESTORE_TALK_SELECTOR:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_RESTORE_TALK_SELECTOR", mLoginName ));

                // The payload begins with one label id as a short; it is read in the buffer's byte
                // order as set up by NetworkBuffer.
                short talkLabel = buf.getShort();

                for ( ClientSelectorDescriptor selector : mClient.getDisplayedSelectorList() ) {

                // Only displayed selectors for this label that can talk are turned on; if several
                // match, each is turned on, reported and counted separately.
                if(selector.labelId != talkLabel){
                    continue;
                }

                if (!selector.selectorType.equals(SelectorType.TALK_LISTEN) && !selector.selectorType.equals(SelectorType.TALK)){
                    continue;
                }

                if(selector.labelId == talkLabel){
                    selector.setTxOn(true);
                    mClient.sendSelectorState(selector, true);
                    mClient.modifyTalkOn(1);
                    mServerConnectionHandler.fireMessage(NetworkEventType.REFRESH_MICROPHONE_STATE, selector.labelId);
                }
               }
                break;

            // Server is configured to save/restore LISTEN states...
            case CLIENT_RESTORE_LISTEN_SELECTOR:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_RESTORE_LISTEN_SELECTOR", mLoginName ));

                // Same pattern as the talk selector restore, for LISTEN and TALK_LISTEN selectors,
                // but without a microphone refresh event.
                short listenLabel = buf.getShort();


                for ( ClientSelectorDescriptor selector : mClient.getDisplayedSelectorList() ) {

                    if(selector.labelId != listenLabel){
                        continue;
                    }

                    if (!selector.selectorType.equals(SelectorType.TALK_LISTEN) && !selector.selectorType.equals(SelectorType.LISTEN)){
                        continue;
                    }

                    if(selector.labelId == listenLabel){
                        selector.setRxOn(true);
                        mClient.sendSelectorState(selector, false);
                        mClient.modifyListenOn(1);
                    }

                }
                break;

            case RELEASE_REMOTE_TALK_REQUEST:
                Debug.outputDebugMessage(String.format("{%s}: Processing RELEASE_REMOTE_TALK_REQUEST", mLoginName ));
                // Decoded from the payload and passed on unchanged as the event data; this handler
                // takes no action of its own.
                LorlelioMessages.ReleaseRemoteTalkRequest releaseRemoteTalkRequest = new LorlelioMessages.ReleaseRemoteTalkRequest(buf);
                mServerConnectionHandler.fireMessage(NetworkEventType.RELEASE_REMOTE_TALK_REQUEST, releaseRemoteTalkRequest);
                break;

            case SELECTOR_STATUS_INDICATION:
                // Hex dump of the whole backing array for the debug log, two lowercase digits per
                // byte, so bytes 0x01, 0xAB print as 01ab.
                String logString = "";
                for ( byte b : buf.array()) {
                    logString += String.format("%02x", b);
                }
                Debug.outputDebugMessage(String.format("{%s}: Processing SELECTOR_STATUS_INDICATION data = 0x%s", mLoginName, logString));
                LorlelioMessages.SelectorStatusIndication selectorStatusIndicationMessage = new LorlelioMessages.SelectorStatusIndication(buf);
                mServerConnectionHandler.fireMessage(NetworkEventType.SELECTOR_STATUS_INDICATION, selectorStatusIndicationMessage);
                break;

            case CLIENT_VOICE_ACTIVITY_INDICATION:
               // Voice activity is applied to every master selector with the given label,
               // including ones that are not displayed, before listeners are told.
               ClientVoiceActivityIndication clientVoiceActivityIndication = new ClientVoiceActivityIndication(buf);

                for(ClientSelectorDescriptor selector : mClient.getMasterSelectorList()){
                    if(selector.labelId == clientVoiceActivityIndication.getLabelId()){
                        selector.setVoiceActive(clientVoiceActivityIndication.getVoiceActivity());
                    }
                }

                mServerConnectionHandler.fireMessage(NetworkEventType.CLIENT_VOICE_ACTIVITY, clientVoiceActivityIndication.getLabelId());

                // When a call notification is active the manager is updated too, and a second
                // event is sent carrying -1 in place of a label id.
                if(mCallNotificationManager.isCallNotificationActive()) {
                    mCallNotificationManager.setCallNotificationVoiceActive(clientVoiceActivityIndication);
                    mServerConnectionHandler.fireMessage(NetworkEventType.CLIENT_VOICE_ACTIVITY, (short) -1);
                }
                break;

            case CONTROL_PANEL_CALL_NOTIFICATION_ON:
                // Records whether any master selector has the calling label, so the label-specific
                // event below is sent only when such a selector exists.
                boolean foundDescriptor = false;
                CallNotificationMessage callNotificationMessage = new CallNotificationMessage(buf);
                Debug.outputDebugMessage(String.format("{%s}: Processing CONTROL_PANEL_CALL_NOTIFICATION_ON from Client %d ", mLoginName, callNotificationMessage.getLabelId()));

                //if it's coming from a different control panel.
                if(callNotificationMessage.getLabelId() != mClient.getClientLabelId()){

                    // The listen count rises only for a descriptor not yet marked active, so a
                    // repeated ON for the same label does not count twice.
                    for(ClientSelectorDescriptor selectorDescriptor: mClient.getMasterSelectorList() ){
                        if(selectorDescriptor.labelId == callNotificationMessage.getLabelId()){
                            foundDescriptor = true;
                            if(!selectorDescriptor.isCallNotificationActive()){
                                mClient.modifyListenOn(1);
                            }
                            selectorDescriptor.setCallNotificationActive(true);
                            selectorDescriptor.setCallNotificationOn(true);
                        }
                    }

                    // A notification item is added for every ON from another panel, even when no
                    // matching selector exists.
                    mCallNotificationManager.addCallNotificationItem(new CallNotificationItem(callNotificationMessage.getLabelId()));
                    mServerConnectionHandler.fireMessage(NetworkEventType.CALL_NOTIFICATION_ON, (short) -1);

                    if(foundDescriptor){
                        mServerConnectionHandler.fireMessage(NetworkEventType.CALL_NOTIFICATION_ON, callNotificationMessage.getLabelId());
                    }

                }else{//if it's coming from the same control panel
                    // A notification from this client's own label raises the listen count by one
                    // with no check, and no descriptor or manager state is changed.
                    mClient.modifyListenOn(1);
                    mServerConnectionHandler.fireMessage(NetworkEventType.CALL_NOTIFICATION_ON, callNotificationMessage.getLabelId());
                }
                break;

            case CONTROL_PANEL_CALL_NOTIFICATION_OFF:
                CallNotificationMessage callNotificationOffMessage = new CallNotificationMessage(buf);
                Debug.outputDebugMessage(String.format("{%s}: Processing CONTROL_PANEL_CALL_NOTIFICATION_OFF from Client %d ", mLoginName, callNotificationOffMessage.getLabelId()));

                // For another panel the matching descriptors are cleared and the manager item is
                // turned off; for this client's own label the listen count is simply lowered by
                // one.
                if(callNotificationOffMessage.getLabelId() != mClient.getClientLabelId()){
                    for(ClientSelectorDescriptor selectorDescriptor : mClient.getMasterSelectorList()){
                        // The listen count drops only for a descriptor that was marked active, as
                        // the ON path raised it only then.
                        if(selectorDescriptor != null && callNotificationOffMessage.getLabelId() == selectorDescriptor.labelId){
                            if(selectorDescriptor.isCallNotificationActive()){
                                mClient.modifyListenOn(-1);
                            }
                            selectorDescriptor.setCallNotificationActive(false);
                            selectorDescriptor.setCallNotificationOn(false);
                        }
                    }
                    mCallNotificationManager.setCallNotificationItemOff(callNotificationOffMessage.getLabelId());
                    mServerConnectionHandler.fireMessage(NetworkEventType.CALL_NOTIFICATION_OFF, callNotificationOffMessage.getLabelId());
                }else{//if it's coming from the same control panel
                    // Lowers the count without checking state, so it balances the matching
                    // increment made for an ON from this client's own label.
                    mClient.modifyListenOn(-1);
                    mServerConnectionHandler.fireMessage(NetworkEventType.CALL_NOTIFICATION_OFF, callNotificationOffMessage.getLabelId());
                }
                break;

            case SERVER_STATUS_RESPONSE:
                // Only the server's view of packets received and lost is kept; these values go
                // into the client statistics for display or later reports.
                LorlelioMessages.ServerStatusResponse serverStatusResponse = new LorlelioMessages.ServerStatusResponse(buf);
                mClient.getClientStatistics().setUiServerCumulativePacketsReceived(serverStatusResponse.getUiServerAudioReceiveCumulativePacketsReceived());
                mClient.getClientStatistics().setUiServerCumulativePacketsLost(serverStatusResponse.getUiServerAudioReceiveCumulativePacketsLost());
                break;
				
			case KEEP_ALIVE:
				// The timeout comes in messageDetail; the handler is updated only on a change, and
				// the new value is kept for the next comparison.
				if(mConnectionTimeout != messageDetail){
					mServerConnectionHandler.updateConnectionTimeout(messageDetail);
					mConnectionTimeout = messageDetail;
				}

				break;
				
            default:
                // Nothing has been read from the buffer at this point, so the remaining count
                // equals the full message size.
                Debug.outputDebugMessage( String.format("[%s] Message ID %s not handled (Size of message: %d bytes)", mLoginName, networkMessageId, buf.remaining()) );
                break;
        }
    }

    /**
     * Wraps the handler call so that both the message cases and the state machine mark termination
     * the same way.
     */
    private void setTerminationPending()
    {
        mServerConnectionHandler.setTerminationPending();
    }

    @Override
    public void processStateless() {
        // Nothing to do in this sub-handler
    }

    /**
     * Polled by the connection handler; each call acts only on the current client state, and any
     * state not listed here is left to other code.
     */
    @Override
    public void processState() {

        switch( mServerConnectionHandler.getClientState() ) {

            case LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST:
                // Fields are filled from the stored login name and password; the login time is
                // whole seconds since the Unix epoch cut to an int.
                LoginRequest loginRequest = new LoginRequest();
                loginRequest.setUserName(mLoginName);
                loginRequest.setUserPassword(mLoginPassword);
                loginRequest.setClientType(LabelType.VCP_DESKTOP_PANEL.toByte());
                //seconds since 1970 UTC
                loginRequest.setLoginTime1((int) (System.currentTimeMillis() / 1000));

                Debug.outputDebugMessage( "Queueing login request and changing state to LOGIN_STATE_WAITING_TO_RECIEVE_LOGIN_RESPONSE" );
                try {
                    // If serialising throws, the error is only printed and the state still moves
                    // on, so no reply comes and the timeout below ends the attempt.
                    mServerConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.CLIENT_LOGIN_REQUEST, (short) 0, loginRequest.toByteArray());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The state moves on right after queueing, so the next poll starts checking the
                // response timer created below.
                mServerConnectionHandler.setClientState( Client.ClientState.LOGIN_STATE_WAITING_TO_RECEIVE_LOGIN_RESPONSE );
                // The timer is created after the request is queued, so the waiting state always
                // finds it set.
                mTimeForLoginResponse = new ElapsedTime(5000);
                break;

            case LOGIN_STATE_WAITING_TO_RECEIVE_LOGIN_RESPONSE:
                // Only the timeout is checked here; an accept or reject arrives through
                // processMessage, which changes the state or marks termination.
                if ( mTimeForLoginResponse.isElapsed() ) {
                    mLoginSuccessful = false;
                    mServerConnectionHandler.fireMessage(NetworkEventType.LOGIN_FAILED, "Timed out waiting for login response from server");
                    setTerminationPending();
                    mLoginSequenceComplete = true;
                }
                break;

            case LOGIN_STATE_READY_TO_ESTABLISH_AUDIO_CONNECTION:
                // mLoginSuccessful is written before mLoginSequenceComplete, so a waiter that sees
                // the sequence complete also reads the final success value.
                if (establishAudioConnection()) {
                    mLoginSuccessful = true;
                    mServerConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_SEND_SERVER_STATUS);
                } else {
                    mLoginSuccessful = false;
                    mServerConnectionHandler.fireMessage(NetworkEventType.LOGIN_FAILED, "Error establishing audio return path");
                    setTerminationPending();
                }
                // Set on success and on failure alike, so waitForLoginSequenceToComplete returns
                // in both cases.
                mLoginSequenceComplete = true;
                break;

            case LOGIN_STATE_READY_TO_SEND_SERVER_STATUS:
                // Send server status 1x per second
                if ( m_serverStatusMessageTime < System.currentTimeMillis() ) {
                    // Sets the next send time one second ahead; a check at 10,000 ms sends and
                    // sets 11,000, and polls before 11,000 send nothing.
                    m_serverStatusMessageTime = System.currentTimeMillis() + 1000;
                    queueServerStatusRequest();
                }
                break;
        }
    }

    @Override
    public void detach() {
        // Clears both flags so that a later login is not seen as complete before its own sequence
        // finishes; the status timer is reset by attach instead.
        mLoginSequenceComplete = false;
        mLoginSuccessful = false;
    }

    // Called about once per second; the max jitter is reset after each report
    private void queueServerStatusRequest()
    {
        ClientStatistics stats = mClient.getClientStatistics();
        ServerStatusRequestv2 ssmRequest;

        // Loads are scaled by 100 and cast to byte, so 0.37 becomes 37; the cast keeps only the
        // low eight bits, so a scaled value above 127 turns negative.
        if ( mVersion.getServerVersion() < Version.getVersion("3.1.1.7")) {
            ssmRequest = new ServerStatusRequestv2(
                    stats.getUiCumulativePacketsReceived(),
                    stats.getUiCumulativeReceivePacketsLost(),
                    stats.getUiCumulativeReceiveBytesBeforeDecoding(),
                    stats.getUiCumulativeSendBytesAfterEncoding(),
                    (byte) (mProcessorStatistics.getSystemLoad() * 100),
                    (byte) (mProcessorStatistics.getProcessorLoad() * 100));
        }
        else if ( mVersion.getServerVersion() < Version.getVersion("4.0.0.23")) {
            // Stored in the v2-typed variable, which shows that the v3 and v5 requests extend it
            // and share toByteArray for queueing.
            ssmRequest = new ServerStatusRequestv3(
                    stats.getUiCumulativePacketsReceived(),
                    stats.getUiCumulativeReceivePacketsLost(),
                    stats.getUiCumulativeReceiveBytesBeforeDecoding(),
                    stats.getUiCumulativeSendBytesAfterEncoding(),
                    (byte) (mProcessorStatistics.getSystemLoad() * 100),
                    (byte) (mProcessorStatistics.getProcessorLoad() * 100),
                    (short) (stats.getMaxJitterInMs()),
                    (short) (stats.getwJitterBufferSizeInMs()),
					mProcessorStatistics.getBatteryLevel(),
					mProcessorStatistics.getBatteryState());
        }else {
            ssmRequest = new ServerStatusRequestv5(
                    stats.getUiCumulativePacketsReceived(),
                    stats.getUiCumulativeReceivePacketsLost(),
                    stats.getUiCumulativeReceiveBytesBeforeDecoding(),
                    stats.getUiCumulativeSendBytesAfterEncoding(),
                    (byte) (mProcessorStatistics.getSystemLoad() * 100),
                    (byte) (mProcessorStatistics.getProcessorLoad() * 100),
                    (short) (stats.getMaxJitterInMs()),
                    (short) (stats.getwJitterBufferSizeInMs()),
					mProcessorStatistics.getBatteryLevel(),
					mProcessorStatistics.getBatteryState(),
					stats.getGeoMappingPosition());
        }

        // Queued with detail 0, like the login request, and sent by the connection handler's
        // message queue.
        mServerConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.SERVER_STATUS_REQUEST, (short) 0, ssmRequest.toByteArray());

        // The maximum jitter is cleared after queueing, so each report carries the highest jitter
        // seen since the previous one.
        stats.setMaxJitterInMs(0);
    }


    //---------------------------------------------------------
    // waitForLoginSequenceToComplete
    //
    // Description: Wait for the login sequence to complete while the
    // connection is active.
    //---------------------------------------------------------
    public boolean waitForLoginSequenceToComplete()
    {
        // Checks every 50 ms and stops when the connection ends or the sequence is complete; if
        // the connection drops first, it returns whatever success value was last written, which
        // stays false unless the audio step succeeded.
        while ( mServerConnectionHandler.isConnectionActive() ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is only printed; the loop goes on and the thread's interrupt status
                // is not restored.
                e.printStackTrace();
            }
            if ( mLoginSequenceComplete )
                break;
        }

        // Read after the loop, so it reflects the value written before mLoginSequenceComplete
        // became visible.
        return mLoginSuccessful;
    }

    /**
     * Opens the audio socket to the primary or secondary server's audio port, then checks the path
     * with a test packet and reply; it returns true only when a reply arrives within two attempts.
     */
    protected boolean establishAudioConnection() {
        ConfigurationData configurationData = mClient.getConfigurationData();

        int audioPort;

        // The port comes from the primary or secondary entry in the configuration, matching the
        // server the client is connected to.
        if(mClient.isConnectedToPrimaryServer()){
            audioPort = configurationData.getIpPortForAudio();
        }else{
            audioPort = configurationData.getIpPortForSecondaryServerAudio();
        }

        AudioSocket audioSocket;
        try {
            // A socket error returns false before the socket is stored; from here on the client
            // already holds the socket, even if the test below fails.
            audioSocket = new AudioSocket(mClient.getInetAddress(), audioPort, 2000);
        } catch (SocketException e) {
            return false;
        }
        mClient.setAudioSocket(audioSocket);

        Debug.outputDebugMessage(String.format("{%s} Created Audio Socket (Source port : %d)", mLoginName, audioPort));

        // The test packet is two bytes holding the client's label index, as set at login
        // acceptance.
        ByteBuffer testServerAudioBuf = NetworkBuffer.newByteBuffer(2);
        testServerAudioBuf.putShort(mClient.getClientLabelIndex());

        boolean audioSocketIsReady = false;
        int retryCount = 0;

        // A send failure, a receive failure and an empty reply each use up one of the two
        // attempts; a reply ends the loop after its first success.
        while(!audioSocketIsReady && retryCount < 2){
            try {
                audioSocket.send(testServerAudioBuf);
            }catch(Exception e){
                Debug.outputDebugMessage(String.format("{%s} Error sending audio test packet: %s", mLoginName, e.getMessage()));
                retryCount++;
                continue;
            }

            Debug.outputDebugMessage(String.format("{%s} Sent audio test packet", mLoginName, audioPort));

            ByteBuffer receivedReply = null;

            try {
                receivedReply = audioSocket.receive();
            }catch (Exception e){
                Debug.outputDebugMessage(String.format("{%s}  : %s", mLoginName, e.getMessage()));
                retryCount++;
                continue;
            }

            // A null reply means nothing arrived in time; the loop tries again if an attempt is
            // left.
            if (receivedReply == null) {
                Debug.outputDebugMessage(String.format("{%s} Error receiving audio test packet: nothing received within timeout period", mLoginName));
            }
            else {
                Debug.outputDebugMessage(String.format("{%s} Received audio test packet", mLoginName, audioPort));
                audioSocketIsReady = true;
            }

            retryCount++;
        }

        // A socket that fails the test is closed; only a socket that passes causes
        // AUDIOSOCKET_READY to be fired.
        if(!audioSocketIsReady)
        {
            // Close failed audio socket
            audioSocket.close();
        }
        else {
            mServerConnectionHandler.fireMessage(NetworkEventType.AUDIOSOCKET_READY, null);
        }

        return audioSocketIsReady;
    }


    /**
     * Clears the displayed list and rebuilds it in master-list order. A selector is added if it
     * has label info and is enabled, set to show when offline, or hiding of disabled selectors is
     * turned off. Call notification selectors and spacers are always added.
     */
    public void updateDisplayedSelectors()
    {
        CopyOnWriteArrayList<ClientSelectorDescriptor> masterSelectorList = mClient.getMasterSelectorList();
        CopyOnWriteArrayList<ClientSelectorDescriptor> displayedSelectorList = mClient.getDisplayedSelectorList();
        LabelInfo labelInfo;

        // The list is emptied in place so that holders of this list object see the rebuilt
        // contents.
        displayedSelectorList.clear();

        // When this option is off, the selector for the client's own label is never displayed.
        boolean allowSelectorAssignmentForSelf = mClient.getConfigurationData().getSystemOptions().getAllowSelectorAssignmentForSelf();

        for(ClientSelectorDescriptor selectorDescriptor : masterSelectorList) {

            //actual selector or empty space
            if (selectorDescriptor == null)
            {
                Debug.outputDebugMessage("Null selector");
                continue;
            }

            Debug.outputDebugMessage (String.format(
                    "Displaying labelId %d for selector", selectorDescriptor.labelId));

            //selector assigned for this client
            if (mClient.getClientLabelId() == selectorDescriptor.labelId && !allowSelectorAssignmentForSelf)
            {
                Debug.outputDebugMessage("Ignoring selector for this client (" + selectorDescriptor.labelId + ")");
                //skip
                continue;
            }

            //call notifications and spacers dont have to worry about the rest of this block
            if ( selectorDescriptor.isCallNotification() || selectorDescriptor.isSpacer()) {
                // These need no label info; they are visible unless marked always-on invisible,
                // and they are added to the list either way.
                selectorDescriptor.setVisible(!selectorDescriptor.alwaysOnInvisible);
                displayedSelectorList.add(selectorDescriptor);
                continue;
            }

            //any selector descriptor that requires a label
            labelInfo = mClient.getLabelInfo( selectorDescriptor.labelId);

            //labelID not found
            if (labelInfo == null )
            {
                // A selector whose label info cannot be found is left out of the displayed list
                // entirely.
                Debug.outputDebugMessage(String.format("labelId %d was not found for a selector", selectorDescriptor.labelId));
                //skip
                continue;
            }

            //disabled
            selectorDescriptor.setEnabled((mClient.isConnected(labelInfo) || selectorDescriptor.alwaysOnInvisible || selectorDescriptor.alwaysOnVisible));
            // Enabled means the label is connected or the selector is always on; a disabled
            // selector is still shown if its client shows selectors when offline or if the hide
            // option is off.
            if ((selectorDescriptor.isEnabled() || labelInfo.getVcomClient().showSelectorWhenOffline || !mClient.configurationData.getClientOptions().isHideDisabledSelectors()))
            {
                //table state
                //always on visible only
                if ((selectorDescriptor.alwaysOnInvisible || selectorDescriptor.alwaysOnVisible) && !selectorDescriptor.isLocked())
                {
                    //allows the user not to be able to modify the am selectors
                    selectorDescriptor.setLocked(true);

                    // Always-on selectors are locked and switched on only the first time they pass
                    // here; the lock stops later rebuilds from raising the talk and listen counts
                    // again.
                    switch(selectorDescriptor.selectorType)
                    {
                        case LISTEN:
                            selectorDescriptor.setRxOn(true);
                            mClient.sendSelectorState(selectorDescriptor, false);
                            mClient.modifyListenOn(1);
                            break;
                        case TALK:
                            selectorDescriptor.setTxOn(true);
                            mClient.sendSelectorState(selectorDescriptor, true);
                            mClient.modifyTalkOn(1);
                            break;
                        case TALK_LISTEN:
                            selectorDescriptor.setRxOn(true);
                            mClient.sendSelectorState(selectorDescriptor, false);
                            mClient.modifyListenOn(1);
                            selectorDescriptor.setTxOn(true);
                            mClient.sendSelectorState(selectorDescriptor, true);
                            mClient.modifyTalkOn(1);
                            break;
                    }
                }

                //always on invisible selectors are not displayed
                if(selectorDescriptor.alwaysOnInvisible == false) {
                    // Always-on invisible selectors stay on and locked but are kept out of the
                    // displayed list.
                    selectorDescriptor.setVisible(true);
                    displayedSelectorList.add(selectorDescriptor);
                }
            }

        }

    }
}
