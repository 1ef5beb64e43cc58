/*
 * Receives network events as Android Messages whose Bundle holds a NetworkEventType under the key
 * "NetworkEventType", and sends each one to whichever UI fragment or activity is registered in the
 * static fields, or writes server-supplied values into the default SharedPreferences. On
 * AUDIOSOCKET_READY it builds the codec handler from the client's audio options. It then connects
 * an AudioPlayer and an AudioRx to one receive queue, and an AudioRecorder and an AudioTx to a
 * separate transmit queue, and starts the Rx and Tx runnables on their own threads. The restart
 * events rebuild the codec handler and pass it to the existing Rx and Tx objects; they do not
 * create new threads. The socket, the Rx and Tx objects and their threads are static and so shared
 * by all instances, while the queues, player and recorder belong to each instance.
 */
package com.lorlelio.vcom.android;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.lorlelio.vcom.android.audio.AudioPlayer;
import com.lorlelio.vcom.android.audio.AudioRecorder;
import com.lorlelio.vcom.android.controlpanel.ControlPanelFragment;
import com.lorlelio.vcom.android.controlpanel.selectormodification.AddSelectorContainerFragment;
import com.lorlelio.vcom.android.controlpanel.selectormodification.AddSelectorPickerFragment;
import com.lorlelio.vcom.android.network.AndroidClient;
import com.lorvidex.vcom.library.audio.AudioRx;
import com.lorvidex.vcom.library.audio.AudioTx;
import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.library.audio.CodecHandler.FrameSizeInMs;
import com.lorvidex.vcom.library.audio.SpeexHandler;
import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.AudioOptions;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.network.AudioSocket;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioDefines;
import com.lorvidex.vcom.library.types.LorlelioMessages;
import com.lorvidex.vcom.util.CryptoManager;
import com.lorvidex.vcom.util.SpeexLoader;
import com.util.CustomLogger;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes VCom network events to the UI and manages the audio receive and
 * transmit threads
 */
public class NetworkEventHandler extends Handler implements Serializable {
	private static final String LOG_TAG = "NetworkEventHandler";
	/**
	 * Set by registerControlPanel. Most UI events check it for null and drop the event when no
	 * panel is registered; UNEXPECTED_DISCONNECT instead falls back to a flag on
	 * ControlPanelActivity.
	 */
	private static ControlPanelFragment controlPanelFragment;
	/**
	 * Used as the Context for SharedPreferences, Resources and Toasts. The preference paths call
	 * getResources on it without a null check, so it must be set before those events arrive.
	 */
	private static Login loginActivity;
	/**
	 * Holds whichever add-selector fragment registered last; ALL_LABELS_UPDATED tells the two
	 * kinds apart by their exact class.
	 */
	private static Fragment addSelectorFragment; //Used for AddSelectorContainer and AddSelectorPicker
	private static ConfigurationData configurationData;
	/**
	 * Taken from the client on AUDIOSOCKET_READY. After clearAudioSocket sets it to null,
	 * restartRx and restartTx do nothing until the next AUDIOSOCKET_READY.
	 */
	private static AudioSocket audioSocket;
	private static Short clientId;
	/**
	 * Both threads are started on AUDIOSOCKET_READY, and stopAudioRxTx joins them.
	 */
	protected static Thread threadRx;
	protected static Thread threadTx;
	private static AudioRx audioRx;
	private static AudioTx audioTx;
	private AudioRecorder audioRecorder;
	private AudioPlayer audioPlayer;
	/**
	 * The receive queue is shared by audioPlayer and audioRx, and the transmit queue by
	 * audioRecorder and audioTx. Each queue is created with the argument 50000.
	 */
	private BufferQueue sharedBufferRx = new BufferQueue(50000);
	private BufferQueue sharedBufferTx = new BufferQueue(50000);

	/**
	 * Looked up by reflection in loadJNILib and passed to AudioRx and AudioTx. A field stays null
	 * if its lookup, or an earlier one, fails.
	 */
	private Method methodInitDecoder;
	private Method methodDecode;
	private Method methodFinalizeDecoder;
	private Method methodInitEncoder;
	private Method methodEncode;
	private Method methodFinalizeEncoder;
	private Method methodEncrypt;
	private Method methodDecrypt;
	
	private SpeexLoader speexLoader = null;

	private CryptoManager cryptoManager = null;
	
	/**
	 * Replaced on every initCodecHandler call. On a restart the new instance is passed to the
	 * running Rx and Tx objects.
	 */
	public static CodecHandler codecHandler = null;
	/**
	 * The codec chosen at the last initCodecHandler call; isCodecChanged compares the client's
	 * current setting against it.
	 */
	private LorlelioDefines.AudioCodec mAudioCodec;

	private AndroidClient mClient = null;

	/**
	 * The codec and crypto wrappers are created here (loadJNILib).
	 */
	public NetworkEventHandler(Login loginActivity, ConfigurationData configurationData, AndroidClient client) {
			mClient = client;
			NetworkEventHandler.loginActivity = loginActivity;
			NetworkEventHandler.configurationData = configurationData;
			// The reflected codec and crypto methods must be ready before AUDIOSOCKET_READY builds
			// AudioRx and AudioTx, which take them as constructor arguments.
			loadJNILib();
	}

	/**
	 * Replaces any earlier registration; the field is static, so every handler instance sends UI
	 * events to this panel.
	 */
	public static void registerControlPanel(ControlPanelFragment controlPanel) {
		NetworkEventHandler.controlPanelFragment = controlPanel;
	}
	
	/**
	 * This and registerAddSelectorPickerFragment write the same field, so the most recent
	 * registration wins.
	 */
	public static void registerAddSelectorContainerFragment(AddSelectorContainerFragment addSelector){
		NetworkEventHandler.addSelectorFragment = addSelector;
	}
	
	public static void registerAddSelectorPickerFragment(AddSelectorPickerFragment addSelector){
		NetworkEventHandler.addSelectorFragment = addSelector;
	}
	
	protected void initCodecHandler(){
		Log.d(LOG_TAG, "Initializing codec handler");
		// Reads the codec from the client's current configuration, not from the static
		// configurationData given to the constructor.
		mAudioCodec = LorlelioDefines.AudioCodec.get(mClient.getConfigurationData().getAudioOptions().getUcAudioCodec());

		switch (mAudioCodec) {
			case PCM_5MS_CODEC:
			case PCM_20MS_CODEC:
				// Both PCM codecs use the plain CodecHandler; only the frame size differs: 5 ms
				// for PCM_5MS_CODEC and 20 ms for PCM_20MS_CODEC.
				codecHandler = new CodecHandler(mAudioCodec, mClient.getConfigurationData()
																	.getAudioOptions()
																		.getwAudioEncodeSampleRateInHz(),
																		mAudioCodec == LorlelioDefines.AudioCodec.PCM_5MS_CODEC? FrameSizeInMs.MS_05 : FrameSizeInMs.MS_20);
				break;
	
			case SPEEX_AUDIO_CODEC:
				// The Speex handler gets the configured encoding quality plus 8, so a quality of 2
				// becomes 10. It always uses 20 ms frames.
				codecHandler = new SpeexHandler(
										mAudioCodec,
										mClient.getConfigurationData()
										.getAudioOptions()
											.getwAudioEncodeSampleRateInHz(),
								  mClient.getConfigurationData().getAudioOptions().getcEncodingQuality()+8,
										FrameSizeInMs.MS_20);
				break;
			default:
				// With an unhandled codec, codecHandler keeps whatever instance it held before,
				// possibly null.
				Log.e("CLASS_NAME", "Fatal error: unhandled codec specified - " + mAudioCodec);
				break;
		}
	}

	protected boolean isCodecChanged(){
		// Before the first initCodecHandler call mAudioCodec is null, so any non-null configured
		// codec counts as changed.
		return mAudioCodec != LorlelioDefines.AudioCodec.get(mClient.getConfigurationData().getAudioOptions().getUcAudioCodec());
	}


	/**
	 * Since all events are treated as messages but events have metadata and object data that needs to be interpreted
	 * differently based on the type of event, the NetworkEventType is used as a reference inside this method to
	 * accurately pull off the needed data
	 */
	@Override
	public void handleMessage(Message msg) {
		// The type of msg.obj depends on the event: a Short label id, a selector list, a Boolean,
		// a String or a message object. Each case casts it to the type it expects.
		NetworkEventType messageType = (NetworkEventType)msg.getData().getSerializable("NetworkEventType");
		short labelID = 0;
		boolean bState = false;

		switch (messageType) {
			case LABEL_INFO_UPDATED :
				if (controlPanelFragment != null) {
					labelID = (Short) msg.obj;
					controlPanelFragment.onLabelInfoUpdateEvent(labelID);
				}
				break;
	
			case CONNECTION_STATUS_UPDATED :
				Log.d(LOG_TAG, "NetworkEventType.CONNECTION_STATUS_UPDATED event in handleMessage");
				if (controlPanelFragment != null) {
					// The new selector list is handed to the fragment before the matching event
					// callback runs.
					CopyOnWriteArrayList selectorUpdate = (CopyOnWriteArrayList) msg.obj;
					controlPanelFragment.setSelectorList(selectorUpdate);
					controlPanelFragment.onConnectionStatusUpdatedEvent();
				}
				break;
	
			case SELECTOR_UPDATED :
				Log.d(LOG_TAG, "NetworkEventType.SELECTOR_UPDATED event in handleMessage");
				if (controlPanelFragment != null) {
					CopyOnWriteArrayList selectorUpdate = (CopyOnWriteArrayList) msg.obj;
					controlPanelFragment.setSelectorList(selectorUpdate);
					controlPanelFragment.onSelectorUpdatedEvent();
				}
				break;
	
			case CLIENT_VOICE_ACTIVITY :
				if (controlPanelFragment != null) {
					labelID = (Short) msg.obj;
					controlPanelFragment.onRequestSelectorGridItemUpdate(labelID);
				}
				break;
	
			case CALL_NOTIFICATION_ON :
				Log.d(LOG_TAG, "NetworkEventType.CALL_NOTIFICATION_ON event in handleMessage");
				if (controlPanelFragment != null) {
					labelID = (Short) msg.obj;
					controlPanelFragment.onCallNotificationEvent(true, labelID);
				}
				break;
	
			case CALL_NOTIFICATION_OFF :
				Log.d(LOG_TAG, "NetworkEventType.CALL_NOTIFICATION_OFF event in handleMessage");
				if (controlPanelFragment != null) {
					labelID = (Short) msg.obj;
					controlPanelFragment.onCallNotificationEvent(false, labelID);
				}
				break;
	
			case AUDIOSOCKET_READY :
				Log.d(LOG_TAG, toString() + ": NetworkEventType.AUDIOSOCKET_READY event in handleMessage");
				// Uses the static configurationData, while initCodecHandler reads the client's
				// configuration.
				AudioOptions audioOptions = configurationData.getAudioOptions();
				// Stores the server's sample rate in the audio-quality preference before any audio
				// object is built.
				updateAudioSettings(true,
								audioOptions.getwAudioEncodeSampleRateInHz(),
								audioOptions.isbEchoCancellation());

				// The codec handler is set up before the audio threads are created, as they use it
				initCodecHandler();
				audioSocket = (AudioSocket) mClient.getClientData(ClientMessageType.GET_AUDIO_SOCKET, null);

				// The player shares sharedBufferRx with audioRx and is also passed to audioRx
				// directly.
				audioPlayer = new AudioPlayer(codecHandler, sharedBufferRx, true);		
				
				audioRx = new AudioRx(
								audioSocket,
								mClient.getClientStatistics(),
								mClient.getConfigurationData(),
								codecHandler,
								speexLoader,
								methodInitDecoder,
								methodDecode,
								methodFinalizeDecoder,
								cryptoManager,
								methodDecrypt,
								audioPlayer,
								CustomLogger.getInstance(),
								sharedBufferRx);
				
				threadRx = new Thread(audioRx,"AudioRx");
				threadRx.start();
				
				// The client id is fetched only after the Rx thread has started; AudioTx needs it.
				clientId = (Short) mClient.getClientData(ClientMessageType.GET_CLIENT_ID, null);
				
				// The recorder shares sharedBufferTx with audioTx.
				audioRecorder = new AudioRecorder(codecHandler, sharedBufferTx);
				
				audioTx = new AudioTx(audioSocket,
								clientId,
								codecHandler,
								mClient,
								mClient.getClientStatistics(),
								speexLoader,
								methodInitEncoder,
								methodEncode,
								methodFinalizeEncoder,
								cryptoManager,
								methodEncrypt,
								audioRecorder,
								CustomLogger.getInstance(),
								sharedBufferTx);
				threadTx = new Thread(audioTx,"AudioTx");
				threadTx.start();
				
				break;
	
			// Both event types take the same path; only the _RESET_PACKET_ID one resets the packet IDs.
			case RESTART_AUDIO_CAPTURE_AND_PLAYBACK_RESET_PACKET_ID: 
			case RESTART_AUDIO_CAPTURE_AND_PLAYBACK: 
				Log.d(LOG_TAG, messageType + " event in handleMessage");
				audioOptions = configurationData.getAudioOptions();
				updateAudioSettings(false,
								audioOptions.getwAudioEncodeSampleRateInHz(),
								audioOptions.isbEchoCancellation());
				
				Log.d(LOG_TAG, "Initializing codec and Restarting audio...");
				initCodecHandler();
				// Rx is restarted before Tx. Both get true only for the RESET_PACKET_ID variant.
				restartRx(messageType == NetworkEventType.RESTART_AUDIO_CAPTURE_AND_PLAYBACK_RESET_PACKET_ID);
				restartTx(messageType == NetworkEventType.RESTART_AUDIO_CAPTURE_AND_PLAYBACK_RESET_PACKET_ID);
				
				break;
			case CLIENT_CONFIGURATION_UPDATED : 
				Log.d(LOG_TAG, "NetworkEventType.CLIENT_CONFIGURATION_UPDATED event in handleMessage");
				boolean showDebugSettings = (Boolean) msg.obj;
				// The preference values come from configurationData's client options, not from
				// msg.obj.
				updateClientConfigurationPreferences(configurationData.getClientOptions().isHideDisabledSelectors(), configurationData
						.getClientOptions().isHideSelectorLegends());
				break;
	
			case NORMAL_DISCONNECT :
				Log.d(LOG_TAG, "NetworkEventType.NORMAL_DISCONNECT event in handleMessage");
				// A normal disconnect passes false, while an unexpected one passes true.
				if (controlPanelFragment != null)
					controlPanelFragment.forceLogout(false);
				break;
	
			case UNEXPECTED_DISCONNECT:
				Log.d(LOG_TAG, "loginActivity = " + loginActivity);
				if (loginActivity != null) {
					// A static field on Login, so the next login attempt is made as RECOVERY.
					Login.nextLoginType = Common.LoginType.RECOVERY;
					Log.d(LOG_TAG, "setting to: " + Login.nextLoginType);
				}
				if (controlPanelFragment != null) {
						controlPanelFragment.forceLogout(true);
					Log.d(LOG_TAG, "handleMessage: NetworkEventType.UNEXPECTED_DISCONNECT controlPanelFragment.forceLogout(true)");
				}
				else {
					// With no fragment registered, the forced logout is recorded on
					// ControlPanelActivity so it is not lost.
					ControlPanelActivity.setForceLogout(true);
					Log.d(LOG_TAG, "handleMessage: NetworkEventType.UNEXPECTED_DISCONNECT ControlPanelActivity.setForceLogout(true); ");
				}
				break;

			case LOGIN_FAILED :
				if (loginActivity != null)
					Toast.makeText(loginActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
	
			case PRIMARY_SERVER_INFO_UPDATED : {
				// store the server address and port
				Resources resources = loginActivity.getResources();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(loginActivity);
	
				String ipAddress = settings
									.getString(resources.getString(R.string.pref_server_address), "");
				// -1 is the default when no port is stored.
				int port = -1;
				// The port may be stored as an int or as a String. getInt throws
				// ClassCastException for a String, so the String is parsed instead, e.g. "5000"
				// becomes 5000.
				try{
					port =	settings
							.getInt(resources.getString(R.string.pref_server_port), -1);
				}catch(ClassCastException e){
					port = Integer.parseInt(settings
							.getString(resources.getString(R.string.pref_server_port), "-1"));
				}
				// Don't update preference if address and port already match
				if (ipAddress.equals(configurationData.getIpAddressAsString())
					&& port == configurationData.getIpPortForData()) {
					break;
				}
	
				SharedPreferences.Editor preferenceEditor = settings.edit();
				preferenceEditor.putString(resources.getString(R.string.pref_server_address),
									configurationData.getIpAddressAsString());
				// The port is written back as an int, so later reads succeed through getInt.
				preferenceEditor.putInt(resources.getString(R.string.pref_server_port),
									configurationData.getIpPortForData());
				// commit writes synchronously on the thread running this handler.
				preferenceEditor.commit();
				break;
			}
	
			case SECONDARY_SERVER_INFO_UPDATED : {
				// store the secondary server address and port
				Resources resources = loginActivity.getResources();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(loginActivity);
	
				String ipAddress = settings
									.getString(resources.getString(R.string.pref_secondary_address), "");
				// Read with getInt only; the value below is also written as an int.
				int port = settings
									.getInt(resources.getString(R.string.pref_secondary_port), -1);
	
				// Don't update preference if address and port already match
				if (ipAddress.equals(configurationData
									.getIpAddressForSecondaryServerAsString())
									&& port == configurationData.getIpPortForSecondaryServerData()) {
					break;
				}
	
				SharedPreferences.Editor preferenceEditor = settings.edit();
				preferenceEditor.putString(resources.getString(R.string.pref_secondary_address),
									configurationData.getIpAddressForSecondaryServerAsString());
				preferenceEditor.putInt(resources.getString(R.string.pref_secondary_port), configurationData
									.getIpPortForSecondaryServerData());
				preferenceEditor.commit();
				break;
			}
	
			case RELEASE_REMOTE_TALK_REQUEST :
				if (controlPanelFragment != null) {
					LorlelioMessages.ReleaseRemoteTalkRequest releaseRequest = (LorlelioMessages.ReleaseRemoteTalkRequest) msg.obj;
					labelID = releaseRequest.getSiLabelId();
					controlPanelFragment.onReleaseRemoteTalkRequest(labelID);
				}
				break;
	
			case SELECTOR_STATUS_INDICATION:				
				if (controlPanelFragment != null) {
					// The indication carries the label id, the status kind and its on/off state.
					LorlelioMessages.SelectorStatusIndication sSI = (LorlelioMessages.SelectorStatusIndication)msg.obj;
					labelID = sSI.getSiLabelId();
					LorlelioMessages.tSelectorStatusIndication eType = sSI.getStatus();
					bState = sSI.getBState();
					
					// statusString is used only for the log line. Statuses not listed log as an
					// empty string, and eType is still passed on unchanged.
					String statusString = "";
					 
					switch(eType){
						case DEVICE_SIGNAL_INDICATION:
							statusString = "DEVICE_SIGNAL_INDICATION";
							break;
						case LABEL_IN_USE_INDICATION:
							statusString = "LABEL_IN_USE_INDICATION";
							break;
						case TRUNK_BUSY_INDICATION:
							statusString = "TRUNK_BUSY_INDICATION";
							break;
						default:
							break;			
					}	
					
					Log.d(LOG_TAG, "NetworkEventType.SELECTOR_STATUS_INDICATION event in handleMessage labelID = " + labelID + " status = "+ statusString + " bState = " + bState);
					controlPanelFragment.onSelectorStatusIndication(labelID, eType, bState);
				}
				break;
	
			case USER_INTERFACE_OPTIONS_UPDATED : {
				if (controlPanelFragment != null) {
					controlPanelFragment.updateUserInterfaceSettings();
					// The settings are reloaded before the fragment is told its data changed.
					controlPanelFragment.notifyDatasetChanged(true);
				}
				break;
			}

			case REFRESH_MICROPHONE_STATE : {
				Log.d(LOG_TAG, "NetworkEventType.REFRESH_MICROPHONE_STATE event in handleMessage");
				if (controlPanelFragment != null) {
					controlPanelFragment.refreshMicrophoneState();
				}
				break;
			}
			case ALL_LABELS_UPDATED: {
				if (addSelectorFragment != null) {
					// Compares exact classes with getClass(), so a subclass of either fragment
					// would match neither branch. As the last case, it needs no break.
					if (addSelectorFragment.getClass() == AddSelectorContainerFragment.class) {
						((AddSelectorContainerFragment)addSelectorFragment).updateDataLabelList();
					}
					else if (addSelectorFragment.getClass() == AddSelectorPickerFragment.class) {
						((AddSelectorPickerFragment)addSelectorFragment).updateDataLabelList();
					}
				}
			}
		}
	}

	/**
	 * Stores the audio sample rate received from the server if it differs
	 * from the saved audio quality preference
	 * 
	 * @param audioSocketReady  true when called for a newly ready audio socket (unused)
	 * @param audioSampleRate   sample rate in Hz received from the server
	 * @param echoCancellation  echo cancellation setting received from the server (unused)
	 * @return true if changes were made
	 */
	private boolean updateAudioSettings(boolean audioSocketReady,
										short audioSampleRate,
										boolean echoCancellation) {
		// Dereferences loginActivity directly; it must be set.
		Resources resources = loginActivity.getResources();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(loginActivity);

		
		// The preference is stored as a String and parsed as a short, with "16000" used when it is
		// unset. Both sides are shorts, so the check below is an exact numeric comparison.
		short prevAudioQuality = Short.valueOf(settings.getString(resources.getString(R.string.pref_audio_quality),"16000"));

		// Check if there have been updates
		if (prevAudioQuality == audioSampleRate) {
			// Example: stored "16000" and a server rate of 16000 return false with no write.
			// Stored "8000" with 16000 writes "16000" and returns true.
			return false;
		}

		SharedPreferences.Editor preferenceEditor = settings.edit();

		
		//Apply any changed setting.
		if (prevAudioQuality != audioSampleRate) {
			preferenceEditor.putString(resources.getString(R.string.pref_audio_quality),
							String.valueOf(audioSampleRate));
		}
		
		// commit is synchronous, and its success result is not checked.
		preferenceEditor.commit();

		return true;
	}


	/**
	 * Called during client config update. Stores the visual settings for the
	 * Control Panel received from the server.
	 * 
	 * @param hideDisabledSelectors  whether disabled selectors should be hidden
	 * @param hideSelectorLegends    whether selector legends should be hidden
	 * @return true if changes were made to settings
	 */
	private boolean updateClientConfigurationPreferences(boolean hideDisabledSelectors,
														 boolean hideSelectorLegends) {
		Resources resources = loginActivity.getResources();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(loginActivity);

		// Both flags default to false when they have never been stored.
		boolean prevHideDisabledSelector = settings.getBoolean(
					resources.getString(R.string.pref_hide_disabled_selector), false);
		boolean prevHideSelectorLegends = settings
				.getBoolean(resources.getString(R.string.pref_hide_selector_legends), false);

		// Returns false without touching preferences when neither flag differs.
		if (prevHideDisabledSelector == hideDisabledSelectors
				&& prevHideSelectorLegends == hideSelectorLegends) {
			return false;
		}

		SharedPreferences.Editor preferenceEditor = settings.edit();

		if (prevHideDisabledSelector != hideDisabledSelectors) {
			preferenceEditor.putBoolean(
					resources.getString(R.string.pref_hide_disabled_selector),
					hideDisabledSelectors);
			if (controlPanelFragment!= null) {
				// Tells the fragment the change came from the server, separately for each flag
				// that changed.
				controlPanelFragment.setHideDisabledSelectorSettingChangedFromServer(true);
			}
		}

		if (prevHideSelectorLegends != hideSelectorLegends) {
			preferenceEditor.putBoolean(
					resources.getString(R.string.pref_hide_selector_legends),
					hideSelectorLegends);
			if (controlPanelFragment!= null) {
				controlPanelFragment.setShowLegendSettingChangedFromServer(true);
			}
		}
		// apply writes asynchronously, unlike the commit used in updateAudioSettings.
		preferenceEditor.apply();

		return true;
	}
	
	/**
	 * Does nothing before AUDIOSOCKET_READY, or after clearAudioSocket. With resetPacketId it
	 * prepares the packet-id reset; otherwise it restarts audio with the argument -1. Either way
	 * it passes the new codec handler.
	 */
	public void restartRx(boolean resetPacketId) {
		if( audioRx != null && audioSocket != null) {
			if(resetPacketId){
				audioRx.prepareForPacketIdReset(codecHandler);
			}else {
				audioRx.restartAudio((short) -1, codecHandler);
			}
		}
	}
	
	/**
	 * Does nothing until audioTx exists and while audioSocket is null. The flag and the new codec
	 * handler are passed straight to audioTx.
	 */
	public void restartTx(boolean resetPacketId) {
		Log.v(LOG_TAG, "Restarting Tx");

		if(audioTx != null && audioSocket != null ) {
			audioTx.restartAudio(resetPacketId, codecHandler);
		}
	}
	
	/**
	 * Only the socket reference is cleared; the Rx and Tx objects and their threads are left as
	 * they are.
	 */
	public static void clearAudioSocket() {
		NetworkEventHandler.audioSocket  = null;
	}

	/**
	 * Creates the Speex codec and crypto wrappers (plain Java, no native library) and looks up
	 * their methods. The parameter lists below must match the wrapper signatures exactly, and a
	 * lookup failure is only printed.
	 */
	private void loadJNILib()
	{
	    speexLoader = new SpeexLoader();

		cryptoManager = new CryptoManager();
	
    	// All lookups share one try block, so a failure leaves that method and every later one
    	// null.
    	try {
			Class<?>[] partypes_initDecoder = new Class[1];
			// Lookups match parameter types exactly, so int.class here does not match an Integer
			// parameter.
			partypes_initDecoder[0] = int.class;
			methodInitDecoder = speexLoader.getClass().getMethod("initDecoder", partypes_initDecoder);

			Class<?>[] partypes_decode = new Class[3];
			partypes_decode[0] = byte[].class;
			partypes_decode[1] = int.class;
			partypes_decode[2] = short[].class;
			methodDecode = speexLoader.getClass().getMethod("decode", partypes_decode);

			methodFinalizeDecoder = speexLoader.getClass().getMethod("finalizeDecoder");

			Class<?>[] partypes_initEncoder = new Class[10];
			partypes_initEncoder[0] = int.class;
			partypes_initEncoder[1] = int.class;
			partypes_initEncoder[2] = int.class;
			partypes_initEncoder[3] = boolean.class;
			partypes_initEncoder[4] = boolean.class;
			partypes_initEncoder[5] = boolean.class;
			partypes_initEncoder[6] = int.class;
			partypes_initEncoder[7] = boolean.class;
			partypes_initEncoder[8] = int.class;
			partypes_initEncoder[9] = int.class;
			methodInitEncoder = speexLoader.getClass().getMethod("initEncoder", partypes_initEncoder);

			Class<?>[] partypes_encode = new Class[3];
			partypes_encode[0] = byte[].class;
			partypes_encode[1] = int.class;
			partypes_encode[2] = byte[].class;
			methodEncode = speexLoader.getClass().getMethod("encode", partypes_encode);

			methodFinalizeEncoder = speexLoader.getClass().getMethod("finalizeEncoder");

			// encrypt and decrypt take the same (byte[], byte[]) parameters, so one type array
			// serves both lookups.
			Class<?>[] partypes_crypt = new Class[2];
			partypes_crypt[0] = byte[].class;
			partypes_crypt[1] = byte[].class;

			methodEncrypt = cryptoManager.getClass().getMethod("encrypt", partypes_crypt);
			methodDecrypt = cryptoManager.getClass().getMethod("decrypt", partypes_crypt);
		} catch (SecurityException e) {
			// Errors are only printed, so construction always completes, even with null method
			// fields.
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void setRecording(boolean audioOut) {
		// Before AUDIOSOCKET_READY there is no audioTx, so the call is only logged.
		if (audioTx == null) {
			Log.w(LOG_TAG, "Attempted to set playing state on null audioPlayer");
		} else {
			audioTx.setRecording(audioOut);
		}
	}

	/**
	 * Requires AUDIOSOCKET_READY to have run, because audioTx, audioRx and both threads are used
	 * without null checks. Tx is signalled first, then Rx.
	 */
	public void stopAudioRxTx(){
		audioTx.stopThread();
		audioRx.stopThread();
		try {
			// Each join waits at most 2000 ms, so this can block for up to about 4 seconds in
			// total. If the wait is interrupted, Rx is not waited for and the exception is only
			// printed.
			threadTx.join(2000);
			threadRx.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isRecording() {
		// Reports false until audioTx has been created.
		return (null == audioTx) ? false : audioTx.isRecording();

	}

	public void setPlaying(boolean audioIn) {
		// audioPlayer is an instance field, so this logs and does nothing on an instance that has
		// not handled AUDIOSOCKET_READY.
		if (audioPlayer == null) {
			Log.w(LOG_TAG, "Attempted to set playing state on null audioPlayer");
		} else {
			audioPlayer.setPlaying(audioIn);
		}
	}

	public boolean isPlaying() {
		return (null == audioPlayer) ? false : audioPlayer.isPlaying();
	}

} // end of NetworkEventHandler class
