package com.lorvidex.vcom.library.callnotification;

import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;

/**
 * State machine. 20s or after 10s if the answer key was pressed.
 */
public class CallNotificationItem {
	/**
	 * Countdowns in ms: 20 s normally, 10 s once the user has responded.
	 */
	private static final int defaultTimeSpaninMs = 20000;
	private static final int shortenedTimeSpaninMs = 10000;
	
	// 10 minutes
	private static final int savedTimeSpaninMs = 600000;

	// Call notification info
	private ClientSelectorDescriptor selectorDescriptor;
	private ElapsedTime elapsedTimeLastUserActivation;
	private ElapsedTime elapsedTimeCallNotificationOff;
	private boolean mRespondedToCall = false;
	private ElapsedTime elapsedTimeInSavedCallsQueue;

	/**
	 * @param labelId the calling selector
	 */
	public CallNotificationItem(short labelId) {
		selectorDescriptor = new ClientSelectorDescriptor(labelId, SelectorType.TALK);
		selectorDescriptor.setEnabled(true);
		selectorDescriptor.latchDisable = true;
		selectorDescriptor.setCallNotificationOn(true);
		selectorDescriptor.setCallNotificationActive(true);
		elapsedTimeLastUserActivation = new ElapsedTime();
		// The off-timer stays null until the notification is turned off, so isDeactivated returns
		// false before then.
		elapsedTimeInSavedCallsQueue = new ElapsedTime();
	}

	public ClientSelectorDescriptor getSelectorDescriptor() {
		return selectorDescriptor;
	}

	/**
	 * Check whether this item has been called or answered and it is time to be deleted.
	 * @return true for this item to be deleted
	 */
	public boolean isDeactivated() {
		// Both conditions are needed: notification off and the user-inactivity countdown elapsed.
		// A null activation timer means the user is still active.
		if (elapsedTimeLastUserActivation != null && elapsedTimeCallNotificationOff != null) {
			return elapsedTimeLastUserActivation.isElapsed() && elapsedTimeCallNotificationOff.isElapsed();
		}

		return false;
	}

	/**
	 * Turn off the call notification. If the user activated the answer key
	 * start the 10s countdown. If not, start the 20s countdown.
	 */
	public void setCallNotificationOff() {
		if (elapsedTimeCallNotificationOff == null) {
			// The span is chosen only when the timer is first created. Later calls just reset it.
			elapsedTimeCallNotificationOff = new ElapsedTime(mRespondedToCall ? shortenedTimeSpaninMs : defaultTimeSpaninMs);
		}
		else {
			elapsedTimeCallNotificationOff.reset();
		}
	}

	/**
	 * Register the user activation and respond timing.
	 * @param active true if the user interacted with the console to respond
	 */
	public void setUserActivationState(boolean active) {
		if (active) {
			// A null timer blocks deactivation until the user releases (active false).
			elapsedTimeLastUserActivation = null;
			mRespondedToCall = true;
		}
		else {
			if (elapsedTimeLastUserActivation == null) {
				elapsedTimeLastUserActivation = new ElapsedTime(mRespondedToCall ? shortenedTimeSpaninMs : defaultTimeSpaninMs);
			}
			else {
				elapsedTimeLastUserActivation.reset();
			}
		}
	}

	public void setSavedTimeStamp() {
		// A saved call lives 10 minutes in the saved list.
		elapsedTimeInSavedCallsQueue.set(savedTimeSpaninMs);
	}

	public boolean isSavedTimeExpired() {
		return elapsedTimeInSavedCallsQueue.isElapsed();
	}
}
