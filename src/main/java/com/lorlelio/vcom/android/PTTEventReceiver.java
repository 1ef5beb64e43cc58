/*
 * Forwards push-to-talk key broadcasts to the running control panel. The key-down action calls
 * onPTTKeyDown and the key-up action calls onPTTKeyUp on ControlPanelActivity.inst, and both are
 * skipped when no instance is set.
 */
package com.lorlelio.vcom.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PTTEventReceiver extends BroadcastReceiver {
	private static Context mCtx = null;
	public final static String INTENT_ACTION_PTT_KEY_DOWN = "com.sonim.intent.action.PTT_KEY_DOWN";
	public final static String INTENT_ACTION_PTT_KEY_UP   = "com.sonim.intent.action.PTT_KEY_UP";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mCtx = context;
		String action_name =  intent.getAction();
		Log.v("REDKEYAPP", "Key action received  :" + action_name);
		// A null action, or any other action, is logged and otherwise ignored.
		if( (action_name != null) && (action_name.equals(INTENT_ACTION_PTT_KEY_DOWN)) )			// PTT KEY PRESSED
		{
			Log.v("PTT DOWN EVENT", "Key action received  :" + action_name);
			if(ControlPanelActivity.inst != null) {
				ControlPanelActivity.inst.onPTTKeyDown();
			}
		}
		else if ( (action_name != null) && (action_name.equals(INTENT_ACTION_PTT_KEY_UP)) )	{	// PTT KEY RELEASED
		
			Log.v("PTT UP EVENT", "Key action received  :" + action_name);
			if (ControlPanelActivity.inst != null){
				ControlPanelActivity.inst.onPTTKeyUp();
			}
		}

	}

}
