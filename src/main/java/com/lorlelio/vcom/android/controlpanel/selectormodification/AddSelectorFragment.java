/*
 * Shows one step of the add-selector wizard as a titled list with a Back button, taking its
 * position, title and optional initial list from the fragment arguments. When no list is given, it
 * shows a loading layout until update supplies one. A tap goes to the container fragment found by
 * AddSelectorContainerFragment.FRAGMENT_TAG, with the item cast to the type the page's position
 * implies and sent to the matching ISelectedItemListener overload.
 */
package com.lorlelio.vcom.android.controlpanel.selectormodification;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlelio.vcom.android.R;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.system.SystemInfo;
import com.lorvidex.vcom.library.types.LabelInfo;

import java.util.List;

/**
 * T is the page's item type. It must agree with the page position, because taps and label
 * rendering cast items by position rather than by T.
 */
public class AddSelectorFragment<T> extends Fragment {
    static final String FRAGMENT_ARGS_LIST_DATA = "listData";
    static final String FRAGMENT_ARGS_PAGER_INDEX = "pagerIndex";
    static final String FRAGMENT_ARGS_TITLE = "title";
    private static final String LOG_TAG = AddSelectorFragment.class.getSimpleName();

    private ListView mListView;
    private ArrayAdapter<T> mArrayAdapter;
    private int mPagerIndex;
    private LinearLayout mLoadingLayout;
    private ISelectedItemListener mSelectedItemListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreateView");
        // If no fragment has that tag the listener stays null; a fragment that is not an
        // ISelectedItemListener makes this cast throw.
        mSelectedItemListener = (ISelectedItemListener) getFragmentManager().findFragmentByTag(AddSelectorContainerFragment.FRAGMENT_TAG);
        Bundle fragmentArgs = getArguments();
        // The position decides how items are rendered and which listener overload a tap calls.
        mPagerIndex = fragmentArgs.getInt(FRAGMENT_ARGS_PAGER_INDEX);
        Log.v(LOG_TAG, "mPagerIndex = " + mPagerIndex);
        final View rootView = inflater.inflate(R.layout.add_selector_list_view, container, false);
        TextView listTitle = (TextView) rootView.findViewById(R.id.text_view_list_title);
        mListView = (ListView) rootView.findViewById(R.id.list_view_add_selector);
        mLoadingLayout = (LinearLayout) rootView.findViewById(R.id.layout_loading);
        listTitle.setText(fragmentArgs.getString(FRAGMENT_ARGS_TITLE));

        Button backButton = (Button) rootView.findViewById(R.id.button_back);
        backButton.setText("Back");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedItemListener.onPageBack(mPagerIndex);
            }
        });

        //create array adapter
        mArrayAdapter = new ArrayAdapter<T>(getContext(), R.layout.add_selector_view) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setGravity(Gravity.CENTER);
                // ArrayAdapter renders each item with toString. Label rows replace that text with
                // getLabelName, while the other pages keep toString.
                switch (mPagerIndex) {
                    case AddSelectorContainerFragment.PAGE_INDEX_LABEL: {
                        v.setText(getLabelName((LabelInfo) getItem(position)));
                        break;
                    }
                }
                return v;
            }
        };

        mListView.setAdapter(mArrayAdapter);

        // Pages created with a list show it at once. Pages without one, such as the label page,
        // keep the loading layout until update is called.
        if (fragmentArgs.get(FRAGMENT_ARGS_LIST_DATA) != null) {
            initializeListView(mListView, mLoadingLayout, (List<T>) fragmentArgs.getSerializable(FRAGMENT_ARGS_LIST_DATA));
        } else { //if no data is available yet
            setProgressLayoutVisibility(true);
        }

        return rootView;
    }

    /**
     * Shows exactly one of the loading layout and the list.
     */
    private void setProgressLayoutVisibility(boolean isVisible) {
        mLoadingLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    private void initializeListView(ListView listView, LinearLayout loadingLayout, List<T> newList) {
        // Any update, even with an empty list, hides the loading layout and replaces all of the
        // adapter's items.
        setProgressLayoutVisibility(false);
        mArrayAdapter.clear();
        mArrayAdapter.addAll(newList);

        // The click listener is set again on each call. It reads items from the adapter, so a tap
        // always sees the current list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each case casts the tapped item to the type the container supplies for that
                // position; for example, the category page (1) holds LabelCategory values.
                switch (mPagerIndex) {
                    case AddSelectorContainerFragment.PAGE_INDEX_SYSTEM:
                        mSelectedItemListener.onItemSelected(mPagerIndex, (SystemInfo) mArrayAdapter.getItem(position));
                        break;
                    case AddSelectorContainerFragment.PAGE_INDEX_CATEGORY: {
                        LabelInfo.LabelCategory category = (LabelInfo.LabelCategory) mArrayAdapter.getItem(position);
                        mSelectedItemListener.onItemSelected(mPagerIndex, category);
                        break;
                    }
                    case AddSelectorContainerFragment.PAGE_INDEX_LABEL: {
                        LabelInfo labelInfo = (LabelInfo) mArrayAdapter.getItem(position);
                        mSelectedItemListener.onItemSelected(mPagerIndex, labelInfo);
                        break;
                    }
                    case AddSelectorContainerFragment.PAGE_INDEX_SELECTOR_TYPE: {
                        SelectorType selectorType = (SelectorType) mArrayAdapter.getItem(position);
                        mSelectedItemListener.onItemSelected(mPagerIndex, selectorType);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Used by the container to replace the list. It needs onCreateView to have run, since the list
     * view and adapter are created there.
     */
    public void update(List<T> list) {
        Log.d(LOG_TAG, "In update");
        initializeListView(mListView, mLoadingLayout, list);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Implemented by the container, with one onItemSelected overload per page item type plus back
     * and cancel.
     */
    public interface ISelectedItemListener {
        void onItemSelected(int pagerIndex, SystemInfo systemInfo);

        void onItemSelected(int pagerIndex, LabelInfo.LabelCategory category);

        void onItemSelected(int pagerIndex, LabelInfo labelInfo);

        void onItemSelected(int pagerIndex, SelectorType selectorType);

        void onPageBack(int pagerIndex);

        void onCancel();
    }

    /**
     * Picks the display name: the selector name if non-empty, otherwise the long external name if
     * it is longer than four characters, otherwise the short name. For example, an empty selector
     * name with the long name "Studio" (6 characters) gives "Studio", while the long name "Cam" (3
     * characters) falls through to the short name.
     */
    public static String getLabelName(LabelInfo labelInfo) {
        if (!labelInfo.getSelectorName().isEmpty())
            return labelInfo.getSelectorName();

        if (labelInfo.getExternalNameLong().length() > 4)//more than 4 char
            return labelInfo.getExternalNameLong();

        return labelInfo.getExternalNameShort();
    }
}
