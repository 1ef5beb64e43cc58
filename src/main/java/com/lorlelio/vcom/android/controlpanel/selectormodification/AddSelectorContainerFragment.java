/*
 * Runs a four-step wizard for adding a selector: a swipe-locked pager shows system, category,
 * label and selector-type pages in that order, each an AddSelectorFragment that reports a tap back
 * through the ISelectedItemListener overloads. Each overload remembers the choice in a field,
 * pushes the next page's list into that page through the adapter's cache of instantiated
 * fragments, and advances. Choosing a category sends a label list request to the server, and
 * updateDataLabelList later filters the client's label map against the remembered system and
 * category to fill the label page. The final choice is handed with the remembered label to
 * INewSelectorListener, and the wizard is popped off the back stack.
 */
package com.lorlelio.vcom.android.controlpanel.selectormodification;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlelio.vcom.android.Login;
import com.lorlelio.vcom.android.NetworkEventHandler;
import com.lorlelio.vcom.android.R;
import com.lorlelio.vcom.android.controlpanel.ControlPanelFragment;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.system.SystemInfo;
import com.lorvidex.vcom.library.types.LorlelioMessages;
import com.lorvidex.vcom.library.types.LabelInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public class AddSelectorContainerFragment extends Fragment implements AddSelectorFragment.ISelectedItemListener {
    /**
     * AddSelectorFragment pages look this container up by this tag in their fragment manager, so
     * the container must be added under it or the pages have no listener to call.
     */
    public static final String FRAGMENT_TAG = "TAG_AddSelectorContainerFragment";

    /**
     * Page positions in the pager. The pages also use them to pick the listener overload and the
     * cast for a tapped item, so they must match the order in which getItem builds pages.
     */
    public static final int PAGE_INDEX_SYSTEM = 0;
    public static final int PAGE_INDEX_CATEGORY = 1;
    public static final int PAGE_INDEX_LABEL = 2;
    public static final int PAGE_INDEX_SELECTOR_TYPE = 3;

    private static final String LOG_TAG = AddSelectorFragment.class.getSimpleName();

    private AddSelectorPagerAdapter mPagerAdapter;
    private AddSelectorViewPager mViewPager;
    private INewSelectorListener mNewSelectorListener;
    /**
     * Choices made on earlier pages that later steps read: mSystemInfo and mLabelCategory must be
     * set before a label request or updateDataLabelList, and mLabelInfo before a selector type is
     * chosen.
     */
    private SystemInfo mSystemInfo;
    private LabelInfo.LabelCategory mLabelCategory;
    private LabelInfo mLabelInfo;
    private SelectorType mSelectorType;

    /**
     * Receives the wizard's outcome; onCreateView takes the control panel fragment as this
     * listener, and resetTimeout is called on every page tap or back step.
     */
    public interface INewSelectorListener {
        void onSpacerAdded();
        void onSelectorAdded(LabelInfo labelInfo, SelectorType selectorType);
        void onNewSelectorCanceled();
        void resetTimeout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NetworkEventHandler.registerAddSelectorContainerFragment(this);
        // The control panel fragment must implement INewSelectorListener or this cast throws
        // ClassCastException; if no fragment has that tag the listener stays null.
        mNewSelectorListener = (INewSelectorListener) getFragmentManager().findFragmentByTag(ControlPanelFragment.KEY_FRAGMENT_CONTROL_PANEL);

        View rootView = inflater.inflate(R.layout.add_selector_page_container, container, false);
        mViewPager = (AddSelectorViewPager) rootView.findViewById(R.id.add_selector_viewpager);
        // Swiping is locked so pages change only through advancePage and onPageBack, which keeps
        // the remembered choices in step with the page shown.
        mViewPager.setSwipeLocked(true);
        // A limit of 3 keeps all four pages alive from any position, so instantiateItem has cached
        // every page and getSavedFragment returns a fragment when the next page is updated.
        mViewPager.setOffscreenPageLimit(PAGE_INDEX_SELECTOR_TYPE); //0-indexed 4 pages .. 0-3
        // The pages live in the activity's fragment manager rather than a child manager, so their
        // getFragmentManager lookup of FRAGMENT_TAG searches the activity's fragments.
        mPagerAdapter = new AddSelectorPagerAdapter(getActivity().getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With at most one system the system page is skipped: the first system is taken and the
        // category page shown, unless a later page already is. The system list must hold at least
        // one entry here.
        if (mViewPager.getCurrentItem() == PAGE_INDEX_SYSTEM
                && Login.getAndroidClient().getConfigurationData().getSystemList().numberOfSystems <= 1)
        {
            mSystemInfo = Login.getAndroidClient().getConfigurationData().getSystemList().getListSystemInfo().get(0);
            mViewPager.setCurrentItem(PAGE_INDEX_CATEGORY, true);
        }
    }

    @Override
    public void onItemSelected(int pagerIndex, SystemInfo systemInfo) {
        mNewSelectorListener.resetTimeout();
        // For example, a tap on the system page (0) updates and shows the category page (1).
        pagerIndex++; //advance to next page
        mSystemInfo = systemInfo;
        List<LabelInfo.LabelCategory> labelCategories = null;
        // Each known system type gets its own range of category enum constants. For any other type
        // labelCategories stays null and the category page keeps its previous list, but the pager
        // still advances.
        switch (systemInfo.getSettings().getSystemType()) {
            case LORLELIO:
                labelCategories = new ArrayList<>(EnumSet.range(LabelInfo.VcomLabelCategory.VCOM_CLIENT, LabelInfo.VcomLabelCategory.VCOM_FIXED_GROUP));
                mPagerAdapter.getSavedFragment(pagerIndex).update(labelCategories);
                break;
            case RTS:
                labelCategories = new ArrayList<>(EnumSet.range(LabelInfo.TelexLabelCategory.TELEX_PORT, LabelInfo.TelexLabelCategory.TELEX_IFB_SPECIAL_LISTS));
                mPagerAdapter.getSavedFragment(pagerIndex).update(labelCategories);
                break;
            case DELEC:
                labelCategories = new ArrayList<>(EnumSet.range(LabelInfo.DelecLabelCategory.DELEC_CHANNEL_0, LabelInfo.DelecLabelCategory.DELEC_CHANNEL_63));
                mPagerAdapter.getSavedFragment(pagerIndex).update(labelCategories);
                break;
        }
        advancePage(pagerIndex);

        List<LabelInfo> labels = new ArrayList<>();
        //need to clear label list
        if (mPagerAdapter.getSavedFragment(PAGE_INDEX_LABEL) != null)
            (mPagerAdapter.getSavedFragment(PAGE_INDEX_LABEL)).update(labels);
    }

    @Override
    public void onItemSelected(int pagerIndex, LabelInfo.LabelCategory category) {
        mNewSelectorListener.resetTimeout();
        pagerIndex++; //advance to next page
        mLabelCategory = category;

        // The request carries the system type, the system index narrowed to a byte, and the
        // category value. The label page gets labels only later, when updateDataLabelList runs.
        Log.d(LOG_TAG, "Sending request for labels: category = " + mLabelCategory.getName() +
                ", systemType = " + (int) mSystemInfo.getSettings().getSystemType().getValue());
        LorlelioMessages.LabelListRequest listRequest = new LorlelioMessages.LabelListRequest(mSystemInfo.getSettings().getSystemType(),
                (byte) mSystemInfo.getSettings().getSystemIndex(),
                category.getValue());
        Login.getAndroidClient().getServerConnectionHandler().sendConfigurationDataLabelListFilteredRequest(listRequest);

        advancePage(pagerIndex);
    }

    @Override
    public void onItemSelected(int pagerIndex, LabelInfo labelInfo) {
        mNewSelectorListener.resetTimeout();
        pagerIndex++; //advance to next page
        mLabelInfo = labelInfo;

        // Offers the same TALK to TALK_LISTEN range the selector type page was created with in
        // getItem, refilled on each label choice.
        EnumSet<SelectorType> range = EnumSet.range(SelectorType.TALK, SelectorType.TALK_LISTEN);
        mPagerAdapter.getSavedFragment(pagerIndex).update(new ArrayList<SelectorType>(range));

        advancePage(pagerIndex);
    }

    @Override
    public void onItemSelected(int pagerIndex, SelectorType selectorType) {
        mNewSelectorListener.resetTimeout();

        // Last step: the type is not stored and no page advances. The label chosen earlier and
        // this type go to the listener, then the whole wizard is popped.
        mNewSelectorListener.onSelectorAdded(mLabelInfo, selectorType);

        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPageBack(int pagerIndex) {
        mNewSelectorListener.resetTimeout();
        // Back on the system page closes the wizard without calling onNewSelectorCanceled, unlike
        // onCancel.
        if (pagerIndex > PAGE_INDEX_SYSTEM)
            mViewPager.setCurrentItem(pagerIndex - 1, true);
        else
            onCloseFragmentEvent();
    }

    @Override
    public void onCancel() {
        mNewSelectorListener.onNewSelectorCanceled();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Pops the wizard without notifying the listener; here it runs when backing out of the first
     * page or advancing past the last.
     */
    public void onCloseFragmentEvent() {
        Log.v(LOG_TAG, "onCloseFragmentEvent");
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Steps back from whichever page is shown, as if that page's Back button were pressed.
     */
    public void previousPage() {
        onPageBack(mViewPager.getCurrentItem());
    }

    private void advancePage(int pagerIndex) {
        // An index past the last page closes the wizard instead of paging.
        if (pagerIndex < AddSelectorPagerAdapter.NUM_PAGES)//max allowed
            mViewPager.setCurrentItem(pagerIndex, true);
        else
            onCloseFragmentEvent();
    }

    //region AddSelectorPagerAdapter
    private class AddSelectorPagerAdapter extends FragmentStatePagerAdapter {
        private final static int NUM_PAGES = 4;
        /**
         * Page fragments cached by position so the container can push new lists into them; an
         * entry stays null until its page is instantiated.
         */
        private AddSelectorFragment[] savedFragments = new AddSelectorFragment[NUM_PAGES];

        public AddSelectorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private List<SystemInfo> getSystemList() {
            return Login.getAndroidClient().getConfigurationData().getSystemList().getListSystemInfo();
        }

        public AddSelectorFragment getSavedFragment(int position) {
            return savedFragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either the fragment the manager already holds, for example after a
            // restore, or a new one from getItem. Caching here covers both cases, which caching in
            // getItem alone would not.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            savedFragments[position] = (AddSelectorFragment) fragment;
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page receives its position, which it uses to dispatch taps to the matching
            // listener overload.
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putInt(AddSelectorFragment.FRAGMENT_ARGS_PAGER_INDEX, position);
            switch (position) {
                case PAGE_INDEX_SYSTEM: {
                    AddSelectorFragment<SystemInfo> fragment = new AddSelectorFragment<>();
                    fragmentArgs.putString(AddSelectorFragment.FRAGMENT_ARGS_TITLE, getString(R.string.add_selector_select_system));
                    // The system list is stored as a Serializable, so the list returned by the
                    // configuration data must implement Serializable or this cast throws.
                    fragmentArgs.putSerializable(AddSelectorFragment.FRAGMENT_ARGS_LIST_DATA, (Serializable) getSystemList());
                    fragment.setArguments(fragmentArgs);
                    return fragment;
                }
                case PAGE_INDEX_CATEGORY: {
                    AddSelectorFragment<LabelInfo.LabelCategory> fragment = new AddSelectorFragment<>();
                    fragmentArgs.putString(AddSelectorFragment.FRAGMENT_ARGS_TITLE, getString(R.string.add_selector_select_category));
                    // With at most one system, onResume skips the system page, so no system tap
                    // fills this page; it is pre-filled with the VCOM category range instead.
                    // Otherwise it has no data and shows its loading layout until a system is
                    // chosen.
                    if (Login.getAndroidClient().getConfigurationData().getSystemList().numberOfSystems <= 1) {
                        List<LabelInfo.VcomLabelCategory> labelCategories = new ArrayList<>(EnumSet.range(LabelInfo.VcomLabelCategory.VCOM_CLIENT, LabelInfo.VcomLabelCategory.VCOM_FIXED_GROUP));
                        fragmentArgs.putSerializable(AddSelectorFragment.FRAGMENT_ARGS_LIST_DATA, (Serializable) labelCategories);
                    }
                    fragment.setArguments(fragmentArgs);
                    return fragment;
                }
                case PAGE_INDEX_LABEL: {
                    // Created without list data, so this page shows its loading layout until a
                    // list arrives through update.
                    AddSelectorFragment<LabelInfo> fragment = new AddSelectorFragment<>();
                    fragmentArgs.putString(AddSelectorFragment.FRAGMENT_ARGS_TITLE, getString(R.string.add_selector_select_label));
                    fragment.setArguments(fragmentArgs);
                    return fragment;
                }
                case PAGE_INDEX_SELECTOR_TYPE: {
                    AddSelectorFragment<SelectorType> fragment = new AddSelectorFragment<>();
                    fragmentArgs.putString(AddSelectorFragment.FRAGMENT_ARGS_TITLE, getString(R.string.add_selector_select_type));
                    fragmentArgs.putSerializable(AddSelectorFragment.FRAGMENT_ARGS_LIST_DATA, new ArrayList<>(EnumSet.range(SelectorType.TALK, SelectorType.TALK_LISTEN)));
                    fragment.setArguments(fragmentArgs);
                    return fragment;
                }
            }
            // Only reached for positions outside 0 to 3, which getCount never yields.
            return null;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
    //endregion

    //region Select a label taking into consideration the permissions
    public List<LabelInfo> updateDataLabelList() {
        // Builds the label page's list from every label the client holds. It needs mSystemInfo and
        // mLabelCategory from earlier steps and a cached label page, and it returns the same list
        // it shows.
        List<LabelInfo> filteredLabelList = new ArrayList<>();

        for (LabelInfo labelInfo : Login.getAndroidClient().getLabelInfoMap().values()) {
            // Keeps only labels of the chosen system, matched by both type and index, and of the
            // chosen category.
            if ((!labelInfo.getSystemType().equals(mSystemInfo.getSettings().getSystemType()))
                    || (labelInfo.getSystemIndex() != mSystemInfo.getSettings().getSystemIndex())
                    || (labelInfo.getLabelCategory() != mLabelCategory.getValue()))
                continue;

            // The client's own label is offered only when the system options allow assigning
            // selectors to oneself; any other label is dropped when its settings forbid local
            // assignment by the user.
            if (Login.getAndroidClient().getClientLabelId() == labelInfo.getLabelId()) {
                if (!Login.getAndroidClient().getConfigurationData().getSystemOptions().getAllowSelectorAssignmentForSelf())
                    continue;
            } else {
                if (labelInfo.getSettings().bNoLocalAssignmentByUser)
                    continue;
            }

            filteredLabelList.add(labelInfo);
        }

        //sort alphabetically
        Collections.sort(filteredLabelList, new Comparator<LabelInfo>() {
            @Override
            public int compare(LabelInfo o1, LabelInfo o2) {
                // Compares the names the list displays, as given by getLabelName, ignoring case,
                // so "alpha" sorts before "Bravo".
                return AddSelectorFragment.getLabelName(o1).compareToIgnoreCase(AddSelectorFragment.getLabelName(o2));
            }
        });

        mPagerAdapter.getSavedFragment(PAGE_INDEX_LABEL).update(filteredLabelList);

        return filteredLabelList;
    }

//endregion
}
