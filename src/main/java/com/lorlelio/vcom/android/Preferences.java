/*
 * Shows one of two preference screens chosen by the launching intent's extras: a login screen, or
 * a control-panel screen whose row and column steppers are capped by the stored button size and
 * the display resolution. The caps come from maxRowsForSize and maxColumnsForSize. They are
 * applied once in onCreate and again by a SharedPreferences listener each time the button-size
 * preference changes, and that listener also lowers current row and column values that exceed the
 * new caps. The listener is held in a field so onDestroy can unregister the same instance from the
 * default SharedPreferences.
 */
package com.lorlelio.vcom.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.lorlelio.vcom.android.common.StepperPreference;

public class Preferences extends PreferenceActivity {
	/**
	 * Assigned only in the control-panel branch of onCreate, and kept so onDestroy can unregister
	 * the exact instance that was registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getIntent().getExtras();
		String passedStringLogin = getResources().getString(R.string.show_preferences_login);
		String passedStringControlPanel = getResources().getString(R.string.show_preferences_controlpanel);
		
		// The login key wins when both keys are present, and an intent with no extras at all gets
		// the control-panel screen.
		if(args != null && args.containsKey(passedStringLogin)) {
		     addPreferencesFromResource(R.xml.preferences_login);
		}
		else if(args == null || args.containsKey(passedStringControlPanel)) {
            addPreferencesFromResource(R.xml.preferences_controlpanel);

            
            // The clear-call-history entry is looked up by its key string, so it must exist in the
            // control-panel XML.
            Preference button = findPreference(getString(R.string.pref_ui_clear_call_history));
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {        
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only Comscreen builds clear the system call log; others keep the history in preferences
                    if(!BuildConfig.FLAVOR.equals("lorlelioComscreen") && !BuildConfig.FLAVOR.equals("rtsComscreen")){
                        SharedPreferences mSettings =
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = mSettings.edit();
                            // Removing the key drops the whole stored list at once, and commit
                            // writes it synchronously before the click returns.
                            editor.remove(getString(R.string.pref_call_history_list)).commit();
                    }else{
                        // Null selection and arguments match every row, so the entire system call
                        // log is deleted, not just this app's calls.
                        getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
                    }
                    // Returning true tells the framework the click was handled.
                    return true;
                }
            });
            
            prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {   
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // This fires for every change to the default preferences, including the row
                    // and column values written below, so all other keys are ignored here.
                    if(key.equals(getString(R.string.pref_ui_button_size)))
                    {
                        String button_size = prefs.getString(key,getResources().getString(R.string.default_ui_button_size));
                        int maxColumns = maxColumnsForSize(button_size);
                        int maxRows = maxRowsForSize(button_size);
                        
                        StepperPreference sPrefRows = (StepperPreference)findPreference(getString(R.string.pref_ui_rows));
                        sPrefRows.setMaxValue(maxRows);
                        
                        StepperPreference sPrefColumns = (StepperPreference)findPreference(getString(R.string.pref_ui_columns));
                        sPrefColumns.setMaxValue(maxColumns);
                        
                        //Also if current value is larger than new maxValue, set
                        //the current value to the max ...
                        int new_columns_value = prefs.getInt(getResources().getString(R.string.pref_ui_columns),
                                getResources().getInteger(R.integer.default_ui_columns));
                        
                        int new_rows_value = prefs.getInt(getResources().getString(R.string.pref_ui_rows),
                                getResources().getInteger(R.integer.default_ui_rows));
                        
                        // Example: on a 1024x600 display, switching to "xlarge" with 6 columns and
                        // 6 rows stored gives caps of 4 and 5, so the values become 4 and 5.
                        if(new_columns_value > maxColumns) new_columns_value = maxColumns;
                        if(new_rows_value > maxRows) new_rows_value = maxRows;
                        
                        
                        // Both values are pushed to the steppers even when they are already within
                        // the caps.
                        sPrefColumns.setmCurrentValue(new_columns_value);
                        sPrefRows.setmCurrentValue(new_rows_value);
                        
                        Log.v("PREFERENCE ACTIVITY","Setting max columns, rows = " + maxColumns + "," + maxRows );
                    }
                }
            };
            
            SharedPreferences controlPanelPrefs = 
                PreferenceManager.getDefaultSharedPreferences(Preferences.this);
            controlPanelPrefs.registerOnSharedPreferenceChangeListener(prefListener);
            
            // At startup only the caps are set and stored values are not lowered, unlike the
            // listener path.
            String button_size = controlPanelPrefs.getString(getResources().getString(R.string.pref_ui_button_size),
                getResources().getString(R.string.default_ui_button_size));
            
            int maxColumns = maxColumnsForSize(button_size);
            int maxRows = maxRowsForSize(button_size);
            
            StepperPreference sPrefRows = (StepperPreference)findPreference(getString(R.string.pref_ui_rows));
            sPrefRows.setMaxValue(maxRows);
            
            StepperPreference sPrefColumns = (StepperPreference)findPreference(getString(R.string.pref_ui_columns));
            sPrefColumns.setMaxValue(maxColumns);
            
            
		}else{
		    // Extras are present but hold neither key, so the activity leaves via onBackPressed
		    // without loading any preferences.
		    onBackPressed();
		}
			
		// Hide the status bar.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}   
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	/**
	 * Returns 10 for every size unless the metrics report exactly 1024 wide by 600 high, so a 600
	 * by 1024 report does not match. Unknown names and "small" keep 10. Example: "large" at
	 * 1024x600 gives 6 rows.
	 */
	private int maxRowsForSize(String sizeName){
	    int maxRows;
        maxRows = 10; 
        
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        if(screenWidth == 1024 && screenHeight == 600){
            //Limits at this resolution apply only when button size is NOT small
            
            if(!sizeName.equals("small")){
                if(sizeName.equals("medium")) maxRows = 7;
                else if(sizeName.equals("large")) maxRows = 6;
                else if(sizeName.equals("xlarge")) maxRows = 5;
                else if(sizeName.equals("onebig")) maxRows = 1;
            }
        }
        return maxRows;
	}
	
	/**
	 * Mirrors maxRowsForSize with column limits: for example "large" at 1024x600 gives 5 columns,
	 * and any other display gives 10.
	 */
	private int maxColumnsForSize(String sizeName){
	    int maxColumns;
        maxColumns = 10;//for small button size
        
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        if(screenWidth == 1024 && screenHeight == 600){
            //Limits at this resolution apply only when button size is NOT small
            
            if(!sizeName.equals("small")){
                if(sizeName.equals("medium")) maxColumns = 7;
                else if(sizeName.equals("large")) maxColumns = 5;
                else if(sizeName.equals("xlarge")) maxColumns = 4;
                else if(sizeName.equals("onebig")) maxColumns = 1;
            }
        }
	    
	    return maxColumns;
	}
}
