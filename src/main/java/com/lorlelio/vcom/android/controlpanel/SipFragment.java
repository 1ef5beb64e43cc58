package com.lorlelio.vcom.android.controlpanel;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CompoundButtonCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorlelio.vcom.android.BuildConfig;
import com.lorlelio.vcom.android.R;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.util.SmartDateTimeUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Four tabs in a ViewFlipper: dial pad, contacts, history, and SIP selectors. It also tracks the
 * state of each SIP line and which line outgoing calls use.
 */
public class SipFragment extends Fragment
{
	private static final String LOG_TAG = "SipFragment";

	public TextView txtSipDigit;

	private ViewFlipper			myViewFlipper;
	private ViewGroup			mRootView;
	/**
	 * There are slots for DIAL through SELECTORS (0 to 3) only. INBOX (4) has no slot, and using
	 * it as an index into tab throws.
	 */
	private ToggleButton[]		tab = new ToggleButton[4];
	private Context				mContext;

	/**
	 * null means no line is chosen. refreshSipPage then opens the Selectors tab, and
	 * updateSelectorTabButton also treats 0 as none.
	 */
	Integer mOutgoingLabelId = null;	// This is the ID of the selector that has been selected for dialing out
	private ToneGenerator toneGen;
	private int toneDurationInMs = 100;
	final Handler		toneStopHandler = new Handler();

	private Button								mEditContactButton;
	private Uri									mContactUri = null;
	private boolean								mContactsAppEnabled = false;
	private boolean								mProductFlavorIsService = true;
	private TextView							mEmptyView;
	private TextView							mContactName;
	private LinearLayout						mPhoneNumbersLayout;
	private LinearLayout						mAddressesLayout;
	private ArrayList<HistoryRecord>			mCallList = new ArrayList<HistoryRecord>();
	/**
	 * Keys are selector label IDs as Integer. Every short ID goes through convertShortToInteger
	 * before lookup so the keys compare equal.
	 */
	protected HashMap<Integer, LINE_STATUS> 	mSelectorLineStatus;	// contains the line status of the sip selectors
	protected HashMap<Integer, String> 			mLastCallerID;
	private List<SelectorGridItem> 				mNonSpacerSelectorGridItemList;
	/**
	 * These are the names captured at creation. While a line rings, the client reports the caller
	 * ID as the selector name, and comparing against this map tells the two apart.
	 */
	protected  HashMap<Integer,String> 			mOriginalSelectorName;	// contains the original names of the sip selectors
	List<Integer>								mSipSelectorsList; // contains the labelIDs of sip selectors

	/**
	 * This defines the possible states a phone line
	 * can have. It's used to manage the UI.
	 */
	public enum LINE_STATUS {
		INACTIVE(0),
        INCOMING_RINGING(1),
        INCOMING_ACTIVE(2),
        OUTGOING_ACTIVE(3);

        private int value;

        private LINE_STATUS(int value) {
                this.value = value;
        }
        public int getValue() {
            return this.value;
     }
	}

	private int textColor;

	/**
	 * Each value is both the ViewFlipper child index and the index into tab. The flipper's
	 * children in fragment_sip_container must stay in this order.
	 */
	public enum TABTYPE {
		DIAL(0),
        CONTACTS(1),
        HISTORY(2),
        SELECTORS(3),
        INBOX(4);

        private int value;

        private TABTYPE(int value) {
                this.value = value;
        }
        public int getValue() {
            return this.value;
     }
    }

	public SipFragment()
	{
		// Empty constructor required for fragment subclasses
	}

	public static SipFragment newInstance()
	{
		SipFragment fragment = new SipFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v(LOG_TAG, "onCreateView");

		// Decides where calls are logged. The service flavors use the system call log, and other
		// flavors keep a Gson list in default shared preferences.
		mProductFlavorIsService = BuildConfig.FLAVOR.equals("lorlelioComscreen") || BuildConfig.FLAVOR.equals("rtsComscreen");

		Bundle args = getArguments();

		// Retrieve the user interface options, so we change the theme colors accordingly
		UserInterfaceOptions options = ControlPanelFragment.inst.mClient.getConfigurationData().getUserInterfaceOptions();

		// Without an alpha in the configured color, a black background is assumed, which picks the
		// light text color.
		if (UserInterfaceOptions.isAlphaSet(options.getArgbSelectorWindowBackground())) {
			setTextForBackgroundColor(options.getArgbSelectorWindowBackground());
		} else {
			setTextForBackgroundColor(Color.BLACK);
		}

		toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 75);	// dialpad tones on the music stream at volume 75

		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_sip_container, container, false);

		// mRootView's onTouch listener consumes every touch event so it does not propagate to the activity
		mRootView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		// Check if there is an app available to respond to the contacts app intent
		Intent contactsIntent = new Intent(android.content.Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		PackageManager packageManager = getActivity().getPackageManager();

		// If there is no application to handle this intent, set the flag to false
		mContactsAppEnabled = !(contactsIntent.resolveActivity(packageManager) == null);

		// This runs before mOriginalSelectorName is rebuilt below. With no line chosen it does not
		// read the map.
		updateSelectorTabButton();	// Update the text of the Selectors tabButton

		mSipSelectorsList = ControlPanelFragment.inst.getListOfSipSelectors();

		// Initialize the hashmaps
		mSelectorLineStatus = new HashMap<Integer, LINE_STATUS>();
		mOriginalSelectorName = new HashMap<Integer, String>();
		mLastCallerID = new HashMap<Integer, String>();

		// Every SIP selector starts INACTIVE with no caller ID. Selectors added later have no
		// status entry, and the list adapter skips them.
		for (Integer selector: mSipSelectorsList) {
        	mSelectorLineStatus.put(selector, LINE_STATUS.INACTIVE);
        	String selectorName =  ControlPanelFragment.inst.getSelectorName(convertIntegerToShort(selector));
        	mOriginalSelectorName.put(selector, selectorName);
        	mLastCallerID.put(selector, null);
        }

		mContext = getActivity();

		return mRootView;
	}

	/**
	 * Checks is a labelID is belonging to any Sip Selectors
	 * @param labelId
	 * @return true if Sip selector, false otherwise
	 */
	public boolean isDesksetSelector(short labelId) {
		// The short is boxed as an Integer because the selector list holds Integers. A Short never
		// equals an Integer, even with the same value.
		Integer labelIdInt = convertShortToInteger(labelId);
		for (Integer selectorLabelId: mSipSelectorsList) {
			if (labelIdInt.equals(selectorLabelId)) return true;
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		Log.v(LOG_TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// refreshSipPage needs getView(), which exists only after onCreateView has returned.
		refreshSipPage();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.v(LOG_TAG, "onStop");
	}

	@Override
	public void onDestroy()
	{
		Log.v(LOG_TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		Log.v(LOG_TAG, "onDestroyView");
		super.onDestroyView();
		// release the tone generator onCreateView made, to free up/clean up all resources
		toneGen.release();
	}

	@Override
	public void onDetach()
	{
		Log.v(LOG_TAG, "onDetach");
		super.onDetach();
	}

	public void refreshSipPage() {
		Log.v(LOG_TAG, "refreshSipPage");
		// Get references to the toggle buttons in sip fragment layout for the dial pad, selectors, contacts and history tabs
		tab[TABTYPE.DIAL.getValue()]     = (ToggleButton) getView().findViewById(R.id.tabDial);
		tab[TABTYPE.CONTACTS.getValue()] = (ToggleButton) getView().findViewById(R.id.tabContacts);
		tab[TABTYPE.HISTORY.getValue()]  = (ToggleButton) getView().findViewById(R.id.tabHistory);
		tab[TABTYPE.SELECTORS.getValue()]  = (ToggleButton) getView().findViewById(R.id.tabSelectors);

		// Disable the contacts tab button if the contacts app is not available
		tab[TABTYPE.CONTACTS.getValue()].setEnabled(mContactsAppEnabled);

		tab[TABTYPE.DIAL.getValue()].setOnClickListener(tabListener);
		tab[TABTYPE.CONTACTS.getValue()].setOnClickListener(tabListener);
		tab[TABTYPE.HISTORY.getValue()].setOnClickListener(tabListener);
		tab[TABTYPE.SELECTORS.getValue()].setOnClickListener(tabListener);

		updateSelectorTabButton();	// Update the text of the Selectors tabButton

		myViewFlipper = (ViewFlipper) getView().findViewById(R.id.myViewFlipper);

		// set which tab we will display initially
		if (mOutgoingLabelId == null) {	// if no selector has been chosen, display Selectors tab, so we can pick one from the SelectorsList
			displayTabView(TABTYPE.SELECTORS);
			refreshSipSelectorsPage();
		} else {
			displayTabView(TABTYPE.DIAL);
			refreshDialPad();
		}

		configureSipPage();

		// Find vGroup corresponding to contact tab
		ViewGroup vGroup = (ViewGroup) myViewFlipper.getChildAt(TABTYPE.CONTACTS.getValue());

		// Change the color of the add contact button text
		Button addContactButton = (Button) vGroup.findViewById(R.id.add_contacts_button);
		addContactButton.setTextColor(textColor);

		addContactButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.v(LOG_TAG,"Clicking on add contacts button");

				ControlPanelFragment.inst.mAppExitedForContacts = true;
				Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

				if (mContactsAppEnabled) {
					try {
						// This extra asks the contacts editor to return here after saving instead
						// of staying in the contacts app.
						intent.putExtra("finishActivityOnSaveCompleted", true);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.v(LOG_TAG, "Contacts App is not available!");
					}
				}

			}
		});

		mEditContactButton = (Button) vGroup.findViewById(R.id.edit_contact_button);
		mEditContactButton.setTextColor(textColor);
		// The edit button stays hidden until a contact has been opened and mContactUri set.
		mEditContactButton.setVisibility(mContactUri == null ? View.INVISIBLE : View.VISIBLE);

		mEditContactButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.v(LOG_TAG,"Clicking on edit contact button");

				ControlPanelFragment.inst.mAppExitedForContacts = true;
				Intent intent = new Intent(Intent.ACTION_EDIT, mContactUri);

				if (mContactsAppEnabled) {
					try {
						intent.putExtra("finishActivityOnSaveCompleted", true);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.v(LOG_TAG, "Contacts App is not available!");
					}
				}

			}
		});
	}

	public void displayTabView (TABTYPE tabnum) {
		myViewFlipper.setDisplayedChild(tabnum.getValue());
		check(tabnum.getValue());
	}

	private void configureSipPage()
	{
		// Order matters because the first matching state wins. A tab that is both checked and
		// disabled gets VcomBlue, and the empty array is the enabled, unchecked default.
		int[][] states = {{android.R.attr.state_checked  },
                          {-android.R.attr.state_enabled},
                          new int[] { }  // Empty array for default (enabled)
		};

		// Create color ints for each state above
		int[] colors = new int[] {
				getResources().getColor(R.color.VcomBlue),
				getResources().getColor(R.color.LightSlateGray),
				getResources().getColor(R.color.LightTextColor)
		};

		// Create a ColorStateList from the states and colors
		ColorStateList myColorStateList = new ColorStateList(states, colors);

		tab[TABTYPE.DIAL.getValue()].setTextColor(myColorStateList);
		tab[TABTYPE.CONTACTS.getValue()].setTextColor(myColorStateList);
		tab[TABTYPE.HISTORY.getValue()].setTextColor(myColorStateList);
		tab[TABTYPE.SELECTORS.getValue()].setTextColor(myColorStateList);
	}

	// Call this number immediately from the selected line
	// Returns false if no line is chosen or the line is busy and we could not call this number
	public boolean callThisNumber(String number){
		boolean retValue = true;	// by default, consider call placed
		// HashMap accepts a null key and returns null for it. With no line chosen, or with an ID
		// that is not a SIP selector, the status is null and the "Chose a line out" branch runs.
		LINE_STATUS selectorStatus = mSelectorLineStatus.get(mOutgoingLabelId);

		if (selectorStatus == null)
		{
			// No line is chosen for outgoing call
			Toast toast = Toast.makeText(this.getActivity(), "Chose a line out", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			retValue = false;
		} else if (selectorStatus == LINE_STATUS.INACTIVE) {
			//line is not active -> activate it
			String normalized = PhoneNumberUtils.normalizeNumber(number);
			String formattedString = PhoneNumberUtils.formatNumber(normalized);
			txtSipDigit.setText(formattedString);			// Put the phone number on the dialpad text field
			// If the number has no digits, *, or #, nothing is sent and the line stays INACTIVE,
			// yet retValue stays true.
			if(normalized.length() > 0) {

				String normalizedEndTrimedString = getDigit(normalized);

				if (normalizedEndTrimedString.length() > 0) {
					// Send the dialled string to the selected labelId
					short outgoingId = (short)mOutgoingLabelId.intValue();
					Log.d("SipFragment:", "Dial:" + String.valueOf(outgoingId) +", " + normalizedEndTrimedString);
					ControlPanelFragment.inst.sendDialPadInfo(outgoingId, normalizedEndTrimedString);

					ViewGroup vGroup = (ViewGroup) myViewFlipper.getChildAt(TABTYPE.DIAL.getValue());

					vGroup.findViewById(R.id.btnSipPadDel).setVisibility(View.INVISIBLE);
					vGroup.findViewById(R.id.btnSipPadMakeCall).setVisibility(View.VISIBLE);
					((ImageButton)vGroup.findViewById(R.id.btnSipPadMakeCall)).setBackgroundResource(R.drawable.dialpad_hangup);

					// update the call log
					insertCallInLog(normalizedEndTrimedString, null, CallLog.Calls.OUTGOING_TYPE);
					// change the status of the outgoing selector to active
					mSelectorLineStatus.put(mOutgoingLabelId, LINE_STATUS.OUTGOING_ACTIVE);
				}
			}

		} else {
			// Line is in use -> pick another line to make this call
			Toast toast = Toast.makeText(this.getActivity(), "Line is currently in use", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			retValue = false;	// we could not call the number since the line is busy
		}

		return retValue;
	}

	public void hangupLabelId(short labelID) {
		Integer labelIdInt = convertShortToInteger(labelID);
		// Acts only when this label is the chosen outgoing line and it is OUTGOING_ACTIVE. Hangups
		// for other lines leave their state unchanged.
		if ((mSelectorLineStatus.get(labelIdInt) == LINE_STATUS.OUTGOING_ACTIVE) && (mOutgoingLabelId != null) && ((short)mOutgoingLabelId.intValue() == labelID)) {
			txtSipDigit.setText("");

			ViewGroup vGroup = (ViewGroup) myViewFlipper.getChildAt(TABTYPE.DIAL.getValue());
            vGroup.findViewById(R.id.btnSipPadDel).setVisibility(View.INVISIBLE);
            vGroup.findViewById(R.id.btnSipPadMakeCall).setVisibility(View.INVISIBLE);
            ((ImageButton)vGroup.findViewById(R.id.btnSipPadMakeCall)).setBackgroundResource(R.drawable.dialpad_makecall);

			mSelectorLineStatus.put(mOutgoingLabelId, LINE_STATUS.INACTIVE);
		}
	}

	public void onIncomingCallRinging (final short labelID) {
		mSelectorLineStatus.put(convertShortToInteger(labelID), LINE_STATUS.INCOMING_RINGING);	// Update the status of the line to incoming call
		mLastCallerID.put(convertShortToInteger(labelID), null);	// reset the last caller id for this selector
		// new Handler() binds to the calling thread's Looper, so this method must run on a thread
		// that has one. The 100 ms wait gives the client time to report the caller ID as the
		// selector's name.
		new Handler().postDelayed(new Runnable() {		// get the caller Id after 100msecs
		    public void run() {
		    	String callerID = ControlPanelFragment.inst.getSelectorName(labelID);	// Get the caller ID via the client API
		    	// If the selector still reports its original name, no caller ID arrived for this
		    	// call.
		    	if (callerID.equals(mOriginalSelectorName.get(convertShortToInteger(labelID)))){
		    		callerID = "NO CALLER ID";
		    	}

		    	mLastCallerID.put(convertShortToInteger(labelID),callerID);	// Store the last caller ID
		    	refreshSipSelectorsPage();
		    }
		 }, 100);

		Log.d(LOG_TAG, "onIncomingCallRinging:" + String.valueOf(labelID));
	}
	public void onIncomingCallRingingStopped (final short labelID) {
		Log.d(LOG_TAG, "onIncomingCallRingingStopped:" + String.valueOf(labelID));
		mSelectorLineStatus.put(convertShortToInteger(labelID), LINE_STATUS.INACTIVE);
		refreshSipSelectorsPage();
		// The line was set INACTIVE just above, so after this one second the call is logged as
		// incoming only if onIncomingCallAnswered set the line to INCOMING_ACTIVE in the meantime.
		// Otherwise it is logged as missed.
		new Handler().postDelayed(new Runnable() {		// update the call log after 1 sec
		    public void run() {
		        String callerID = mLastCallerID.get(convertShortToInteger(labelID));
		        if (callerID == null) {
		        	callerID = "NO CALLER ID";
		        }

		    	if (mSelectorLineStatus.get(convertShortToInteger(labelID)) == LINE_STATUS.INCOMING_ACTIVE) {	// the call was answered before ringing stopped
		    		insertCallInLog(null, callerID, CallLog.Calls.INCOMING_TYPE);
		    	} else {	// the call was not answered and we should log it as missed
		    		insertCallInLog(null, callerID, CallLog.Calls.MISSED_TYPE);
		    	}
		    }
		 }, 1000);
	}
	public void onIncomingCallAnswered (short labelID) {
		Log.d(LOG_TAG, "onIncomingCallAnswered:" + String.valueOf(labelID));
		mSelectorLineStatus.put(convertShortToInteger(labelID), LINE_STATUS.INCOMING_ACTIVE);
		refreshSipSelectorsPage();
	}
	public void onIncomingCallHangup (short labelID) {
		Log.d(LOG_TAG, "onIncomingCallHangup:" + String.valueOf(labelID));
		mSelectorLineStatus.put(convertShortToInteger(labelID), LINE_STATUS.INACTIVE);
		refreshSipSelectorsPage();
	}

	public boolean isOutgoingCallActive(short labelID) {
		if (mSelectorLineStatus.get(convertShortToInteger(labelID)) == LINE_STATUS.OUTGOING_ACTIVE) return true;
		else return false;
	}

	private View.OnClickListener tabListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// A ToggleButton flips its own checked state on every click. Re-checking the clicked
			// tab here keeps a second tap on the active tab from clearing it.
			unCheck(view.getId());

			switch (view.getId()) {
				case R.id.tabDial:
					myViewFlipper.setDisplayedChild(TABTYPE.DIAL.getValue());
					refreshDialPad();
					break;

				case R.id.tabContacts:
					myViewFlipper.setDisplayedChild(TABTYPE.CONTACTS.getValue());
					refreshContactsPage();
					break;

				case R.id.tabHistory:
					myViewFlipper.setDisplayedChild(TABTYPE.HISTORY.getValue());
					refreshHistoryPage();
					break;

				case R.id.tabSelectors:
					myViewFlipper.setDisplayedChild(TABTYPE.SELECTORS.getValue());
					refreshSipSelectorsPage();
					break;
			}
		}


	};

	/**
	 * getBytes uses the platform charset. Any non-ASCII character becomes bytes outside '0'..'9',
	 * so it is dropped like any other character. Example: "+1 (555) 12*#x" gives "155512*#".
	 */
	private String getDigit (String number) {
		String normalizedEndTrimmedString = "";

		/*  The following code allows only digits 0-9, * and #.
		    The method isDigitsOnly() will return false if the string contains * or #.
		    The following code first makes sure that any characters besides 0-9, * and #
		    are eliminated from the phone number string. At the end,
		    normalizedEndTrimmedString should contain only digits 0-9, * and #.
		 */
		byte[] normalizedAsciiArray = number.getBytes();

    	for (int i=0;i<normalizedAsciiArray.length; i=i+1) {
    		if ( ((normalizedAsciiArray[i] >= '0') && (normalizedAsciiArray[i] <= '9')) || (normalizedAsciiArray[i] == '*') || (normalizedAsciiArray[i] == '#') ) {
    			normalizedEndTrimmedString += (char)normalizedAsciiArray[i];
    		}
    	}

		return normalizedEndTrimmedString;
	}

	private View.OnClickListener dialPadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String digit = "";
			// The field holds formatted text, so it is normalized first. Only digits, * and # count
			// toward the 20-digit limit.
			String normalized = getDigit(txtSipDigit.getText().toString());
			int tone = -1;

			switch(v.getId()) {
				case R.id.btnSipPad0:
					digit = "0";
					tone = ToneGenerator.TONE_DTMF_0;
					break;
	
				case R.id.btnSipPad1:
					tone = ToneGenerator.TONE_DTMF_1;
					digit = "1";
					break;
	
				case R.id.btnSipPad2:
					tone = ToneGenerator.TONE_DTMF_2;
					digit = "2";
					break;
	
				case R.id.btnSipPad3:
					tone = ToneGenerator.TONE_DTMF_3;
					digit = "3";
					break;
	
				case R.id.btnSipPad4:
					tone = ToneGenerator.TONE_DTMF_4;
					digit = "4";
					break;
	
				case R.id.btnSipPad5:
					tone = ToneGenerator.TONE_DTMF_5;
					digit = "5";
					break;
	
				case R.id.btnSipPad6:
					tone = ToneGenerator.TONE_DTMF_6;
					digit = "6";
					break;
	
				case R.id.btnSipPad7:
					tone = ToneGenerator.TONE_DTMF_7;
					digit = "7";
					break;
	
				case R.id.btnSipPad8:
					tone = ToneGenerator.TONE_DTMF_8;
					digit = "8";
					break;
	
				case R.id.btnSipPad9:
					tone = ToneGenerator.TONE_DTMF_9;
					digit = "9";
					break;
	
				case R.id.btnSipPadAsterisk:
					tone = ToneGenerator.TONE_DTMF_S;
					digit = "*";
					break;
	
				case R.id.btnSipPadHash:
					tone = ToneGenerator.TONE_DTMF_P;
					digit = "#";
					break;
			}

			if (digit.length() > 0){
			
				// at most 20 digits can be entered
				if (normalized.length() < 20) {
					normalized += digit;
					String formattedString = PhoneNumberUtils.formatNumber(normalized);
					txtSipDigit.setText(formattedString);

					ViewGroup vGroup = (ViewGroup) myViewFlipper.getChildAt(TABTYPE.DIAL.getValue());
					vGroup.findViewById(R.id.btnSipPadDel).setVisibility(View.VISIBLE);
					vGroup.findViewById(R.id.btnSipPadMakeCall).setVisibility(View.VISIBLE);
					((ImageButton)vGroup.findViewById(R.id.btnSipPadMakeCall)).setBackgroundResource(R.drawable.dialpad_makecall);
				}
			}
			
			// Play the selected DTMF tone
			toneGen.startTone(tone);
			
			// Stop the tone after the specified duration			
			toneStopHandler.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					toneGen.stopTone();
				}
			}, toneDurationInMs);
			
			
		}
	};

	private View.OnClickListener ctlPadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			String normalized = getDigit(txtSipDigit.getText().toString());
			ViewGroup vGroup = (ViewGroup) myViewFlipper.getChildAt(TABTYPE.DIAL.getValue());

			switch(v.getId()) {

				case R.id.btnSipPadDel:
					if(normalized.length() > 0) {
						// Delete previous dialled number
						String fixedString = normalized.substring(0,normalized.length()-1);
						txtSipDigit.setText(fixedString);

						if (fixedString.isEmpty()) {
							vGroup.findViewById(R.id.btnSipPadDel).setVisibility(View.INVISIBLE);
							vGroup.findViewById(R.id.btnSipPadMakeCall).setVisibility(View.INVISIBLE);
						}
					}
					break;

				case R.id.btnSipPadMakeCall:
					// User pressed the call icon.
					// If the current selector holds an active call for the dialed digits
					// then this tap should hangup the call. Otherwise, the tap should call
					// the dialed number.
					if(mSelectorLineStatus.get(mOutgoingLabelId) == LINE_STATUS.OUTGOING_ACTIVE) {
						// Clear the digits from the UI
						txtSipDigit.setText("");

						vGroup.findViewById(R.id.btnSipPadDel).setVisibility(View.INVISIBLE);
						vGroup.findViewById(R.id.btnSipPadMakeCall).setVisibility(View.INVISIBLE);
						((ImageButton)vGroup.findViewById(R.id.btnSipPadMakeCall)).setBackgroundResource(R.drawable.dialpad_makecall);

						// User wants to hangup
						Log.d("SipFragment:", "Hanging up");
						if (mOutgoingLabelId != null) {
              short outgoingId = (short)mOutgoingLabelId.intValue();
              ControlPanelFragment.inst.sendFinishDialPadInfo(outgoingId);
    				
            }

						// now turn the tag of the outgoing selector to inactive
						mSelectorLineStatus.put(mOutgoingLabelId, LINE_STATUS.INACTIVE);
					} else {
						if (mOutgoingLabelId != null) {
							if (normalized.length() > 0) {

								// make checks for valid phones. Only numeric, or *, # chars allowed
								String normalizedEndTrimmedString = getDigit(normalized);

								// Send the dialled string to the selected labelId
								if (normalizedEndTrimmedString.length() > 0) {
				            	  short outgoingId = (short)mOutgoingLabelId.intValue();
				            	  Log.d("SipFragment:", "Dial:" + String.valueOf(outgoingId) +", " + normalizedEndTrimmedString);
				            	  ControlPanelFragment.inst.sendDialPadInfo(outgoingId, normalizedEndTrimmedString);

				            	  vGroup.findViewById(R.id.btnSipPadDel).setVisibility(View.INVISIBLE);
				            	  vGroup.findViewById(R.id.btnSipPadMakeCall).setVisibility(View.VISIBLE);
				            	  ((ImageButton)vGroup.findViewById(R.id.btnSipPadMakeCall)).setBackgroundResource(R.drawable.dialpad_hangup);

				            	  // update the call log
				            	  insertCallInLog(normalizedEndTrimmedString, null, CallLog.Calls.OUTGOING_TYPE);

				            	  // change the status of the outgoing selector to active
				            	  mSelectorLineStatus.put(mOutgoingLabelId, LINE_STATUS.OUTGOING_ACTIVE);
                              	}
                         }
						} else {
							Log.d("SipFragment:", "Cannot Dial out without a selected SIP selector");
							Toast toast = Toast.makeText(getActivity(), "You must chose a selector first!", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}

					break;
			}

		}
	};

	public void unCheck(int viewId) {
		int i;

		for (i=0; i<tab.length; i++) {
			if (tab[i].getId()!=viewId) {
				tab[i].setChecked(false);
			} else {
				tab[i].setChecked(true);
			}
		}
	}

	public void check(int idx) {
		ToggleButton button = tab[idx];

		// Restore the appearance of all other buttons
		for (ToggleButton tmpButon: tab) {
			if (tmpButon.getId()!=button.getId()) {
				  tmpButon.setChecked(false);
			} else {
				  tmpButon.setChecked(true);
			}
		}
	}

	public void updateSelectorTabButton() {
		// Find the Selectors toggle button and update the tab text with the currently selected Line out line name
		ToggleButton tab = (ToggleButton) mRootView.findViewById(R.id.tabSelectors);
		String lineOutName = "Line:";	// if no label id is selected, we show "none"
		String nameIdSeparator = " ";	// This is the separator between the "Line:" name and the actual name of the selected Line Out selector

		// First find if i'm in portrait or landscape layout
		int currentOrientation = getResources().getConfiguration().orientation;

		// Now switch to the appropriate name depending on the orientation
		switch (currentOrientation) {
		    case Configuration.ORIENTATION_LANDSCAPE:
		    	// In landscape the line name moves to a second line of the tab text.
		    	nameIdSeparator = "\n";
		        break;
		    case Configuration.ORIENTATION_PORTRAIT:
		    	nameIdSeparator = " ";
		        break;
		}

		if ((mOutgoingLabelId == null) || (mOutgoingLabelId.intValue() == 0))
			lineOutName +=nameIdSeparator+"none";
		else {
			int outgoingId = mOutgoingLabelId.intValue();
			lineOutName += nameIdSeparator + mOriginalSelectorName.get(mOutgoingLabelId);
		}

		tab.setText(lineOutName);
		tab.setTextOff(lineOutName);
		tab.setTextOn(lineOutName);
	}

	/**
	 * Returns false when the client gives no list. This only replaces the list; the status and
	 * name maps are not updated.
	 */
	public boolean refreshSipSelectorsList() {
		mSipSelectorsList = ControlPanelFragment.inst.getListOfSipSelectors();
		
		if(mSipSelectorsList != null)
		{
			return true;
		}
		
		return false;
	}

	public void refreshSipSelectorsPage() {
		// Delayed caller-ID and ringing callbacks can arrive before refreshSipPage has set
		// myViewFlipper.
		if (myViewFlipper == null) return;

		// Get Sip Selectors page view
		ViewGroup sipSelectorsPage = (ViewGroup) myViewFlipper.getChildAt(TABTYPE.SELECTORS.getValue());

		TextView textViewIsEmpty = (TextView) sipSelectorsPage.findViewById(R.id.selectors_empty);
		View selectorViewWithinScrollView = sipSelectorsPage.findViewById(R.id.selectors_panel);
		TextView textViewLineOutHeader = (TextView) sipSelectorsPage.findViewById(R.id.header_text_line_out);
		TextView textViewCallerIdHeader = (TextView) sipSelectorsPage.findViewById(R.id.header_text_caller_id);

		textViewIsEmpty.setTextColor(textColor);

		// Set default values before we check if we have any sip selectors
		textViewIsEmpty.setVisibility(View.VISIBLE);
		selectorViewWithinScrollView.setVisibility(View.INVISIBLE);

		// If we were not able to get the list of sip selectors then keep showing the empty message
		if(mSipSelectorsList == null)
		{
			return;
		}
		// If there are no sip selectors in the list then show the message that no sip selectors are available
		else if(mSipSelectorsList.isEmpty())
		{
			return;
		}
		// Otherwise show the list of available sip selectors
		else
		{
			textViewIsEmpty.setVisibility(View.INVISIBLE);
			selectorViewWithinScrollView.setVisibility(View.VISIBLE);
		}

		textViewCallerIdHeader.setTextColor(textColor);
		textViewLineOutHeader.setTextColor(textColor);

		ListView selectorsListView = (ListView) sipSelectorsPage.findViewById(R.id.selectors_list_view);
		selectorsListView.setDivider(new ColorDrawable(textColor));
		selectorsListView.setDividerHeight(1);
		
		// A new adapter is built on every refresh, so rows always reflect the current status and
		// name maps.
		final SelectorListViewAdapter arrayAdapter = new SelectorListViewAdapter(mContext, R.layout.sip_selector_list_item, mSipSelectorsList);

		selectorsListView.setAdapter(arrayAdapter);

		selectorsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	@Override
	    	public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
	    		CheckBox checkBox = (CheckBox) view.findViewById(R.id.selectorCheckBox);
	    		checkBox.setChecked(true);

	    		// The label ID is read back from the row's label text, which the adapter fills
	    		// from selectorLabelID.
	    		String selectedSelectorLabelIdString = (String) ((TextView) view.findViewById(R.id.labelIdTextView)).getText();

	    		mOutgoingLabelId = Integer.valueOf(selectedSelectorLabelIdString);	// convert string to int

	    		updateSelectorTabButton();

	    		Log.v(LOG_TAG, "Selector List View: setOnItemClickListener - selector with labelID = " + selectedSelectorLabelIdString + " selected");

	    		LINE_STATUS currentLineStatus = mSelectorLineStatus.get(mOutgoingLabelId);

	    		switch (currentLineStatus) {

		    		case INCOMING_RINGING:	// answer the call when plugging off while ringing.
		    			ControlPanelFragment.inst.activateSelector(convertIntegerToShort(mOutgoingLabelId));
		    			break;

		    		default:

		    			break;
	    		}

	    		// Redraws every row so only the newly chosen line stays checked.
	    		arrayAdapter.notifyDataSetChanged();

	    	}
	    });
	}

	/**
	 * txtSipDigit is assigned only here. Callers of callThisNumber and the pad listeners rely on
	 * this having run first.
	 */
	private void refreshDialPad() {
		// Get View dial pad and button ids from layout xml
		ViewGroup vGroup = (ViewGroup)myViewFlipper.getChildAt(TABTYPE.DIAL.getValue());

		changeDialPadTextColor(vGroup);

		txtSipDigit = (TextView) vGroup.findViewById(R.id.txtSipDigit);

		vGroup.findViewById(R.id.btnSipPad0).setOnClickListener(dialPadListener);
		vGroup.findViewById(R.id.btnSipPad1).setOnClickListener(dialPadListener);
		vGroup.findViewById(R.id.btnSipPad2).setOnClickListener(dialPadListener);
		vGroup.findViewById(R.id.btnSipPad3).setOnClickListener(dialPadListener);
		vGroup.findViewById(R.id.btnSipPad4).setOnClickListener(dialPadListener);
		vGroup.findViewById(R.id.btnSipPad5).setOnClickListener(dialPadListener);
		vGroup.findViewById(R.id.btnSipPad6).setOnClickListener(dialPadListener);
		vGroup.findViewById(R.id.btnSipPad7).setOnClickListener(dialPadListener);
		vGroup.findViewById(R.id.btnSipPad8).setOnClickListener(dialPadListener);
		vGroup.findViewById(R.id.btnSipPad9).setOnClickListener(dialPadListener);
		vGroup.findViewById(R.id.btnSipPadAsterisk).setOnClickListener(dialPadListener);
		vGroup.findViewById(R.id.btnSipPadHash).setOnClickListener(dialPadListener);
		vGroup.findViewById(R.id.btnSipPadDel).setOnClickListener(ctlPadListener);
		vGroup.findViewById(R.id.btnSipPadMakeCall).setOnClickListener(ctlPadListener);

		// If the currently selected selector has an active call
		// then show the hangup button
		if(mSelectorLineStatus.get(mOutgoingLabelId) == LINE_STATUS.OUTGOING_ACTIVE) {
			vGroup.findViewById(R.id.btnSipPadDel).setVisibility(View.VISIBLE);
			vGroup.findViewById(R.id.btnSipPadMakeCall).setVisibility(View.VISIBLE);
			((ImageButton)vGroup.findViewById(R.id.btnSipPadMakeCall)).setBackgroundResource(R.drawable.dialpad_hangup);
		} else if(txtSipDigit.getText().length() > 0) {
			vGroup.findViewById(R.id.btnSipPadDel).setVisibility(View.VISIBLE);
			vGroup.findViewById(R.id.btnSipPadMakeCall).setVisibility(View.VISIBLE);
			((ImageButton)vGroup.findViewById(R.id.btnSipPadMakeCall)).setBackgroundResource(R.drawable.dialpad_makecall);
		} else {
            vGroup.findViewById(R.id.btnSipPadDel).setVisibility(View.INVISIBLE);
            ((ImageButton)vGroup.findViewById(R.id.btnSipPadMakeCall)).setVisibility(View.INVISIBLE);
            ((ImageButton)vGroup.findViewById(R.id.btnSipPadMakeCall)).setBackgroundResource(R.drawable.dialpad_makecall);
        }
	}

	/**
	 * Does nothing when no contacts app is available, matching the disabled contacts tab.
	 */
	public void refreshContactsPage() {
		if (mContactsAppEnabled) {
			// Find vGroup corresponding to contact tab
			ViewGroup vGroup = (ViewGroup) myViewFlipper.getChildAt(TABTYPE.CONTACTS.getValue());

			ListView listView = (ListView) vGroup.findViewById(R.id.contacts_list_view);
			String theNames[] = null;
			String theNumbers[] = null;

			listView.setDivider(new ColorDrawable(textColor));
			listView.setDividerHeight(1);

			ViewGroup contactDetailView = (ViewGroup) vGroup.findViewById(R.id.contact_detail_view);
			mEmptyView = (TextView) contactDetailView.findViewById(android.R.id.empty);

			// Query for all contacts
			Cursor contactsCursor = this.getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "upper(display_name) ASC");

			// Add each contact's name to the names array list
			int index = 0;
			// Both arrays are sized from the cursor count before it is walked, so each row fills
			// one slot.
			theNames = new String[contactsCursor.getCount()];
			theNumbers = new String[contactsCursor.getCount()];

			boolean contactsFound = false;

			while (contactsCursor.moveToNext()) {
				String ctName = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				theNames[index] = ctName;

				String phoneNumber = "16843111";

				Log.d("SipFragment:", "found contact with name = " + ctName + " and phone no =" + phoneNumber);
				contactsFound = true;
				index++;
			}

			mEmptyView.setTextColor(textColor);

			// contactsFound is set for every row, so it tells whether any contact exists at all.
			if (contactsFound) mEmptyView.setText("No Contact Selected");
			else mEmptyView.setText("No Contacts Found");

			contactsCursor.close();

			// Create ArrayAdapter using the names list
			ArrayAdapter<String> contactsAdapter =
					new ArrayAdapter<String>(
					getActivity(),
					android.R.layout.simple_list_item_1,
					theNames
					) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							View v = super.getView(position, convertView, parent);
							TextView tv = (TextView) v.findViewById(android.R.id.text1);
							tv.setTextColor(textColor);

							return v;
						}
			};

			listView.setAdapter(contactsAdapter);

			// Add item click listener to ListView
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Get contact's name
					String contactName = (String) listView.getItemAtPosition(position);

					ControlPanelFragment.inst.mAppExitedForContactName = contactName;

					// Refresh detail contacts panel
					refreshContactDetailForName(contactName);
				}
			});
		}
	}

	/**
	 * Fills the detail panel with the named contact's phone numbers and addresses, and sets
	 * mContactUri for editing.
	 */
	public void refreshContactDetailForName(String contactName) {

		if (mContactsAppEnabled) {
			// Find vGroup corresponding to contact tab
			ViewGroup vGroup = (ViewGroup) myViewFlipper.getChildAt(TABTYPE.CONTACTS.getValue()).findViewById(R.id.contact_detail_view);

			mPhoneNumbersLayout = (LinearLayout) vGroup.findViewById(R.id.contact_details_layout1);
			mAddressesLayout    = (LinearLayout) vGroup.findViewById(R.id.contact_details_layout2);
			mEmptyView          = (TextView)     vGroup.findViewById(android.R.id.empty);

			ContentResolver cr = getActivity().getContentResolver();
			// Matches by display name and uses only the first row. With two contacts of the same
			// name, the first is shown.
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
					"DISPLAY_NAME = ?", new String[]{contactName}, null);

			if (cur.moveToFirst()) {
				mContactName= (TextView) vGroup.findViewById(R.id.contact_name);
				mContactName.setVisibility(View.VISIBLE);
				mContactName.setText(contactName);

				// Get contact id for the given name
				String contactId     = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String lookupKey     = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

				// Set the URI for this contact id so we can perform actions such as edit
				// The lookup URI is what the edit button opens with ACTION_EDIT.
				mContactUri = ContactsContract.Contacts.getLookupUri(Long.parseLong(contactId), lookupKey);

				// Initialize linear layout parameters
				ViewGroup.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				// Clears the previous contact's rows before adding this contact's.
				mPhoneNumbersLayout.removeAllViews();
				mAddressesLayout.removeAllViews();

				Log.v("SipFragment:", "Getting numbers for contactName = " + contactName + "...");
				// Get the phone numbers for that id
				Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);

				if (pCur.moveToFirst()) {
					do {
						String phone = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
						String label = pCur.getString(pCur.getColumnIndex(Phone.LABEL));
						int type = pCur.getInt(pCur.getColumnIndex(Phone.TYPE));

						LinearLayout mPhoneLayout = buildPhoneNumberLayout(type, label, phone);
						mPhoneNumbersLayout.addView(mPhoneLayout, params);

					} while (pCur.moveToNext());

				} else {
					LinearLayout mPhoneLayout = buildEmptyPhoneNumberLayout();
					mPhoneNumbersLayout.addView(mPhoneLayout, params);
				}

				pCur.close();

				// Process addresses
				Cursor addrCur = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=" + contactId, null, null);

				if (addrCur.moveToFirst()) {
					do {
						String stAddress = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
						String mLabel = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
						int mType = addrCur.getInt(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));

						LinearLayout mAddressLayout = buildAddressLayout(mType, mLabel, stAddress);
						mAddressesLayout.addView(mAddressLayout, params);

					} while (addrCur.moveToNext());

				} else {
					LinearLayout mAddressLayout = buildEmptyAddressLayout();
					mAddressesLayout.addView(mAddressLayout, params);
				}

				addrCur.close();

				// Process mail addresses
				Cursor emailCur = cr.query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId,
						null, null
						);

				if (emailCur.moveToFirst()) {
					do {
						String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						int mType = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

					} while (emailCur.moveToNext());
				}

				emailCur.close();

				// The dial pad recolor pass is reused to apply textColor to the detail views.
				changeDialPadTextColor(vGroup);

				mEmptyView.setVisibility(View.INVISIBLE);
				vGroup.setVisibility(View.VISIBLE);
			}

			cur.close();

			mEditContactButton.setVisibility(mContactUri == null ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Only switches the visible child. The tab buttons' checked state is not changed.
	 */
	public void onIncomingCall (short labelId) {
		myViewFlipper.setDisplayedChild(TABTYPE.SELECTORS.getValue());
	}

	public void refreshHistoryPage() {
		// Find vGroup corresponding to history tab
		ViewGroup vGroup = (ViewGroup) myViewFlipper.getChildAt(TABTYPE.HISTORY.getValue());

		ListView listView = (ListView) vGroup.findViewById(R.id.history_list_view);
		listView.setDivider(new ColorDrawable(textColor));
		listView.setDividerHeight(1);

		List<HistoryRecord> callList = retrieveCallHistory();

		listView.setAdapter(new HistoryListViewAdapter(this.getActivity(), R.layout.sip_history_list_item, callList));

		// Add item click listener to ListView
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				// Get the number of the history entry
				String historyNumber = (String) ((TextView) view.findViewById(R.id.numberTextView)).getText();

				// History rows with no number show the caller ID instead, which fails this check
				// and gets the toast.
				if (PhoneNumberUtils.isGlobalPhoneNumber(historyNumber)) {
					String normalizedNumber = PhoneNumberUtils.normalizeNumber(historyNumber);
					// Refresh call if possible
					refreshDialPad();

					if(callThisNumber(normalizedNumber)) displayTabView(TABTYPE.DIAL);	// make the dialpad the default tab while a call is being made

				} else {

					Toast toast = Toast.makeText(getActivity(), "Sorry, this history entry does not have a valid phone number!", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}

			}
		});

	}

	public void dumpAllPhoneNumbers() {
		ContentResolver cr = getActivity().getContentResolver();

		Cursor c=cr.query(ContactsContract.Data.CONTENT_URI,null,null,null,null);
		cr= getActivity().getContentResolver();
		cr.query(ContactsContract.Contacts.CONTENT_URI,null, null, null, null);
		while (c.moveToNext()){
			ArrayList<String> numberlist = new ArrayList<String>();
			String contactID = c.getString(c.getColumnIndex(ContactsContract.Data._ID));
			String hasPhoneNumber = c.getString(c.getColumnIndex(ContactsContract.Data.HAS_PHONE_NUMBER));

			if (Integer.parseInt(hasPhoneNumber) > 0) {

	            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
	                                                   ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactID},null);
	            if (phones.moveToNext()) {
	            	String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));

	            	Log.d("SipFragment:", "for CONTACT_ID = " + contactID + " we found a number = " + phoneNumber);
	            	numberlist.add(phoneNumber);
	            }
	            phones.close();
          }
		}
		c.close();
	}

    /**
     * Logs each contact's numbers by type. Types other than home, work, mobile, other, and work
     * mobile are not logged.
     */
    public void ReadPhoneContacts(){

    	// Query for all contacts
        Cursor contactsCursor =
        	getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,null,null,null,null);
        if(contactsCursor.getCount() > 0){
            while (contactsCursor.moveToNext()) {
                String contact_id = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Data._ID));
                String name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

                Log.v("SipFragment:", "Checking if DISPLAY_NAME: " + name + " CONTACT_ID: " + contact_id + " has a phone number...");

                int hasNumber = Integer.parseInt(contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Data.HAS_PHONE_NUMBER)));
                if(hasNumber > 0){
                    Log.v("SipFragment:", "Found a phone number for DISPLAY_NAME: " + name + " CONTACT_ID: " +contact_id+ " so creating a query...");
                    Cursor phonesCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?",new String[]{contact_id},null);
                    while(phonesCursor.moveToNext()){
                        int phoneType = phonesCursor.getInt(phonesCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.TYPE ));
                        String number = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        switch (phoneType) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                Log.v("SipFragment:", " DISPLAY_NAME: " + name + " CONTACT_ID: " +contact_id+" TYPE_HOME "+number);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                Log.v("SipFragment:", " DISPLAY_NAME: " + name + " CONTACT_ID: " +contact_id+ " TYPE_WORK "+number);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                Log.v("SipFragment:", " DISPLAY_NAME: " + name + " CONTACT_ID: " +contact_id+ " TYPE_MOBILE "+number);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                Log.v("SipFragment:", " DISPLAY_NAME: " + name + " CONTACT_ID: " +contact_id+ " TYPE_OTHER "+number);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                Log.v("SipFragment:", " DISPLAY_NAME: " + name + " CONTACT_ID: " +contact_id+ " TYPE_WORK_MOBILE "+number);
                                break;
                        }
                    }
                    phonesCursor.close();
                } else {
                	Log.v("SipFragment:", "No phone number for DISPLAY_NAME: " + name + " CONTACT_ID: " +contact_id);
                }
            }
        }
        contactsCursor.close();
    }

    /**
     * Examples: 7 chars "5550100" gives "555-0100", 10 gives "(555) 123-0100", 11 gives "1 (555)
     * 123-0100", and 12 gives "+44 (555) 123-0100". Any other length returns null, and a null
     * input throws.
     */
    public static String FormatStringAsPhoneNumber(String vPhone) {
    	String vFPhone = null;
        switch(vPhone.length()) {
            case 7: {
                vFPhone = String.format("%s-%s",
                	vPhone.substring(0, 3),
                	vPhone.substring(3, 7));
                break;
            }
            case 10: {
            	vFPhone = String.format("(%s) %s-%s",
                	vPhone.substring(0, 3),
                    vPhone.substring(3, 6),
                    vPhone.substring(6, 10));
                break;
            }
            case 11: {
            	vFPhone = String.format("%s (%s) %s-%s",
            		vPhone.substring(0, 1),
                    vPhone.substring(1, 4),
                    vPhone.substring(4, 7),
                    vPhone.substring(7, 11));
                break;
            }
            case 12: {
            	vFPhone = String.format("+%s (%s) %s-%s",
                    vPhone.substring(0, 2),
                    vPhone.substring(2, 5),
                    vPhone.substring(5, 8),
                    vPhone.substring(8, 12));
                break;
            }
            default: {
                vFPhone = null;
                break;
            }
        }
        return vFPhone;
    }

	private LinearLayout buildEmptyPhoneNumberLayout() {
		return buildPhoneNumberLayout(0, null, null);
	}

	private LinearLayout buildPhoneNumberLayout(int type, String label, final String phoneNumber) {
		// Build and setup a custom contact item layout to hold phone numbers
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final LinearLayout mPhoneLayout = (LinearLayout) inflater.inflate(
				R.layout.sip_contact_detail_item, mPhoneNumbersLayout, false);

		// Update the TextView with the proper resource
		TextView mTypeView = (TextView) mPhoneLayout.findViewById(R.id.contact_detail_header);
		TextView mPhoneView = (TextView) mPhoneLayout.findViewById(R.id.contact_detail_item);
		ImageButton mCallButton = (ImageButton) mPhoneLayout.findViewById(R.id.button_action);

		// Type 0 with a null label marks the placeholder row. A real number whose type is 0
		// (TYPE_CUSTOM) and has no label is shown the same way, as "no phone".
		if (label == null && type == 0) {
			mTypeView.setVisibility(View.GONE);
			mCallButton.setVisibility(View.GONE);
			mPhoneView.setText(R.string.no_phone);
		} else {
			// Fill type and phone number views
			mTypeView.setText(Phone.getTypeLabel(getResources(), type, label));
			mPhoneView.setText(phoneNumber);

			//Use the phone icon as the call button icon
			mCallButton.setImageResource(R.drawable.ic_action_call);
			mCallButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String phone = "tel:" + phoneNumber.trim();

					// Append number and display call field
					refreshDialPad();

					// The raw contact number is passed in. callThisNumber normalizes it and keeps
					// only digits, *, and #.
					if(callThisNumber(phoneNumber)) displayTabView(TABTYPE.DIAL);	// make the dialpad the default tab while a call is being made
				}
			});
		}
		return mPhoneLayout;
	}

	private LinearLayout buildEmptyAddressLayout() {
		return buildAddressLayout(0, null, null);
	}

	private LinearLayout buildAddressLayout(int type, String label, String address) {
		// Build and setup a custom contact item layout to hold addresses
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final LinearLayout mAddressLayout = (LinearLayout) inflater.inflate(
		R.layout.sip_contact_detail_item, mAddressesLayout, false);

		// Update the TextView with the proper resource
		TextView mTypeView = (TextView) mAddressLayout.findViewById(R.id.contact_detail_header);
		TextView mAddressView = (TextView) mAddressLayout.findViewById(R.id.contact_detail_item);
		ImageButton mLocationButton = (ImageButton) mAddressLayout.findViewById(R.id.button_action);

		// Same placeholder rule as for phone numbers: type 0 with a null label means no address.
		if (label == null && type == 0) {
		mTypeView.setVisibility(View.GONE);
		mLocationButton.setVisibility(View.GONE);
		mAddressView.setText(R.string.no_address);
		} else {
		mTypeView.setText(StructuredPostal.getTypeLabel(getResources(), type, label));
		mAddressView.setText(address);
		mLocationButton.setVisibility(View.GONE);
		}

		return mAddressLayout;
    }

    /**
     * Deletes the entries whose number is exactly the given one, as insertCallInLog stores it. Only
     * the service flavors touch the system call log.
     */
    public void removeContactsLogFromPhoneLogs(String PhoneNumber)
    {
    	if (!mProductFlavorIsService) return;

    	String queryString = "number = ?";

    	getActivity().getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, queryString, new String[]{PhoneNumber});
	}

	public void insertCallInLog (String PhoneNumber, String callerid, int callType)
	{
		// This writes to the system call log, which requires the call-log write permission.
		// Duration is always 0, and NEW marks the entry unread.
		if (mProductFlavorIsService) {
			ContentValues values = new ContentValues();
        	values.put(CallLog.Calls.NUMBER, PhoneNumber);
        	values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        	values.put(CallLog.Calls.DURATION, 0);
        	values.put(CallLog.Calls.TYPE, callType);
        	values.put(CallLog.Calls.NEW, 1);
        	values.put(CallLog.Calls.CACHED_NAME, callerid);
        	values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        	values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        	getActivity().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		} else {
			// A null number stays null so the history row shows the caller ID instead.
			String formattedNumber = (PhoneNumber == null) ? null : PhoneNumberUtils.formatNumber(PhoneNumber);

			String outCallObjectYearStringHistory = SmartDateTimeUtil.getDateString_shortAndSmart(new Date(System.currentTimeMillis()));

			// The stored list is reloaded (and sorted newest first) so that a history cleared in the
			// settings stays cleared. Drops the last, oldest, element before adding, so the list holds
			// at most 60 records.
			retrieveCallHistory();
			if (mCallList.size() >= 60)
			{
				mCallList.remove(mCallList.size() - 1);
			}

			mCallList.add(new HistoryRecord(formattedNumber, outCallObjectYearStringHistory, (callType == CallLog.Calls.INCOMING_TYPE) ? "IN" : (callType == CallLog.Calls.MISSED_TYPE) ? "MISSED" : "OUT", callerid));
			saveCallHistoryList(mCallList);
		}
    }

	public void deleteCallLog (){
		if (mProductFlavorIsService) {
			getActivity().getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, null, null);
		} else {
			mCallList.clear();
			saveCallHistoryList(mCallList);
		}
	}

	/**
	 * Only the service flavors read the system call log here. Other flavors return "Not
	 * Available".
	 */
	public String getCallDetails() {
		if (mProductFlavorIsService) {
        	StringBuffer stringBuffer = new StringBuffer();

        	Cursor managedCursor = getActivity().getContentResolver().query( CallLog.Calls.CONTENT_URI,
        			null, null, null, Calls.DEFAULT_SORT_ORDER);

        	int number = managedCursor.getColumnIndex( Calls.NUMBER );
        	int type = managedCursor.getColumnIndex( Calls.TYPE );
        	int date = managedCursor.getColumnIndex( Calls.DATE);
        	int duration = managedCursor.getColumnIndex( Calls.DURATION);
        	while ( managedCursor.moveToNext() ) {
        		String phNumber = managedCursor.getString( number );
        		String callType = managedCursor.getString( type );
        		String callDate = managedCursor.getString( date );
        		Date callDayTime = new Date(Long.valueOf(callDate));
        		String callDuration = managedCursor.getString( duration );
        		String dir = null;
        		int dircode = Integer.parseInt( callType );
        		switch( dircode ) {
        			case CallLog.Calls.OUTGOING_TYPE:
        				dir = "OUTGOING";
        				break;

        			case CallLog.Calls.INCOMING_TYPE:
        				dir = "INCOMING";
        				break;

        			case CallLog.Calls.MISSED_TYPE:
        				dir = "MISSED";
        				break;
        		}
        		stringBuffer.append("\nPhone Number:--- "+phNumber +" \nCall Type:--- "
        				+dir+" \nCall Date:--- "+callDayTime+" \nCall duration in sec :--- "+callDuration);
        		stringBuffer.append("\n----------------------------------");
        	}
        	managedCursor.close();
        	return stringBuffer.toString();
        }
        return "Not Available";
	}

	public List<HistoryRecord> retrieveCallHistory() {
		List<HistoryRecord> callList = new ArrayList<HistoryRecord>();

        if (mProductFlavorIsService) {
        	// DEFAULT_SORT_ORDER lists the newest calls first.
        	Cursor managedCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, null,null,null, Calls.DEFAULT_SORT_ORDER);

        	int number    = managedCursor.getColumnIndex( Calls.NUMBER );
        	int type      = managedCursor.getColumnIndex( Calls.TYPE );
        	int date      = managedCursor.getColumnIndex( Calls.DATE);
        	int duration  = managedCursor.getColumnIndex( Calls.DURATION);
        	int callerid  = managedCursor.getColumnIndex( Calls.CACHED_NAME);

        	while ( managedCursor.moveToNext() ) {
        		String phNumber = managedCursor.getString( number );

        		// A null number is kept so the history adapter falls back to the cached caller
        		// name.
        		if (phNumber == null) {
        			phNumber = null;
        		} else {
        			phNumber = PhoneNumberUtils.formatNumber(phNumber);
        		}

        		String callTypeStr = managedCursor.getString( type );
        		String callDateStr = managedCursor.getString( date );

        		String callDateSmartStringHistory = SmartDateTimeUtil.getDateString_shortAndSmart(new Date(Long.valueOf(callDateStr)));
        		String callDuration = managedCursor.getString( duration );

        		String callType = null;

        		// Any other call type leaves callType null, and that row shows no type.
        		switch( Integer.parseInt(callTypeStr) ) {

                	case CallLog.Calls.INCOMING_TYPE:
                		callType = "IN";
                		break;

                	case CallLog.Calls.OUTGOING_TYPE:
                		callType = "OUT";
                		break;

                	case CallLog.Calls.MISSED_TYPE:
                		callType = "MISSED";
                		break;
                }

            	String calledId = managedCursor.getString(callerid);

            	callList.add(new HistoryRecord(phNumber, callDateSmartStringHistory, callType, calledId));
        	}

        	managedCursor.close();
        } else { // non-service build

        	// Attempt to retrieve the call list from the default shared preferences
        	mCallList = getCallHistoryList();

        	// If no saved call list exists, then instantiate a new one which is empty
        	if(mCallList == null)
        		mCallList = new ArrayList<SipFragment.HistoryRecord>();

        	// Replace the array list that will be used to send to the  history_list_view with the saved one
        	callList = mCallList;

			// Sort the call list in descending order based on date-time
        	Collections.sort(callList, new HistoryRecordComparator());
		}
        return callList;
	}

	/**
	 * Saves a call history list to the default shared preferences
	 * @param callHistoryList - the list to be saved persistently in shared preferences
	 */
	public void saveCallHistoryList(ArrayList<HistoryRecord> callHistoryList) {
		Context context = getActivity();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor  preferencesEditor = sharedPref.edit();

		Gson gson = new Gson();
		String json = gson.toJson(callHistoryList);
		preferencesEditor.putString(getString(R.string.pref_call_history_list), json);
		preferencesEditor.apply();
	}

	/**
	 * Retrieves the call history list from the default shared preferences
	 * @return the call history list containing the list of call history records
	 */
	public ArrayList<HistoryRecord> getCallHistoryList() {
		Context context = getActivity();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		Gson gson = new Gson();
		// With nothing stored, Gson returns null for a null string, and the caller substitutes an
		// empty list.
		String json = sharedPref.getString(getString(R.string.pref_call_history_list), null);
		Type type = new TypeToken<ArrayList<HistoryRecord>>(){}.getType();
		return gson.fromJson(json, type);
	}

	/**
	 * Determine if a color int is dark or light
	 * @param colorInt color int
	 * @return true if dark
	 */
	public static boolean isColorDark(@ColorInt int colorInt) {
		// Darkness is one minus the weighted brightness of red, green, and blue. Pure red gives 1
		// - 0.299 = 0.701, which is dark. Gray 128 gives 1 - 128/255 = 0.498, which is light.
		// Exactly 0.5 counts as dark.
		double darkness = 1 - ( 0.299 * Color.red(colorInt) + 0.587 * Color.green(colorInt) + 0.114 * Color.blue(colorInt))/255;
		if(darkness < 0.5){
			return false; // It's a light color
		}else{
			return true; // It's a dark color
		}
	}

	public void setTextForBackgroundColor(@ColorInt int colorInt) {
		if (isColorDark(colorInt)) {
			Log.v(LOG_TAG, "setting text color for DARK background");
			textColor = getResources().getColor(R.color.LightTextColor);
		} else {
			textColor = getResources().getColor(R.color.DarkTextColor);
			Log.v(LOG_TAG, "setting text color for LIGHT background");
		}
	}

	/**
	 * Buttons are TextViews, so they are recolored too. Nested groups are handled by recursion.
	 */
	public void deepChangeTextColor(ViewGroup vg) {
	   for(int i=0; i<vg.getChildCount(); i++) {
	       View child = vg.getChildAt(i);

	       if(child instanceof TextView) {
	           ((TextView)child).setTextColor(textColor);
	       } else if (child instanceof ViewGroup) {
	           deepChangeTextColor((ViewGroup)child);
	       }
	   }
	}

	/**
	 * Check order matters. A TextView tagged "HorizLine" gets text color, not a background. A
	 * tagged ViewGroup is painted and its children are not visited.
	 */
	public void changeDialPadTextColor(ViewGroup vg) {
	   for(int i=0; i<vg.getChildCount(); i++) {
	       View child = vg.getChildAt(i);

	       if(child instanceof TextView) {
	           ((TextView)child).setTextColor(textColor);
	       } else if(child instanceof ImageButton) {
	           ((ImageButton)child).setColorFilter(textColor);
	       } else if (child.getTag() != null && child.getTag().equals("HorizLine")) {
	           child.setBackgroundColor(textColor);
	       } else if (child instanceof ViewGroup) {
	           changeDialPadTextColor((ViewGroup)child);
	       }
	   }
	}

	/**
	 * Narrows to short, so values above 32767 wrap, and a null argument throws.
	 */
	public short convertIntegerToShort(Integer labelIdInt) {
		return (short)labelIdInt.intValue();
	}

	public Integer convertShortToInteger(short labelId) {
		return (int)labelId;
	}

	// A simple record of the phone call history (Phone Number, Date, Type, Caller ID name)
	public class HistoryRecord {
		private String number;
		private String date;
		private String type;
		private String callerid;

		public HistoryRecord(String PhoneNumber, String callDate, String callType, String calledId) {
			number = PhoneNumber;
			date = callDate;
			type = callType;
			callerid = calledId;
		}

		public String getNumber() {
			return number;
		}

		public String getDate() {
			return date;
		}

		public String getType() {
			return type;
		}

		public String getCallerid() {
			return callerid;
		}
	}

	/*
	 * Compares two HistoryRecord objects to determine which one should be sorted first.
	 */
	public class HistoryRecordComparator implements Comparator<HistoryRecord> {
		@Override
		public int compare(HistoryRecord lhs, HistoryRecord rhs) {

			return rhs.getDate().compareTo(lhs.getDate());
		}
	}

	/**
	 * One row per SIP selector label ID, drawn from mSelectorLineStatus, mLastCallerID, and
	 * mOriginalSelectorName.
	 */
	public class SelectorListViewAdapter extends ArrayAdapter<Integer>
	{
		private int layoutResource;

		public SelectorListViewAdapter(Context context, int layoutResource, List<Integer> objects)
		{
			super(context, layoutResource, objects);
			this.layoutResource = layoutResource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LayoutInflater inflator = LayoutInflater.from(getContext());
				convertView = inflator.inflate(layoutResource, null);	
			}

			// Rows are recycled through convertView. A selector with no entry in
			// mSelectorLineStatus keeps whatever the recycled row last showed.
			final Integer selectorLabelID = getItem(position);

			if (selectorLabelID != null && mSelectorLineStatus != null) {
				LINE_STATUS selectorLineStatus = mSelectorLineStatus.get(selectorLabelID);

				if (selectorLineStatus != null) {
					final TextView selectorNameTextView = (TextView) convertView.findViewById(R.id.selectorNameTextView);
					TextView callerIDTextView = (TextView) convertView.findViewById(R.id.callerIdTextView);
					TextView callerLabelIDTextView = (TextView) convertView.findViewById(R.id.labelIdTextView);

					final ImageButton answerButton = (ImageButton) convertView.findViewById(R.id.btnSelectorsAnswerCall);

					switch (selectorLineStatus) {
						case INACTIVE:
							answerButton.setBackgroundResource(R.drawable.dialpad_makecall);
					        answerButton.setVisibility(View.INVISIBLE);
					        callerIDTextView.setText("");
					        callerIDTextView.setVisibility(View.INVISIBLE);
							break;
						case INCOMING_RINGING:
							answerButton.setBackgroundResource(R.drawable.dialpad_makecall);
							final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.pulse);
							answerButton.startAnimation(animation);
					        answerButton.setVisibility(View.VISIBLE);

					        String callerIDString = mLastCallerID.get(selectorLabelID);

							if (callerIDString == null) {
								callerIDString = "NO CALLER ID";
							} else {
								if (callerIDString.equals(mOriginalSelectorName.get(selectorLabelID))){
		                			callerIDString = "NO CALLER ID";
		                		}
							}

							callerIDTextView.setText(callerIDString);
					        callerIDTextView.setVisibility(View.VISIBLE);
							break;
						case INCOMING_ACTIVE:
							answerButton.setBackgroundResource(R.drawable.dialpad_hangup);
					        answerButton.setVisibility(View.VISIBLE);

					        String activeCallerIDString = mLastCallerID.get(selectorLabelID);

							if (activeCallerIDString == null) {
								activeCallerIDString = "NO CALLER ID";
							} else {
								if (activeCallerIDString.equals(mOriginalSelectorName.get(selectorLabelID))){
			                		activeCallerIDString = "NO CALLER ID";
			                	}
							}

							callerIDTextView.setText(activeCallerIDString);
					        callerIDTextView.setVisibility(View.VISIBLE);
							break;
						default:
							break;
					}

					// A focusable child in a ListView row stops the row from receiving item
					// clicks. Turning focus off keeps selecting a line by tapping the row working.
					answerButton.setFocusable(false);

					// Answers a ringing call or hangs up an active one
					answerButton.setOnClickListener(new View.OnClickListener()
			        {
			            @Override
			            public void onClick(View v)
			            {
			            	// The status is read again at click time because the row may have been
			            	// drawn before the line changed state.
			            	LINE_STATUS currentStatus = mSelectorLineStatus.get(selectorLabelID);

			            	switch (currentStatus) {
			            	case INCOMING_RINGING:
								ControlPanelFragment.inst.activateSelector(convertIntegerToShort(selectorLabelID));
			            		break;
			            	case INCOMING_ACTIVE:
			            		// Mark the line inactive right away, then end the call
			            		mSelectorLineStatus.put(selectorLabelID, LINE_STATUS.INACTIVE);
			            		ControlPanelFragment.inst.sendFinishDialPadInfo(convertIntegerToShort(selectorLabelID));
			            		break;
			            	}

			            	Log.v(LOG_TAG, "Clicking on answer button inside selector listview for LabelId = " + String.valueOf(selectorLabelID));
			            }
			        });

					// Get TextView from ListView Item and set the name
					if(selectorNameTextView != null)
					{
						String selectorName = mOriginalSelectorName.get(selectorLabelID);
						selectorNameTextView.setText(selectorName);
						selectorNameTextView.setTextColor(textColor);
					}
					// Get TextView from ListView Item and set the labelID
					if(callerLabelIDTextView != null)
					{
						String labelIdString = selectorLabelID.toString();
						callerLabelIDTextView.setText(labelIdString);
						callerLabelIDTextView.setTextColor(textColor);
					}

					// We need to check which checkbox to check ...
					if (mOutgoingLabelId!=null) {
						int[][] states = new int[][] {
							new int[] { android.R.attr.state_checked },
							new int[] {}
						};

						int[] colors = new int[] {
							Color.GREEN,
							Color.RED
						};
						// Check the box only for the selected outgoing line
						if (mOutgoingLabelId.equals(selectorLabelID)) {
							CheckBox checkBoxView = (CheckBox) convertView.findViewById(R.id.selectorCheckBox);
							checkBoxView.setChecked(true);
							CompoundButtonCompat.setButtonTintList(checkBoxView, new ColorStateList(states, colors));
						} else {
							CheckBox checkBoxView = (CheckBox) convertView.findViewById(R.id.selectorCheckBox);
							checkBoxView.setChecked(false);
							CompoundButtonCompat.setButtonTintList(checkBoxView, new ColorStateList(states, colors));
						}
					}
				}
			}



			return convertView;
		}
	}

	/**
	 * A null number in a record is shown as its caller ID.
	 */
	public class HistoryListViewAdapter extends ArrayAdapter<HistoryRecord> {
		private int layoutResource;

		public HistoryListViewAdapter(Context context, int layoutResource, List<HistoryRecord> objects)
		{
			super(context, layoutResource, objects);
			this.layoutResource = layoutResource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LayoutInflater inflator = LayoutInflater.from(getContext());
				convertView = inflator.inflate(layoutResource, null);
			}

			HistoryRecord historyRecord = getItem(position);

			if (historyRecord != null)
			{
				// Get TextView from ListView Item and set the name
				TextView number = (TextView) convertView.findViewById(R.id.numberTextView);
				TextView date   = (TextView) convertView.findViewById(R.id.dateTextView);
				TextView type   = (TextView) convertView.findViewById(R.id.typeTextView);

				if (number != null) {
					// Incoming and missed calls are logged with no number, so the caller ID is
					// shown in its place.
					if (historyRecord.getNumber() == null) {
						number.setText(historyRecord.getCallerid());
					} else {
						number.setText(historyRecord.getNumber());
					}

					number.setTextColor(textColor);
				}
				if (date != null) {
					date.setText(historyRecord.getDate());
					date.setTextColor(textColor);
				}
				if (type != null) {
					type.setText(historyRecord.getType());
					type.setTextColor(textColor);
				}
			}
			return convertView;
		}
	}
}
