/*
 * Guides the user through four linked lists (system, label category, label, selector type) and
 * hands the chosen label and selector type to the control panel fragment through
 * PickerNewSelectorListener, then pops itself off the back stack. Each choice fills the next list
 * and clears the lists after it. Labels are not built locally: a filtered request goes to the
 * server, a progress dialog stays up, and the list is filled when updateDataLabelList runs. A
 * preselected label (the last used one, or the last CNW one) drives the lists through simulated
 * clicks, and executedOnce stops that replay once the label level is reached.
 */
package com.lorlelio.vcom.android.controlpanel.selectormodification;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlelio.vcom.android.Login;
import com.lorlelio.vcom.android.NetworkEventHandler;
import com.lorlelio.vcom.android.R;
import com.lorlelio.vcom.android.controlpanel.ControlPanelFragment;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.system.SystemInfo;
import com.lorvidex.vcom.library.types.LorlelioMessages;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.lorvidex.vcom.library.types.LabelInfo.LabelCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public class AddSelectorPickerFragment<T> extends Fragment {

    public static final String FRAGMENT_TAG = "TAG_AddSelectorPickerFragment";
    private static final String LOG_TAG = "AddSelectorPicker";

    private static boolean mReplace = false;

    private View mSelectorPickerView;

    private List<SystemInfo> mSystemInfoList = null;
    private SystemInfo mSystemInfo = null;
    private ListView mSystemListView = null;
    private ArrayAdapter<SystemInfo> mSystemArrayAdapter = null;

    private ListView mCategoryListView = null;
    private LabelCategory mLabelCategory;

    private List<LabelInfo> mLabelInfoList = null;
    private LabelInfo mLabelInfo = null;
    private ListView mLabelListView = null;
    private ArrayAdapter<LabelInfo> mLabelArrayAdapter = null;
    /**
     * Label whose system, category and label id the lists jump to by simulated clicks; it starts
     * as the listener's last label and the CNW shortcut replaces it.
     */
    private LabelInfo mPreselectLabelInfo = null;

    private ListView mSelectorTypeListView = null;
    private ArrayAdapter<SelectorType> mSelectorTypeArrayAdapter = null;
    private PickerNewSelectorListener mNewSelectorListener;

    /**
     * Becomes true once the preselected label has been clicked at label level, so later manual
     * system or category choices do not replay the preselection.
     */
    private boolean executedOnce = false;

    /**
     * Static, so the dismiss runnable and onStop reach whichever dialog was shown last; each show
     * replaces the reference.
     */
    private static AlertDialog mProgressAlertDialog;

    /**
     * Implemented by the fragment found under ControlPanelFragment.KEY_FRAGMENT_CONTROL_PANEL;
     * every list click calls resetTimeout, and the label click stores its label through
     * saveLastLabelInfo so the next picker can preselect it.
     */
    public interface PickerNewSelectorListener {
        void onSelectorAdded(LabelInfo labelInfo, SelectorType selectorType);
        void onSpacerAdded();
        void resetTimeout();
        void saveLastLabelInfo(LabelInfo labelInfo);
        LabelInfo getLastLabelInfo();
        LabelInfo getLastCNWLabelInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // register to receive network data updates
        NetworkEventHandler.registerAddSelectorPickerFragment(this);

        // The control panel fragment must already be in the fragment manager under this tag and
        // must implement PickerNewSelectorListener; the cast and the getLastLabelInfo call below
        // depend on it.
        mNewSelectorListener = (PickerNewSelectorListener) getFragmentManager().findFragmentByTag(ControlPanelFragment.KEY_FRAGMENT_CONTROL_PANEL);

        mSelectorPickerView = inflater.inflate(R.layout.add_selector_picker, container, false);

        // Get the last label info
        mPreselectLabelInfo = mNewSelectorListener.getLastLabelInfo();

        // setup the shortcuts buttons
        setupShortcuts();

        // setup the System list view
        setupSystemListView();

        return mSelectorPickerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop de-registers, so a return without a new view registers again here.
        NetworkEventHandler.registerAddSelectorPickerFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {

        // de-register to receive network data updates
        NetworkEventHandler.registerAddSelectorPickerFragment(null);

        // The dismiss is posted, so a dialog still open when the picker leaves (after a
        // popBackStack) closes after onStop returns.
        if (mProgressAlertDialog != null) {
            dismissProgressAlertDialog();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The dialog cannot be cancelled by the user; it closes only through
     * dismissProgressAlertDialog or onStop.
     */
    private void showProgressAlertDialog(String message) {

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity())
                .setTitle("Please wait...")
                .setMessage(message)
                .setCancelable(false);

        mProgressAlertDialog = builder.create();
        mProgressAlertDialog.show();
    }

    private void dismissProgressAlertDialog() {

        // The Handler uses the current thread's Looper, so the dismiss runs after the current
        // message finishes. Clearing the field lets onStop's null check skip a second dismiss.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                // Dismiss the dialog
                mProgressAlertDialog.dismiss();
                mProgressAlertDialog = null;
            }
        });

    }

    private void setupShortcuts() {

        // setup the spacer shortcuts button
        ((TextView) mSelectorPickerView.findViewById(R.id.spacer_shortcut)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // This dialog is not dismissed here; it stays up until onStop runs after the
                    // back stack pop below.
                    showProgressAlertDialog("Updating");

                    // Run this on the UI thread
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {

                            // Posting lets the dialog appear before the spacer is added, then the
                            // picker removes itself.
                            mNewSelectorListener.onSpacerAdded();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    });
                }
            }
        );

        TextView cnwButton = (TextView) mSelectorPickerView.findViewById(R.id.cnw_shortcut);
        // The shortcut is usable only when the listener holds a CNW label to preselect.
        cnwButton.setEnabled(mNewSelectorListener.getLastCNWLabelInfo() != null);
        cnwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPreselectLabelInfo = mNewSelectorListener.getLastCNWLabelInfo();
                // Cleared so the new preselection replays all the way down to the label list, then
                // the lists are rebuilt from the system level.
                executedOnce = false;
                setupSystemListView();
            }
        });
    }

    private void setupSystemListView() {

        mSystemListView = (ListView) mSelectorPickerView.findViewById(R.id.system_list);

        // Adapter rows are filled in this list's order, which findItemPositionBySystemIndex relies
        // on to turn a system index into a row position.
        mSystemInfoList = Login.getAndroidClient().getConfigurationData().getSystemList().getListSystemInfo();

        mSystemArrayAdapter = new ArrayAdapter<SystemInfo>(getContext(),
            R.layout.simple_list_item_checked_custom) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // ArrayAdapter shows each item's toString() text; only the gravity is changed
                    // here.
                    TextView tv = (TextView) super.getView(position, convertView, parent);
                    tv.setGravity(Gravity.CENTER);

                    return tv;
                }
            };

        mSystemListView.setAdapter(mSystemArrayAdapter);

        initializeSystemListView();
    }

    private void initializeSystemListView() {

        // A new system list makes every later choice stale, so the category, label and type lists
        // are emptied.
        if (mCategoryListView != null) {
            mCategoryListView.setAdapter(null);
        }

        if (mLabelListView != null) {
            mLabelListView.setAdapter(null);
        }

        if (mSelectorTypeListView != null) {
            mSelectorTypeListView.setAdapter(null);
        }

        mSystemArrayAdapter.clear();
        mSystemArrayAdapter.addAll(mSystemInfoList);

        mSystemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // During a simulated click this view is a fresh row from getView, not one shown on
                // screen.
                view.setSelected(true);
                mSystemListView.setItemChecked(position, true);

                // Reset the activity timeout
                mNewSelectorListener.resetTimeout();

                mSystemInfo = mSystemArrayAdapter.getItem(position);
                setupCategoryListView(mSystemInfo);
            }
        });

        // Match the detection to the previously selected label
        int positionValue = -1;
        // With a preselected label its system is chosen; otherwise, with at most one system, the
        // first row is chosen automatically.
        if(mPreselectLabelInfo != null) {
            positionValue = findItemPositionBySystemIndex(mPreselectLabelInfo.getSystemIndex());
            Log.v(LOG_TAG, "PRESELECT SYSTEM NAME: " + searchForSystemByIndex(mPreselectLabelInfo.getSystemIndex()) + " AT POSITION=" + positionValue);
        }
        else if (Login.getAndroidClient().getConfigurationData().getSystemList().numberOfSystems <= 1){
            positionValue = 0;
        }

        if(positionValue >= 0) {
            // performItemClick runs the listener set just above, which is why the listener is set
            // before this step; the chosen system then cascades into the category list.
            mSystemListView.performItemClick(mSystemListView.getAdapter().getView(positionValue, null, null), positionValue, mSystemListView.getAdapter().getItemId(positionValue));
            mSystemListView.setSelection(positionValue);
        }
    }
    /**
     * Linear scan returning the first row whose system index matches, or -1. Example: systems with
     * indices 3 and 7 give 1 for index 7 and -1 for index 5.
     */
    private int findItemPositionBySystemIndex(int index) {
        int itemPositionIndex = 0;
        for(SystemInfo tempInfo : mSystemInfoList) {
            if(index == tempInfo.getSettings().getSystemIndex()) {
                return itemPositionIndex;
            }
            else {
                itemPositionIndex++;
            }
        }
        return -1;
    }
    private void setupCategoryListView(SystemInfo systemInfo) {

        // A new system clears the label and type lists; the category list is refilled below.
        if (mLabelListView != null) {
            mLabelListView.setAdapter(null);
        }

        if (mSelectorTypeListView != null) {
            mSelectorTypeListView.setAdapter(null);
        }

        mCategoryListView = (ListView) mSelectorPickerView.findViewById(R.id.category_list);

        // Each system type shows its own contiguous range of category enum values; EnumSet.range
        // includes both ends, in declaration order.
        switch (systemInfo.getSettings().getSystemType()) {
            case DELEC: {
                EnumSet enumSetDelec = EnumSet.range(
                    LabelInfo.DelecLabelCategory.DELEC_CHANNEL_0,
                    LabelInfo.DelecLabelCategory.DELEC_CHANNEL_63);

                List<LabelCategory> delecLabelCategoryList = new ArrayList<LabelCategory>(enumSetDelec);

                final ArrayAdapter<LabelCategory> categoryItemArrayAdapterDelec = new ArrayAdapter<LabelCategory>(getContext(),
                    android.R.layout.simple_list_item_checked) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {

                            TextView tv =  (TextView) super.getView(position, convertView, parent);
                            tv.setGravity(Gravity.CENTER);
                            return tv;
                        }
                    };

                mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Reset the activity timeout
                        mNewSelectorListener.resetTimeout();

                        mLabelCategory = categoryItemArrayAdapterDelec.getItem(position);
                        mCategoryListView.setItemChecked(position, true);
                        setupLabelListView(mLabelCategory);
                    }
                });

                // The adapter is attached first and then filled, so addAll refreshes the attached
                // list.
                mCategoryListView.setAdapter(categoryItemArrayAdapterDelec);
                categoryItemArrayAdapterDelec.clear();
                categoryItemArrayAdapterDelec.addAll(delecLabelCategoryList);
            } break;
            case RTS: {
                EnumSet enumSetTelex = EnumSet.range(
                                              LabelInfo.TelexLabelCategory.TELEX_PORT,
                                              LabelInfo.TelexLabelCategory.TELEX_IFB_SPECIAL_LISTS);

                List<LabelCategory> telexLabelCategoryList = new ArrayList<LabelCategory>(enumSetTelex);

                final ArrayAdapter<LabelCategory> categoryItemArrayAdapterTelex = new ArrayAdapter<LabelCategory>(getContext(),
                    android.R.layout.simple_list_item_checked) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {

                            TextView tv = (TextView) super.getView(position, convertView, parent);
                            tv.setGravity(Gravity.CENTER);
                            return tv;
                        }
                    };

                mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Reset the activity timeout
                        mNewSelectorListener.resetTimeout();

                        mLabelCategory = categoryItemArrayAdapterTelex.getItem(position);
                        mCategoryListView.setItemChecked(position, true);
                        setupLabelListView(mLabelCategory);
                    }
                });

                mCategoryListView.setAdapter(categoryItemArrayAdapterTelex);
                categoryItemArrayAdapterTelex.clear();
                categoryItemArrayAdapterTelex.addAll(telexLabelCategoryList);
             } break;
             case LORLELIO: {

                EnumSet enumSetVcom = EnumSet.range(
                                              LabelInfo.VcomLabelCategory.VCOM_CLIENT,
                                              LabelInfo.VcomLabelCategory.VCOM_FIXED_GROUP);

                 List<LabelCategory> vcomLabelCategoryList = new ArrayList<LabelCategory>(enumSetVcom);

                 final ArrayAdapter<LabelCategory> categoryItemArrayAdapterVcom = new ArrayAdapter<LabelCategory>(getContext(),
                    android.R.layout.simple_list_item_checked) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {

                            TextView tv = (TextView) super.getView(position, convertView, parent);
                            tv.setGravity(Gravity.CENTER);
                            return tv;
                        }
                    };

                mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Reset the activity timeout
                        mNewSelectorListener.resetTimeout();

                        mLabelCategory = categoryItemArrayAdapterVcom.getItem(position);
                        mCategoryListView.setItemChecked(position, true);
                        setupLabelListView(mLabelCategory);
                    }
                });

                mCategoryListView.setAdapter(categoryItemArrayAdapterVcom);
                categoryItemArrayAdapterVcom.clear();
                categoryItemArrayAdapterVcom.addAll(vcomLabelCategoryList);
            } break;
        }

        // Match the detection to the previously selected label
        if((mPreselectLabelInfo != null) && (executedOnce == false)) {
            // The preselected label's category number is used directly as the row position, e.g.
            // category 2 clicks the third row. The click runs the listener above, which requests
            // that category's labels.
            mCategoryListView.performItemClick(mCategoryListView.getAdapter().getView(mPreselectLabelInfo.getLabelCategory(), null, null), mPreselectLabelInfo.getLabelCategory(), mCategoryListView.getAdapter().getItemId(mPreselectLabelInfo.getLabelCategory()));
            mCategoryListView.setSelection(mPreselectLabelInfo.getLabelCategory());
        }

    }

    private void setupLabelListView(LabelCategory labelCategory) {

        // Dismissed at the end of initializeLabelListView, once the server's label list has been
        // applied.
        showProgressAlertDialog("Updating labels");

        mLabelListView = (ListView) mSelectorPickerView.findViewById(R.id.label_list);

        mLabelArrayAdapter = new ArrayAdapter<LabelInfo>(getContext(),
            android.R.layout.simple_list_item_checked) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    TextView tv = (TextView) super.getView(position, convertView, parent);
                    tv.setGravity(Gravity.CENTER);
                    // Row text comes from getLabelName rather than the item's toString().
                    tv.setText(getLabelName(getItem(position)));
                    return tv;
                }
            };

        mLabelListView.setAdapter(mLabelArrayAdapter);

        // Request the LabelInfo list
        LorlelioMessages.LabelListRequest labelListRequest = new LorlelioMessages.LabelListRequest(mSystemInfo.getSettings().getSystemType(), (byte) mSystemInfo.getSettings().getSystemIndex(), labelCategory.getValue());
        Login.getAndroidClient().getServerConnectionHandler().sendConfigurationDataLabelListFilteredRequest(labelListRequest);
    }

    /**
     * Runs only from updateDataLabelList, after a label request has created mLabelArrayAdapter.
     */
    private void initializeLabelListView(List<LabelInfo> labelInfoList) {

        // New labels make any shown selector types stale.
        if (mSelectorTypeListView != null) {
            mSelectorTypeListView.setAdapter(null);
        }

        mLabelInfoList = labelInfoList;

        mLabelArrayAdapter.clear();
        mLabelArrayAdapter.addAll(mLabelInfoList);

        mLabelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reset the activity timeout
                mNewSelectorListener.resetTimeout();

                // mLabelInfo must be set before a type is chosen, since the type click passes it
                // to onSelectorAdded.
                mLabelInfo = mLabelArrayAdapter.getItem(position);
                setupSelectorTypeListView(mLabelInfo);
                Log.v(LOG_TAG, "SYSTEM NAME: " + searchForSystemByIndex(mLabelInfo.getSystemIndex()) + " SYSTEM TYPE: " + mLabelInfo.getSystemType() + " CATEGORY: " + (int) mLabelInfo.getLabelCategory() + " LABEL: " + mLabelInfo.getSelectorName());

                // Save the label info
                mNewSelectorListener.saveLastLabelInfo(mLabelInfo);
            }

        });

        if((mPreselectLabelInfo != null) && (executedOnce == false)) {

            // Set before the click, so this preselection is replayed only once, until the CNW
            // shortcut clears it.
            executedOnce = true;

            // Rows are in sorted name order, so the position is searched by label id rather than
            // stored.
            int positionValue = findPositionByLabelId(mPreselectLabelInfo.getLabelId());

            if(positionValue >= 0) {
                mLabelListView.performItemClick(mLabelListView.getAdapter().getView(positionValue, null, null), positionValue, mLabelListView.getAdapter().getItemId(positionValue));
                mLabelListView.setSelection(positionValue);
            }
        }

        // Ends the "Updating labels" dialog shown in setupLabelListView.
        dismissProgressAlertDialog();
    }
    /**
     * Same scan as findItemPositionBySystemIndex, over the sorted label list, matching the first
     * label with this id or returning -1.
     */
    private int findPositionByLabelId(short labelId) {
        int itemPositionIndex = 0;
        for(LabelInfo tempInfo : mLabelInfoList) {
            if(labelId == tempInfo.getLabelId()) {
                return itemPositionIndex;
            }
            else {
                itemPositionIndex++;
            }
        }
        return -1;
    }

    private void setupSelectorTypeListView(LabelInfo labelInfo) {

        // The type list does not depend on the label; every label gets the same enum range.
        mSelectorTypeListView = (ListView) mSelectorPickerView.findViewById(R.id.type_list);

        // Both ends of the range and every value declared between them are offered.
        EnumSet enumSet = EnumSet.range(SelectorType.TALK, SelectorType.TALK_LISTEN);

        List<SelectorType> SelectorTypeList = new ArrayList<SelectorType>(enumSet);

        mSelectorTypeArrayAdapter = new ArrayAdapter<SelectorType>(getContext(),
            android.R.layout.simple_list_item_checked) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    TextView tv = (TextView) super.getView(position,convertView,parent);
                    tv.setGravity(Gravity.CENTER);
                    return tv;
                }
            };

        mSelectorTypeListView.setAdapter(mSelectorTypeArrayAdapter);

        initializeSelectorTypeListView(SelectorTypeList);

    }

    private void initializeSelectorTypeListView(List<SelectorType> selectorTypeList) {

        mSelectorTypeArrayAdapter.clear();
        mSelectorTypeArrayAdapter.addAll(selectorTypeList);

        mSelectorTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reset the activity timeout
                mNewSelectorListener.resetTimeout();

                SelectorType selectorType = mSelectorTypeArrayAdapter.getItem(position);

                // Uses the label stored by the last label click together with the chosen type.
                mNewSelectorListener.onSelectorAdded(mLabelInfo, selectorType);

                // The dialog stays up while the picker pops; onStop dismisses it.
                showProgressAlertDialog("Updating");

                getActivity().getSupportFragmentManager().popBackStack();
            }

        });
    }

    /**
     * Builds the label list from the client's label map and returns it, applying it to the list
     * only if a label request set up the adapter. It needs mSystemInfo and mLabelCategory, which
     * the system and category clicks set before that request is sent.
     */
    public List<LabelInfo> updateDataLabelList() {

        List<LabelInfo> filteredLabelInfoList = new ArrayList<LabelInfo>();
        boolean labelExcluded;

        for (LabelInfo labelInfo : Login.getAndroidClient().getLabelInfoMap().values()) {

            // Labels must match the chosen system's type and index, then the chosen category's
            // numeric value.
            if(labelInfo.getSystemType().equals(mSystemInfo.getSettings().getSystemType()) && labelInfo.getSystemIndex() == mSystemInfo.getSettings().getSystemIndex()) {

                if(labelInfo.getLabelCategory() == mLabelCategory.getValue()) {

                    labelExcluded = false;

                    // If it's me
                    if (Login.getAndroidClient().getClientLabelId() == labelInfo.getLabelId()) {
                        // The client's own label is offered only when the system options allow
                        // assigning selectors to oneself.
                        labelExcluded = Login.getAndroidClient().getConfigurationData().getSystemOptions().getAllowSelectorAssignmentForSelf() == false;
                    }
                    else {
                        // Any other label is dropped when its settings forbid local assignment by
                        // the user.
                        labelExcluded = labelInfo.getSettings().bNoLocalAssignmentByUser;
                    }

                    if (labelExcluded == false) {
                        filteredLabelInfoList.add(labelInfo);
                    }
                }
            }

        }

        // Sorting ignores case and uses the displayed name, e.g. "alpha" comes before "Bravo".
        Collections.sort(filteredLabelInfoList, new Comparator<LabelInfo>() {
            public int compare(LabelInfo o1, LabelInfo o2) {
                return getLabelName(o1).compareToIgnoreCase(getLabelName(o2));
            }
        });

        // A null adapter means setupLabelListView never ran, so there is no list to fill.
        if(mLabelArrayAdapter != null) {
            initializeLabelListView(filteredLabelInfoList);
        }

        return filteredLabelInfoList;
    }

    /**
     * Prefers the selector name, then the long external name if longer than 4 characters, else the
     * short one. Example: an empty selector name and the long name "ABCD" (4 characters) give the
     * short name.
     */
    public static String getLabelName(LabelInfo labelInfo) {

        if(!labelInfo.getSelectorName().isEmpty()) {
            return labelInfo.getSelectorName();
        }
        else if(labelInfo.getExternalNameLong().length() > 4) {
            return labelInfo.getExternalNameLong();
        }
        else {
            return labelInfo.getExternalNameShort();
        }
    }

    /**
     * Returns the long name of the first system with this index, or null if none matches; here it
     * only feeds log output.
     */
    public String searchForSystemByIndex(int systemIndex) {

        for (SystemInfo systemInfo : mSystemInfoList) {

            if (systemInfo.getSettings().getSystemIndex() == systemIndex) {
                return systemInfo.getSettings().getSystemNameLong();
            }
        }

        return null;
    }

    /**
     * Removes the picker from the back stack without adding anything; public so code outside this
     * fragment can close it.
     */
    public void onCloseFragmentEvent() {

        Log.v(LOG_TAG, "onCloseFragmentEvent");
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
