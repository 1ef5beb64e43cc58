package com.lorvidex.vcom.library.callnotification;

import com.lorvidex.vcom.library.messaging.structures.messages.ClientVoiceActivityIndication;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * This class has the ability to add, remove, and save call notifications. Every call notification
 * that is added is also kept in a list of saved calls, which can be browsed and re-activated.
 */
public class CallNotificationManager {
    private Queue<CallNotificationItem> callNotificationQueue;
    /**
     * Holds at most 4 entries, oldest at the head. Items here are the same objects as in the
     * active queue.
     */
    private ArrayBlockingQueue<CallNotificationItem> savedCallsQueue;
    private static final int SAVED_CALLS_LIMIT = 4;
    public boolean mBrowsingSavedCalls = false;
    private int mBrowsingSavedCallsIndex = -1;
    /**
     * This snapshot is taken when browsing starts. Later changes to savedCallsQueue don't update
     * it, and the index refers to the snapshot.
     */
    private ArrayList<CallNotificationItem> mSavedCallNotificationItemsList;

    public CallNotificationManager() {
        callNotificationQueue = new ArrayDeque<>();
        savedCallsQueue = new ArrayBlockingQueue<>(SAVED_CALLS_LIMIT);
    }

    public void addCallNotificationItem(CallNotificationItem item) {
        // A new call ends browsing, so getCurrentCallNotificationItem returns from the active
        // queue.
        mBrowsingSavedCalls = false;
        callNotificationQueue.add(item);
        // Only the saved queue is de-duplicated by labelId. The active queue can hold the same
        // label twice.
        saveCallNotificationItem(item);
    }

    /**
     * Simply keep track of the call notification item. If there are too many calls, remove
     * the calls that came in first. If already in the list for saved calls, don't add another one.
     */
    private void saveCallNotificationItem(CallNotificationItem item) {
        short labelId = item.getSelectorDescriptor().labelId;
        for (CallNotificationItem savedCall : savedCallsQueue) {
            if (savedCall.getSelectorDescriptor().labelId == labelId) {
                return;
            }
        }

        // Drop the oldest to make room. add() on a full ArrayBlockingQueue throws
        // IllegalStateException.
        if (savedCallsQueue.remainingCapacity() == 0) {
            savedCallsQueue.poll();
        }

        // Only newly saved items get a timestamp. A repeat call from a saved label does not extend
        // its expiry.
        item.setSavedTimeStamp();
        savedCallsQueue.add(item);
    }

    public boolean isSavedCallsEmpty() {
        return savedCallsQueue.isEmpty();
    }

    /**
     * Return the top call notification item
     */
    public CallNotificationItem getCurrentCallNotificationItem() {
        // Active calls take precedence over browsing.
        if (isCallNotificationActive()) {
            return callNotificationQueue.peek();
        } else if (isBrowsingActive()) {
            // Browsing needs a non-empty snapshot. Index 0 of an empty list throws
            // IndexOutOfBoundsException.
            return mSavedCallNotificationItemsList.get(mBrowsingSavedCallsIndex);
        }

        return null;
    }

    /**
     * Return true if there are call notifications
     */
    public boolean isCallNotificationActive() {
        return !callNotificationQueue.isEmpty();
    }

    /**
     * Remove the top call notification item and return the next one in line
     */
    public CallNotificationItem onNextCallNotification() {
        // On an empty queue poll and peek both return null, without throwing.
        callNotificationQueue.poll();
        return callNotificationQueue.peek();
    }

    /**
     * Turn off all the call notifications for the given label
     * @param labelId This is the label of the call that is being turned off.
     */
    public void setCallNotificationItemOff(short labelId) {
        // Items stay queued. Only their flags and off-timer change here.
        for (CallNotificationItem item : callNotificationQueue) {
            if (item.getSelectorDescriptor().labelId == labelId) {
                item.getSelectorDescriptor().setCallNotificationOn(false);
                item.setCallNotificationOff();
            }
        }
    }

    /**
     * Set the call notification voice state based on the ClientVoiceActivity status, true if the
     * caller is talking right now and false if the caller is not talking.
     * @param voiceActivity Contains the voice activity status of the ClientVoiceActivity, whether
     *                      it is talking or not
     */
    public void setCallNotificationVoiceActive(ClientVoiceActivityIndication voiceActivity) {
        for (CallNotificationItem item : callNotificationQueue) {
            if (item.getSelectorDescriptor().labelId == voiceActivity.getLabelId()) {
                item.getSelectorDescriptor().setVoiceActive(voiceActivity.getVoiceActivity());
            }
        }
    }

    public String getLastCallsString() {
        return savedCallsQueue.toString();
    }

    /**
     * Sets the saved calls browse list be a complete copy of the saved calls.
     */
    private void startBrowsingSavedCalls() {
        mBrowsingSavedCalls = true;
        // getListOfSavedCalls clears notification flags on the shared item objects, including any
        // still in the active queue.
        mSavedCallNotificationItemsList = getListOfSavedCalls();
        mBrowsingSavedCallsIndex = 0;
    }

    /**
     * Browse the last calls until there are no more items in the list of "saved calls", in which
     * case it will start browsing the list from the beginning again.
     */
    private void browseNextSavedCall() {
        mBrowsingSavedCallsIndex++;
        // Wraps to 0 after the last item, so browsing cycles.
        if (mBrowsingSavedCallsIndex >= mSavedCallNotificationItemsList.size()) {
            mBrowsingSavedCallsIndex = 0;
        }
    }

    /**
     * Start the browse of saved calls if not already started. If it has already started, simply
     * browse the next call notification item.
     */
    public void browseSavedCalls() {
        if (isBrowsingActive()) {
            browseNextSavedCall();
        } else {
            startBrowsingSavedCalls();
        }
    }

    /**
     * Returns true if Browsing Saved Calls has been activated.
     */
    public boolean isBrowsingActive() {
        return mBrowsingSavedCalls;
    }

    /**
     * Stops the Browsing of the Saved Calls.
     */
    public void stopBrowsing() {
        mBrowsingSavedCalls = false;
    }

    /**
     * Add the current saved call if there aren't any active calls and the browsing is active.
     * @return True if the saved call was added otherwise false.
     */
    public boolean addCallNotificationItemIfBrowsing() {
        if (!isCallNotificationActive() && isBrowsingActive()) {
            // Flags are set again because building the snapshot cleared them. The label is
            // normally still saved, so it is not re-saved or re-timestamped.
            CallNotificationItem item = mSavedCallNotificationItemsList.get(mBrowsingSavedCallsIndex);
            item.getSelectorDescriptor().setCallNotificationOn(true);
            item.getSelectorDescriptor().setCallNotificationActive(true);
            addCallNotificationItem(item);
            return true;
        }
        return false;
    }

    /**
     * Returns list of saved calls, set to enabled and callNotificationActive and callNotificationOn
     * false. Reverse order gives the last call first.
     */
    public ArrayList<CallNotificationItem> getListOfSavedCalls() {
        ArrayList<CallNotificationItem> result = new ArrayList<>();
        for (CallNotificationItem item : savedCallsQueue) {
            item.getSelectorDescriptor().setEnabled(true);
            item.getSelectorDescriptor().setCallNotificationActive(false);
            item.getSelectorDescriptor().setCallNotificationOn(false);
            result.add(item);
        }

        // Reversed so that index 0 is the most recent call.
        Collections.reverse(result);
        return result;
    }

    /**
     * Only the head is checked. It was saved earliest with the same 10-minute span, so it expires
     * first. At most one item is removed per call.
     */
    public void checkForExpiredSavedCall() {
        if (!isSavedCallsEmpty()) {
            if (savedCallsQueue.peek().isSavedTimeExpired()) {
                savedCallsQueue.poll();
            }
        }
    }
}
