/*
 * Lets the user edit the update server address and port held in the default SharedPreferences,
 * under keys named by string resources. onBindDialogView fills the two fields from the stored
 * values. onClick validates the entered text on the positive button and writes it back, ignoring
 * every other button.
 */
package com.lorlelio.vcom.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class UpdateServerPreference extends DialogPreference {
    public UpdateServerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onBindDialogView(View view) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Resources resources = getContext().getResources();
        EditText editTextUpdateServerAddress = (EditText) view.findViewById(R.id.editTextUpdateServerName);
        EditText editTextUpdateServerPort = (EditText) view.findViewById(R.id.editTextUpdateServerPort);
        editTextUpdateServerAddress.setText(sharedPreferences.getString(
                resources.getString(R.string.pref_update_server_address), ""));
        int iUpdateServerPort;
        try {
            // Falls back to port 80 when no value is stored under the key.
            iUpdateServerPort = sharedPreferences.getInt(
                    resources.getString(R.string.pref_update_server_port), 80);
        } catch (ClassCastException e) {   // port may be stored as a string
            // A stored string that is not a number makes parseInt throw NumberFormatException out
            // of this method.
            iUpdateServerPort = Integer.parseInt(sharedPreferences.getString(
                    resources.getString(R.string.pref_update_server_port), "-1"));
        }
        editTextUpdateServerPort.setText(String.valueOf(iUpdateServerPort));
        // The fields are filled before the superclass binds the view.
        super.onBindDialogView(view);
    }

    /**
     * Reads the fields back from the shown dialog, so it relies on that dialog's layout holding
     * both ids.
     */
    public void onClick(DialogInterface di, int iButton) {
        if (iButton != DialogInterface.BUTTON_POSITIVE)
            return;
        String strUpdateServerAddress =
                ((EditText) getDialog().findViewById(R.id.editTextUpdateServerName)).
                    getText().toString();
        String strUpdateServerPort =
                ((EditText) getDialog().findViewById(R.id.editTextUpdateServerPort)).
                    getText().toString();
        // Empty address or a port that is not an int only shows a warning. The stored preferences
        // are left unchanged.
        Integer port = null;
        // Any text parseable as a Java int passes, e.g. "-5" or "70000".
        try { port = Integer.valueOf(strUpdateServerPort); } catch (NumberFormatException e) { }
        if (strUpdateServerAddress.length() == 0 || port == null) {
            Toast.makeText(getContext(), "Warning: invalid value entered " +
                "for IP address or port!", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(getContext());
        Resources resources = getContext().getResources();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(resources.getString(R.string.pref_update_server_address),
            strUpdateServerAddress);
        // Saving as an int lets the next onBindDialogView read it with getInt, without the string
        // fallback.
        editor.putInt(resources.getString(R.string.pref_update_server_port),
            port);
        // commit writes synchronously before the dialog closes.
        editor.commit();
    }
}
