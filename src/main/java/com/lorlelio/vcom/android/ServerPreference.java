/*
 * Dialog preference that edits the server address and port as a pair. onBindDialogView fills the
 * dialog's two text fields from the default SharedPreferences, and onClick writes both back only
 * when the positive button is pressed and both values pass the checks. The port is written with
 * putInt, while reading also accepts a port stored as a string.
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

import com.lorvidex.vcom.library.types.LorlelioDefines;

public class ServerPreference extends DialogPreference {
    
	public ServerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		SharedPreferences mSettings =
                PreferenceManager.getDefaultSharedPreferences(this.getContext());
		 Resources res = this.getContext().getResources();
		 
		EditText serverName = (EditText)view.findViewById(R.id.editTextServerName);
		
		EditText serverPort = (EditText)view.findViewById(R.id.editTextServerPort);
		
		// An empty default leaves the name field blank the first time the dialog opens.
		String previous_server_name = mSettings.getString(res.getString(R.string.pref_server_address), "");
		serverName.setText(previous_server_name);
		
		int previous_server_port;
		
		try{
		    // An absent key returns the TCP data port default without throwing. ClassCastException
		    // comes only when the key holds a non-int, such as the string "5000", which the
		    // fallback parses to 5000.
		    previous_server_port = mSettings.getInt(res.getString(R.string.pref_server_port), LorlelioDefines.IP_PORT_FOR_TCP_DATA);
		}
		catch(java.lang.ClassCastException e){
		    //the port may have been stored as a string
		    
		    previous_server_port = Integer.parseInt(mSettings.getString(res.getString(R.string.pref_server_port),"-1"));
		}
		
		serverPort.setText(String.valueOf(previous_server_port));
		
	    super.onBindDialogView(view);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other button discards the edits without touching preferences.
		if (which == DialogInterface.BUTTON_POSITIVE) {
		    // The fields are looked up again through getDialog because the view given to
		    // onBindDialogView is not kept.
		    EditText etserverName = (EditText)getDialog().findViewById(R.id.editTextServerName);
		    EditText etserverPort = (EditText)getDialog().findViewById(R.id.editTextServerPort);
		    String serverName = etserverName.getText().toString();
		    String serverPort= etserverPort.getText().toString();
		    
		    
		    // If either field is empty or the port is not an int, a warning is shown and both stored
		    // values stay unchanged. Only a non-empty pair is saved.
		    Integer port = null;
		    // Input such as "80a", an empty field, or a number beyond the int range throws, which
		    // leaves port null.
		    try{ port = Integer.valueOf(serverPort); }catch(NumberFormatException e){ }
		    if(serverName.length()==0 || port == null){
		        Toast.makeText(getContext(), 
		            "Warning: invalid value entered for IP address or port!",
		            Toast.LENGTH_SHORT).show();
		    }else{
		        SharedPreferences mSettings =
	                PreferenceManager.getDefaultSharedPreferences(this.getContext());
	            Resources res = this.getContext().getResources();
	            
	            SharedPreferences.Editor editor = mSettings.edit();
	            
	            editor.putString(res.getString(R.string.pref_server_address), serverName);
	            // Storing an int means the next getInt in onBindDialogView succeeds without the
	            // string fallback.
	            editor.putInt(res.getString(R.string.pref_server_port), port);
	            
	            // Both keys are applied together in one synchronous commit, so the address and
	            // port never diverge.
	            editor.commit();
		    }
		}
	}
}
