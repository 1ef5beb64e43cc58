/*
 * Turns hook-switch broadcasts into handset calls on ControlPanelActivity.inst. The boolean
 * "hookoff" extra chooses onHandsetOffHook or onHandsetOnHook. If the first event an instance
 * receives is off-hook, that instance stops forwarding for its lifetime. The first-call and
 * disable flags belong to each instance, so a new receiver starts fresh.
 */
package com.lorlelio.vcom.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HookEventReceiver extends BroadcastReceiver
{
    private static final String TAG = "HookEventReceiver";
    private static final String CLASS_NAME = "HookReceiver";

    private Context context;
    private boolean bFirstCall=true;
    private boolean bDisableHandset=false;

    public HookEventReceiver(Context context)
    {
        this.context=context;
    }

    public HookEventReceiver()
    {
        bFirstCall=true;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra reads as false and is handled as on-hook.
        boolean hookoff = intent.getExtras().getBoolean("hookoff");

        // if the first hook event reports off-hook, then disable handset operation (don't monitor hook switch)
        if(bFirstCall) {
            // Cleared on the first event whatever its state, so the check runs once per instance.
            bFirstCall = false;
            if(hookoff == true) {
                Log.v(TAG, CLASS_NAME + " ... Disabling Handset");
                bDisableHandset = true;
            }
        }

        if (hookoff)
        {
            Log.v(TAG, CLASS_NAME + " ... Handset Off-Hook");
            if(!bDisableHandset) {
                // With no active control panel instance, the event is only logged.
                if (ControlPanelActivity.inst != null) {
                    ControlPanelActivity.inst.onHandsetOffHook();
                }
            }
        }
        else
        {
            Log.v(TAG, CLASS_NAME + " ... Handset On-Hook");
            if(!bDisableHandset) {
                if (ControlPanelActivity.inst != null) {
                    ControlPanelActivity.inst.onHandsetOnHook();
                }
            }
        }
    }
}
