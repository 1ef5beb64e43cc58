/*
 * Runs the selector control panel: the client's displayed selector list gets a call notification
 * window placeholder at the start of each page, becomes SelectorGridItems and is split into
 * SelectorFragment pages in a ViewPager, with an optional dial pad page last. Grid item callbacks
 * send talk, listen and selector state to the client and the audio handler, and server events
 * refresh the matching items. mLocalSelectorList and the static mSelectorGridItemList are rebuilt
 * together. Reorder-mode edits change the list, push it to the client's master list and rebuild.
 * onCreate loads client data, onResume registers listeners and builds the pager after the first
 * layout, and onPause, onStop and onDestroy undo this.
 */
package com.lorlelio.vcom.android.controlpanel;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.lorlelio.vcom.android.BuildConfig;
import com.lorlelio.vcom.android.ControlPanelActivity;
import com.lorlelio.vcom.android.HookEventReceiver;
import com.lorlelio.vcom.android.Login;
import com.lorlelio.vcom.android.NetworkEventHandler;
import com.lorlelio.vcom.android.R;
import com.lorlelio.vcom.android.controlpanel.ControlPanelFragment.EditInfo.EditAction;
import com.lorlelio.vcom.android.controlpanel.selectormodification.AddSelectorContainerFragment;
import com.lorlelio.vcom.android.controlpanel.selectormodification.AddSelectorPickerFragment;
import com.lorlelio.vcom.android.network.AndroidClient;
import com.lorvidex.vcom.library.callnotification.CallNotificationItem;
import com.lorvidex.vcom.library.callnotification.CallNotificationManager;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.GeoMappingPosition;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientOptions;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.FormattingSelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions.SelectorStyle;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.LorlelioMessages.DialDisconnRequest;
import com.lorvidex.vcom.library.types.LorlelioMessages.DialSequenceRequest;
import com.lorvidex.vcom.library.types.LorlelioMessages.SelectorAssignmentRequest;
import com.lorvidex.vcom.library.types.LorlelioMessages.tSelectorStatusIndication;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.lorvidex.vcom.library.types.LabelType;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The fragment is its own listener for grid items, the last selector page, the add-selector
 * screens, shared preferences, the proximity sensor, the Google API client and location updates,
 * so all of these callbacks land on the same instance and share its fields. The static inst points
 * at the live instance from onCreate until onDestroy.
 */
public class ControlPanelFragment extends Fragment
        implements SelectorGridItem.GridItemListener, SelectorFragment.SelectorFragmentListener,
        AddSelectorContainerFragment.INewSelectorListener, AddSelectorPickerFragment.PickerNewSelectorListener,
        OnSharedPreferenceChangeListener, SensorEventListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Container Activity must implement this interface
     */
    public interface ControlPanelFragmentListener {
        /**
         * Called as the last step of logout, after audio has stopped, the control panel has been
         * unregistered from network events and the client has been told to shut down.
         */
        public void onControlPanelLoggingOut();

        /**
         * Called from onLocationChanged after the latitude, longitude, altitude, heading and speed
         * have been written into the client's geo mapping position.
         */
        public void onLocationUpdated(Location location);

        /**
         * Receives the new container fragment when an add or replace starts in portrait, and null
         * once a selector or spacer has been chosen or the add is cancelled.
         */
        public void onAddSelectorFragmentStarted(
                final AddSelectorContainerFragment addSelectorContainerFragment);

        /**
         * The landscape counterpart of onAddSelectorFragmentStarted: it gets the picker fragment
         * when an add or replace starts, and null when the add finishes or is cancelled.
         */
        public void onAddSelectorPickerStarted(
                final AddSelectorPickerFragment addSelectorPickerFragment);

        /**
         * onCallNotificationEvent calls this with false to make the host leave reorder mode when a
         * call notification arrives that asks for a selector update.
         */
        public void onReorderModeChanged(final boolean isEnabled);
    }
    /**
     * Serializable record of one reorder-mode edit, stored in the saved instance state. The
     * fragment keeps two of these: the edit in progress, which says what the next tap on a grid
     * item means, and the last completed edit, which undoLastEdit reverses. An index of -1 means
     * the value has not been set.
     */
    public static class EditInfo implements Serializable {
        public enum EditAction {
            /**
             * STEP1 values wait for the tap that picks the source item and STEP2 values wait for
             * the tap that picks the target. MOVE, MOVE2END and SWAP are only recorded as
             * completed edits for undo, while ADD, DELETE and REPLACE serve both as the
             * in-progress edit and as the completed one.
             */
            NONE, ADD, DELETE, COPY, PASTE, MOVE_STEP1, MOVE_STEP2, MOVE, MOVE2END, REPLACE, SWAP, SWAP_STEP1, SWAP_STEP2;
        }

        /**
         * The action this record describes; the constructors start it at NONE before overwriting
         * it.
         */
        EditAction editAction;

        /**
         * Position in mSelectorGridItemList that the edit applies to. undoLastEdit does nothing
         * but clear state when this is -1.
         */
        int editIndex;

        /**
         * Position of the item being moved or swapped; the two-index constructor sets it, and
         * moveSelectorBegin and swapSelectorBegin fill it in at step 2.
         */
        int sourceIndex;

        /**
         * Position the source was moved before or swapped with; stays -1 for single-index edits.
         */
        int targetIndex;

        /**
         * Single-index form: editIndex takes the index while sourceIndex and targetIndex stay -1.
         * Used for ADD, DELETE, REPLACE and MOVE2END records and for the STEP1 states created with
         * index -1.
         */
        public EditInfo(final EditAction action, final int index) {
            this.editAction = EditAction.NONE;
            this.editIndex = -1;
            this.sourceIndex = -1;
            this.targetIndex = -1;
            editAction = action;
            editIndex = index;
        }

        /**
         * Two-index form: editIndex is also set to fromIndex, so a MOVE or SWAP record passes the
         * editIndex != -1 check in undoLastEdit. Example: new EditInfo(MOVE, 2, 5) gives editIndex
         * 2, sourceIndex 2, targetIndex 5. new EditInfo(REPLACE, index, -1) leaves targetIndex at
         * -1.
         */
        public EditInfo(final EditAction action, final int fromIndex,
            final int toIndex) {
            this.editAction = EditAction.NONE;
            this.editIndex = -1;
            this.sourceIndex = -1;
            this.targetIndex = -1;
            editAction = action;
            sourceIndex = fromIndex;
            targetIndex = toIndex;
            editIndex = fromIndex;
        }

        public void setEditIndex(final int index) {
            editIndex = index;
        }

        public int getEditIndex() {
            return editIndex;
        }

        public void setEditAction(final EditAction action) {
            editAction = action;
        }

        public void setTargetIndex(final int targetIndex) {
            this.targetIndex = targetIndex;
        }

        public void setSourceIndex(final int sourceIndex) {
            this.sourceIndex = sourceIndex;
        }

        public int getSourceIndex() {
            return sourceIndex;
        }

        public int getTargetIndex() {
            return targetIndex;
        }

        public EditAction getEditAction() {
            return editAction;
        }
    }

    /**
     * Background loop that every 500 ms posts a check to mHandler: if any entry of
     * mLocalSelectorList has an active call notification the activity LED is set to 1, otherwise
     * to 0. It is started through startSelMonThread, which creates mHandler first, because the
     * loop posts to that handler on every pass.
     */
    class SelMonThread extends Thread {
        /**
         * Loop condition read by run; stopThread flips it.
         */
        private boolean isPlay;
        /**
         * Not read by any code in this class.
         */
        private int monseq;
        /**
         * Last LED state sent to the activity, so setLedState is only called when the state
         * changes, not every 500 ms.
         */
        private boolean bLedOn;

        /**
         * The field initialisations are overwritten right away; the thread runs only when
         * constructed with true.
         */
        public SelMonThread(final boolean isPlay) {
            this.isPlay = false;
            this.monseq = 0;
            this.isPlay = isPlay;
            this.bLedOn = false;
        }

        /**
         * Flips the flag rather than clearing it; on a running thread (flag true) this ends the
         * loop after the current sleep and post.
         */
        public void stopThread() {
            isPlay = !isPlay;
        }

        @Override
        public void run() {
            super.run();
            // The flag is checked once per pass, so stopping takes effect within about 500 ms.
            while (isPlay) {
            try {
                // An interrupt is printed and the loop goes on to post the check anyway.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The scan and the LED call run on the looper of the thread that created mHandler, not
            // on this background thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean bCallNotification = false;

                    // mLocalSelectorList is a CopyOnWriteArrayList, so this iterator walks a
                    // snapshot even if the list is replaced or edited meanwhile; the scan stops at
                    // the first active notification.
                    Iterator<ClientSelectorDescriptor> iter = mLocalSelectorList.iterator();
                    while(iter.hasNext()) {
                        ClientSelectorDescriptor sel = iter.next();
                        if(sel.isCallNotificationActive()) {
                            bCallNotification = true;
                            break;
                        }
                    }

                    // Compares with the previous result so a steady state sends nothing; only a
                    // change of whether any notification is active toggles the LED.
                    if(bLedOn != bCallNotification) {
                        bLedOn = bCallNotification;

                        if(bLedOn)
                            ControlPanelActivity.inst.setLedState(1);
                         else
                            ControlPanelActivity.inst.setLedState(0);
                    }
                }
            });
            }
        }
    }

    /**
     * 250 ms tick for the bottom bar. While the volume slider is flagged visible it shows the
     * slider and counts its display time down; otherwise it shows either the information message
     * or the page dots. onResume posts it, onPause and onDestroy remove it, and it reschedules
     * itself at the end of every run. The fragment is held through a WeakReference so a pending
     * post does not keep it alive.
     */
    public static class StatusBarRunnable implements Runnable{
        private WeakReference<ControlPanelFragment> fragmentRef;

        public StatusBarRunnable(ControlPanelFragment fragmentInstance) {
            fragmentRef = new WeakReference<ControlPanelFragment>(fragmentInstance);
        }

        @Override
        public void run() {
                ControlPanelFragment fragment = fragmentRef.get();

                // Volume branch. The first tick only makes the slider visible and hides the
                // information text and dots; later ticks subtract 250 ms. Example:
                // ShowVolume(true) sets 3000 ms, so after the showing tick 12 more ticks bring it
                // to 0 and the slider is hidden, about 3.25 s in all.
                if (fragment.m_bVolumeSliderVisible) {
                    SeekBar volseek = (SeekBar) fragment.getView().findViewById(R.id.seekBarVol);
                    // Visibility of the slider itself tells the first tick (show it) apart from
                    // the later ones (count down).
                    if (volseek.getVisibility() != View.VISIBLE) {
                        ((TextView) fragment.getView().findViewById(R.id.informationWindow)).setVisibility(View.INVISIBLE);
                        ((LinearLayout) fragment.getView().findViewById(R.id.pagerDots)).setVisibility(View.INVISIBLE);
                        volseek.setVisibility(View.VISIBLE);
                    } else {
                        // Countdown in steps that match the 250 ms repost delay at the end of run.
                        fragment.m_iVolumeSliderDisplayTimeInMs -= 250;
                        // At or below zero the information text comes back and the visible flag
                        // drops, so from the next tick the else branch decides between the message
                        // and the dots.
                        if (fragment.m_iVolumeSliderDisplayTimeInMs <= 0) {
                            ((TextView) fragment.getView().findViewById(R.id.informationWindow)).setVisibility(View.VISIBLE);

                            volseek.setVisibility(View.INVISIBLE);
                            // Clearing the flag hands the bar back to the message/dots branch
                            // below.
                            fragment.m_bVolumeSliderVisible = false;

                        }
                    }
                } else {
                    // Message branch: a pending information message replaces the dots; with no
                    // message the text is removed from the layout (GONE) and the dots return.
                    LinearLayout dots = (LinearLayout) fragment.getView().findViewById(R.id.pagerDots);

                    // Set by ShowInformation and cleared by ClearInformation; the text stays on
                    // screen until ClearInformation runs.
                    if (fragment.m_bInformationWindowMessageChanged) {
                        TextView v = (TextView) fragment.getView().findViewById(R.id.informationWindow);
                        // The message is written on every tick while the flag is set, with one
                        // leading space.
                        v.setText(String.format(" %s", fragment.m_InformationWindowMessage));
                        v.setVisibility(View.VISIBLE);
                        dots.setVisibility(View.GONE);


                    } else {
                        ((TextView) fragment.getView().findViewById(R.id.informationWindow)).setVisibility(View.GONE);
                        dots.setVisibility(View.VISIBLE);

                    }
                }

                // Reposts itself, so the bar keeps updating until StatusBarHandler callbacks are
                // removed in onPause or onDestroy.
                fragment.StatusBarHandler.postDelayed(this, 250);
        }
    }

    /**
     * Pager adapter whose pages are SelectorFragment instances, each covering a slice of
     * mSelectorGridItemList, followed by the shared SipFragment when the dial pad page applies.
     * The page list is rebuilt on every grid rebuild, and getItemPosition lets the pager drop
     * fragments that are no longer in the list.
     */
    protected class SelectorPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Current page fragments in pager order; created lazily in rebuildGridItemSelectors and
         * cleared in cleanupSelectorFragments.
         */
        private List<Fragment> mFragmentList;

        /**
         * Builds the grid items and page list at once, so it needs the pixel sizes and rows and
         * columns already computed; initViewDimensions constructs it only after the first layout
         * pass has measured the pager.
         */
        public SelectorPagerAdapter(FragmentManager manager)
        {
            super(manager);
            Log.d(LOG_TAG, "In SelectorPagerAdapter");
            rebuildGridItemSelectors();
            notifyDataSetChanged();
        }

        /**
         * Refreshes grid items in place without rebuilding pages. A label id of -1 refreshes every
         * call notification window item; any other id refreshes the items registered under that
         * label in mLocalSelectorGridItemMap, and unknown ids are ignored.
         */
        public void updateFragmentSelector(final short labelId) {
            if (labelId != -1) {
                if (mLocalSelectorGridItemMap.containsKey(labelId)) {
                    // Iterates over a copy of the label's item list so the loop sees a fixed set
                    // even if the map entry changes while updateSelector runs.
                    for (final SelectorGridItem si : new CopyOnWriteArrayList<SelectorGridItem>(
                            mLocalSelectorGridItemMap.get(labelId))) {
                        si.updateSelector();
                    }
                }
            } else {
                // -1 is the label id given to call notification window placeholders, so this path
                // picks them out by descriptor type instead of through the map.
                for (final SelectorGridItem si2 : mSelectorGridItemList) {
                    if (si2.getSelectorDescriptor().isCallNotification()) {
                        si2.updateSelector();
                    }
                }
            }
        }

        /**
         * Rebuilds all grid items and pages; rebuildGridItemSelectors reads mPortraitOrientation
         * itself rather than the argument.
         */
        public void refreshFragment(final boolean isPortrait) {
            Log.d(LOG_TAG, "refreshFragment");
            rebuildGridItemSelectors();
        }

        /**
         * Decides whether items can be refreshed in place. It returns false when disabled
         * selectors are hidden or when the two lists differ in size, and otherwise compares label
         * ids position by position. A descriptor with label -1 and an item without label info
         * count as a match. Example: descriptors [CNW(-1), A(5)] and items [no label, label 5]
         * give true.
         */
        public boolean areGridItemsCurrent() {
            if (mHideDisabledSelectors) {
                return false;
            }
            if (mLocalSelectorList.size() != mSelectorGridItemList.size()) {
                return false;
            }
            for (int i = 0; i < mLocalSelectorList.size(); ++i) {
                final ClientSelectorDescriptor selDesc = mLocalSelectorList.get(i);
                final SelectorGridItem gridItem = mSelectorGridItemList.get(i);
                if (selDesc.labelId == -1 && gridItem.mLabelInfo == null) {
                    continue;
                }
                if (selDesc.labelId != gridItem.mLabelInfo.getLabelId()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Calls updateSelector on each item at the same index as its descriptor; it assumes the
         * lists line up, which onConnectionStatusUpdatedEvent checks with areGridItemsCurrent
         * first.
         */
        public void updateGridItemSelectors() {
            for (int i = 0; i < mLocalSelectorList.size(); ++i) {
                final ClientSelectorDescriptor selDesc = mLocalSelectorList.get(i);
                final SelectorGridItem gridItem = mSelectorGridItemList.get(i);
                if (selDesc.labelId == -1 && gridItem.mLabelInfo == null) {
                    continue;
                }
                gridItem.updateSelector();
            }
        }

        /**
         * Empties the views of the old selector pages and drops them from the list; the
         * SipFragment view is left intact because the same SipFragment instance is added again by
         * rebuildSelectorFragmentList. notifyDataSetChanged then makes the pager re-query
         * positions, so the removed fragments get POSITION_NONE.
         */
        private void cleanupSelectorFragments() {
            Log.d(LOG_TAG, "cleanupSelectorFragments");
            for (final Fragment frag : mFragmentList) {
                if (frag != mSipFragment) {
                    final ViewGroup vg = (ViewGroup) frag.getView();
                    if (vg != null) {
                        vg.removeAllViews();
                    }
                }
            }
            mFragmentList.clear();
            notifyDataSetChanged();
        }

        /**
         * Creates one grid item for a descriptor, sizes it to the current pixel dimensions, gives
         * it reorder or standard touch handling according to the static mode flag, registers it
         * under its label id, and puts it at index or, when index is negative, at the end.
         */
        private void addSelectorView(final Context context,
            final ClientSelectorDescriptor selDesc, final LabelInfo labelInfo,
            final int index) {
            final SelectorGridItem gridItem = new SelectorGridItem(context,
                null, ControlPanelFragment.this, mClient, selDesc, labelInfo,
                mSelectorGraphicsUtil, mVersion);
            gridItem.updateDimensions(mSelectorWidthInPixels,
                mSelectorHeightInPixels);
            if (ControlPanelFragment.mReorderMode) {
                gridItem.setReorderTouchMode();
            } else {
                gridItem.setStandardTouchListener(selDesc, labelInfo);
            }
            gridItem.updateSelector(selDesc, labelInfo);
            // Several items can share a label id, for example every call notification window
            // placeholder is registered under -1, so the map holds a list per label.
            CopyOnWriteArrayList<SelectorGridItem> items = mLocalSelectorGridItemMap
                .get(selDesc.labelId);
            if (items == null) {
                items = new CopyOnWriteArrayList<SelectorGridItem>();
            }
            items.add(gridItem);
            // put runs even when the list already existed; it stores the same list object again.
            mLocalSelectorGridItemMap.put(selDesc.labelId, items);
            if (index < 0) {
                ControlPanelFragment.mSelectorGridItemList.add(gridItem);
            } else {
                ControlPanelFragment.mSelectorGridItemList.add(index, gridItem);
            }
        }

        /**
         * Replaces the static item list and the label map with new ones and creates one grid item
         * per descriptor in mLocalSelectorList order, so item i corresponds to descriptor i. A
         * null descriptor or a missing client is logged and skipped, and then the two lists no
         * longer line up index for index. The page list is rebuilt at the end.
         */
        public void rebuildGridItemSelectors() {
            if (mFragmentList == null) {
                mFragmentList = new ArrayList();
            }
            ControlPanelFragment.mSelectorGridItemList = new ArrayList();
            mLocalSelectorGridItemMap = new HashMap();
            for (int i = 0; i < mLocalSelectorList.size(); ++i) {
                final ClientSelectorDescriptor selDesc = mLocalSelectorList.get(i);
                if (selDesc == null) {
                    Log.e(LOG_TAG, "Selector Descriptor at position " + i + " was null");
                } else if (mClient == null) {
                    Log.e(LOG_TAG, "Client is null");
                } else {
                        // Label info is looked up per descriptor; for placeholders and spacers the
                        // id is -1.
                        final LabelInfo labelInfo = (LabelInfo) mClient
                                .getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, selDesc.labelId);
                        this.addSelectorView(ControlPanelFragment.this.getActivity(), selDesc, labelInfo, -1);
                }
            }
            this.rebuildSelectorFragmentList(mPortraitOrientation);
        }

        /**
         * Splits the grid items into pages of rows times columns. Example: 3 rows by 2 columns
         * gives 6 per page; 14 entries give a residual of 2 and (14 + 5) / 6 = 3 pages covering
         * [0,6), [6,12) and [12,14).
         */
        public void rebuildSelectorFragmentList(final boolean isPortrait) {
            cleanupSelectorFragments();
            if (!ControlPanelFragment.mSelectorGridItemList.isEmpty()) {
                Log.v(LOG_TAG, "rebuildSelectorFragmentList");
                // Row and column counts are refreshed first so the page size matches the current
                // fit and preferences.
                ControlPanelFragment.this.updateRowColSettings(mPortraitOrientation);
                // Page size; addCNWsToSelectorList uses the same product, so each page begins with
                // a call notification window placeholder.
                final int fragmentCardinality = mNumRowsPerPage
                    * mNumColumnsPerPage;
                final int evenDivResidual = mLocalSelectorList.size()
                    % fragmentCardinality;
                final int fragmentCount = (mLocalSelectorList.size()
                    + fragmentCardinality - 1) / fragmentCardinality;
                for (int fragIndex = 0; fragIndex < fragmentCount; ++fragIndex) {
                    final SelectorFragment selectorFragment = SelectorFragment
                        .newInstance(fragIndex * fragmentCardinality,
                            this.getSelectorListEndIndex(fragIndex,
                                    fragmentCount, fragmentCardinality,
                                    evenDivResidual),
                            mNumRowsPerPage, mNumColumnsPerPage,
                            mHorizontalSpaceBetweenSelectorsInPixels,
                            mVerticalSpaceBetweenSelectorsInPixels,
                            mSideMarginPixels, mTopBottomMarginPixels);
                    // Only the last selector page gets this fragment as its
                    // SelectorFragmentListener.
                    if (fragIndex == fragmentCount - 1) {
                        selectorFragment.mSelectorFragmentListener = ControlPanelFragment.this;
                    }
                    mFragmentList.add(selectorFragment);
                }
                if (mClient != null) {
                    final ConfigurationData configData = mClient
                        .getConfigurationData();
                    final boolean isLargeTablet = ControlPanelFragment.this
                        .getResources().getBoolean(R.bool.is_sw600dp);
                    final int orientation = ControlPanelFragment.this
                        .getResources().getConfiguration().orientation;
                    // The dial pad page is left out in landscape on screens narrower than
                    // sw600dp, or when the server disables the dial pad function button.
                    final boolean suppressDialPad = (orientation == Configuration.ORIENTATION_LANDSCAPE && !isLargeTablet)
                        || !configData
                            .getClientOptions()
                            .isFunctionButtonEnabled(
                                ClientOptions.FunctionButtonEnum.DIAL_PAD_BUTTON);
                    // True when at least one enabled selector's label is a SIP trunk type, per
                    // getListOfSipSelectors.
                    mSipSelectorsAssigned = !getListOfSipSelectors()
                        .isEmpty();
                    // The dial pad page is added only with SIP selectors present, the dial pad not
                    // suppressed and outside reorder mode. An existing SipFragment is reused and
                    // its page refreshed only when refreshSipSelectorsList reports a change.
                    if (mSipSelectorsAssigned && !suppressDialPad &&
                            !ControlPanelFragment.mReorderMode) {
                        if (mSipFragment == null) {
                            mSipFragment = SipFragment.newInstance();
                        } else if (mSipFragment.refreshSipSelectorsList()) {
                            mSipFragment.refreshSipSelectorsPage();
                        }
                        mFragmentList.add(mSipFragment);
                    }
                    // The options menu is rebuilt after the page set changes; the activity
                    // instance can be null here, which is only logged.
                    if (ControlPanelActivity.inst == null) {
                        Log.v(LOG_TAG, "rebuildSelectorFragmentList: "
                            + "ControlPanelActivity.inst == null");
                    } else {
                        ControlPanelActivity.inst
                            .invalidateOptionsMenu();
                    }
                }
                // Skipped while no adapter is attached, for example during construction before
                // setAdapter or while onPause has detached it.
                if (mViewPager != null && mViewPager.getAdapter() != null) {
                    // Example: 3 selector pages give a limit of 4.
                    final int pageLimit = fragmentCount + 1;
                    Log.v(LOG_TAG, "rebuildFragmentSelectors: "
                        + "setting offscreen page limit = " + pageLimit);
                    this.notifyDataSetChanged();
                    // keep all selector pages plus one extra page in memory
                    mViewPager.setOffscreenPageLimit(pageLimit);
                }
            } else {
                Log.v(LOG_TAG, "rebuildSelectorFragmentList: "
                    + "WARNING SelectorGridItemList is EMPTY!");
            }
            // Makes the panel visible again; setTouchMode hides it while switching modes, and this
            // is where it reappears after the rebuild.
            if (ControlPanelFragment.this.getView() != null) {
                final LinearLayout layoutControlPanel = (LinearLayout) ControlPanelFragment.this
                    .getView().findViewById(R.id.layoutControlPanel);
                layoutControlPanel.setVisibility(View.VISIBLE);
            }
        }

        // ------------------ required pager adapter overrides --------------
        @Override
        public Fragment getItem(int position) {
            // Pages come straight from mFragmentList; the pager asks for positions below getCount
            // only.
            return (mFragmentList.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // Fragments no longer in the list return POSITION_NONE so the pager destroys them; a
            // fragment that is still present returns its current index, so pages can shift.
            int position = mFragmentList.indexOf(object);
            if (position == -1)
                return (POSITION_NONE);
            else
                return (position);
        }

        @Override
        public int getCount() {
            // Count of selector pages plus the dial pad page when it was added.
            return (mFragmentList.size());
        }

        /**
         * Exclusive end index of a page's slice. Every page ends a full page size after its start,
         * except the last page when the entry count does not divide evenly. Example: page size 6,
         * residual 2, page 2 of 3 starts at 12 and ends at 14 instead of 18.
         */
        private int getSelectorListEndIndex(final int fragIndex, final int fragCount,
            final int fragCardinality, final int evenDivResidual) {
            final int startIndex = fragIndex * fragCardinality;
            if (fragIndex + 1 == fragCount && evenDivResidual > 0) {
                return startIndex + evenDivResidual;
            }
            return startIndex + fragCardinality;
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy; other classes reach the live fragment through it.
     */
    public static ControlPanelFragment inst = null;

    /**
     * Created and started only through startSelMonThread.
     */
    private SelMonThread mSelMonThread;

    /**
     * Handler that SelMonThread posts to; startSelMonThread creates it on demand and onDestroy
     * clears its callbacks.
     */
    private Handler mHandler;

    /**
     * Period of SavedCallsExpirationRunnable: one expiry check per minute.
     */
    private static final int SAVED_CALLS_EXPIRATION_POLLING_IN_MS = 60000;

    /**
     * Column widths in dp for each button size; onViewCreated converts the first four to pixels
     * with the current display metrics.
     */
    private static final int BUTTON_SIZE_SMALL_COLUMN_WIDTH = 100;

    private static final int BUTTON_SIZE_MEDIUM_COLUMN_WIDTH = 120;

    private static final int BUTTON_SIZE_LARGE_COLUMN_WIDTH = 160;

    private static final int BUTTON_SIZE_XLARGE_COLUMN_WIDTH = 235;

    private static final int BUTTON_SIZE_ONEBIG_COLUMN_WIDTH = 400;

    /**
     * Pixel values of the dp widths above, filled in onViewCreated.
     */
    private static int buttonSizeSmallColumnWidthPx;

    private static int buttonSizeMediumColumnWidthPx;

    private static int buttonSizeLargeColumnWidthPx;

    private static int buttonSizeXLargeColumnWidthPx;

    /**
     * Base height in dp added to each size's extra height in updateSelectorDimensionsInDp; for
     * example small gives 18 + 32 = 50 dp.
     */
    private static int expandedTargetHeight = 18;

    /**
     * Static so grid items and the activity can read it; true while the layout is being edited. It
     * is saved and restored with the instance state, and while it is set setSelectorList ignores
     * new lists from the client.
     */
    public static boolean mReorderMode;

    private static final String LOG_TAG = "ControlPanelFragment";

    private static final String SELECTOR_ASSIGNMENT_MAIN_MESSAGE = "Single tap to insert, hold to delete, double tap to move or add a spacer";

    private static final String SELECTOR_ASSIGNMENT_DOUBLE_TAP_MESSAGE = "Single tap another selector to select move destination or same selector to insert spacer";

    /**
     * Key under which this fragment is identified.
     */
    public static final String KEY_FRAGMENT_CONTROL_PANEL = "key_fragment_control_panel";

    /**
     * Landscape picker started by addGridItemInProgress; non-null means onNewSelectorCanceled must
     * pop it off the back stack.
     */
    public static AddSelectorPickerFragment mAddSelectorPickerFragment;

    /**
     * Static list of grid items rebuilt by rebuildGridItemSelectors in the same order as
     * mLocalSelectorList; reorder edits index both lists with the same positions.
     */
    public static List<SelectorGridItem> mSelectorGridItemList;

    /**
     * The volume slider and volume keys act on the voice call stream.
     */
    private static final int streamType = AudioManager.STREAM_VOICE_CALL;

    /**
     * Default proximity sensor, looked up in onViewCreated and listened to between onResume and
     * onPause.
     */
    private static Sensor proximitySensor;

    private static SensorManager sensorManager;

    /**
     * Static pending-logout flag; onResume logs out when it or the activity's flag is set.
     */
    private static boolean mForceLogout;

    /**
     * Created once the pager has been measured in initViewDimensions; null until then and after
     * onDestroy.
     */
    protected SelectorPagerAdapter mSelectorPagerAdapter;

    /**
     * Client from Login, fetched in onCreate and set to null by logout; many methods return early
     * when it is null.
     */
    public AndroidClient mClient;

    /**
     * Label id to all grid items showing that label, so label and call notification events can
     * refresh just those items.
     */
    protected HashMap<Short, CopyOnWriteArrayList<SelectorGridItem>> mLocalSelectorGridItemMap;

    /**
     * The client's call notification manager, taken in onCreate.
     */
    public CallNotificationManager mCallNotificationManager;

    /**
     * BroadcastRecieverHandler passed to the broadcast receiver; it writes the speakerphone state
     * back into mSpeakerPhoneOn.
     */
    private Handler mHandlerBroadcastReceiver;

    private static int m_iProgressMax;

    private ControlPanelBroadcastReceiver mControlPanelBroadcastReceiver;

    private HookEventReceiver mHookEventReceiver;

    /**
     * Set when a refresh arrives while a selector is pressed; onGridItemDataSetChanged replays the
     * refresh and clears it.
     */
    private boolean mDataSetChanged;

    /**
     * Remembers whether a deferred refresh needs a full rebuild; once set it stays set until
     * notifyDatasetChanged does that rebuild.
     */
    private boolean mSelectorListUpdated;

    protected ControlPanelViewPager mViewPager;

    /**
     * Pager size in pixels from the last layout pass; the Last fields hold the previous size so an
     * unchanged size does not rebuild.
     */
    private int mViewWidthInPixels;

    private int mLastViewWidthInPixels;

    private int mViewHeightInPixels;

    private int mLastViewHeightInPixels;

    /**
     * App version from the fragment arguments, passed to every grid item.
     */
    private Version mVersion;

    /**
     * Whether speakerphone is on; set from arguments, saved state and the broadcast receiver, and
     * turned off by logout.
     */
    private boolean mSpeakerPhoneOn;

    private boolean mSpeakerEnabled;

    /**
     * True once the user has toggled the microphone; while set, loadSelectorsFromClient leaves
     * mMicEnabledDefault alone.
     */
    private boolean mMicStateOverriden;

    /**
     * Whether microphone transmission counts as on; talk changes and the mic buttons update it and
     * it decides recording in updateAudioTxThread.
     */
    private boolean mMicEnabledDefault;

    /**
     * Proximity lock dialog, created in onViewCreated and shown while the earpiece is covered.
     */
    private AlertDialog alertLockDialog;

    private SelectorGraphicsUtil mSelectorGraphicsUtil;

    /**
     * The host activity, cast in onAttach; required to implement ControlPanelFragmentListener.
     */
    private ControlPanelFragmentListener mControlPanelListener;

    /**
     * Browsing saved calls ends after 20 s without another dismiss press.
     */
    private static final int BROWSE_CNW_TIMEOUT_IN_MS = 20000;

    /**
     * Set by dismissCurrentCallNotification while a notification is active; the queue runnable
     * advances to the next notification and clears it.
     */
    private boolean mDismissCurrentCallNotification;

    /**
     * How many columns and rows of the current selector size fit the pager; they cap the
     * preferences in updateRowColSettings and start at 1.
     */
    public int mMaxColumnsThatFit;

    public int mMaxRowsThatFit;

    /**
     * Rows and columns per page from preferences, capped to what fits; their product is the page
     * size used for pages and placeholder spacing.
     */
    protected int mNumColumnsPerPage;

    protected int mNumRowsPerPage;

    private ProgressDialog mProgressDialog;

    private int mVerticalSpaceBetweenSelectorsInPixels;

    private int mHorizontalSpaceBetweenSelectorsInPixels;

    /**
     * Pager page saved when the add-selector screen opens so onResume can scroll back to it; -1
     * means no page is saved.
     */
    private int mPageForNewSelector;

    /**
     * Label info the selector assignment screens store and read back through the listener methods
     * at the end of the class.
     */
    private LabelInfo mSelAssignmentLastLabelInfo;

    protected int mSelectorHeightInPixels;

    protected int mSelectorWidthInPixels;

    /**
     * Descriptors shown on the panel, including the call notification window placeholders; a
     * copy-on-write list so SelMonThread and other iterators see a stable snapshot. Most updates
     * replace the list object rather than edit it.
     */
    protected CopyOnWriteArrayList<ClientSelectorDescriptor> mLocalSelectorList;

    private boolean mBluetoothOn;

    public String mSelectorName;

    /**
     * Set in onResume and onConfigurationChanged; portrait opens the add-selector container,
     * landscape the picker.
     */
    private boolean mPortraitOrientation;

    protected int mTopBottomMarginPixels;

    protected int mSideMarginPixels;

    /**
     * Selector page to return to when leaving the dial pad page.
     */
    private int mLastControlPanelPage;

    /**
     * Set when the server changed the legend setting; the preference listener then consumes the
     * flag instead of sending the value back.
     */
    private boolean showLegendSettingChangedFromServer;

    /**
     * Same as the legend flag, for the hide-disabled-selectors setting.
     */
    private boolean hideDisabledSelectorSettingChangedFromServer;

    /**
     * Whether disabled selectors are hidden; while true areGridItemsCurrent never allows an
     * in-place refresh.
     */
    private boolean mHideDisabledSelectors;

    /**
     * Reorder edits not yet sent; setTouchMode pushes them to the client and server when reorder
     * mode ends.
     */
    private boolean mSelectorsChanged;

    /**
     * Selector size and spacing in dp; updateSelectorDimensionsInPixels converts the size to
     * pixels.
     */
    protected int mSelectorWidthInDp;

    protected int mSelectorHeightInDp;

    protected int mHorizontalSpaceBetweenSelectorsInDp;

    protected int mVerticalSpaceBetweenSelectorsInDp;

    /**
     * One selector fills the page; pixel size becomes the screen width and the fit becomes 1 by 1.
     */
    public boolean mOneBig;

    private AudioManager mAudioManager;

    private ImageView mImgViewSpeaker;

    private ImageView mImgViewMic;

    /**
     * Page arrow states that selectDot sets for the current page.
     */
    public boolean mLeftPageArrowEnabled;

    public boolean mRightPageArrowEnabled;

    private AlertDialog mProgressAlertDialog;

    /**
     * Whether any SIP selectors were found on the last page rebuild.
     */
    public boolean mSipSelectorsAssigned;

    /**
     * Dial pad page; created once and reused across rebuilds.
     */
    private SipFragment mSipFragment;

    /**
     * Set while the app is away for a contact lookup; onPause and onStop then skip their teardown
     * and onResume only refreshes the chosen contact.
     */
    public boolean mAppExitedForContacts;

    public String mAppExitedForContactName;

    /**
     * Grid item taken out by a delete or displaced by an insert; undo pastes it back and the paste
     * clears it.
     */
    private SelectorGridItem mReorderModeGridItemPasteBuffer;

    /**
     * Last completed edit for undo; null disables undo.
     */
    private EditInfo mReorderModeLastEditInfo;

    /**
     * Edit waiting for taps or for the picker; null when nothing is in progress.
     */
    private EditInfo mReorderModeInProgressEditInfo;

    /**
     * True from the start of an undo until clearLastEditInfo runs.
     */
    public boolean mReorderModeUndoInProgress;

    /**
     * Page dot views in page order; selectDot updates them by index.
     */
    private List<RelativeLayout> mDots;

    /**
     * Static page change listener installed by addDots and removed in onStop.
     */
    protected static SimpleOnPageChangeListener mSimpleOnPageChangeListener;

    /**
     * First selector whose hot key has a nonzero virtual key code; activateTalkHotKeySelector acts
     * on it.
     */
    private ClientSelectorDescriptor mHotKeyDescriptor;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Runs StatusBarRunnable; created in the constructor, so it uses the constructing thread's
     * looper.
     */
    private Handler StatusBarHandler;

    /**
     * Label info of the current or browsed call notification, shown through getLastCNWLabelInfo.
     */
    public LabelInfo mLastCNWLabelInfo;

    private StatusBarRunnable mStatusBarRunnable;

    /**
     * Created in onConnected; onDestroy removes its updates.
     */
    private FusedLocationProviderClient fusedLocationProviderClient;

    private LocationCallback locationCallback;

    /**
     * Runs the saved-call browsing timeout; cleared on every new call notification.
     */
    private Handler BrowseCNWHandler;

    private BrowseCNWRunnable mBrowseCNWRunnable;

    /**
     * Runs the one-minute saved-call expiry check.
     */
    private Handler SavedCallsExpirationHandler;

    private SavedCallsExpirationRunnable mSavedCallsExpirationRunnable;

    /**
     * Sets the defaults, such as 140 by 60 dp selectors, and creates the handlers and their
     * runnables; the runnables get only a weak reference to this fragment.
     */
    public ControlPanelFragment() {
        this.mLastViewWidthInPixels = -1;
        this.mLastViewHeightInPixels = -1;
        this.mDismissCurrentCallNotification = false;
        this.mMaxColumnsThatFit = 1;
        this.mMaxRowsThatFit = 1;
        this.mPageForNewSelector = -1;
        this.mSelAssignmentLastLabelInfo = null;
        this.mLocalSelectorList = new CopyOnWriteArrayList<ClientSelectorDescriptor>();
        this.mBluetoothOn = false;
        this.mSelectorName = "";
        this.mLastControlPanelPage = 0;
        this.showLegendSettingChangedFromServer = false;
        this.hideDisabledSelectorSettingChangedFromServer = false;
        this.mSelectorWidthInDp = 140;
        this.mSelectorHeightInDp = 60;
        this.mHorizontalSpaceBetweenSelectorsInDp = 20;
        this.mVerticalSpaceBetweenSelectorsInDp = 20;
        this.mOneBig = false;
        this.mLeftPageArrowEnabled = false;
        this.mRightPageArrowEnabled = false;
        this.mSipSelectorsAssigned = false;
        this.m_bVolumeSliderVisible = false;
        this.m_iVolumeSliderDisplayTimeInMs = 0;
        this.m_bInformationWindowMessageChanged = false;
        this.m_InformationWindowMessage = "";
        this.m_iVolumeSliderPositionBeforeMute = 0;
        this.mSipFragment = null;
        this.mAppExitedForContacts = false;
        this.mAppExitedForContactName = null;
        this.mReorderModeGridItemPasteBuffer = null;
        this.mReorderModeLastEditInfo = null;
        this.mReorderModeInProgressEditInfo = null;
        this.mReorderModeUndoInProgress = false;
        this.mHotKeyDescriptor = null;
        this.StatusBarHandler = new Handler();
        this.mStatusBarRunnable = new StatusBarRunnable(this);
        this.BrowseCNWHandler = new Handler();
        this.mBrowseCNWRunnable = new BrowseCNWRunnable(this);
        this.SavedCallsExpirationHandler = new Handler();
        this.mSavedCallsExpirationRunnable = new SavedCallsExpirationRunnable(this);
    }

    /**
     * Matches the device model by name; on that model volume changes first set the stream to 0 and
     * logout keeps the audio mode.
     */
    public boolean isGXV3275() {
        return android.os.Build.MODEL.equals("GXV3275");
    }

    public CopyOnWriteArrayList<ClientSelectorDescriptor> getLocalSelectorList() {
        return mLocalSelectorList;
    }

    public void setShowLegendSettingChangedFromServer(final boolean showLegendSettingChangedFromServer) {
        this.showLegendSettingChangedFromServer = showLegendSettingChangedFromServer;
    }

    public void setHideDisabledSelectorSettingChangedFromServer(final boolean hideDisabledSelectorSettingChangedFromServer) {
        this.hideDisabledSelectorSettingChangedFromServer = hideDisabledSelectorSettingChangedFromServer;
    }

    /**
     * Hot key handling: talk and talk-listen selectors go on when activeState is true and off when
     * false; a call notification hot key toggles the current call notification on each call,
     * whatever activeState is. Any other type, or no hot key, does nothing.
     */
    public void activateTalkHotKeySelector(final boolean activeState) {
        if (mHotKeyDescriptor == null) {
            return;
        }
        if (mHotKeyDescriptor.selectorType == SelectorType.TALK ||
                mHotKeyDescriptor.selectorType == SelectorType.TALK_LISTEN) {
            final short hotKeyLabelId = mHotKeyDescriptor.labelId;
            if (activeState) {
                this.activateSelectorTX(hotKeyLabelId);
            } else {
                this.releaseSelectorTX(hotKeyLabelId);
            }
        } else if (mHotKeyDescriptor.isCallNotification() &&
            mCallNotificationManager != null) {
            this.toggleCNWSelector();
        }
    }

    public void setSelectorsChanged(final boolean isChanged) {
        mSelectorsChanged = isChanged;
    }

    /**
     * Returns the first descriptor with a hot key set, or null for an empty list or when none has
     * one.
     */
    private ClientSelectorDescriptor scanForFirstHotKeySelector(
        final List<ClientSelectorDescriptor> selectorList) {
        for (final ClientSelectorDescriptor selectorDescriptor : selectorList) {
            if (selectorDescriptor.hotKey.virtualKeyCode != 0) {
                Log.v(LOG_TAG, "scanForHotKeyDescriptor: " +
                    selectorDescriptor.labelId);
                return selectorDescriptor;
            }
        }
        return null;
    }

    /**
     * Takes a new list from the client, ignored during reorder mode so edits are not overwritten.
     * It records the hot key and re-places the placeholders for the current page size, but does
     * not rebuild the grid; callers follow with notifyDatasetChanged.
     */
    public void setSelectorList(
        final List<ClientSelectorDescriptor> selectorList) {
        if (ControlPanelFragment.mReorderMode) {
            return;
        }
        Log.v(LOG_TAG, "setSelectorList(): selectorList.size = " +
            selectorList.size());
        mHotKeyDescriptor = this.scanForFirstHotKeySelector(selectorList);
        // Old placeholders are removed before new ones are added, so a list that already has them
        // does not get two per page.
        final List<ClientSelectorDescriptor> scrubbed = this
            .removeCNWsFromSelectorList(selectorList);
        final List<ClientSelectorDescriptor> augmented = this
            .addCNWsToSelectorList(scrubbed);
        mLocalSelectorList = new CopyOnWriteArrayList<ClientSelectorDescriptor>(
            augmented);
    }

    /**
     * Same placeholder handling as setSelectorList but without the reorder-mode guard or the hot
     * key scan, and it rebuilds the grid items and pages right away. Every reorder edit ends here.
     */
    private void setLocalSelectorList(final List<ClientSelectorDescriptor> selectorList) {
        Log.v(LOG_TAG, "setLocalSelectorList(): selectorList.size = " +
            selectorList.size());
        final List<ClientSelectorDescriptor> scrubbed = this
            .removeCNWsFromSelectorList(selectorList);
        final List<ClientSelectorDescriptor> augmented = this
            .addCNWsToSelectorList(scrubbed);
        mLocalSelectorList = new CopyOnWriteArrayList<ClientSelectorDescriptor>(
            augmented);
        if (mSelectorPagerAdapter != null) {
            mSelectorPagerAdapter.rebuildGridItemSelectors();
            mSelectorPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds a call notification window placeholder at the start of every page. The same descriptor
     * object is inserted each time. With a page size of 1 only one goes at the front. Example:
     * page size 4 and [A,B,C,D,E,F,G] give [CNW,A,B,C,CNW,D,E,F,CNW,G]. An empty list gives an
     * empty result unless the page size is 1, which gives [CNW].
     */
    private List<ClientSelectorDescriptor> addCNWsToSelectorList(final List<ClientSelectorDescriptor> orig) {
        final List<ClientSelectorDescriptor> augmented = new ArrayList<ClientSelectorDescriptor>();
        final ClientSelectorDescriptor callNotificationWindow = new ClientSelectorDescriptor();
        callNotificationWindow.selectorType = SelectorType.FORMATTING_SELECTOR;
        callNotificationWindow.formattingSelectorType =
            FormattingSelectorType.FORMATTING_SELECTOR_TYPE_CALL_NOTIFICATION;
        callNotificationWindow.labelId = -1;
        final int fragmentCardinality = this.mNumRowsPerPage * this.mNumColumnsPerPage;
        if (fragmentCardinality == 1) {
            // put the CNW at the front no matter what, but don't put
            // one at the end by definition.
            augmented.add(callNotificationWindow);
            for (final ClientSelectorDescriptor selectorDescriptor : orig) {
                augmented.add(selectorDescriptor);
            }
        } else {
            int index = 0;
            for (final ClientSelectorDescriptor selectorDescriptor2 : orig) {
                if (index % fragmentCardinality == 0) {
                    augmented.add(callNotificationWindow);
                    // The placeholder takes a slot, so index counts it; this is what pushes the
                    // next placeholder exactly one page later.
                    ++index;
                }
                augmented.add(selectorDescriptor2);
                ++index;
            }
        }
        return augmented;
    }

    /**
     * Drops call notification window placeholders and keeps everything else, spacers included; a
     * descriptor is dropped only when it is a formatter and of the call notification type.
     */
    private List<ClientSelectorDescriptor> removeCNWsFromSelectorList(
        final List<ClientSelectorDescriptor> orig) {
        final List<ClientSelectorDescriptor> scrubbed = new ArrayList<ClientSelectorDescriptor>();
        for (final ClientSelectorDescriptor selectorDescriptor : orig) {
            final boolean isFormatter = selectorDescriptor.isFormatter();
            final boolean isCNW = selectorDescriptor.formattingSelectorType == FormattingSelectorType.FORMATTING_SELECTOR_TYPE_CALL_NOTIFICATION;
            if (!isFormatter || !isCNW) {
                scrubbed.add(selectorDescriptor);
            }
        }
        return scrubbed;
    }

    /**
     * The client keeps the listen tally; delta is +1 or -1 from the grid items and the selector
     * methods below.
     */
    protected void modifyListenOn(final int delta) {
        if (mClient != null) {
            mClient.modifyListenOn(delta);
        }
    }

    /**
     * The client returns the new talk tally; a negative value shows a toast in debug builds only.
     */
    protected void modifyTalkOn(final int delta) {
        if (mClient != null) {
            Log.v(LOG_TAG, "modifyTalkOn: " + delta);
            final int talkCnt = mClient.modifyTalkOn(delta);
            if (talkCnt < 0 && BuildConfig.BUILD_TYPE.equals("debug")) {
                Toast.makeText(getActivity(), "Debug: over-decremented talk tally",
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores whether the microphone state came from the user, then updates the activity's
     * microphone menu item; any exception is logged.
     */
    protected void setMicrophoneImage(final boolean isOn,final boolean isOverridden) {
        Log.v(LOG_TAG,"setMicrophoneImage:" + ((isOn) ? "1" : "0") + "-"  +((isOverridden) ? "1" : "0"));
        this.mMicStateOverriden = isOverridden;
        try {
            ControlPanelActivity.inst.UpdateMicrophoneMenuItem((isOn) ? true : false);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setMicrophoneImage: *** " + e.getMessage());
        }
    }

    protected void setSpeakerImage(boolean showSpeakerOff) {
    }

    /**
     * Recording runs only when enabled and with at least one talk selector on; the action bar
     * background is refreshed either way.
     */
    protected void updateAudioTxThread(final boolean isEnabled, final int numActiveNodes) {
        Log.v(LOG_TAG, "updateAudioTxThread: number of Talk Nodes On = " + numActiveNodes);
        if (!isEnabled || numActiveNodes == 0) {
            Login.networkEventHandler.setRecording(false);
            ControlPanelActivity.inst.SetActionBarBackground();
        } else {
            Login.networkEventHandler.setRecording(true);
            ControlPanelActivity.inst.SetActionBarBackground();
        }
    }

    /**
     * Shuts down in order: audio streams, network event registration, client, audio socket,
     * Bluetooth SCO, speakerphone, audio mode (kept on the matched model), then the host is told
     * and the client reference dropped. It needs mAudioManager, which is why onCreate fetches it
     * before loading selectors.
     */
    public void logout(final boolean logoutUnexpectedly) {
        Log.v(LOG_TAG, "logout(): UNEXPECTED:" + logoutUnexpectedly);
        Login.networkEventHandler.stopAudioRxTx();
        NetworkEventHandler.registerControlPanel(null);
        if (mClient != null) {
            mClient.doClientAction(ClientMessageType.ACTION_SHUTDOWN, null);
        }
        NetworkEventHandler.clearAudioSocket();
        if (mBluetoothOn) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
        }
        if (mSpeakerPhoneOn) {
            setSpeakerPhone(false);
        }
        if (!isGXV3275()) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        this.mControlPanelListener.onControlPanelLoggingOut();
        if (mClient != null) {
            mClient = null;
        }
    }

    /**
     * Only applies while the broadcast receiver exists, from onViewCreated on; it is kept across
     * onStop. Failures are printed and ignored.
     */
    private void setSpeakerPhone(final boolean setting) {
        if (mControlPanelBroadcastReceiver != null) {
            try {
                mControlPanelBroadcastReceiver.setSpeakerPhoneOn(setting);
                mAudioManager.setSpeakerphoneOn(setting);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the toast only when display is true and the fragment is attached; display is passed to
     * logout as its unexpected flag.
     */
    public void forceLogout(final boolean display) {
        if (this.getActivity() != null) {
            final Context context = this.getActivity().getApplicationContext();
            if (display) {
                Toast.makeText(context,
                    "Warning: connection to VCOM server has been lost",
                    Toast.LENGTH_LONG).show();
            }
        }
        this.logout(display);
    }

    public void setForceLogout(final boolean forceLogout) {
        ControlPanelFragment.mForceLogout = forceLogout;
    }

    /**
     * Keeps the instance across configuration changes, and restores mic, speaker, orientation,
     * reorder edit and reorder mode state from the keys written in onSaveInstanceState.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(LOG_TAG, "onActivityCreated()");
        this.setRetainInstance(true);
        if (savedInstanceState != null) {
            mMicStateOverriden = savedInstanceState.getBoolean("micStateOverriden");
            mMicEnabledDefault = savedInstanceState.getBoolean("micEnabledDefault");
            mSpeakerEnabled = savedInstanceState.getBoolean("speakerEnabled");
            mSpeakerPhoneOn = savedInstanceState.getBoolean("speakerPhoneOn");
            mPortraitOrientation = savedInstanceState.getBoolean("portraitOrientation");
            mReorderModeInProgressEditInfo = (EditInfo) savedInstanceState
                    .getSerializable("reorderModeInProgressEditInfo");
            mReorderModeLastEditInfo = (EditInfo) savedInstanceState
                .getSerializable("reorderModeLastEditInfo");
            mSelectorsChanged = savedInstanceState
                    .getBoolean("selectorsChanged");
            // The static reorder flag is restored from the bundle too, so a recreated panel comes
            // back in reorder mode.
            ControlPanelFragment.mReorderMode = savedInstanceState
                    .getBoolean("reorderMode");
        }
    }

    /**
     * Inflates the panel layout and keeps the pager; the offscreen limit of 20 holds until
     * rebuildSelectorFragmentList sets page count plus one.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreateView");

        final ViewGroup controlPanelView = (ViewGroup) inflater.inflate(R.layout.control_panel_lorlelio, container, false);
        mViewPager = (ControlPanelViewPager) controlPanelView.findViewById(R.id.pager);

        mViewPager.setOffscreenPageLimit(20);

        return controlPanelView;
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.v(LOG_TAG, "onViewStateRestored()");
    }

    /**
     * Runs once the view exists: audio manager, volume bar, broadcast receivers, proximity sensor,
     * preference listener and the pixel widths of the button sizes, then geo mapping. The
     * receivers are only built here; onResume registers them.
     */
    @Override
    public void onViewCreated(final View mainView, final Bundle savedInstanceState) {
        super.onViewCreated(mainView, savedInstanceState);
        Log.v(LOG_TAG, "onViewCreated()");

        final Context context = getActivity().getApplicationContext();
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        mHandlerBroadcastReceiver = new BroadcastRecieverHandler(this);

        // initVolumeBar needs both getView and mAudioManager, so it must follow the line above.
        initVolumeBar();

        // The volume slider starts its display countdown unless reorder mode is on.
        ShowVolume(!mReorderMode);

        final Bundle args = getArguments();
        if (args != null) {
            mSpeakerPhoneOn = args.getBoolean(ControlPanelActivity.KEY_USE_SPEAKERPHONE_ON_STARTUP);
            mVersion = (Version) args.getSerializable(ControlPanelActivity.KEY_APP_VERSION);
        }
        final BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // The receiver gets the audio manager and mHandlerBroadcastReceiver, through which it
        // reports speakerphone changes back.
        mControlPanelBroadcastReceiver = new ControlPanelBroadcastReceiver(mBluetoothOn, bta, mAudioManager, context, mHandlerBroadcastReceiver);
        mHookEventReceiver = new HookEventReceiver();
        Log.v(LOG_TAG, "Initializing proximity sensor...");
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        Log.v(LOG_TAG, "Setting up preferences...");

        // Registered here and unregistered in onDetach, so preference changes reach this fragment
        // while it is attached.
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // The same dp to pixel conversion is used for each button size, with the current display
        // metrics.
        ControlPanelFragment.buttonSizeSmallColumnWidthPx = (int) TypedValue
              .applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_SIZE_SMALL_COLUMN_WIDTH, this
                    .getResources().getDisplayMetrics());
        ControlPanelFragment.buttonSizeMediumColumnWidthPx = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_SIZE_MEDIUM_COLUMN_WIDTH, this
                    .getResources().getDisplayMetrics());
        ControlPanelFragment.buttonSizeLargeColumnWidthPx = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_SIZE_LARGE_COLUMN_WIDTH, this
                    .getResources().getDisplayMetrics());
        ControlPanelFragment.buttonSizeXLargeColumnWidthPx = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_SIZE_XLARGE_COLUMN_WIDTH, this
                    .getResources().getDisplayMetrics());
        // Created once here and shown or dismissed from onSensorChanged and the power key.
        this.alertLockDialog = new AlertDialog.Builder(this.getActivity()).setIcon(android.R.drawable.ic_lock_lock)
                .setTitle("Earpiece Proximity Lock Active").create();
        // Two build flavors skip geo mapping here; all other flavors start it.
        final boolean useLiteGeoStack = BuildConfig.FLAVOR.equals("lorlelioComscreen") || BuildConfig.FLAVOR.equals("rtsComscreen");
        if (!useLiteGeoStack) {
            startGeoMapping();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published before the client is loaded, so other classes can reach the fragment during
        // the wait below.
        inst=this;

        Log.v(LOG_TAG, "onCreate()");
        Log.v(LOG_TAG, "Initializing member variables...");
        mMicEnabledDefault = false;
        mSpeakerEnabled = true;
        mDataSetChanged = false;
        mSelectorListUpdated = false;

        mLocalSelectorGridItemMap = new HashMap<Short, CopyOnWriteArrayList<SelectorGridItem>>();

        // The client comes from Login; without one, selectors are not loaded and later calls that
        // use mClient without a check can fail.
        if ((mClient = Login.getAndroidClient()) == null) {
            Log.e(LOG_TAG, "Client was null in onCreate");
        } else {
            mCallNotificationManager = mClient.getCallNotificationManager();
            // Returns true on failure, and logout then needs the audio manager. It can block this
            // thread for about 2.5 s (10 waits of 250 ms) while the client data arrives.
            mAudioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // true means the label map or selector list never arrived, and the panel logs out at
            // once.
            final boolean error = this.loadSelectorsFromClient();
            if(error)
                this.logout(false);
        }
    }

    /**
     * Three special cases come before the full setup: a pending forced logout, a lost server
     * connection, and a return from the contacts screen. Otherwise it registers listeners and
     * receivers, reloads the selector list, attaches or builds the pager and starts the periodic
     * runnables.
     */
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "onResume()");
        final Context context = getActivity().getApplicationContext();

        mAddSelectorPickerFragment = null;
        // Both flags are cleared before logging out so the next resume does not log out again.
        if (ControlPanelFragment.mForceLogout || ControlPanelActivity.forceLogout) {
            Log.v(LOG_TAG, "onResume()... ControlPanelFragment.mForceLogout is set, " +
             "so logging out...");
            // do it on the fragment first
            ControlPanelFragment.mForceLogout = false;
            // followed by the activity
            ControlPanelActivity.setForceLogout(false);
            this.forceLogout(false);
        } else if (mClient.m_connectionStatus != Client.ConnectionStatus.CONNECTED) {
            // Disconnected from the server, so log out.
            Log.v(LOG_TAG, "onResume()... BUT NOT CONNECTED! Forcing logout...");
            // The static flag is set before the forced logout, so a later resume takes the first
            // branch and logs out without the toast.
            ControlPanelFragment.mForceLogout = true;
            this.forceLogout(true);
        } else if (mAppExitedForContacts && mSipFragment != null) {
            // Returning from contacts skips the full setup because onPause and onStop kept
            // everything registered; only the contact detail is refreshed.
            mAppExitedForContacts = false;
            if (mAppExitedForContactName != null && mSipFragment != null) {
                mSipFragment.refreshContactDetailForName(mAppExitedForContactName);
            }
        } else {
            final SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(context);

            // The graphics helper is recreated on every resume from the style preference, "Modern"
            // by default, and the button size preference.
            mSelectorGraphicsUtil = new SelectorGraphicsUtil(
                    settings.getString(
                            getResources().getString(R.string.pref_ui_selector_style),
                            "Modern"),
                    settings.getString(
                            getResources().getString(R.string.pref_ui_button_size),
                            this.getResources().getString(R.string.default_ui_button_size)),
                    getResources().getDisplayMetrics());

            // Network events reach this fragment from here on; logout unregisters it.
            NetworkEventHandler.registerControlPanel(this);

            // Unregistered in onPause, so the proximity lock works only while resumed.
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

            // Selector size in dp comes first, then the row and column counts.
            updateSelectorDimensionsInDp(settings.getString(
                    this.getResources().getString(
                            R.string.pref_ui_button_size),
                    this.getResources().getString(
                            R.string.default_ui_button_size)));
            this.updateRowColSettings(mPortraitOrientation);
            final String hideDisabledSelectorsKey = getResources().getString(
                    R.string.pref_hide_disabled_selector);
            // The stored preference wins only when the key exists; otherwise the previous value
            // stays.
            if (settings.contains(hideDisabledSelectorsKey)) {
                mHideDisabledSelectors = settings.getBoolean(hideDisabledSelectorsKey, false);
            }

            // Brings the microphone menu item in line with the current default and override flag.
            this.setMicrophoneImage(mMicEnabledDefault, this.mMicStateOverriden);

            mSelectorName = (String) mClient.getClientData(ClientMessageType.GET_CLIENT_SELECTOR_NAME, null);

            // Phones put the selector name in the activity title; tablets use a custom action bar
            // view with the server's top border colour and white 24 dp text.
            if (!ControlPanelActivity.inst.m_bTablet) {
                getActivity().setTitle(String.format("%s - %s", Login.companyInfo.getCaption(), mSelectorName));
            } else {
                final ActionBar bar = ControlPanelActivity.inst.getActionBar();

                final int ab_bg_col = mClient.getConfigurationData().getUserInterfaceOptions().getArgbTopBorderBackground();
                bar.setBackgroundDrawable(new ColorDrawable(ab_bg_col));

                final TextView t = new TextView(this.getActivity().getApplicationContext());
                t.setLayoutParams(new RelativeLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                t.setTextColor(Color.WHITE);
                t.setText(String.format(" %s", mSelectorName));
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                bar.setDisplayShowHomeEnabled(true);
                bar.setCustomView(t);
            }
            // Empty method; the call has no effect.
            setSpeakerImage(mSpeakerEnabled);

            updateUserInterfaceSettings();
            // Headset, media button, Bluetooth link, audio-becoming-noisy, voice command, SCO and
            // Wi-Fi supplicant events go to the control panel receiver; onStop unregisters both
            // receivers.
            final IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction(Intent.ACTION_VOICE_COMMAND);
            filter.addAction("android.media.SCO_AUDIO_STATE_CHANGED");
            filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
            getActivity().registerReceiver(mControlPanelBroadcastReceiver, filter);
            getActivity().registerReceiver(mHookEventReceiver, new IntentFilter("com.base.module.phone.HOOKEVENT"));
            // Two skip-hook broadcasts go out back to back, true first, so false is the last value
            // sent.
            final Intent skipHookOn = new Intent("com.base.module.phone.SKIPHOOK");
            skipHookOn.putExtra("skiphook", true);
            context.sendBroadcast(skipHookOn);
            final Intent skipHookOff = new Intent("com.base.module.phone.SKIPHOOK");
            skipHookOff.putExtra("skiphook", false);
            context.sendBroadcast(skipHookOff);
            // Outside reorder mode the hot key and list come from the client's displayed
            // selectors; in reorder mode the list being edited stays.
            if (!ControlPanelFragment.mReorderMode) {
                mHotKeyDescriptor = this.scanForFirstHotKeySelector(mClient.getDisplayedSelectorList());
                this.setLocalSelectorList(mClient.getDisplayedSelectorList());
            }
            // On the first resume there is no adapter yet, so the pager is measured and the
            // adapter built in the layout callback. Later resumes reattach the adapter that
            // onPause detached and redraw the dots.
            if (mSelectorPagerAdapter == null) {
                mPortraitOrientation = true;
                this.initViewDimensions(mViewPager);
            } else {
                mViewPager.setAdapter(mSelectorPagerAdapter);
                this.addDots();
            }
            // Both runnables repost themselves after this first post.
            StatusBarHandler.post(mStatusBarRunnable);
            SavedCallsExpirationHandler.post(mSavedCallsExpirationRunnable);
            if (!ControlPanelFragment.mReorderMode && mHideDisabledSelectors &&
                mPageForNewSelector >= 0) {
                // if a page was saved for the new selector, just
                // scroll to the first page when disabled selectors
                // are hidden
                mPageForNewSelector = 0;
            }
            // Scrolls back to the page saved when the add screen opened, if that page still
            // exists; with -1 saved the count is never asked for.
            if (mPageForNewSelector >= 0 &&
                mPageForNewSelector < mSelectorPagerAdapter.getCount()) {
                // restore the saved page
                Log.v(LOG_TAG, "...onResume: restoring/scrolling to page index = " +
                    mPageForNewSelector);
                mViewPager.setCurrentItem(mPageForNewSelector);
            }
            // The saved page is used only once.
            mPageForNewSelector = -1;
            // Swiping can be turned off in preferences; the page arrows and dots still change
            // pages.
            final Boolean pageSwipingEnabled = settings.getBoolean(getResources()
                    .getString(R.string.pref_enable_page_swiping),
                    getResources().getBoolean(R.bool.default_pref_enable_page_swiping));
            mViewPager.setPagingEnabled(pageSwipingEnabled);
            // This overwrites the temporary true set before the layout listener was added.
            mPortraitOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Fails early with a clear message if the host activity does not implement the listener.
     */
    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
        Log.v(LOG_TAG, "onAttach()");

        try {
            mControlPanelListener = (ControlPanelFragmentListener) getActivity();
        } catch (final ClassCastException e) {
            throw new ClassCastException(getActivity().toString() +
                " must implement ControlPanelFragmentListener");
        }
    }

    /**
     * Stops preference callbacks registered in onViewCreated.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(LOG_TAG, "onDetach()");

        final Context context = getActivity().getApplicationContext();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Dismisses the lock dialog, drops pending posts on every handler so no runnable runs after
     * destruction, stops location updates, then clears views, adapter, grid items and statics so a
     * new instance starts empty.
     */
    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy");

        try
        {
            if (alertLockDialog != null) {
                if (alertLockDialog.isShowing())
                    alertLockDialog.dismiss();
            }
        } catch (final Exception e2) { e2.printStackTrace(); }

        alertLockDialog = null;

        // mHandler exists only if startSelMonThread ran, so each handler is checked for null.
        if(mHandler!=null)
            mHandler.removeCallbacksAndMessages(null);

        if(mHandlerBroadcastReceiver!=null)
            mHandlerBroadcastReceiver.removeCallbacksAndMessages(null);

        if(StatusBarHandler!=null)
            StatusBarHandler.removeCallbacksAndMessages(null);

        if(BrowseCNWHandler!=null)
            BrowseCNWHandler.removeCallbacksAndMessages(null);

        if(SavedCallsExpirationHandler!=null)
            SavedCallsExpirationHandler.removeCallbacksAndMessages(null);

        // Location updates requested in onConnected are removed here rather than in
        // stopGeoMapping.
        if(fusedLocationProviderClient!=null)
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);

        mHandler=null;
        mHandlerBroadcastReceiver=null;
        StatusBarHandler=null;

        mSelectorPagerAdapter=null;
        mViewPager=null;
        mControlPanelListener=null;

        // The static lists would otherwise outlive the fragment and hold its grid items.
        if(mSelectorGridItemList!=null)
        {
            mSelectorGridItemList.clear();
            mSelectorGridItemList=null;
        }

        if(mLocalSelectorGridItemMap!=null)
        {
            mLocalSelectorGridItemMap.clear();
            mLocalSelectorGridItemMap=null;
        }

        // Cleared last, after all other state has been released.
        ControlPanelFragment.inst=null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.v(LOG_TAG, "onDestroyView");
        super.onDestroyView();
    }

    /**
     * Sets up the volume slider: touches are swallowed unless restricted functionality is enabled,
     * so only the volume keys move it then; the change listener maps slider steps to stream
     * volume.
     */
    public void initVolumeBar() {
        SeekBar volseek= (SeekBar)getView().findViewById(R.id.seekBarVol);

        // block manual volume adjustments unless restricted functionality is enabled
        volseek.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the touch, so with restricted functionality disabled the
            // slider cannot be dragged.
            return (!ControlPanelActivity.inst.m_bEnableRestrictedFunctionality);

        }});

        m_OnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

            // Slider 0 is the mute position and slider n is volume n - 1. Example: with a maximum
            // stream volume of 5 the slider runs 0 to 6, slider 6 gives 5, and both 1 and 0 give
            // 0.
            public int mapSeekBarToVolume(int progress) {
                if (progress > 0) progress--;
                return progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            // Runs for programmatic changes too, so setProgress from the volume keys also sets the
            // stream volume.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int volumeIndex = mapSeekBarToVolume(progress);
                // on the GXV3275 the volume is set to 0 before the new level
                if(isGXV3275()) mAudioManager.setStreamVolume(streamType,0,0);
                // No flag is passed, so no system volume UI is shown.
                mAudioManager.setStreamVolume(streamType,volumeIndex,0);
                Log.v(LOG_TAG,"onProgressChanged() for Volume Slider" + " ... " + "Progress Level: " + progress + ", Volume Index: " + volumeIndex);
            }
        };

        resetVolumeBar();
    }

    /**
     * Syncs the slider with the current stream volume. The listener is detached while setting
     * progress so that setting the bar does not itself write a volume. Example: volume 3 of 7
     * gives max 8 and progress 4.
     */
    public void resetVolumeBar() {
        SeekBar volseek= (SeekBar)getView().findViewById(R.id.seekBarVol);
        volseek.setOnSeekBarChangeListener(null);

        int iMaxStreamValue = mAudioManager.getStreamMaxVolume(streamType);
        m_iProgressMax = iMaxStreamValue + 1;   // 0 to iMaxStreamValue plus mute position

        volseek.setMax(m_iProgressMax);

        int iStreamVolume = mAudioManager.getStreamVolume(streamType);
        int iProgressLevel = iStreamVolume + 1; // 0 to iMaxStreamValue stream value plus mute position

        volseek.setProgress(iProgressLevel);

        Log.v(LOG_TAG,"resetVolumeBar() ... " + "Progress Level:" + iProgressLevel + "( of " + m_iProgressMax + " ), Volume Index:" + iStreamVolume+"( of "+iMaxStreamValue+")");

        // on the GXV3275 the volume is set to 0 before the new level
        if (isGXV3275()) mAudioManager.setStreamVolume(streamType,0,0);

        // Writes the current volume back to the stream, after the zeroing step on the matched
        // model.
        mAudioManager.setStreamVolume(streamType, iStreamVolume, 0);

        // Reattached last so later changes reach the stream again.
        volseek.setOnSeekBarChangeListener(m_OnSeekBarChangeListener);
    }

    private SeekBar.OnSeekBarChangeListener m_OnSeekBarChangeListener;

    /**
     * Volume keys move the slider, and the slider listener sets the stream volume. Example: at 2,
     * down goes to 1 (volume 0); down again records 1 as the pre-mute position, sets 0 and mutes;
     * up then unmutes and restores 1. Returns true only for the volume keys; the power key just
     * dismisses the lock dialog.
     */
    public boolean fragmentOnKeyDown(int keyCode, KeyEvent event)
    {
        boolean bRetVal = false;

        Log.v(LOG_TAG,"fragmentOnKeyDown:maxVol:"+mAudioManager.getStreamMaxVolume(streamType));

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                SeekBar volseek=(SeekBar)getView().findViewById(R.id.seekBarVol);

                // While muted, up first unmutes and restores the saved position if the slider is
                // at 0.
                if(ControlPanelActivity.inst.m_bSpeakerphoneSpeakerMute)
                {
                    ControlPanelActivity.inst.toggleSpeakerMuteFromVolumeButtons();

                    if(volseek.getProgress()==0)
                        volseek.setProgress(m_iVolumeSliderPositionBeforeMute);
                }
                else
                {
                    // Capped at m_iProgressMax, the top position set in resetVolumeBar.
                    if(volseek.getProgress() < m_iProgressMax)
                        volseek.setProgress(volseek.getProgress() + 1);
                }
                bRetVal = true;

                ShowVolume(true);
            }
            break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                SeekBar volseek=(SeekBar)getView().findViewById(R.id.seekBarVol);

                // Above 1 a press steps down, or unmutes if the speaker is muted. At 1 or below
                // the slider goes to the mute position.
                if(volseek.getProgress() > 1)
                {
                    if(ControlPanelActivity.inst.m_bSpeakerphoneSpeakerMute)
                        ControlPanelActivity.inst.toggleSpeakerMuteFromVolumeButtons();
                    else
                        volseek.setProgress(volseek.getProgress()-1);
                }
                else
                {
                    // The pre-mute position becomes 1, the lowest non-mute step, so unmuting
                    // restores volume 0 rather than the level before the presses.
                    m_iVolumeSliderPositionBeforeMute=1;
                    volseek.setProgress(0);

                    if(ControlPanelActivity.inst.m_bSpeakerphoneSpeakerMute == false)
                        ControlPanelActivity.inst.toggleSpeakerMuteFromVolumeButtons();
                }

                bRetVal = true;
                ShowVolume(true);
            }
            break;

            case KeyEvent.KEYCODE_POWER:
                if(alertLockDialog.isShowing()==true)
                    alertLockDialog.dismiss();

                break;
        }

        return bRetVal;
    }

    /**
     * Restores the position saved before muting, only when the slider is at the mute position.
     */
    public void UnmuteVolumeSlider()
    {
        SeekBar volseek=(SeekBar)getView().findViewById(R.id.seekBarVol);

        if(volseek.getProgress()==0)
            volseek.setProgress(m_iVolumeSliderPositionBeforeMute);
    }

    /**
     * Saves the current position for UnmuteVolumeSlider, moves to the mute position and shows the
     * slider; does nothing if already at 0.
     */
    public void MuteVolumeSlider()
    {
        SeekBar volseek=(SeekBar)getView().findViewById(R.id.seekBarVol);

        if(volseek.getProgress()!=0)
        {
            m_iVolumeSliderPositionBeforeMute=volseek.getProgress();
            volseek.setProgress(0);
            ShowVolume(true);
        }
    }

    /**
     * Shared with StatusBarRunnable, which shows the slider while the flag is set and counts the
     * time down in 250 ms steps.
     */
    boolean m_bVolumeSliderVisible=false;
    int m_iVolumeSliderDisplayTimeInMs=0;

    /**
     * true starts a 3000 ms display countdown. false zeroes the countdown but leaves the flag, so
     * on its next countdown tick the status bar hides the slider; if the slider is not shown yet,
     * the next tick shows it first.
     */
    public void ShowVolume(boolean bVisible)
    {
        if(bVisible)
        {
            m_bVolumeSliderVisible = true;
            m_iVolumeSliderDisplayTimeInMs = 3000;
        }
        else
            m_iVolumeSliderDisplayTimeInMs = 0;
    }

    boolean m_bInformationWindowMessageChanged=false;
    String m_InformationWindowMessage="";

    /**
     * Hides the volume slider so the message can appear; StatusBarRunnable shows the text on its
     * next tick.
     */
    public void ShowInformation(String sMessage)
    {
        ShowVolume(false);
        m_InformationWindowMessage=sMessage;
        m_bInformationWindowMessageChanged=true;
    }

    /**
     * Hides the message at once instead of waiting for the next tick; the dots come back on that
     * tick. Without a view only the fields are reset.
     */
    public void ClearInformation()
    {
        m_InformationWindowMessage="";
        m_bInformationWindowMessageChanged=false;

       if(this.getView()==null)
           return;

       TextView v=(TextView)this.getView().findViewById(R.id.informationWindow);
       if(v!=null)
       {
           v.setVisibility(View.INVISIBLE);
           v.setText("");
       }
    }

    int m_iVolumeSliderPositionBeforeMute=0;

    /**
     * When the app is away for contacts nothing is stopped. Otherwise the status bar tick, lock
     * dialog and proximity listener are stopped and the adapter detached from the pager; onResume
     * reattaches it.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "onPause()");

        if (!mAppExitedForContacts) {
            StatusBarHandler.removeCallbacks(mStatusBarRunnable);
            if (this.alertLockDialog != null && this.alertLockDialog.isShowing()) {
                this.alertLockDialog.dismiss();
            }
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }

            // Debug: output page adapter count
            if (BuildConfig.BUILD_TYPE.equals("debug")) {
                if (mSelectorPagerAdapter != null) {
                    Log.v(LOG_TAG, "...onPause: mSelectorPagerAdapter getCount = " +
                        mSelectorPagerAdapter.getCount());
                }
            }

            try {
                // Detaching the adapter can throw IndexOutOfBoundsException; it is printed, and
                // debug builds also show a toast.
                mViewPager.setAdapter(null);
            } catch (final IndexOutOfBoundsException e) {
                e.printStackTrace();
                if (BuildConfig.BUILD_TYPE.equals("debug")) {
                    Toast.makeText(getActivity(), "Debug: " +
                        "mSelectorPagerAdapter has Index Out of Bounds",
                    Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Skipped while away for contacts. Otherwise geo mapping stops, both receivers are
     * unregistered and the page change listener is removed.
     */
    @Override
    public void onStop() {
        Log.v(LOG_TAG, "OnStop()");

        if (!mAppExitedForContacts) {

            stopGeoMapping();
            try
            {
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException, for example when onResume took a logout path; it is
                // ignored.
                getActivity().unregisterReceiver(mControlPanelBroadcastReceiver);
                getActivity().unregisterReceiver(mHookEventReceiver);
            }
            catch(IllegalArgumentException e){};

            try {
                mSelectorPagerAdapter.unregisterDataSetObserver(null);
            } catch(final Exception e) {}

            // The listener is static, so it is cleared here as well as removed.
            mViewPager.removeOnPageChangeListener(mSimpleOnPageChangeListener);
            mSimpleOnPageChangeListener=null;
        }

        super.onStop();
    }

    /**
     * Every key written here is read back in onActivityCreated; renaming one side breaks restore.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("micStateOverriden", mMicStateOverriden);
        outState.putBoolean("micEnabledDefault", mMicEnabledDefault);
        outState.putBoolean("speakerEnabled", mSpeakerEnabled);
        outState.putBoolean("speakerPhoneOn", mSpeakerPhoneOn);
        outState.putBoolean("portraitOrientation", mPortraitOrientation);
        outState.putSerializable("reorderModeInProgressEditInfo", mReorderModeInProgressEditInfo);
        outState.putSerializable("reorderModeLastEditInfo", mReorderModeLastEditInfo);
        outState.putBoolean("selectorsChanged", mSelectorsChanged);
        outState.putBoolean("reorderMode", ControlPanelFragment.mReorderMode);
    }

    /**
     * Sends the descriptor and direction to the client as a two-entry map; nothing is sent without
     * a client.
     */
    private void sendSelectorState(final SelectorDescriptor selDesc, final boolean isTX) {
        if (mClient != null) {
            final HashMap<String, Object> clientAction = new HashMap<String, Object>(1);
            clientAction.put("selectorDescriptor", selDesc);
            clientAction.put("isTx", isTX);
            mClient.doClientAction(ClientMessageType.ACTION_SEND_SELECTOR_STATE, clientAction);
        }

    }

    /**
     * Polls the client every 250 ms, at most 10 times, until both the label map and the displayed
     * selector list exist. Returns true when either is still missing. Otherwise it sets the
     * default mic state from the active talk count unless the user overrode it, then updates the
     * mic image and recording. Example: a count of 2 makes the default true.
     */
    protected boolean loadSelectorsFromClient() {
        int loopLimit = 10;

        // wait for some data from the class
        while ((mClient.getClientData(ClientMessageType.GET_LABEL_INFO_MAP, null) == null)
                || (mClient.getDisplayedSelectorList() == null)) {
            // loopLimit-- > 0 allows ten sleeps before the loop breaks.
            if (loopLimit-- > 0) {
                try {
                    Thread.sleep(250);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            } else {
                break;
            }

        }
        if (mClient.getClientData(ClientMessageType.GET_LABEL_INFO_MAP, null) == null) {
            Log.w(LOG_TAG, "Unable to retrieve list of client labels");
            return true;
        }
        if (mClient.getDisplayedSelectorList() == null) {
            Log.w(LOG_TAG, "Unable to retrieve selector descriptors");
            return true;
        }
        // END DATA ACQUISITION PORTION OF PANEL STARTUP

        // setup default microphone and talk state
        if (!mMicStateOverriden) {
            // Any positive active talk count means the mic starts on; zero or less means off.
            mMicEnabledDefault = (Integer) mClient
                    .getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null) <= 0 ? false
                    : true;
        }
        this.setMicrophoneImage(mMicEnabledDefault, this.mMicStateOverriden);
        this.updateAudioTxThread(mMicEnabledDefault, (Integer)mClient
            .getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null));
        return false;
    }

    /**
     * Picks the selector image for listen, talk and talk-listen types from the graphics helper;
     * the call notification images are animations and are started right after being set. Other
     * selector types keep their image.
     */
    protected void updateNodeTxRxImage(final ImageView selectorImageView, final ClientSelectorDescriptor selectorDescriptor) {
        switch (selectorDescriptor.selectorType) {
            case LISTEN:
                if (selectorDescriptor.isRxOn()) {
                    selectorImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), mSelectorGraphicsUtil.getResourceSelectorListenActive()));
                } else {
                    selectorImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), mSelectorGraphicsUtil.getResourceSelectorListenInactive()));
                }
                break;
            case TALK:
                // An active call notification shows only while talk is off; once talk is on the
                // active talk image wins.
                if (selectorDescriptor.isCallNotificationActive() && !selectorDescriptor.isTxOn()) {
                    selectorImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), mSelectorGraphicsUtil.getResourceAnimCallNotificationTalk()));
                    ((AnimationDrawable) selectorImageView.getDrawable()).start();
                } else if (selectorDescriptor.isTxOn()) {
                    selectorImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), mSelectorGraphicsUtil.getResourceSelectorTalkActive()));
                } else {
                    selectorImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), mSelectorGraphicsUtil.getResourceSelectorTalkInactive()));
                }
                break;
            case TALK_LISTEN:
                // Order of checks: both on, talk only, listen only (animated if a call
                // notification is active), call notification with neither on, then inactive.
                if (selectorDescriptor.isTxOn() && selectorDescriptor.isRxOn()) {
                    selectorImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), mSelectorGraphicsUtil.getResourceSelectorTalkListenActive()));
                } else if (selectorDescriptor.isTxOn()) {
                    selectorImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), mSelectorGraphicsUtil.getResourceSelectorTalkListenTalkActive()));
                } else if (selectorDescriptor.isRxOn()) {
                    if (selectorDescriptor.isCallNotificationActive()) {
                        selectorImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), mSelectorGraphicsUtil.getResourceAnimCallNotificationTalkListenListenActive()));
                        ((AnimationDrawable) selectorImageView.getDrawable()).start();
                    } else {
                        selectorImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), mSelectorGraphicsUtil.getResourceSelectorTalkListenListenActive()));
                    }
                } else if (selectorDescriptor.isCallNotificationActive()) {
                    selectorImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), mSelectorGraphicsUtil.getResourceAnimCallNotificationTalkListenListenInactive()));
                    ((AnimationDrawable) selectorImageView.getDrawable()).start();
                } else {
                    selectorImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), mSelectorGraphicsUtil.getResourceSelectorTalkListenInactive()));
                }
                break;
        }
    }

    /**
     * Does nothing while no adapter is attached, including while paused.
     */
    public void notifyDatasetChanged(boolean selectorListUpdated) {
        // If a selector is currently pressed, flag the update to run
        // later instead of refreshing now.

        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        if (SelectorGridItem.isSelectorPressed()) {
            mDataSetChanged = true;
            mSelectorListUpdated = selectorListUpdated;
            Log.v(LOG_TAG, "Return from notifyDatasetChanged - buttonPressExecuting");
            return;
        }
        Log.v(LOG_TAG, "Debug: notifyDataSetChanged: selectorListUpdated was " + selectorListUpdated);
        // Without a list update, a plain notify lets the pages redraw; if a list update is
        // requested now or is still pending, the grid is rebuilt and the pending flag cleared.
        if (!selectorListUpdated && !mSelectorListUpdated) {
            mViewPager.getAdapter().notifyDataSetChanged();
        } else {
            mSelectorListUpdated = false;
            mSelectorPagerAdapter.refreshFragment(mPortraitOrientation);
        }
    }

    public void onSelectorUpdatedEvent() {
        // rebuild the grid items without notifying the adapter

        if (mSelectorPagerAdapter != null) {
            mSelectorPagerAdapter.rebuildGridItemSelectors();
        }
    }

    public void onConnectionStatusUpdatedEvent() {
        // this call can be asynchronous relative to other events
        // from the client. It can be interleaved with label updates
        // and call notifications, for example, which would make the
        // list be out of sync with the color backgrounds. if the
        // list is current, it can be quickly updated here.
        if (mSelectorPagerAdapter != null) {
            if (mSelectorPagerAdapter.areGridItemsCurrent()) {
                mSelectorPagerAdapter.updateGridItemSelectors();
            } else {
                this.notifyDatasetChanged(true);
            }
        }
    }

    /**
     * Labels with no grid item are ignored. Each item for the label gets fresh label info from the
     * client, then the pages are notified without a rebuild.
     */
    public void onLabelInfoUpdateEvent(final short labelId) {
        if (!mLocalSelectorGridItemMap.containsKey(labelId)) {
            return;
        }
        for (final SelectorGridItem si : new CopyOnWriteArrayList<SelectorGridItem>(
                mLocalSelectorGridItemMap.get(labelId))) {
            final LabelInfo labelInfo = mClient.getLabelInfo(labelId);
            si.refreshLabelInfo(labelInfo);
        }
        this.notifyDatasetChanged(false);
    }

    /**
     * The dial pad page is taken to be the pager's last child view; the page limit of page count
     * plus one keeps all pages created, so child count matches page count. Leaving the dial pad
     * returns to the remembered page, and entering it saves the current page first.
     */
    public void toggleDesksetView() {
        if (this.isDesksetVisible())
            mViewPager.setCurrentItem(mLastControlPanelPage, true);
        else {
            mLastControlPanelPage = mViewPager.getCurrentItem();
            int iLastPage=mViewPager.getChildCount()-1;
            mViewPager.setCurrentItem(iLastPage, true);
        }
    }

    /**
     * Stops at the first page.
     */
    public void scrollOnePageLeft() {
        if (mViewPager != null){
            int iCurrent=mViewPager.getCurrentItem();
            if (iCurrent > 0)
                mViewPager.setCurrentItem(iCurrent - 1, true);
        }
    }

    /**
     * Stops at the last page; without an adapter the count is 0 and nothing moves.
     */
    public void scrollOnePageRight() {
        if (mViewPager != null) {
            int iCurrent = mViewPager.getCurrentItem();
            int iPagerCount = (mSelectorPagerAdapter == null) ? 0 : mSelectorPagerAdapter.getCount();
            if (iCurrent < iPagerCount - 1)
                mViewPager.setCurrentItem(iCurrent + 1, true);
        }
    }

    /**
     * Switches the dial pad to the requested tab first, then scrolls there only if it is not
     * already shown, remembering the page to return to.
     */
    public void scrollToDeskset(SipFragment.TABTYPE tab) {
        if (this.mSipFragment != null)
            this.mSipFragment.displayTabView(tab);

        if (!isDesksetVisible()) {
            mLastControlPanelPage = mViewPager.getCurrentItem();
            int iLastPage=mViewPager.getChildCount()-1;
            mViewPager.setCurrentItem(iLastPage, true);
        }
    }

    /**
     * False when the pager has one child or none, so a single page is never treated as the dial
     * pad.
     */
    public boolean isDesksetVisible() {
        boolean bReturnValue = false;

        int iLastPage=mViewPager.getChildCount()-1;

        if(iLastPage>0)
            bReturnValue = (mViewPager.getCurrentItem() == iLastPage);

        return (bReturnValue);
    }

    /**
     * Without an active notification, each press restarts the 20 s browse timer and moves to the
     * next saved call if there is one, refreshing the call notification window items. With an
     * active notification it only sets a flag that the queue runnable reads within one second.
     */
    public void dismissCurrentCallNotification() {
        if (!mCallNotificationManager.isCallNotificationActive()) {
            // Stop/cancel any handler posts and then reset the browsing timer...
            BrowseCNWHandler.removeCallbacksAndMessages(null);
            BrowseCNWHandler.postDelayed(mBrowseCNWRunnable, BROWSE_CNW_TIMEOUT_IN_MS);
            Log.v(LOG_TAG, "Browsing Saved Calls timer started/restarted...");

          if(!mCallNotificationManager.isSavedCallsEmpty()) {

            mCallNotificationManager.browseSavedCalls();

            // The label info for the browsed call is kept for getLastCNWLabelInfo.
            final short labelId = mCallNotificationManager.getCurrentCallNotificationItem().getSelectorDescriptor().labelId;
            if (mClient != null) {
            mLastCNWLabelInfo = (LabelInfo) mClient.
            getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, labelId);
            }

            this.onRequestSelectorGridItemUpdate((short) -1);
          }

        } else {
            mDismissCurrentCallNotification = true;
        }
    }

    /**
     * Cancels saved-call browsing, leaves reorder mode if the event asks for a selector update,
     * and refreshes items for the label. For labels other than the client's own, a single-selector
     * page layout jumps back to page 0, where the placeholder is, and the queue polling starts.
     */
    public void onCallNotificationEvent(final boolean requestSelectorUpdate, final short labelId) {
        // New Call Notification received... Stop/cancel any handler posts for the
        // browsing timer...
        BrowseCNWHandler.removeCallbacksAndMessages(null);

        if (requestSelectorUpdate && mReorderMode) {
            // disable reorder mode since we have a call notification
            this.mControlPanelListener.onReorderModeChanged(false);
        }

        this.onRequestSelectorGridItemUpdate(labelId);
        // Events for the client's own label refresh the items but do not touch the page, menu or
        // queue.
        if (!(mClient.getClientLabelId() == labelId)) {
            final int selectorCount = mNumColumnsPerPage * mNumRowsPerPage;
            if (requestSelectorUpdate && selectorCount == 1) {
                if (mViewPager.getCurrentItem() != 0) {
                    mViewPager.setCurrentItem(0);
                }
            }

            if (ControlPanelActivity.inst != null)
                ControlPanelActivity.inst.invalidateOptionsMenu();  // refresh the menu when we get a call notification
            this.manageCallNotificationQueue();
        }
    }

    /**
     * Checks the current call notification every second. It moves to the next one when the current
     * one was dismissed, deactivated or its selector is disconnected, and stops when none is
     * active or there is no next item. Each call starts its own polling chain on a new Handler.
     */
    public void manageCallNotificationQueue() {
        final Handler handler = new Handler();
        handler.postDelayed((new Runnable() {
            @Override
            public void run() {
                if (!mCallNotificationManager.isCallNotificationActive()) {
                    return;
                }

                // Get the current call notification...
                final CallNotificationItem curCallNotificationItem = mCallNotificationManager.getCurrentCallNotificationItem();
                final short labelId = curCallNotificationItem.getSelectorDescriptor().labelId;
                if (mClient != null) {
                    mLastCNWLabelInfo = (LabelInfo) mClient.
                            getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, labelId);
                }

                // The dismiss flag is cleared after use, so one dismiss press skips just one
                // notification.
                if (mDismissCurrentCallNotification || curCallNotificationItem.isDeactivated() ||
                    !isCallNotificationSelectorConnected()) {
                    Log.v(LOG_TAG, "Call notification is no longer active for label: " +
                        curCallNotificationItem.getSelectorDescriptor().labelId);
                    final CallNotificationItem nextCallNotificationItem = mCallNotificationManager.onNextCallNotification();
                    if (nextCallNotificationItem != null) {
                        if (mClient != null) {
                            final short nextLabelId = nextCallNotificationItem.getSelectorDescriptor().labelId;
                            mLastCNWLabelInfo = (LabelInfo) mClient.
                                    getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, nextLabelId);
                        }
                        // Polling continues only when there is a next notification to watch.
                        handler.postDelayed(this, 1000);
                    }
                    mDismissCurrentCallNotification = false;
                    onRequestSelectorGridItemUpdate((short) -1);
                } else {
                    Log.v(LOG_TAG, "Call notification still active for label: " +
                        curCallNotificationItem.getSelectorDescriptor().labelId);
                    handler.postDelayed(this, 1000);
                }
            }
        }), 1000);
    }

    /**
     * False without a client, manager or active notification; otherwise the client's connection
     * state for the current notification's label.
     */
    public boolean isCallNotificationSelectorConnected() {
        if ((mClient == null) || (mCallNotificationManager == null)) {
            return false;
        }
        if (!mCallNotificationManager.isCallNotificationActive()) {
            return false;
        }
        final SelectorDescriptor selDesc = mCallNotificationManager.getCurrentCallNotificationItem()
            .getSelectorDescriptor();
        final LabelInfo labelInfo = mClient.getLabelInfo(selDesc.labelId);
        return true ? mClient.isConnected(labelInfo) : false;
    }

    /**
     * -1 refreshes all call notification window items; any other id refreshes that label's items.
     */
    public void onRequestSelectorGridItemUpdate(final short labelIdToUpdate) {
        if (mSelectorPagerAdapter != null) {
            mSelectorPagerAdapter.updateFragmentSelector(labelIdToUpdate);
        }
    }

    /**
     * Only logs the request.
     */
    public void onReleaseRemoteTalkRequest(final short labelId) {
        Log.v(LOG_TAG, "DIALPHONE: onReleaseRemoteTalkRequest: labelId = " + labelId);
    }

    /**
     * Acts only on selectors that are both in the local list and dial pad selectors. Ringing for
     * an incoming call starts ringing handling and scrolls to the dial pad if the selector is
     * listening; label in use marks the call answered or, when it ends, releases talk and hangs
     * up. Outgoing calls skip the ringing and answered handling.
     */
    public void onSelectorStatusIndication(final short labelId, final tSelectorStatusIndication status, final boolean state) {
        String statusStr = "";
        final ClientSelectorDescriptor selDesc = this.getSelectorWithLabelID(labelId);
        final boolean assignedToClient = (mSipFragment != null) ? mSipFragment.isDesksetSelector(labelId) : false;
        if (selDesc != null && assignedToClient) {
            final boolean outgoing = mSipFragment.isOutgoingCallActive(labelId);
            switch (status) {
                case DEVICE_SIGNAL_INDICATION:
                    statusStr = "DEVICE_SIGNAL_INDICATION";
                    if (state) {
                        if (!outgoing) {
                            if (selDesc.isRxOn()) {
                                this.scrollToDeskset(SipFragment.TABTYPE.SELECTORS);
                            }
                            mSipFragment.onIncomingCallRinging(labelId);
                        }
                    } else if (!outgoing) {
                        mSipFragment.onIncomingCallRingingStopped(labelId);
                    }
                    break;
                case LABEL_IN_USE_INDICATION:
                    statusStr = "LABEL_IN_USE_INDICATION";
                    if (state) {
                        if (!outgoing) {
                            mSipFragment.onIncomingCallAnswered(labelId);
                        }
                    } else {
                        // Release this selector and hangup
                        this.releaseSelector(labelId);
                        mSipFragment.hangupLabelId(labelId);
                        mSipFragment.onIncomingCallHangup(labelId);
                    }
                    break;
                case TRUNK_BUSY_INDICATION:
                    statusStr = "TRUNK_BUSY_INDICATION";
                    break;
            }
            Log.v(LOG_TAG, "DIALPHONE: onSelectorIndicationStatus: labelId = " + labelId + " status = " + statusStr + " state = " + (state ? "true" : "false") + " dir = " + (outgoing ? "OUT" : "IN"));
        } else {
            Log.v(LOG_TAG, "DIALPHONE: onSelectorIndicationStatus: labelId = " + labelId + "selector not assigned to this client so ignoring");
        }
    }

    /**
     * Width comes from a size resource and height is 18 dp plus 32, 48, 64 or 80 for small to
     * xlarge. For onebig the view width in pixels is run through the dp conversion and used for
     * both sides. An unknown value keeps the old sizes but still clears mOneBig.
     */
    private void updateSelectorDimensionsInDp(String selectorSize) {
        mOneBig = false;
        if (selectorSize.equals("small")) {
            mSelectorWidthInDp = this.getResources().getInteger(
                R.integer.button_size_small_column_width);
            mSelectorHeightInDp = ControlPanelFragment.expandedTargetHeight + 32;
        } else if (selectorSize.equals("medium")) {
            mSelectorWidthInDp = this.getResources().getInteger(
                R.integer.button_size_medium_column_width);
            mSelectorHeightInDp = ControlPanelFragment.expandedTargetHeight + 48;
        } else if (selectorSize.equals("large")) {
            mSelectorWidthInDp = this.getResources().getInteger(
                R.integer.button_size_large_column_width);
            mSelectorHeightInDp = ControlPanelFragment.expandedTargetHeight + 64;
        } else if (selectorSize.equals("xlarge")) {
            mSelectorWidthInDp = this.getResources().getInteger(
                R.integer.button_size_xlarge_column_width);
            mSelectorHeightInDp = ControlPanelFragment.expandedTargetHeight + 80;
        } else if (selectorSize.equals("onebig")) {
            mSelectorWidthInDp = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                mViewWidthInPixels, this.getResources().getDisplayMetrics());
            mSelectorHeightInDp = mSelectorWidthInDp;
            mOneBig = true;
        }
    }

    /**
     * low and medium both give 0, high gives 10; any other value leaves the spacing unchanged.
     */
    private void updateSelectorVerticalSpacingInDp(final String verticalSpacing) {
        if (verticalSpacing.equals("low")) {
            mVerticalSpaceBetweenSelectorsInDp = 0;
        } else if (verticalSpacing.equals("medium")) {
            mVerticalSpaceBetweenSelectorsInDp = 0;
        } else if (verticalSpacing.equals("high")) {
            mVerticalSpaceBetweenSelectorsInDp = 10;
        }
    }

    /**
     * low, medium and high give 5, 20 and 40 dp; any other value leaves it unchanged.
     */
    private void updateSelectorHorizontalSpacingInDp(final String horizontalSpacing) {
        if (horizontalSpacing.equals("low")) {
            mHorizontalSpaceBetweenSelectorsInDp = 5;
        } else if (horizontalSpacing.equals("medium")) {
            mHorizontalSpaceBetweenSelectorsInDp = 20;
        } else if (horizontalSpacing.equals("high")) {
            mHorizontalSpaceBetweenSelectorsInDp = 40;
        }
    }

    /**
     * Reacts to panel preference keys. A local change to the hide or legend setting is sent to the
     * server; a change that came from the server only consumes its flag. Size and style changes
     * recompute pixel sizes without rebuilding pages, and rows and columns default to 1 if
     * unreadable.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if (mClient == null) {
            return;
        }

        final ConfigurationData configData = mClient.getConfigurationData();
        final Resources resources = this.getResources();
        Log.v(LOG_TAG, "key = " + key);
        if (key.equals(resources.getString(R.string.pref_hide_disabled_selector))) {
            if (!this.hideDisabledSelectorSettingChangedFromServer) {
                Log.v(LOG_TAG,
                    "Hide disabled selector shared preference changed locally");
                // The new value goes into the configuration data and is sent to the server before
                // the displayed selectors are recomputed.
                mHideDisabledSelectors = sharedPreferences.getBoolean(key, false);
                configData.setHideDisabledSelectors(mHideDisabledSelectors);
                mClient.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_CLIENT_OPTIONS, null);
                mClient.updateDisplayedSelectors();
            } else {
                this.hideDisabledSelectorSettingChangedFromServer = false;
                mClient.updateDisplayedSelectors();
                // For a server change the list is reloaded here, then the rebuild below picks it
                // up.
                this.setSelectorList(mClient.getDisplayedSelectorList());
            }
            this.notifyDatasetChanged(true);
        } else if (key.equals(resources.getString(R.string.pref_hide_selector_legends))) {
            if (!this.showLegendSettingChangedFromServer) {
                Log.v(LOG_TAG,
                    "Selector legend shared preference changed locally");
                configData.setHideSelectorLegends(sharedPreferences.getBoolean(key,
                    false));
                mClient.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_CLIENT_OPTIONS, null);
                this.notifyDatasetChanged(false);
            } else {
                this.showLegendSettingChangedFromServer = false;
                this.notifyDatasetChanged(true);
            }
        } else if (key.equals(resources.getString(R.string.pref_ui_button_size))) {
            updateSelectorDimensionsInDp(sharedPreferences.getString(key,
                this.getResources().getString(R.string.default_ui_button_size)));
            updateSelectorDimensionsInPixels();
        } else if (key.equals(resources.getString(R.string.pref_ui_selector_style))) {
            updateSelectorDimensionsInPixels();
        } else if (key.equals(resources.getString(R.string.pref_ui_rows))) {
            // Only the field changes here; the next rebuild applies it, after updateRowColSettings
            // caps it to what fits.
            mNumRowsPerPage = sharedPreferences.getInt(key, 1);
        } else if (key.equals(resources.getString(R.string.pref_ui_columns))) {
            mNumColumnsPerPage = sharedPreferences.getInt(key, 1);
        }
    }

    /**
     * Switches reorder mode: the panel is hidden behind a loading text, and the list rebuild is
     * posted so the hidden state is applied first. rebuildSelectorFragmentList shows the panel
     * again when done.
     */
    public void setTouchMode(final boolean reorderMode) {
        Log.v(LOG_TAG, "setTouchMode: reorderMode = " + reorderMode);
        ControlPanelFragment.mReorderMode = reorderMode;
        ControlPanelActivity.inst.SetActionBarBackground();
        if (this.getView() != null) {
            final TextView loadingText = (TextView) this.getView().findViewById(R.id.loading_text);
            loadingText.setText(reorderMode ? "loading..." : "exiting...");
            final LinearLayout layoutControlPanel = (LinearLayout) this.getView().findViewById(R.id.layoutControlPanel);
            layoutControlPanel.setVisibility(View.INVISIBLE);
        }
        if (reorderMode) {
            final Handler handler = new Handler();
            // Entering shows the client's master list, not the displayed one, and puts every item
            // into reorder touch mode.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    ControlPanelFragment.this.setLocalSelectorList(ControlPanelFragment.this.mClient
                            .getMasterSelectorList());
                    for (final SelectorGridItem selectorGridItem : ControlPanelFragment.mSelectorGridItemList) {
                        selectorGridItem.setReorderTouchMode();
                    }
                }
            });
        } else {
            // Exiting clears any information message straight away.
            ClearInformation();

            // exiting reorder mode
            final Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    mReorderModeInProgressEditInfo = null;
                    mReorderModeLastEditInfo = null;
                    // Pending edits go to the client's master list, the selector count is updated,
                    // the displayed list is recomputed and the new assignments are sent to the
                    // server, in that order.
                    if (mSelectorsChanged) {
                        ControlPanelFragment.this.mClient.updateMasterSelectors(ControlPanelFragment.this.getLocalSelectorList());
                        ControlPanelFragment.this.mClient.getConfigurationData().getSelectorConfiguration()
                            .setNumSelectors((short) ControlPanelFragment.this.mClient.getMasterSelectorList()
                                    .size());
                        ControlPanelFragment.this.mClient.updateDisplayedSelectors();
                        final SelectorAssignmentRequest request = new SelectorAssignmentRequest(ControlPanelFragment.this.mClient.getConfigurationData()
                            .getSelectorConfiguration());
                        Login.getAndroidClient().getServerConnectionHandler().sendSelectorAssignments(request);
                        ControlPanelFragment.this.setSelectorsChanged(false);
                    }
                    // The displayed list then replaces the master list on screen, with standard
                    // touch handling and no highlights.
                    ControlPanelFragment.this.setLocalSelectorList(ControlPanelFragment.this.mClient.getDisplayedSelectorList());
                    for (final SelectorGridItem selectorGridItem : ControlPanelFragment.mSelectorGridItemList) {
                        selectorGridItem.resetStandardTouchListener();
                        selectorGridItem.setHighlight(false);
                    }
                }
            };
            new Handler().post(runnable);
        }
        // The menu is refreshed at once, before the posted rebuild runs.
        ControlPanelActivity.inst.invalidateOptionsMenu();
    }

    public void onSensorChanged(final SensorEvent event) {
        // The lock dialog is shown only while audio is routed to the earpiece, and only when
        // something is closer than 5 cm.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY &&
            ControlPanelActivity.inst.mAudioChannel == ControlPanelActivity.AudioChannelIndicator.EARPIECE) {
            Log.e(LOG_TAG, "onSensorChanged: Proximity = " + event.values[0] + " cm");
            if (event.values[0] < 5.0f) {
                this.alertLockDialog.show();
            } else {
                this.alertLockDialog.dismiss();
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    /**
     * Needs a client with configuration and client options; each missing one is logged and stops
     * here. Geo mapping runs only when the server has not disabled it and Google Play services is
     * available; connect is asynchronous and onConnected requests the updates.
     */
    private void startGeoMapping() {
        if (this.mClient == null) {
            Log.e(LOG_TAG, "Error. Cannot start geo mapping; client is null.");
            return;
        }
        if (this.mClient.getConfigurationData() == null) {
            Log.e(LOG_TAG, "Error. Cannot start geo mapping; configuration data is null.");
            return;
        }
        if (this.mClient.getConfigurationData().getClientOptions() == null) {
            Log.e(LOG_TAG, "Error. Cannot start geo mapping; client options is null.");
            return;
        }
        if (!this.mClient.getConfigurationData().getClientOptions().isGeoMappingDisable()) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getActivity()) ==
                ConnectionResult.SUCCESS) {
                Log.v(LOG_TAG, "Google Play services is available.");
                this.mGoogleApiClient = new GoogleApiClient.Builder(this.getActivity()
                    .getApplicationContext())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                this.mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Only disconnects the API client; fused location updates are removed in onDestroy.
     */
    private void stopGeoMapping() {
        Log.v(LOG_TAG, "Entered stopGeoMapping");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Log.v(LOG_TAG, "Disconnecting geomapping locationClient");
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * One numbered dot per page, with the number visible only on the selected dot. With fewer than
     * two pages the arrows are hidden and the method returns before the page listener and arrow
     * click handlers are set up. The DataSetObserver calls this again after every data change, so
     * the dots follow the page count.
     */
    private void addDots() {
        Log.v(LOG_TAG,
            "Adding page indicator dots for pages: " +
                ((mSelectorPagerAdapter != null) ? mSelectorPagerAdapter.getCount() :
                    "SelectorPagerAdapter is null"));
        if (mDots != null) {
            mDots.clear();
        }
        mDots = new ArrayList<RelativeLayout>();
        // Without a view the dot list stays empty.
        if (getView() == null) return;
        final LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.pagerDots);
        linearLayout.removeAllViews();
        final ImageView leftButton = (ImageView) getView().findViewById(R.id.bottomButtonLeft);
        final ImageView rightButton = (ImageView) getView().findViewById(R.id.bottomButtonRight);
        if (mSelectorPagerAdapter.getCount() < 2) {
            if (leftButton != null && rightButton != null) {
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
            }
            return;
        }
        if (leftButton != null && rightButton != null) {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
        }
        final LayoutInflater vi = (LayoutInflater) getActivity().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < mSelectorPagerAdapter.getCount(); ++i) {
            final RelativeLayout view = (RelativeLayout) vi.inflate(R.layout.dot_view, null);
            ((ImageView)view.findViewById(R.id.dot_image)).setImageDrawable(
                this.getResources().getDrawable(R.drawable.page_dot_unselected));
            final TextView dotText = (TextView) view.findViewById(R.id.dot_text);
            dotText.setText(String.valueOf(i + 1));
            dotText.setVisibility(View.INVISIBLE);
            (view).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Finds the dot's index by comparing views, and that index is the page to
                    // open.
                    for (int i = 0; i < mDots.size(); i++) {
                        if (v.equals(mDots.get(i))) {
                            mViewPager.setCurrentItem(i);
                        }
                            }
                        }
                    });
            view.setClickable(true);
            linearLayout.addView(view);
            mDots.add(view);
        }
        // Marks the current page's dot as selected.
        this.selectDot(mViewPager.getCurrentItem());

        // Clearing first keeps repeated calls from stacking page listeners.
        mViewPager.clearOnPageChangeListeners();
        mSimpleOnPageChangeListener=new SimpleOnPageChangeListener() { @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { // hook the swipe events
                // In reorder mode scrolling neither updates the dial pad menu item nor the return
                // page.
                if (!ControlPanelFragment.mReorderMode) {
                    if (ControlPanelActivity.inst != null)
                        ControlPanelActivity.inst.UpdateDesksetMenuItem();

                    // When not on the deskset page, keep track of the
                    // selector page for return.
                    if (mViewPager != null && !ControlPanelFragment.this.isDesksetVisible())
                        mLastControlPanelPage = mViewPager.getCurrentItem();
                }
            }

            @Override
            public void onPageSelected(final int position) {
                // The selected dot and arrow states follow page changes.
                ControlPanelFragment.this.selectDot(position);
            }
        };
        mViewPager.addOnPageChangeListener(mSimpleOnPageChangeListener);

        // Arrow taps reuse the bounded one-page scrolls.
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                scrollOnePageRight();
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                scrollOnePageLeft();
            }
        });
    }

    /**
     * Highlights the dot at index and sets the arrow states: left is enabled above page 0, right
     * below the last page, and disabled arrows are drawn at 30% alpha. Example: 3 pages at index 0
     * give left off, right on.
     */
    public void selectDot(final int index) {
        final Resources res = this.getResources();
        for (int i = 0; i < mDots.size(); i++) {
            final Drawable drawable = res.getDrawable(
                    (i == index) ? R.drawable.page_dot_selected : R.drawable.page_dot_unselected);
            ((ImageView)mDots.get(i).findViewById(R.id.dot_image)).
                setImageDrawable(drawable);
            ((TextView) mDots.get(i).findViewById(R.id.dot_text)).
                setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
        }

        final ImageView leftButton = (ImageView) getView().findViewById(R.id.bottomButtonLeft);
        final ImageView rightButton = (ImageView) getView().findViewById(R.id.bottomButtonRight);
        mLeftPageArrowEnabled = index > 0;
        mRightPageArrowEnabled = index < this.mDots.size() - 1;
        if (leftButton != null && rightButton != null) {
            leftButton.setAlpha(mLeftPageArrowEnabled ? 1.0f : 0.3f);
            rightButton.setAlpha(mRightPageArrowEnabled ? 1.0f : 0.3f);
        }
    }

    /**
     * Requests high-accuracy locations about every 30 s and no faster than every 15 s; each
     * result's last location goes to onLocationChanged. If the request throws
     * IllegalStateException the API client connects again.
     */
    @Override
    public void onConnected(final Bundle connectionHint) {
        Log.v(LOG_TAG, "GeoMapping Connected");
        final LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30000L);
        locationRequest.setFastestInterval(15000L);
        Log.v(LOG_TAG, "Requesting location updates");
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.getActivity().getApplicationContext());
        locationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                onLocationChanged(locationResult.getLastLocation());
            }
        };
        try {
            fusedLocationProviderClient.requestLocationUpdates(locationRequest,locationCallback,null);
        } catch(IllegalStateException e) {
            this.mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        Log.v(LOG_TAG, "onConnectionFailed");
        if (connectionResult.hasResolution()) {
            try {
                // Starts the resolution with request code 9000; a failure to send the intent is
                // printed.
                connectionResult.startResolutionForResult(this.getActivity(), 9000);
            } catch (final IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(LOG_TAG, "Connection failed with no resolution");
        }
    }

    @Override
    public void onConnectionSuspended(final int cause) {
    }

    /**
     * Copies the fix into the client's geo mapping position and tells the host. Altitude, bearing
     * and speed are cast to short, which drops fractions; for example 12.7 m becomes 12.
     */
    @Override
    public void onLocationChanged(final Location loc) {
        Log.v(LOG_TAG, "Updated Location: " +
            Double.toString(loc.getLatitude()) + "," +
            Double.toString(loc.getLongitude()) + ", provider = " + loc.getProvider());
        if (mClient == null) {
            return;
        }
        final GeoMappingPosition geoMappingPosition = mClient.getClientStatistics().getGeoMappingPosition();
        geoMappingPosition.setDblLatitude(loc.getLatitude());
        geoMappingPosition.setDblLongitude(loc.getLongitude());
        geoMappingPosition.setSiAltitudeInMeters((short) loc.getAltitude());
        geoMappingPosition.setSiHeadingInDegrees((short) loc.getBearing());
        geoMappingPosition.setSiSpeedInMetersPerSecond((short) loc.getSpeed());
        mControlPanelListener.onLocationUpdated(loc);
        Log.v(LOG_TAG,
            String.format("alt = %d, bearing = %d, speed = %d", geoMappingPosition.getSiAltitudeInMeters(),
                geoMappingPosition.getSiHeadingInDegrees(), geoMappingPosition.getSiSpeedInMetersPerSecond()));

    }

    /**
     * Applies the server's background to the pager, then colours the bottom bar: fixed classic
     * colour for the classic style, the server's bottom border colour otherwise, with the action
     * bar refreshed in that case.
     */
    public void updateUserInterfaceSettings() {
        if (mClient == null) return;

        final UserInterfaceOptions userInterfaceOptions = mClient.getConfigurationData().getUserInterfaceOptions();
        if (this.mViewPager != null) {
            this.mSelectorGraphicsUtil.setBackground(this.mViewPager, getView().getContext(), userInterfaceOptions);
        }
        if (this.mSelectorGraphicsUtil.getSelectorStyle().equals(SelectorStyle.CLASSIC)) { // classic
            final LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.layoutBottomBar);
            linearLayout.setBackgroundColor(UserInterfaceOptions.COLOR_CLASSIC_BARS);
        } else if (mClient != null) {
            final LinearLayout layoutBottomBar = (LinearLayout) getView().findViewById(R.id.layoutBottomBar);
            layoutBottomBar.setBackgroundColor(userInterfaceOptions.getArgbBottomBorderBackground());
            ControlPanelActivity.inst.SetActionBarBackground();
        }
    }

    /**
     * Corrects mismatches only: no talk selectors while recording turns the mic off, talk
     * selectors while not recording turns it on; a matching state is left alone.
     */
    public void refreshMicrophoneState() {
        final NetworkEventHandler networkEventHandler = Login.networkEventHandler;
        // synchronize the mic state
        final int numActiveNodes = mClient.getNumActiveTalkSelectors();
        if (numActiveNodes == 0 && networkEventHandler.isRecording()) {
            this.setMicrophoneImage(false, false);
            mMicEnabledDefault = false;
            this.updateAudioTxThread(mMicEnabledDefault, mClient.getNumActiveTalkSelectors());
        } else if (numActiveNodes > 0 && !networkEventHandler.isRecording()) {
            this.setMicrophoneImage(true, false);
            mMicEnabledDefault = true;
            this.updateAudioTxThread(mMicEnabledDefault, mClient.getNumActiveTalkSelectors());
        }
    }

    /**
     * Changes the talk tally, then reads it back: at 0 the mic shows off, and above 0 it shows on
     * only if this selector is transmitting.
     */
    @Override
    public void onGridItemTalkOn(final int delta, final ClientSelectorDescriptor clientSelectorDescriptor) {
        Log.v(LOG_TAG, "onGridItemTalkOn: value = " + delta + ", labelID =" +
            clientSelectorDescriptor.labelId);

        if (mClient == null) return;

        this.modifyTalkOn(delta);
        if ((Integer)mClient.getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null) == 0) {
            this.setMicrophoneImage(false, false);
            mMicEnabledDefault = false;
        } else if ((Integer)mClient.getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null) > 0 && clientSelectorDescriptor.isTxOn()) {
            this.setMicrophoneImage(true, false);
            mMicEnabledDefault = true;
        }
    }

    /**
     * Forwards the listen change; nothing happens without a client.
     */
    @Override
    public void onGridItemListenOn(final int delta) {
        Log.v(LOG_TAG, "onGridItemListenOn, value = " + delta);

        if (mClient == null) return;
        this.modifyListenOn(delta);
    }

    /**
     * Sends the state, and when a dial pad selector's talk is released during its own outgoing
     * call, hangs that call up.
     */
    @Override
    public void onGridItemSendSelectorState(final ClientSelectorDescriptor clientSelectorDescriptor, final boolean isTx) {
        Log.v(LOG_TAG, "onGridItemSendSelectorState, isTx = " + isTx);

        sendSelectorState(clientSelectorDescriptor, isTx);

        if (mSipFragment != null && isTx && !clientSelectorDescriptor.isTxOn() &&
            mSipFragment.isOutgoingCallActive(clientSelectorDescriptor.labelId) &&
            mSipFragment.mOutgoingLabelId.intValue() == clientSelectorDescriptor.labelId)
        {
            Log.v(LOG_TAG, "onGridItemSendSelectorState for Deskset Sip Selector, isTx = " + isTx);
            mSipFragment.hangupLabelId(clientSelectorDescriptor.labelId);
        }
    }

    /**
     * Same send without the dial pad hang up check; the dial pad selector methods below use it.
     */
    private void desksetSendSelectorState(final ClientSelectorDescriptor clientSelectorDescriptor, final boolean isTx) {
        Log.v(LOG_TAG, "desksetSendSelectorState, isTx = " + isTx);

        sendSelectorState(clientSelectorDescriptor, isTx);
    }

    /**
     * Replays a refresh deferred while a selector was pressed, with the remembered list-update
     * flag.
     */
    @Override
    public void onGridItemDataSetChanged() {
        Log.v(LOG_TAG, "onGridItemDataSetChanged");
        if (mDataSetChanged) {
            this.notifyDatasetChanged(this.mSelectorListUpdated);
            mDataSetChanged = false;
        }
    }

    @Override
    public void onGridItemUpdateAudioTx() {
        Log.v(LOG_TAG, "onGridItemUpdateAudioTx");

        if (mClient == null) return;
        this.updateAudioTxThread(mMicEnabledDefault, (Integer) mClient.getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null));
    }

    /**
     * Stops the pager from taking over touches a grid item is handling.
     */
    @Override
    public void onGridItemRequestDisallowInterceptTouchEvent(final boolean disallow) {
        mViewPager.requestDisallowInterceptTouchEvent(disallow);
    }

    /**
     * Starts an add: the previous undo is dropped and the in-progress edit waits for a tap, with
     * index -1 until a position is chosen.
     */
    public void addGridItemFromActionbar() {
        ShowInformation("Select where to add...");
        mReorderModeLastEditInfo = null;
        mReorderModeInProgressEditInfo = new EditInfo(EditAction.ADD, -1);
        ControlPanelActivity.inst.invalidateOptionsMenu();
    }

    /**
     * Starts a replace; the tapped position is replaced once a selector is picked.
     */
    public void replaceGridItemFromActionbar() {
        ShowInformation("Select a position to replace...");
        mReorderModeLastEditInfo = null;
        mReorderModeInProgressEditInfo = new EditInfo(EditAction.REPLACE, -1);
        ControlPanelActivity.inst.invalidateOptionsMenu();
    }

    /**
     * Starts a delete; the tapped item is deleted after confirmation.
     */
    public void deleteGridItemFromActionbar() {
        ShowInformation("Select a position to delete...");
        mReorderModeLastEditInfo = null;
        mReorderModeInProgressEditInfo = new EditInfo(EditAction.DELETE, -1);
        ControlPanelActivity.inst.invalidateOptionsMenu();
    }

    /**
     * Starts a move; the first tap picks the item, the second the destination.
     */
    public void moveGridItemFromActionbar() {
        ShowInformation("Select a position to move...");
        mReorderModeLastEditInfo = null;
        mReorderModeInProgressEditInfo = new EditInfo(EditAction.MOVE_STEP1, -1);
        ControlPanelActivity.inst.invalidateOptionsMenu();
    }

    /**
     * Position 0 holds the first call notification window placeholder and is refused, as are
     * positions past the end; a refused tap leaves the move waiting at step 1.
     */
    private void moveSelectorBegin(final int layoutPosition) {
        if (layoutPosition <= 0) return;
        if (layoutPosition >= mSelectorGridItemList.size()) return;
        // Only a move waiting for its first tap advances to step 2 with the tapped position as
        // source.
        if (mReorderModeInProgressEditInfo != null &&
            mReorderModeInProgressEditInfo.getEditAction() == EditAction.MOVE_STEP1) {
            mReorderModeInProgressEditInfo.setEditAction(EditAction.MOVE_STEP2);
            mReorderModeInProgressEditInfo.setSourceIndex(layoutPosition);
        }
        ControlPanelActivity.inst.invalidateOptionsMenu();
        ShowInformation("Select the new location...");
    }

    /**
     * Starts a swap; the first tap picks one item, the second the other.
     */
    public void swapGridItemFromActionbar() {
        ShowInformation("Select a position to swap...");
        mReorderModeLastEditInfo = null;
        mReorderModeInProgressEditInfo = new EditInfo(EditAction.SWAP_STEP1, -1);
        ControlPanelActivity.inst.invalidateOptionsMenu();
    }

    /**
     * Same rules as moveSelectorBegin, but the message and menu update only when the swap
     * advances.
     */
    private void swapSelectorBegin(final int layoutPosition) {
        mReorderModeLastEditInfo = null;
        if (layoutPosition <= 0) return;
        if (layoutPosition >= mSelectorGridItemList.size()) return;
        if (mReorderModeInProgressEditInfo != null &&
            mReorderModeInProgressEditInfo.getEditAction() == EditAction.SWAP_STEP1) {
            mReorderModeInProgressEditInfo.setEditAction(EditAction.SWAP_STEP2);
            mReorderModeInProgressEditInfo.setSourceIndex(layoutPosition);
            ControlPanelActivity.inst.invalidateOptionsMenu();
            ShowInformation("Select the position to swap with...");
        }
    }

    /**
     * Runs the tap for the edit in progress. ADD and REPLACE record the position and open the
     * add-selector screen. DELETE, the second move tap and the second swap tap show a please-wait
     * dialog and post the work, so the dialog can draw before the list is rebuilt. With no edit in
     * progress only the timeout is reset.
     */
    @Override
    public void onSelectGridItemAtLocation(final SelectorGridItem simpleSelectorGridItem) {
        if (mReorderModeInProgressEditInfo != null) {
            final Handler handler = new Handler();
            switch (mReorderModeInProgressEditInfo.getEditAction()) {
                case ADD: {
                    ClearInformation();
                    simpleSelectorGridItem.setHighlight(true);
                    final int index = ControlPanelFragment.mSelectorGridItemList.indexOf(simpleSelectorGridItem);
                    mReorderModeInProgressEditInfo = new EditInfo(EditAction.ADD, index);
                    this.addGridItemInProgress();
                    break;
                }
                case REPLACE: {
                    ClearInformation();
                    mReorderModeInProgressEditInfo = null;
                    simpleSelectorGridItem.setHighlight(true);
                    final int index = ControlPanelFragment.mSelectorGridItemList.indexOf(simpleSelectorGridItem);
                    // Replace keeps the index in both editIndex and sourceIndex, with the target
                    // left at -1.
                    mReorderModeInProgressEditInfo = new EditInfo(EditAction.REPLACE, index, -1);
                    this.addGridItemInProgress();
                    break;
                }
                case DELETE: {
                    simpleSelectorGridItem.setHighlight(true);
                    this.showProgressAlertDialog("Delete in progress");
                    final int index = ControlPanelFragment.mSelectorGridItemList.indexOf(simpleSelectorGridItem);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The delete is recorded for undo before the confirmation dialog
                            // opens.
                            mReorderModeLastEditInfo = new EditInfo(
                                EditAction.DELETE, index);
                            ControlPanelFragment.this.deleteGridItemAtIndex(index, true);
                            mReorderModeInProgressEditInfo = null;
                            ControlPanelFragment.this.ClearInformation();
                            ControlPanelFragment.this.dismissProgressAlertDialog();
                        }
                    });
                    break;
                }
                case MOVE_STEP1:
                    simpleSelectorGridItem.setHighlight(true);
                    this.moveSelectorBegin
                            (ControlPanelFragment.mSelectorGridItemList
                                .indexOf(simpleSelectorGridItem));
                    break;
                case MOVE_STEP2: {
                    simpleSelectorGridItem.setHighlight(true);
                    this.showProgressAlertDialog("Move in progress");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ControlPanelFragment.this
                                .setMoveGridItemTarget(simpleSelectorGridItem);
                            mReorderModeInProgressEditInfo = null;
                            ControlPanelFragment.this.dismissProgressAlertDialog();
                        }
                    });
                    break;
                }
                case SWAP_STEP1:
                    simpleSelectorGridItem.setHighlight(true);
                    this.swapSelectorBegin(ControlPanelFragment.mSelectorGridItemList
                        .indexOf(simpleSelectorGridItem));
                    break;
                case SWAP_STEP2: {
                    simpleSelectorGridItem.setHighlight(true);
                    this.showProgressAlertDialog("Swap in progress");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ControlPanelFragment.this
                                .setSwapGridItemTarget(simpleSelectorGridItem);
                            mReorderModeInProgressEditInfo = null;
                            ControlPanelFragment.this.dismissProgressAlertDialog();
                        }
                    });
                    break;
                }
            }
        }
        ControlPanelActivity.inst.ResetSpecialModeTimeoutTime();
    }

    /**
     * Taps outside the selectors: an add appends at the end, and a move with a chosen source moves
     * it to the end. Other edits ignore the tap.
     */
    @Override
    public void onScreenOutsideSelectorsTapped() {
        if (mReorderModeInProgressEditInfo != null) {
            switch (mReorderModeInProgressEditInfo.getEditAction()) {
                case ADD: {
                    // Index equal to the list size makes insertSelectorAtIndex append.
                    mReorderModeInProgressEditInfo = new EditInfo(EditAction.ADD, mSelectorGridItemList.size());
                    this.addGridItemInProgress();
                    ClearInformation();
                    ControlPanelActivity.inst.ResetSpecialModeTimeoutTime();
                    break;
                }
                case MOVE_STEP2: {
                    if (mReorderModeInProgressEditInfo.getSourceIndex() != -1) {
                        this.showProgressAlertDialog("Move in progress");
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                ControlPanelFragment.this.setMoveGridItemToEnd();
                                ControlPanelFragment.this.mReorderModeInProgressEditInfo = null;
                                ControlPanelFragment.this.dismissProgressAlertDialog();
                            }
                        });
                    }
                    ClearInformation();
                    ControlPanelActivity.inst.ResetSpecialModeTimeoutTime();
                    break;
                }
            }
        }
    }

    /**
     * Swaps the source and tapped descriptors, saves the list to the client's master list and
     * rebuilds. A SWAP edit is recorded for undo when no last edit is held; otherwise the last
     * edit is cleared.
     */
    private void setSwapGridItemTarget(final SelectorGridItem simpleSelectorGridItem) {
        final int sourceIndex = mReorderModeInProgressEditInfo.getSourceIndex();
        Log.v(LOG_TAG, "setMoveGridItemTarget: source index = " + sourceIndex);
        final int targetIndex = ControlPanelFragment.mSelectorGridItemList.indexOf(simpleSelectorGridItem);
        simpleSelectorGridItem.setHighlight(false);
        ControlPanelFragment.mSelectorGridItemList.get(sourceIndex).setHighlight(false);
        if (mReorderModeLastEditInfo == null) {
            mReorderModeLastEditInfo = new EditInfo(EditAction.SWAP, sourceIndex, targetIndex);
        } else {
            mReorderModeLastEditInfo = null;
        }
        // Swaps within the local list, which still holds the placeholders; setLocalSelectorList
        // then removes and re-adds them.
        final ClientSelectorDescriptor tempSelector = mLocalSelectorList.get(sourceIndex);
        mLocalSelectorList.set(sourceIndex, mLocalSelectorList.get(targetIndex));
        mLocalSelectorList.set(targetIndex, tempSelector);
        mClient.updateMasterSelectors(mLocalSelectorList);
        this.setLocalSelectorList(mLocalSelectorList);
        ClearInformation();
        mReorderModeInProgressEditInfo = null;
        mSelectorsChanged = true;
        ControlPanelActivity.inst.ResetSpecialModeTimeoutTime();
    }

    /**
     * Inserts the source descriptor before the target, then removes the original. Example: source
     * 2, target 5 ends with the item at 4; source 5, target 2 inserts at 2 and removes the shifted
     * original at 6.
     */
    private void setMoveGridItemTarget(final SelectorGridItem simpleSelectorGridItem) {
        final int sourceIndex = mReorderModeInProgressEditInfo.getSourceIndex();
        Log.v(LOG_TAG, "setMoveGridItemTarget: source index = " + sourceIndex);
        final SelectorGridItem sourceGridItem = ControlPanelFragment.mSelectorGridItemList.get(sourceIndex);
        final int targetIndex = ControlPanelFragment.mSelectorGridItemList.indexOf(simpleSelectorGridItem);
        simpleSelectorGridItem.setHighlight(false);
        sourceGridItem.setHighlight(false);
        if (mReorderModeLastEditInfo == null) {
            mReorderModeLastEditInfo = new EditInfo(EditAction.MOVE, sourceIndex, targetIndex);
        } else {
            mReorderModeLastEditInfo = null;
        }
        // When the source comes after the target, the insert shifts it one place right, hence
        // sourceIndex + 1.
        if (sourceIndex > targetIndex) {
            mLocalSelectorList.add(targetIndex, sourceGridItem.getSelectorDescriptor());
            mLocalSelectorList.remove(sourceIndex + 1);
        } else {
            mLocalSelectorList.add(targetIndex, sourceGridItem.getSelectorDescriptor());
            mLocalSelectorList.remove(sourceIndex);
        }
        mClient.updateMasterSelectors(mLocalSelectorList);
        this.setLocalSelectorList(mLocalSelectorList);
        ClearInformation();
        mReorderModeInProgressEditInfo = null;
        mSelectorsChanged = true;
        ControlPanelActivity.inst.ResetSpecialModeTimeoutTime();
    }

    /**
     * Moves the chosen item to the end of the list and records a MOVE2END edit for undo.
     */
    private void setMoveGridItemToEnd() {
        final int sourceIndex = mReorderModeInProgressEditInfo.getSourceIndex();
        final SelectorGridItem sourceGridItem = ControlPanelFragment.mSelectorGridItemList.get(sourceIndex);
        sourceGridItem.setHighlight(false);
        mReorderModeLastEditInfo = new EditInfo(EditAction.MOVE2END, sourceIndex);
        mLocalSelectorList.remove(sourceIndex);
        mLocalSelectorList.add(sourceGridItem.getSelectorDescriptor());
        mClient.updateMasterSelectors(mLocalSelectorList);
        this.setLocalSelectorList(mLocalSelectorList);
        mReorderModeInProgressEditInfo = null;
        mSelectorsChanged = true;
        ClearInformation();
        ControlPanelActivity.inst.ResetSpecialModeTimeoutTime();
    }

    /**
     * With confirmation, asks first: Yes deletes, No cancels the whole edit through
     * onNewSelectorCanceled. Without confirmation it deletes straight away. The timeout is reset
     * at once in both cases.
     */
    public void deleteGridItemAtIndex(final int index, final boolean confirmDelete) {
        if (confirmDelete) {
            final SelectorGridItem simpleSelectorGridItem = ControlPanelFragment.mSelectorGridItemList.get(index);
            new AlertDialog.Builder(this.getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Confirm Deletion")
                    .setMessage("Delete: " + simpleSelectorGridItem.getGridItemName() + "?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            ControlPanelFragment.this.deleteGridItemAtIndex(index);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            ControlPanelFragment.this.onNewSelectorCanceled();
                        }
                    }).show();
        } else {
            this.deleteGridItemAtIndex(index);
        }
        ControlPanelActivity.inst.ResetSpecialModeTimeoutTime();
    }

    /**
     * Deletes only when both lists have the same size and the item at index holds the same
     * descriptor object, so an index from a stale grid does nothing. The removed item is kept in
     * the paste buffer for undo.
     */
    private void deleteGridItemAtIndex(final int index) {
        final SelectorGridItem selectorGridItem = ControlPanelFragment.mSelectorGridItemList.get(index);
        if (ControlPanelFragment.mSelectorGridItemList.size() != mLocalSelectorList.size()) {
            return;
        }
        final ClientSelectorDescriptor selectorDescriptor = mLocalSelectorList.get(index);
        if (selectorGridItem.getSelectorDescriptor() == selectorDescriptor) {
            mReorderModeGridItemPasteBuffer = selectorGridItem;
            mLocalSelectorList.remove(index);
            ControlPanelFragment.mSelectorGridItemList.remove(index);
            Log.v(LOG_TAG, "onDeleteGridItem: found grid item at index = " + index);
            mClient.updateMasterSelectors(mLocalSelectorList);
            this.setLocalSelectorList(mLocalSelectorList);
            mSelectorsChanged = true;
            mReorderModeInProgressEditInfo = null;
        }
    }

    /**
     * Ends an undo: drops the record and the in-progress flag and refreshes the menu.
     */
    private void clearLastEditInfo() {
        mReorderModeLastEditInfo = null;
        mReorderModeUndoInProgress = false;
        ControlPanelActivity.inst.invalidateOptionsMenu();
    }

    /**
     * True only in reorder mode with an edit waiting for input.
     */
    public boolean isReorderModeOperationInProgress() {
        return ControlPanelFragment.mReorderMode
            && mReorderModeInProgressEditInfo != null;
    }

    /**
     * True while an undo is available.
     */
    public boolean isReorderModeOperationCompleted() {
        return mReorderModeLastEditInfo != null;
    }

    /**
     * Clears the in-progress edit in a post, after the current work has finished.
     */
    private void clearInProgressEditInfo() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mReorderModeInProgressEditInfo = null;
                ControlPanelActivity.inst.invalidateOptionsMenu();
            }
        });
    }

    /**
     * Not cancelable, so the user cannot interact until it is dismissed.
     */
    private void showProgressAlertDialog(final String operation) {
        this.mProgressAlertDialog = new AlertDialog.Builder(ControlPanelFragment.this
                .getActivity())
                        .setTitle("Please wait...")
                        .setMessage(operation).setCancelable(false)
                        .create();
        this.mProgressAlertDialog.show();
    }

    /**
     * Dismissal is posted so it runs after the work posted before it.
     */
    private void dismissProgressAlertDialog() {
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                ControlPanelFragment.this.mProgressAlertDialog.dismiss();
            }
        });
    }

    /**
     * Reverses the last edit. ADD deletes the added item after confirmation. REPLACE pastes the
     * displaced item back and removes the replacement. DELETE pastes the removed item back at its
     * index, or at the end if the index is now past the end. MOVE2END, MOVE and SWAP set up a new
     * move or swap back. The record is cleared at the end in any case, and a record with index -1
     * only clears state.
     */
    public void undoLastEdit() {
        if (mReorderModeLastEditInfo == null) {
            return;
        }
        if (mReorderModeLastEditInfo.getEditIndex() != -1) {
            final Handler handler = new Handler();
            // fix the instance field to local final so that we
            // can use the anonymous functions for the handler
            final EditInfo lastEdit = mReorderModeLastEditInfo;
            switch (mReorderModeLastEditInfo.getEditAction()) {
                case ADD: {
                    this.deleteGridItemAtIndex(mReorderModeLastEditInfo.editIndex, true);
                    mReorderModeGridItemPasteBuffer = null;
                    break;
                }
                case REPLACE: {
                    this.showProgressAlertDialog("Undoing replace");
                    mReorderModeUndoInProgress = true;
                    ControlPanelActivity.inst.invalidateOptionsMenu();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The paste puts the original back at the index and pushes the
                            // replacement to index + 1, which the next line removes.
                            ControlPanelFragment.this.pasteGridItemAtIndex(lastEdit
                                .getEditIndex());
                            mLocalSelectorList.remove(lastEdit.getEditIndex() + 1);
                            mClient.updateMasterSelectors(mLocalSelectorList);
                            mSelectorsChanged = true;
                            ControlPanelFragment.this.setLocalSelectorList(mLocalSelectorList);
                            ControlPanelFragment.this.clearLastEditInfo();
                            ControlPanelFragment.this.dismissProgressAlertDialog();
                        }
                    });
                    break;
                }
                case DELETE: {
                    this.showProgressAlertDialog("Undoing delete");
                    mReorderModeUndoInProgress = true;
                    ControlPanelActivity.inst.invalidateOptionsMenu();
                    // Index at or past the list end means the deleted item was last, so it is
                    // appended rather than inserted.
                    if (mReorderModeLastEditInfo.editIndex >= ControlPanelFragment.mSelectorGridItemList
                        .size()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ControlPanelFragment.this.pasteGridItemAtEnd();
                                ControlPanelFragment.this.clearLastEditInfo();
                                ControlPanelFragment.this.dismissProgressAlertDialog();
                            }
                        });
                        break;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ControlPanelFragment.this.pasteGridItemAtIndex(lastEdit.editIndex);
                            ControlPanelFragment.this.clearLastEditInfo();
                            ControlPanelFragment.this.dismissProgressAlertDialog();
                        }
                    });
                    break;
                }
                case MOVE2END: {
                    this.showProgressAlertDialog("Undoing move");
                    mReorderModeUndoInProgress = true;
                    ControlPanelActivity.inst.invalidateOptionsMenu();
                    // The moved item is now last; it goes back before the item now at its old
                    // position. Example: [CNW,A,B,C,D] with A moved to the end is [CNW,B,C,D,A];
                    // undo moves 4 before B at 1.
                    final int moveGridItemIndexToEnd = ControlPanelFragment.mSelectorGridItemList
                        .size() - 1;
                    mReorderModeInProgressEditInfo = new EditInfo(EditAction.MOVE, moveGridItemIndexToEnd, -1);
                    final SelectorGridItem targetGridItem = ControlPanelFragment.mSelectorGridItemList.
                        get(mReorderModeLastEditInfo.getEditIndex());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ControlPanelFragment.this.setMoveGridItemTarget(targetGridItem);
                            ControlPanelFragment.this.clearLastEditInfo();
                            ControlPanelFragment.this.dismissProgressAlertDialog();
                        }
                    });
                    break;
                }
                case MOVE: {
                    this.showProgressAlertDialog("Undoing move");
                    mReorderModeUndoInProgress = true;
                    ControlPanelActivity.inst.invalidateOptionsMenu();
                    // A MOVE that went from s to t left the item just before the old target. For s
                    // < t it now sits at t - 1, and the item that followed it is still at s. For s
                    // > t it sits at t, and the item that followed it is at s + 1. Example: s = 2,
                    // t = 5 becomes a move from 4 to before the item at 2; s = 5, t = 2 becomes a
                    // move from 2 to before the item at 6. When s was the last item, nothing
                    // follows it and the item is moved back to the end.
                    int gridItemIndexFrom = mReorderModeLastEditInfo.getSourceIndex();
                    // Starts from the recorded target, which the two-index constructor stored next
                    // to the source.
                    int gridItemIndexTo = mReorderModeLastEditInfo.getTargetIndex();
                    if (gridItemIndexFrom < gridItemIndexTo) {
                        --gridItemIndexTo;
                    } else {
                        ++gridItemIndexFrom;
                    }
                    mReorderModeInProgressEditInfo = new EditInfo(EditAction.MOVE, gridItemIndexTo, -1);
                    final SelectorGridItem targetGridItem = gridItemIndexFrom < ControlPanelFragment.mSelectorGridItemList.size()
                        ? ControlPanelFragment.mSelectorGridItemList.get(gridItemIndexFrom) : null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (targetGridItem != null) {
                                ControlPanelFragment.this.setMoveGridItemTarget(targetGridItem);
                            } else {
                                ControlPanelFragment.this.setMoveGridItemToEnd();
                            }
                            ControlPanelFragment.this.clearLastEditInfo();
                            ControlPanelFragment.this.dismissProgressAlertDialog();
                        }
                    });
                    break;
                }
                case SWAP: {
                    this.showProgressAlertDialog("Undoing swap");
                    mReorderModeUndoInProgress = true;
                    ControlPanelActivity.inst.invalidateOptionsMenu();
                    final int gridItemIndexFrom = mReorderModeLastEditInfo
                        .getSourceIndex();
                    int gridItemIndexTo = mReorderModeLastEditInfo
                        .getTargetIndex();
                    // The two-index constructor makes both source and edit index the old target,
                    // so the swap runs from the old target to the item now at the old source.
                    mReorderModeInProgressEditInfo = new EditInfo(EditInfo.EditAction.MOVE, gridItemIndexTo, -1);
                    final SelectorGridItem targetGridItem = ControlPanelFragment.mSelectorGridItemList.get(gridItemIndexFrom);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ControlPanelFragment.this.setSwapGridItemTarget(targetGridItem);
                            ControlPanelFragment.this.clearLastEditInfo();
                            ControlPanelFragment.this.dismissProgressAlertDialog();
                        }
                    });
                    break;
                }
            }
        }
        // Cleared here too, before the posted runnables run.
        mReorderModeLastEditInfo = null;
        ControlPanelActivity.inst.invalidateOptionsMenu();
    }

    /**
     * Puts the paste buffer back at index: a spacer becomes a new spacer, a selector a new
     * selector of the same label and type; other formatting items are not pasted. The buffer is
     * emptied afterwards.
     */
    private void pasteGridItemAtIndex(final int index) {
        if (mReorderModeGridItemPasteBuffer == null) return;
        final LabelInfo labelInfo = mReorderModeGridItemPasteBuffer.mLabelInfo;
        final SelectorType selectorType = mReorderModeGridItemPasteBuffer.getSelectorType();
        if (selectorType == SelectorType.FORMATTING_SELECTOR) {
            if (mReorderModeGridItemPasteBuffer.getFormattingSelectorType() == FormattingSelectorType.FORMATTING_SELECTOR_TYPE_SPACER)
                this.insertSpacerAtIndex(index, false);
        } else {
            this.insertSelectorAtIndex(index, labelInfo, selectorType, false);
        }
        ControlPanelActivity.inst.ResetSpecialModeTimeoutTime();
        mReorderModeGridItemPasteBuffer = null;
        ControlPanelActivity.inst.invalidateOptionsMenu();
    }

    /**
     * Same as pasteGridItemAtIndex but appends.
     */
    private void pasteGridItemAtEnd() {
        if (mReorderModeGridItemPasteBuffer == null)
            return;
        final LabelInfo labelInfo = mReorderModeGridItemPasteBuffer.mLabelInfo;
        final SelectorType selectorType = mReorderModeGridItemPasteBuffer.getSelectorType();
        if (selectorType == SelectorType.FORMATTING_SELECTOR) {
            if (mReorderModeGridItemPasteBuffer.getFormattingSelectorType() == FormattingSelectorType.FORMATTING_SELECTOR_TYPE_SPACER)
                this.addSpacerAtEnd();
        } else {
            this.addSelectorAtEnd(labelInfo, selectorType);
        }
        ControlPanelActivity.inst.ResetSpecialModeTimeoutTime();
        mReorderModeGridItemPasteBuffer = null;
        ControlPanelActivity.inst.invalidateOptionsMenu();
    }

    /**
     * Saves the current page for onResume, then opens the add-selector container in portrait or
     * the picker in landscape, replacing the activity container and adding to the back stack. The
     * mode timeout is stretched to 30000.
     */
    private void addGridItemInProgress() {
        mPageForNewSelector = mViewPager.getCurrentItem();
        Log.v(LOG_TAG, "addGridItemInProgress: saving page index = " + mPageForNewSelector);
        FragmentTransaction ft;
        if (this.mPortraitOrientation) {
            final AddSelectorContainerFragment addSelectorContainerFragment = new AddSelectorContainerFragment();
            this.mControlPanelListener
                    .onAddSelectorFragmentStarted(addSelectorContainerFragment);
            ft = this.getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.control_panel_activity_container,
                addSelectorContainerFragment, "TAG_AddSelectorContainerFragment");
        } else {
            ControlPanelFragment.mAddSelectorPickerFragment = new AddSelectorPickerFragment();
            this.mControlPanelListener
                    .onAddSelectorPickerStarted(ControlPanelFragment.mAddSelectorPickerFragment);
            ft = this.getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.control_panel_activity_container,
                ControlPanelFragment.mAddSelectorPickerFragment,
                "TAG_AddSelectorPickerFragment");
        }
        ft.addToBackStack(null);
        ft.commit();
        ControlPanelActivity.inst.invalidateOptionsMenu();
        ControlPanelActivity.inst.ResetSpecialModeTimeoutTime(30000);
    }

    /**
     * Builds a new descriptor for the label and type, latch-disabled for talk types when the
     * system option says so. An index past the end appends, a negative index adds nothing, and
     * otherwise it inserts at index after saving the displaced item for undo. Example: size 5,
     * index 5 appends; index 2 inserts and pushes the old item to 3, which replacing removes.
     */
    private void insertSelectorAtIndex(final int index, final LabelInfo labelInfo,
            final SelectorType selectorType, final boolean replacing) {
        final ClientSelectorDescriptor clientSelectorDescriptor = new ClientSelectorDescriptor();
        clientSelectorDescriptor.selectorType = selectorType;
        clientSelectorDescriptor.labelId = labelInfo.getLabelId();
        final boolean isLatchDisabledForAllTalk = mClient.getConfigurationData().getSystemOptions().getLatchDisableAllTalkSelectorAssignments();
        if ((clientSelectorDescriptor.selectorType == SelectorType.TALK ||
            clientSelectorDescriptor.selectorType == SelectorType.TALK_LISTEN) &&
            isLatchDisabledForAllTalk) {
            clientSelectorDescriptor.latchDisable = true;
        }
        // index + 1 > size means the index is at or past the end, so the new descriptor is
        // appended.
        if (index + 1 > mLocalSelectorList.size()) {
            mLocalSelectorList.add(clientSelectorDescriptor);
        } else if (index >= 0) {
            mReorderModeGridItemPasteBuffer = ControlPanelFragment.mSelectorGridItemList.get(index);
            ControlPanelFragment.mSelectorGridItemList.get(index).setHighlight(false);
            mLocalSelectorList.add(index, clientSelectorDescriptor);
        }
        if (replacing) {
            mLocalSelectorList.remove(index + 1);
        }
        mClient.updateMasterSelectors(mLocalSelectorList);
        this.setLocalSelectorList(mLocalSelectorList);
        mReorderModeInProgressEditInfo = null;
        mSelectorsChanged = true;
    }

    /**
     * Append-only form of insertSelectorAtIndex; it touches neither the paste buffer nor the
     * in-progress edit.
     */
    private void addSelectorAtEnd(final LabelInfo labelInfo,
        final SelectorType selectorType) {
        final ClientSelectorDescriptor clientSelectorDescriptor = new ClientSelectorDescriptor();
        clientSelectorDescriptor.selectorType = selectorType;
        clientSelectorDescriptor.labelId = labelInfo.getLabelId();
        final boolean isLatchDisabledForAllTalk = mClient.getConfigurationData().getSystemOptions().getLatchDisableAllTalkSelectorAssignments();
        if ((clientSelectorDescriptor.selectorType == SelectorType.TALK ||
            clientSelectorDescriptor.selectorType == SelectorType.TALK_LISTEN) &&
            isLatchDisabledForAllTalk) {
            clientSelectorDescriptor.latchDisable = true;
        }
        mLocalSelectorList.add(clientSelectorDescriptor);
        mClient.updateMasterSelectors(mLocalSelectorList);
        this.setLocalSelectorList(mLocalSelectorList);
        mSelectorsChanged = true;
    }

    /**
     * Handles a selector picked for an add or replace: the edit is recorded for undo, the
     * insertion is posted, and the picker references are cleared at once. Other in-progress edits
     * are ignored.
     */
    @Override
    public void onSelectorAdded(final LabelInfo labelInfo, final SelectorType selectorType) {
        if (mReorderModeInProgressEditInfo.getEditAction()
                .equals(EditInfo.EditAction.ADD)
                || mReorderModeInProgressEditInfo.getEditAction().equals(
                        EditInfo.EditAction.REPLACE)) {
            final int index = mReorderModeInProgressEditInfo.getEditIndex();
            final boolean replacing = mReorderModeInProgressEditInfo.getEditAction().equals(EditInfo.EditAction.REPLACE);
            Log.v(LOG_TAG, "onSelectorAdded: In Progress Index = " + index);
            mReorderModeLastEditInfo = new EditInfo(replacing ? EditInfo.EditAction.REPLACE : EditInfo.EditAction.ADD, index);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ControlPanelFragment.this
                        .insertSelectorAtIndex(index, labelInfo, selectorType, replacing);
                    mReorderModeInProgressEditInfo = null;
                    ControlPanelActivity.inst.invalidateOptionsMenu();
                }
            });
            ControlPanelFragment.mAddSelectorPickerFragment = null;
            this.mControlPanelListener.onAddSelectorPickerStarted(null);
            this.mControlPanelListener.onAddSelectorFragmentStarted(null);
            ControlPanelActivity.inst.ResetSpecialModeTimeoutTime();
        }
    }

    /**
     * Spacers use label -1 like the placeholders but have the spacer type, so
     * removeCNWsFromSelectorList keeps them. Index and replacing work as in insertSelectorAtIndex.
     */
    private void insertSpacerAtIndex(final int index, final boolean replacing) {
        final ClientSelectorDescriptor clientSelectorDescriptor = new ClientSelectorDescriptor();
        clientSelectorDescriptor.selectorType = SelectorType.FORMATTING_SELECTOR;
        clientSelectorDescriptor.formattingSelectorType = FormattingSelectorType.FORMATTING_SELECTOR_TYPE_SPACER;
        clientSelectorDescriptor.labelId = -1;
        mClient.getConfigurationData();
        if (index + 1 > mLocalSelectorList.size()) {
            mLocalSelectorList.add(clientSelectorDescriptor);
        } else if (index >= 0) {
            mReorderModeGridItemPasteBuffer = ControlPanelFragment.mSelectorGridItemList.get(index);
            ControlPanelFragment.mSelectorGridItemList.get(index).setHighlight(false);
            mLocalSelectorList.add(index, clientSelectorDescriptor);
        }
        if (replacing) {
            mLocalSelectorList.remove(index + 1);
        }
        mClient.updateMasterSelectors(mLocalSelectorList);
        this.setLocalSelectorList(mLocalSelectorList);
        this.clearInProgressEditInfo();
        mSelectorsChanged = true;
    }

    /**
     * Appends a spacer and saves the list; used when undoing a delete of the last spacer.
     */
    private void addSpacerAtEnd() {
        final ClientSelectorDescriptor clientSelectorDescriptor = new ClientSelectorDescriptor();
        clientSelectorDescriptor.selectorType = SelectorType.FORMATTING_SELECTOR;
        clientSelectorDescriptor.formattingSelectorType = FormattingSelectorType.FORMATTING_SELECTOR_TYPE_SPACER;
        clientSelectorDescriptor.labelId = -1;
        mClient.getConfigurationData();
        mLocalSelectorList.add(clientSelectorDescriptor);
        mClient.updateMasterSelectors(mLocalSelectorList);
        this.setLocalSelectorList(mLocalSelectorList);
        mSelectorsChanged = true;
    }

    /**
     * Spacer form of onSelectorAdded: the edit is recorded and the spacer insertion posted.
     */
    @Override
    public void onSpacerAdded() {
        if (mReorderModeInProgressEditInfo.getEditAction()
                .equals(EditInfo.EditAction.ADD)
                || mReorderModeInProgressEditInfo.getEditAction().equals(
                        EditInfo.EditAction.REPLACE)) {
            final int index = mReorderModeInProgressEditInfo.getEditIndex();
            final boolean replacing = mReorderModeInProgressEditInfo.getEditAction().equals(EditInfo.EditAction.REPLACE);
            Log.v(LOG_TAG, "onSpacerAdded: In Progress Index = " + index);
            mReorderModeLastEditInfo = new EditInfo(replacing ? EditInfo.EditAction.REPLACE : EditInfo.EditAction.ADD, index);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ControlPanelFragment.this.insertSpacerAtIndex(index, replacing);
                    mReorderModeInProgressEditInfo = null;
                    ControlPanelActivity.inst.invalidateOptionsMenu();
                }
            });
            ControlPanelFragment.mAddSelectorPickerFragment = null;
            this.mControlPanelListener.onAddSelectorPickerStarted(null);
            this.mControlPanelListener.onAddSelectorFragmentStarted(null);
            ControlPanelActivity.inst.ResetSpecialModeTimeoutTime();
        }
    }

    /**
     * Ends any add or edit: clears messages and both edit records, pops the landscape picker if
     * shown, tells the host both add screens are gone and removes all highlights.
     */
    @Override
    public void onNewSelectorCanceled() {
        ClearInformation();
        mReorderModeLastEditInfo = null;
        mReorderModeInProgressEditInfo = null;
        if (ControlPanelFragment.mAddSelectorPickerFragment != null) {
            this.getActivity().getSupportFragmentManager().popBackStack();
        }
        ControlPanelFragment.mAddSelectorPickerFragment = null;
        this.mControlPanelListener.onAddSelectorPickerStarted(null);
        this.mControlPanelListener.onAddSelectorFragmentStarted(null);
        for (final SelectorGridItem selectorGridItem : ControlPanelFragment.mSelectorGridItemList) {
            selectorGridItem.setHighlight(false);
        }
        ControlPanelActivity.inst.invalidateOptionsMenu();
    }

    /**
     * Gives the user 30000 more before the special mode times out.
     */
    @Override
    public void resetTimeout() {
        ControlPanelActivity.inst.ResetSpecialModeTimeoutTime(30000);
    }

    @Override
    public void saveLastLabelInfo(final LabelInfo selAssignmentLastLabelInfo) {
        mSelAssignmentLastLabelInfo = selAssignmentLastLabelInfo;
    }

    /**
     * Lets callers forget the saved assignment label.
     */
    public void clearLastLabelInfo() {
        mSelAssignmentLastLabelInfo = null;
    }

    @Override
    public LabelInfo getLastLabelInfo() {
        return mSelAssignmentLastLabelInfo;
    }

    @Override
    public LabelInfo getLastCNWLabelInfo() {
        return mLastCNWLabelInfo;
    }

    /**
     * Reads rows and columns from preferences and caps them to what fits, then divides the
     * leftover space evenly. Example: height 1000 px and 4 rows of 150 px give (1000 - 600) / 5 =
     * 80 px gaps and margins. With height 610 the gap is 2, under 5, so the margin becomes 2 × 3 =
     * 6 and the row gap 0.
     */
    private void updateRowColSettings(final boolean isPortrait) {
        // might need new rows/cols on orientation change
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mNumColumnsPerPage = settings.getInt(getResources().getString(R.string.pref_ui_columns),
                getResources().getInteger(R.integer.default_ui_columns));
        mNumRowsPerPage = settings.getInt(getResources().getString(R.string.pref_ui_rows),
                getResources().getInteger(R.integer.default_ui_rows));
        Log.v(LOG_TAG, "updateRowColSettins: Settings (cols,row): " +
            mNumColumnsPerPage + "," + mNumRowsPerPage);
        if (mNumRowsPerPage > mMaxRowsThatFit) {
            mNumRowsPerPage = mMaxRowsThatFit;
        }
        if (mNumColumnsPerPage > mMaxColumnsThatFit) {
            mNumColumnsPerPage = mMaxColumnsThatFit;
        }
        mVerticalSpaceBetweenSelectorsInPixels =
                (mViewHeightInPixels - (mNumRowsPerPage * mSelectorHeightInPixels)) / (mNumRowsPerPage + 1);
        mTopBottomMarginPixels = mVerticalSpaceBetweenSelectorsInPixels;
        if (mTopBottomMarginPixels < 5) {
            mTopBottomMarginPixels = mVerticalSpaceBetweenSelectorsInPixels * (mNumRowsPerPage - 1);
            mVerticalSpaceBetweenSelectorsInPixels = 0;
        }
        // Width 720 px with 3 columns of 200 px gives (720 - 600) / 4 = 30 px between columns and
        // at the sides.
        mHorizontalSpaceBetweenSelectorsInPixels =
                (mViewWidthInPixels - (mNumColumnsPerPage * mSelectorWidthInPixels)) / (mNumColumnsPerPage + 1);
        mSideMarginPixels = mHorizontalSpaceBetweenSelectorsInPixels;
    }

    /**
     * Used on the first resume and after each configuration change. On each layout pass with a
     * new, non-zero size it computes pixel sizes and page layout, re-places the placeholders,
     * builds a new adapter, attaches it and draws the dots, in that order.
     */
    protected void initViewDimensions(final View view) {
        // The listener removes itself once the view has a new size,
        // then builds the pager adapter.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Log.v(LOG_TAG, "ControlPanelFragment: view.getWidth() = " +
                    view.getWidth() + ", view.getHeight() = " + view.getHeight());
                ControlPanelFragment.this.mViewHeightInPixels = view.getHeight();
                ControlPanelFragment.this.mViewWidthInPixels = view.getWidth();
                // Zero sizes happen before the first measure; such passes leave the listener in
                // place to wait.
                if (ControlPanelFragment.this.mViewWidthInPixels > 0
                        && ControlPanelFragment.this.mViewHeightInPixels > 0
                        && ControlPanelFragment.this.mViewWidthInPixels != ControlPanelFragment.this.mLastViewWidthInPixels
                        && ControlPanelFragment.this.mViewHeightInPixels != ControlPanelFragment.this.mLastViewHeightInPixels) {
                    // Only the width is saved as the last size.
                    ControlPanelFragment.this.mLastViewWidthInPixels = ControlPanelFragment.this.mViewWidthInPixels;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    Log.v(LOG_TAG,
                        "(NetworkEvent for tracking) onGlobalLayout callback calling updateSelectorDimensionsInPixels");
                    // Pixel sizes and the fit counts must be known before updateRowColSettings
                    // caps the rows and columns.
                    updateSelectorDimensionsInPixels();
                    // The call notification windows are placed again for the page size that fits.
                    updateRowColSettings(mPortraitOrientation);
                    mLocalSelectorList = new CopyOnWriteArrayList<ClientSelectorDescriptor>(
                        addCNWsToSelectorList(removeCNWsFromSelectorList(mLocalSelectorList)));
                    // The constructor builds the grid items and pages right away from the list
                    // prepared above.
                    ControlPanelFragment.this.mSelectorPagerAdapter = new SelectorPagerAdapter(
                        ControlPanelFragment.this.getChildFragmentManager());
                    // Every notifyDataSetChanged on the adapter redraws the dots, so their number
                    // follows the page count.
                    mSelectorPagerAdapter.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            if (ControlPanelFragment.this != null) {
                                if (ControlPanelActivity.inst != null) {
                                    Log.v(
                                        LOG_TAG,
                                        "SelectorPagerAdapter Data Changed adding dots");
                                    ControlPanelFragment.this.addDots();
                                }
                            }
                        }
                    });
                    ControlPanelFragment.this.mViewPager.setAdapter(mSelectorPagerAdapter);
                    ControlPanelFragment.this.addDots();
                }
            }
        });
    }

    /**
     * onebig uses the full screen width for a square selector and fixes the fit at 1 by 1. Other
     * sizes convert dp to pixels and count how many fit the pager. Example: 160 dp at density 2
     * gives 320 px, and a 1080 px wide pager fits 3 columns.
     */
    private void updateSelectorDimensionsInPixels() {
        final DisplayMetrics displayMetrics = this.getActivity().getResources().getDisplayMetrics();
        if (mOneBig) {
            mSelectorWidthInPixels = displayMetrics.widthPixels;
            mSelectorHeightInPixels = mSelectorWidthInPixels;
            mMaxColumnsThatFit = 1;
            mMaxRowsThatFit = 1;
        } else {
            mSelectorWidthInPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                mSelectorWidthInDp, displayMetrics);
            mSelectorHeightInPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                mSelectorHeightInDp, displayMetrics);
            mMaxColumnsThatFit = calculateSelectorCount(mViewWidthInPixels,
                    mSelectorWidthInPixels, 0);
            mMaxRowsThatFit = calculateSelectorCount(mViewHeightInPixels,
                    mSelectorHeightInPixels, 0);
        }
        Log.v(LOG_TAG, "NetworkEvent Debug: mMaxColumnsThatFit = " +
            mMaxColumnsThatFit + " mMaxRowsThatFit = " +
            mMaxRowsThatFit);
    }

    /**
     * Returns (panel + margin) / (widget + margin), rounded down, or 1 when that divisor is 0.
     * Example: (1080 + 0) / 320 = 3.
     */
    private int calculateSelectorCount(final int panelDim, final int widgetDim,
            final int marginDim) {
        int count = 1;
        final int gridlockQuantum = widgetDim + marginDim;
        if (gridlockQuantum != 0) {
            count = (panelDim + marginDim) / gridlockQuantum;
        }
        return count;
    }

    /**
     * Records the new orientation and waits for a fresh layout pass, which rebuilds the adapter
     * for the new size.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPortraitOrientation = false;
            Log.v(LOG_TAG, "Debug: in landscape");

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mPortraitOrientation = true;
            Log.v(LOG_TAG, "Debug: in portrait");
        }
        initViewDimensions(mViewPager);
    }

    /**
     * Toggles the microphone. Turning off stops recording; turning on starts it only with an
     * active talk selector. The flag and image flip only when at least one talk selector is
     * active, so with none the flag keeps its value. Exceptions, such as a missing client, are
     * logged.
     */
    public void micOnClick() {
        Log.v(LOG_TAG, "micOnClick");
        Log.d(LOG_TAG, "micOnClick-mMicEnabledDefault:" + mMicEnabledDefault);

        try {
            int iActiveSelectors = (Integer) mClient.getClientData(
                    ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null);
            if (mMicEnabledDefault)       // was TRUE now turning microphone OFF
            {
                if (Login.networkEventHandler.isRecording() == true) {
                    Login.networkEventHandler.setRecording(false);
                    ControlPanelActivity.inst.SetActionBarBackground();
                }
            } else                      // was FALSE now turning microphone ON
            {
                if (iActiveSelectors > 0) {
                    if (Login.networkEventHandler.isRecording() == false) {
                        Login.networkEventHandler.setRecording(true);
                        ControlPanelActivity.inst.SetActionBarBackground();
                    }
                }
            }

            if (iActiveSelectors <= 0) return;

            mMicEnabledDefault = !mMicEnabledDefault;
            this.setMicrophoneImage(mMicEnabledDefault, true);

        } catch (Exception e) {
            Log.e(LOG_TAG, "micOnClick *** " + e.getMessage());
        }
    }

    /**
     * Push-to-talk press: starts recording only with an active talk selector, but marks the mic on
     * in any case.
     */
    public void micOnClickDown() {
        try {
            int iActiveSelectors = (Integer) mClient.getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null);
            if (iActiveSelectors > 0 && Login.networkEventHandler.isRecording() == false) {
                Login.networkEventHandler.setRecording(true);
                ControlPanelActivity.inst.setActionbarState(1);
            }
            mMicEnabledDefault = true;
            this.setMicrophoneImage(mMicEnabledDefault, true);
        } catch (final Exception e) {
            Log.e(LOG_TAG, "micOnClickDown:" + e.getMessage());
        }
    }

    /**
     * Push-to-talk release: stops recording if the mic was on and recording, then marks it off.
     */
    public void micOnClickUp() {
        try {
            if (mMicEnabledDefault == true && Login.networkEventHandler.isRecording() == true) {
                Login.networkEventHandler.setRecording(false);
                ControlPanelActivity.inst.setActionbarState(0);
            }
            mMicEnabledDefault = false;
            this.setMicrophoneImage(mMicEnabledDefault, true);
        } catch (final Exception e) {
            Log.e(LOG_TAG, "micOnClickUp:" + e.getMessage());
        }
    }

    /**
     * The handler is created first because the thread posts to it.
     */
    private void startSelMonThread() {
        if(mHandler==null) mHandler=new Handler();
        mSelMonThread = new SelMonThread(true);
        mSelMonThread.start();
    }

    /**
     * Ends the running monitor loop through its flag.
     */
    private void stopSelMonThread() {
        mSelMonThread.stopThread();
    }

    public Integer convertShortToInteger(short labelID) {
        return (Integer.valueOf(labelID));
    }

    /**
     * Empty string when the client has no label info for the id.
     */
    public String getSelectorName(short labelID) {
        LabelInfo labelinfo = mClient.getLabelInfo(labelID);

        String selectorname = "";
        if(labelinfo != null)
            selectorname = labelinfo.getSelectorName();
        return (selectorname);
    }

    /**
     * Walks the whole list, so with duplicates the last match is returned; null when none matches.
     * -1 matches placeholders and spacers.
     */
    public ClientSelectorDescriptor getSelectorWithLabelID(short labelID) {
        ClientSelectorDescriptor selectorDescriptor = null;
        Iterator<ClientSelectorDescriptor> iterator = mLocalSelectorList.iterator();
        while (iterator.hasNext()) {
            ClientSelectorDescriptor sel = iterator.next();
            if(sel.labelId == labelID)
                selectorDescriptor = sel;
        }
        return (selectorDescriptor);
    }

    /**
     * Ids of enabled selectors whose labels are SIP registered or direct IP trunks, in list order;
     * a label on several selectors is listed more than once.
     */
    public List<Integer> getListOfSipSelectors() {
        List<Integer> listOfLabelID = new ArrayList<Integer>();
        Iterator<ClientSelectorDescriptor> iterator = mLocalSelectorList.iterator();

        while (iterator.hasNext()) {
            ClientSelectorDescriptor sel = iterator.next();
            if (sel.isEnabled()) {
                LabelInfo labelInfo = mClient.getLabelInfo(sel.labelId);
                if (labelInfo != null) {
                    LabelType labelType = labelInfo.getLabelType();
                    switch (labelType) {
                        case SIP_REGISTERED_TRUNK:
                        case SIP_DIRECT_IP_TRUNK:
                            listOfLabelID.add(this.convertShortToInteger(sel.labelId));
                            Log.v(LOG_TAG,"getListOfSipSelectors: found SIP selector with labelID:" + sel.labelId);
                        break;
                    }
                }
            }
        }
        return (listOfLabelID);
    }

    /**
     * Sends a disconnect request for the label; false only without a client.
     */
    public boolean sendFinishDialPadInfo(short labelID) {
        if (mClient == null) return (false);

        Log.v(LOG_TAG,"DIALPHONE: sendFinishDialPadInfo labelID: " + labelID);

        DialDisconnRequest dialDisconn = new DialDisconnRequest(labelID);
        final HashMap<String, Object> clientAction = new HashMap<String, Object>(1);
        clientAction.put("dialDisconnRequest", dialDisconn);
        mClient.doClientAction(ClientMessageType.LABEL_DISCONNECT_REQUEST, clientAction);

        return (true);
    }

    /**
     * Makes sure talk and listen are on, updating the tallies and recording, sends both states,
     * refreshes the item and then sends the dial sequence. False without a client or a local
     * selector for the label.
     */
    public boolean sendDialPadInfo(short labelID, String dialpad) {
        if (mClient == null) return (false);

        ClientSelectorDescriptor selectorDescriptor = this.getSelectorWithLabelID(labelID);

        if(selectorDescriptor==null)
            return (false);

        // turn TX selector On
        if(!selectorDescriptor.isTxOn())
        {
            selectorDescriptor.setTxOn(true);
            this.onGridItemTalkOn(1, selectorDescriptor);
        }

        // turn RX selector On
        if(!selectorDescriptor.isRxOn())
        {
            selectorDescriptor.setRxOn(true);
            this.onGridItemListenOn(1);
        }

        // update the TX thread
        this.onGridItemUpdateAudioTx();

        // send selector state TX
        this.desksetSendSelectorState(selectorDescriptor, true);

        // send selector state RX
        this.desksetSendSelectorState(selectorDescriptor, false);

        // update the gui of the selector ID
        this.onRequestSelectorGridItemUpdate(labelID);

        new DialSequenceRequest((short) 12345, dialpad);

        DialSequenceRequest dialSequence = new DialSequenceRequest(labelID, dialpad);

        final HashMap<String, Object> clientAction = new HashMap<String, Object>(1);
        clientAction.put("dialSequenceRequest", dialSequence);
        mClient.doClientAction(ClientMessageType.ACTION_DIALSEQUENCE_REQUEST, clientAction);

        return (true);
    }

    /**
     * Turns talk off if on, with tally, recording and TX state updates, then refreshes the item;
     * listen is left as it is.
     */
    public boolean releaseSelector(short labelID) {
        if (mClient == null) return (false);

        ClientSelectorDescriptor selectorDescriptor = this.getSelectorWithLabelID((labelID));
        Log.v(LOG_TAG, "releaseSelector: labelID: " + selectorDescriptor.labelId);
        // if TX selector On then turn Off
        if(selectorDescriptor.isTxOn()) {
            selectorDescriptor.setTxOn(false);
            this.onGridItemTalkOn(-1, selectorDescriptor);

            // update the TX thread
            this.onGridItemUpdateAudioTx();

            // send selector state TX
            this.desksetSendSelectorState(selectorDescriptor, true);
        }

        // update the gui of the selector ID
        this.onRequestSelectorGridItemUpdate(labelID);

        return (true);
    }

    /**
     * Turns talk and listen on as needed, then sends both states and refreshes the item; false
     * without a client or selector.
     */
    public boolean activateSelector(short labelID) {
        if (mClient == null) return (false);

        ClientSelectorDescriptor selectorDescriptor = this.getSelectorWithLabelID((labelID));
        if(selectorDescriptor == null)
            return (false);

        // turn TX selector On
        if(!selectorDescriptor.isTxOn()) {
            selectorDescriptor.setTxOn(true);
            this.onGridItemTalkOn(1, selectorDescriptor);
        }

        // turn RX selector On
        if(!selectorDescriptor.isRxOn()) {
            selectorDescriptor.setRxOn(true);
            this.onGridItemListenOn(1);
        }

        // update the TX thread
        this.onGridItemUpdateAudioTx();

        // send selector state TX
        this.desksetSendSelectorState(selectorDescriptor, true);

        // send selector state RX
        this.desksetSendSelectorState(selectorDescriptor, false);

        // update the gui of the selector ID
        this.onRequestSelectorGridItemUpdate(labelID);

        return (true);
    }

    /**
     * Listen-only form: turns listen on if needed, sends the RX state and refreshes.
     */
    public boolean activateSelectorRX(short labelID) {
        if (mClient == null) return (false);

        ClientSelectorDescriptor selectorDescriptor = this.getSelectorWithLabelID((labelID));
        if(selectorDescriptor == null)
            return (false);

        // turn RX selector On
        if(!selectorDescriptor.isRxOn()) {
            selectorDescriptor.setRxOn(true);
            this.onGridItemListenOn(1);
        }

        // send selector state RX
        this.desksetSendSelectorState(selectorDescriptor, false);

        // update the gui of the selector ID
        this.onRequestSelectorGridItemUpdate(labelID);
        return (true);
    }

    /**
     * Talk-only form: turns talk on if needed, updates recording, sends the TX state and
     * refreshes.
     */
    public boolean activateSelectorTX(short labelID) {
        if (mClient == null) return (false);

        ClientSelectorDescriptor selectorDescriptor = this.getSelectorWithLabelID((labelID));
        if(selectorDescriptor == null)
            return (false);

        // turn TX selector On
        if (!selectorDescriptor.isTxOn()) {
            selectorDescriptor.setTxOn(true);
            this.onGridItemTalkOn(1, selectorDescriptor);
        }

        // update the TX thread
        this.onGridItemUpdateAudioTx();

        // send selector state TX
        this.desksetSendSelectorState(selectorDescriptor, true);

        // update the gui of the selector ID
        this.onRequestSelectorGridItemUpdate(labelID);

        return (true);
    }

    /**
     * Turns listen off, takes 1 from the listen tally, sends the RX state and refreshes.
     */
    public boolean releaseSelectorRX(short labelID) {

        if (mClient == null) return (false);

        ClientSelectorDescriptor selectorDescriptor = this.getSelectorWithLabelID((labelID));
        Log.v(LOG_TAG, "releaseSelectorRX: labelID: " + selectorDescriptor.labelId);
        // turn RX selector Off
        selectorDescriptor.setRxOn(false);
        this.onGridItemListenOn(-1);

        // send selector state RX
        this.desksetSendSelectorState(selectorDescriptor, false);

        // update the gui of the selector ID
        this.onRequestSelectorGridItemUpdate(labelID);

        return (true);
    }

    /**
     * Turns talk off only if on; refreshes the item either way. False without a client or
     * selector.
     */
    public boolean releaseSelectorTX(short labelID) {
        if (mClient == null) return (false);

        ClientSelectorDescriptor selectorDescriptor = this.getSelectorWithLabelID((labelID));
        if(selectorDescriptor == null)
            return (false);

        Log.v(LOG_TAG, "releaseSelectorTX: labelID: " + selectorDescriptor.labelId);
        // if TX selector On then turn Off
        if(selectorDescriptor.isTxOn()) {
            selectorDescriptor.setTxOn(false);
            this.onGridItemTalkOn(-1, selectorDescriptor);

            // update the TX thread
            this.onGridItemUpdateAudioTx();

            // send selector state TX
            this.desksetSendSelectorState(selectorDescriptor, true);
        }

        // update the gui of the selector ID
        this.onRequestSelectorGridItemUpdate(labelID);

        return (true);
    }

    /**
     * Toggles talk on the current call notification's selector. An active notification flag is
     * cleared first if talk is already on, and the new talk state is recorded as the user's
     * choice. The state goes through onGridItemSendSelectorState so a dial pad call can be hung
     * up.
     */
    private void toggleCNWSelector() {
        CallNotificationItem notificationItem = mCallNotificationManager.getCurrentCallNotificationItem();
        if (notificationItem != null) {
            ClientSelectorDescriptor selectorDescriptor = notificationItem.getSelectorDescriptor();

            // Turn off CNW in case of incoming call...
            if(selectorDescriptor.isTxOn()) {
                if (selectorDescriptor.isCallNotificationActive()) {
                    selectorDescriptor.setCallNotificationActive(false);
                }
            }

            // toggle the TX state
            selectorDescriptor.flipTxState();
            notificationItem.setUserActivationState(selectorDescriptor.isTxOn());

            // +1 when talk went on, -1 when it went off.
            int iCount = (selectorDescriptor.isTxOn()) ? 1 : -1;
            onGridItemTalkOn(iCount, selectorDescriptor);

            // update the TX thread
            this.onGridItemUpdateAudioTx();

            // send selector state TX (via onGridItemSendSelectorState because of Deskset Sip exceptions)
            this.onGridItemSendSelectorState(selectorDescriptor, true);

            // update the gui of the selector ID
            this.onRequestSelectorGridItemUpdate(notificationItem.getSelectorDescriptor().labelId);
        }
    }

    /**
     * Receives speakerphone state messages from the broadcast receiver; a weak reference lets the
     * fragment be collected while messages are pending.
     */
    private static class BroadcastRecieverHandler extends Handler {
        private final WeakReference<ControlPanelFragment> mFragment;

        public BroadcastRecieverHandler(final ControlPanelFragment frag) {
            mFragment = new WeakReference<ControlPanelFragment>(frag);
        }

        @Override
        public void handleMessage(final Message msg) {
            final ControlPanelFragment frag = mFragment.get();
            if (frag != null) {
                frag.mSpeakerPhoneOn = msg.getData().getBoolean("SPEAKERPHONE_STATE");
            }
        }
    }

    /**
     * Runs 20 s after the last dismiss press without a new call notification: stops browsing saved
     * calls and refreshes the call notification window items.
     */
    public static class BrowseCNWRunnable implements Runnable{
        private WeakReference<ControlPanelFragment> fragmentRef;

        public BrowseCNWRunnable(ControlPanelFragment fragmentInstance) {
            fragmentRef = new WeakReference<ControlPanelFragment>(fragmentInstance);
        }

        @Override
        public void run() {
            ControlPanelFragment fragment = fragmentRef.get();
            if (fragment.mCallNotificationManager != null) {
                Log.v(LOG_TAG, "Browsing Saved Calls timer EXPIRED...");
                fragment.mCallNotificationManager.stopBrowsing();
                fragment.onRequestSelectorGridItemUpdate((short) -1);
            }
        }
    }

    /**
     * Every 60 s checks saved calls for expiry and refreshes the menu, then reposts itself whether
     * or not a manager exists; onDestroy removes it.
     */
    public static class SavedCallsExpirationRunnable implements Runnable{
        private WeakReference<ControlPanelFragment> fragmentRef;

        public SavedCallsExpirationRunnable(ControlPanelFragment fragmentInstance) {
            fragmentRef = new WeakReference<ControlPanelFragment>(fragmentInstance);
        }

        @Override
        public void run() {
            ControlPanelFragment fragment = fragmentRef.get();
            if (fragment.mCallNotificationManager != null) {
                fragment.mCallNotificationManager.checkForExpiredSavedCall();

                // This will refresh the menu...
                if (ControlPanelActivity.inst != null) {
                    ControlPanelActivity.inst.invalidateOptionsMenu();
                }
            }
            fragment.SavedCallsExpirationHandler.postDelayed(fragment.mSavedCallsExpirationRunnable, SAVED_CALLS_EXPIRATION_POLLING_IN_MS);
        }
    }

}
