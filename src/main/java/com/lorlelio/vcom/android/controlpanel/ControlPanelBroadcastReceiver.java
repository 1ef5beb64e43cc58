/*
 * Handles system broadcasts for the call control panel. Media-button broadcasts that carry a key
 * event, and voice-command broadcasts, are aborted so other receivers do not act on them. Wired
 * headset plug events are forwarded to the running ControlPanelActivity through its static inst,
 * with the speakerphone choice depending on the device model and on whether the broadcast is the
 * initial sticky one. Bluetooth connection and SCO audio-state broadcasts are only logged.
 */
package com.lorlelio.vcom.android.controlpanel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.lorlelio.vcom.android.ControlPanelActivity;

public class ControlPanelBroadcastReceiver extends BroadcastReceiver {
	
	private static final String CLASS_NAME = "ControlPanelBroadcastReceiver";
	
	protected static final String SPEAKERPHONE_STATE = "SPEAKERPHONE_STATE";

	private boolean bluetoothOn;
	private boolean speakerPhoneState;

	private BluetoothAdapter bluetoothAdapter;
	private AudioManager audioManager;
	private Context context;
	private Handler controlPanelHandler;
	
	public ControlPanelBroadcastReceiver(boolean bluetoothOn, BluetoothAdapter bluetoothAdapter, AudioManager audioManager, Context context, Handler controlPanelHandler) {
		this.bluetoothOn        = bluetoothOn;
		this.bluetoothAdapter   = bluetoothAdapter;
		this.audioManager       = audioManager;
		this.context            = context;
		this.controlPanelHandler = controlPanelHandler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		Log.d(CLASS_NAME, "Action: " + action);
		
		if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent keyEvent = ((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
			
			// Broadcasts without a key event are left for other receivers; only those carrying a
			// key are aborted.
			if(null == keyEvent) {
				return;
			}
			
			// abortBroadcast only takes effect on ordered broadcasts, where it keeps
			// lower-priority receivers from getting the button press.
			abortBroadcast();
			
			Log.d(CLASS_NAME, "Media button event occurred: keyAction = " + keyEvent.getAction());
		}
		else if (action.equals(Intent.ACTION_VOICE_COMMAND)) {
			abortBroadcast();
		}
		else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
			// Both extras must be present; otherwise the event is logged and ignored.
			if (intent.hasExtra("state") && intent.hasExtra("microphone")) {
			    int jackInserted;
			    
				int state = intent.getIntExtra("state", 0);
			    String name = intent.getStringExtra("name");
			   	int hasMic = intent.getIntExtra("microphone", 0);
	
			    Log.d(CLASS_NAME, "Headset Event ... name = " + name + ", state = " + state + ", microphone = " + hasMic);
			    
			    // A microphone value of 1 marks a headset with microphone; any other value is
			    // handled as plain headphones.
			    boolean headsetHasMic = (hasMic == 1);
			    // Speakerphone defaults to off on the GXV3275 model
			    boolean speakerPhoneOn = !Build.MODEL.equals("GXV3275");
			    
				// jackInserted takes state either way; only the speakerphone decision differs. For
				// the specially handled model, a live plug-in (state 1) turns speakerphone off and
				// an unplug (state 0) turns it on, while the sticky broadcast delivered at
				// registration keeps the default.
				if (hasMic == 1) {
					jackInserted = state;
					
					if (!isInitialStickyBroadcast()) {
						speakerPhoneOn = (jackInserted != 1) || !Build.MODEL.equals("GXV3275");
					}
				}
				else {
					jackInserted = state;
				}
				
				// The static instance is the only link to the UI; when it is null the event is
				// dropped, not queued.
				if (ControlPanelActivity.inst != null) {
					if (headsetHasMic) {
						ControlPanelActivity.inst.setWiredHeadsetState(jackInserted == 1, speakerPhoneOn);

						// On that model a plugged-in headset also triggers setSpeakerPhoneStateOn
						// after setWiredHeadsetState.
						if (Build.MODEL.equals("GXV3275")) {
		                    if (jackInserted == 1) {
		                        ControlPanelActivity.inst.setSpeakerPhoneStateOn();
		                    }
						}
						
					}
					else {
						ControlPanelActivity.inst.setWiredHeadphonesState(jackInserted == 1);
					}
				}
				else {
					Log.d(CLASS_NAME, "*** ERROR *** Headset Event not handled due to Control Panel Activity not being instantiated.");
				}
			}
			else {
				Log.w(CLASS_NAME, "Headset Event ... 'state' or 'microphone' parameters missing.");
			}
		}
		else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			Log.d(CLASS_NAME, "Bluetooth device connected.");
		}
		else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			Log.d(CLASS_NAME, "Bluetooth device disconnected.");
		}
		else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
			// -1 is logged when the state extra is absent.
			Log.d(CLASS_NAME, "Bluetooth sco state changed : " + intent.getIntExtra( AudioManager.EXTRA_SCO_AUDIO_STATE, -1) );
		}
		else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
			Log.d(CLASS_NAME, "Bluetooth sco state updated : " + intent.getIntExtra( AudioManager.EXTRA_SCO_AUDIO_STATE, -1) );
		}
	}
	
	public void setSpeakerPhoneOn(boolean speakerPhoneState) {
		this.speakerPhoneState = speakerPhoneState;
	}
}
