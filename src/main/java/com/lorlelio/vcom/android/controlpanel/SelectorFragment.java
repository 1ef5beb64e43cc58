/*
 * Lays out one page of selector grid items, taken from the shared list in ControlPanelFragment
 * between a start index (inclusive) and an end index (exclusive), in a GridLayout. Each item gets
 * a touch delegate that forwards touches on its surrounding layout to its image view. newInstance
 * stores the sizing values as arguments, onCreateView reads them back and installs a root touch
 * listener, and onActivityCreated then builds the grid. Helper methods find the non-spacer
 * selector nearest a raw screen point and map an x coordinate into that selector's left, middle or
 * right zone, so an event can be handed to it.
 */
package com.lorlelio.vcom.android.controlpanel;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.lorlelio.vcom.android.R;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

public class SelectorFragment extends Fragment {
    private static final String LOG_TAG = "SelectorFragment";

    /**
     * Platform-scaled touch slop, read from ViewConfiguration in onCreateView.
     */
    private int mTouchSlop;
    private float mLastDownCoordinateX = -1;
    private float mLastDownX;

    // the startIndex is the inclusive index in to the ControlPanelFragment selector list of items the fragment will
    // display
    private int mStartIndex;

    // the endIndex is the non-inclusive index in to the ControlPanelFragment selector list of items the fragment will
    // display
    private int mEndIndex;

    private int mNumRows;
    private int mNumColumns;

    /**
     * Public and set from outside; while it is null, the root view consumes every touch and does
     * nothing with it.
     */
    public SelectorFragmentListener mSelectorFragmentListener;

    public interface SelectorFragmentListener {
        void onScreenOutsideSelectorsTapped();
    }

    private int mHorizontalPixelsBetweenSelectors;
    private int mVerticalPixelsBetweenSelectors;
    private int mSideMargin;
    private int mTopBottomMargin;

    /**
     * Rebuilt on each refreshSelectorGrid call and holds only non-spacer items.
     * findNearestSelector reads element 0 without a check, so it needs at least one entry.
     */
    private List<SelectorGridItem> mNonSpacerSelectorGridItemList;
    private Timer downTimer;
    private Handler downHandler;
    private MotionEvent lastDownEvent;
    private ViewGroup mRootView;

    /**
     * The argument keys written here must match the keys onCreateView reads; a mismatched key
     * silently reads back as 0.
     */
    public static SelectorFragment newInstance(int startIndex, int endIndex, int numRows, int numColumns,
                                               int horizontalPixelsBetweenSelectors, int verticalPixelsBetweenSelectors,
                                               int sideMargin, int topBottomMargin) {
        SelectorFragment fragment = new SelectorFragment();

        Bundle args = new Bundle();
        args.putInt("startIndex", startIndex);
        args.putInt("endIndex", endIndex);
        args.putInt("numRows", numRows);
        args.putInt("numColumns", numColumns);
        args.putInt("horizontalPixelsBetweenSelectors", horizontalPixelsBetweenSelectors);
        args.putInt("verticalPixelsBetweenSelectors", verticalPixelsBetweenSelectors);
        args.putInt("sideMargin", sideMargin);
        args.putInt("topBottomMargin", topBottomMargin);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreateView");

        Bundle args = getArguments();
        // Without arguments all the indices and sizes stay 0, so refreshSelectorGrid's loop adds
        // no items.
        if (args != null) {
            mStartIndex = args.getInt("startIndex");
            mEndIndex = args.getInt("endIndex");
            mNumRows = args.getInt("numRows");
            mNumColumns = args.getInt("numColumns");
            mHorizontalPixelsBetweenSelectors = args.getInt("horizontalPixelsBetweenSelectors");
            mVerticalPixelsBetweenSelectors = args.getInt("verticalPixelsBetweenSelectors");
            mSideMargin = args.getInt("sideMargin");
            mTopBottomMargin = args.getInt("topBottomMargin");
        }

        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_selector_container, container, false);

        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mRootView.setOnTouchListener(new View.OnTouchListener() {

            private static final int MAX_TAP_DURATION = 200; // in ms

            private static final int DOWN_SWIPE_TIMEOUT = 200; // in ms

            private long startTapTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean reorder = ControlPanelFragment.mReorderMode;
                // Tap detection runs only in reorder mode and only with a listener set. In every
                // other case the touch is consumed at once and nothing happens.
                if (mSelectorFragmentListener != null && reorder) {
                    switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:

                        // Returning true on ACTION_DOWN is what makes Android deliver the later
                        // ACTION_UP of the same gesture to this listener.
                        startTapTime = Calendar.getInstance().getTimeInMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        long endTapTime = Calendar.getInstance().getTimeInMillis();
                        // A press lasting 150 ms counts as a tap outside the selectors. A press
                        // lasting 250 ms falls through and returns false.
                        if (endTapTime - startTapTime < MAX_TAP_DURATION) {
                            Log.d(LOG_TAG, "a single tap outside the selectors has occurred.");
                            mSelectorFragmentListener.onScreenOutsideSelectorsTapped();
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_MOVE:
                    default:
                        break;
                    }
                } else
                    return true;

                return false;

            }
        });
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because refreshSelectorGrid needs getView() to
        // already return the inflated root.
        refreshSelectorGrid();
    }

    public void refreshSelectorGrid() {
        Log.v(LOG_TAG, "refreshSelectorGrid");
        GridLayout selectorGrid = ((GridLayout) getView().findViewById(R.id.selector_grid));

        // Clearing the grid first lets this method run again without adding duplicate children.
        selectorGrid.removeAllViews();
        selectorGrid.setColumnCount(mNumColumns);
        selectorGrid.setRowCount(mNumRows);

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) selectorGrid.getLayoutParams();
        marginParams.setMargins(mSideMargin, mTopBottomMargin, mSideMargin, mTopBottomMargin);
        selectorGrid.setLayoutParams(marginParams);

        mNonSpacerSelectorGridItemList = new ArrayList<SelectorGridItem>();

        int rowIndex = 0;
        int columnIndex = 0;
        // Fills the grid row by row. With 3 columns, index start goes to (0,0), start+2 to (0,2)
        // and start+3 wraps to (1,0).
        for (int i = mStartIndex; i < mEndIndex; i++) {
            GridLayout.Spec rowSpec = GridLayout.spec(rowIndex);
            GridLayout.Spec columnSpec = GridLayout.spec(columnIndex);

            // Items come from a static list shared across pages. A view can have only one parent,
            // so any earlier parent is detached just below before the item is added here.
            final SelectorGridItem item = ControlPanelFragment.mSelectorGridItemList.get(i);
            final SelectorGridItem thisItem = item;

            // Items named "Spacer" still take a grid cell but are left out of the nearest-selector
            // search.
            if (!ConfigurationData.getLabelSelectorName(item.mSelectorDescriptor, item.mLabelInfo).equals("Spacer")) {
                mNonSpacerSelectorGridItemList.add(item);
            }

            // Remove from parent if exists
            if (item.getParent() != null) {
                ((ViewGroup) item.getParent()).removeView(item);
            }

            GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec, columnSpec);

            // Each inner edge gets half the gap and the outer edges get none. With a gap of 10 and
            // 3 columns, the margins (left, right) are (0,5), (5,5) and (5,0), so adjacent cells
            // add up to the full 10.
            params.setMargins(getLeftSpaceBetweenPixels(columnIndex), getTopSpaceBetweenPixels(rowIndex),
                    getRightSpaceBetweenPixels(columnIndex, mNumColumns), getBottomSpaceBetweenPixels(rowIndex, mNumRows));
            selectorGrid.addView(item, params);

            columnIndex++;
            if (columnIndex >= mNumColumns) {
                columnIndex = 0;
                rowIndex++;
            }

            final View expandedTarget = item.findViewById(R.id.relativeLayoutSelector);
            final ImageView imgView = (ImageView) item.findViewById(R.id.imgViewSelector);
            // Posted so the hit rect is read after layout, when the enclosing layout has its real
            // size.
            expandedTarget.post(new Runnable() {
                @Override
                public void run() {
                    Rect delegateArea = new Rect();
                    expandedTarget.getHitRect(delegateArea);
                    TouchDelegate touchDelegate = new PassThruTouchDelegate(delegateArea, imgView);
                    thisItem.setTouchDelegate(touchDelegate);
                }
            });
        }
    }

    /**
     * Forwards every event it receives to the wrapped view and returns that view's result, without
     * TouchDelegate's own bounds and slop checks.
     */
    class PassThruTouchDelegate extends TouchDelegate {
        private View delegatee;

        public PassThruTouchDelegate(Rect bounds, View delegate) {
            super(bounds, delegate);
            delegatee = delegate;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return delegatee.dispatchTouchEvent(event);
        }
    }

    /**
     * Clears downHandler and replays lastDownEvent with zero offset. lastDownEvent must be set
     * before this runs.
     */
    private Runnable simulateActionDown = new Runnable() {
        @Override
        public void run() {
            downHandler = null;
            passEventToNearestSelector(lastDownEvent, 0f);
        }
    };

    /**
     * Works in raw screen coordinates and forwards the event only when the nearest selector is
     * under 60 pixels away. It changes the event in place, moving it to the mapped x and a y of 10
     * in the selector's own coordinates.
     */
    private void passEventToNearestSelector(MotionEvent event, float offset) {
        SelectorGridItem selectorGridItem = findNearestSelector(event.getRawX(), event.getRawY());
        double distance = distanceToSelectorFrom(selectorGridItem, event.getRawX(), event.getRawY());
        Log.v(LOG_TAG, "passEventToNearestSelector ACTION_XXXX: nearest selector is " + distance + " away");
        if (distance < 60.0) {

            Log.v(LOG_TAG,
                    "...passEventToNearestSelector ACTION_XXXX: Passing event to nearest selector "
                    + ConfigurationData.getLabelSelectorName(selectorGridItem.mSelectorDescriptor,
                            selectorGridItem.mLabelInfo));
            event.setLocation(mapXToSelectorX(selectorGridItem, event.getRawX(), offset), 10);
            selectorGridItem.passOnMotionEvent(event);
        }
    }

    public SelectorGridItem findNearestSelector(float x, float y) {
        Log.v(LOG_TAG, "findNearestSelector");

        // Starts from element 0 and keeps an earlier item on ties, because only a strictly smaller
        // distance replaces it.
        int index = 0;
        double closestSoFar = distanceToSelectorFrom(mNonSpacerSelectorGridItemList.get(index), x, y);

        for (int i = 1; i < mNonSpacerSelectorGridItemList.size(); ++i) {
            double distance = distanceToSelectorFrom(mNonSpacerSelectorGridItemList.get(i), x, y);

            if (distance < closestSoFar) {
                index = i;
                closestSoFar = distance;
            }
        }
        return mNonSpacerSelectorGridItemList.get(index);
    }

    private float mapXToSelectorX(SelectorGridItem item, float x, float offset) {

        // Reads the client options through the static ControlPanelFragment.inst, which must
        // already be set.
        boolean splitSelectorCenterZone = ControlPanelFragment.inst.mClient.getConfigurationData().getClientOptions()
                .isSplitSelectorCenterZone();

        // If splitSelectorCenterZone is set to true then the selector will have an additional center zone to split
        // TX/RX
        if (splitSelectorCenterZone) {
            Rect rr = new Rect();
            item.getGlobalVisibleRect(rr);

            // For a selector 300 wide at left 100, the middle third spans 200 to 300. x=150 maps
            // to 50+offset (RX), x=250 maps to 150+offset (SPLIT) and x=350 maps to 250+offset
            // (TX).
            float centerStart = rr.left + (rr.width() / 3.0f);
            float centerEnd = centerStart + (rr.width() / 3.0f);

            if (x < centerStart)
                return rr.width() / 6.0f + offset; // map to left - RX
            else if (x < centerEnd)
                return rr.width() / 2.0f + offset; // map to middle - SPLIT
            else
                return rr.width() * 5.0f / 6.0f + offset; // map to right - TX
        } else {
            Rect rr = new Rect();
            item.getGlobalVisibleRect(rr);
            // The two-zone case ignores offset. For a width of 300, the result is 75 on the left
            // half and 225 on the right.
            if (x < rr.left + rr.width() / 2.0f)
                return rr.width() / 4.0f; // map to left
            else
                return rr.width() * 3 / 4.0f; // map to right
        }

    }

    /**
     * Calculates the smallest distance from the selector to the point passed in
     *
     * @param selectorGridItem Selector grid item
     * @param x X coordinate
     * @param y Y coordinate
     * @return Smallest distance from given selector to specified point, in pixels
     */
    public double distanceToSelectorFrom(SelectorGridItem selectorGridItem, float x, float y) {

        // Uses the image view's global visible rect, which is in the same screen space as
        // MotionEvent.getRawX and getRawY.
        Rect selectorRect = new Rect();
        ImageView imageView = (ImageView) selectorGridItem.findViewById(R.id.imgViewSelector);
        imageView.getGlobalVisibleRect(selectorRect);

        // For a rect spanning 100 to 200 on both axes, the point (70,60) measures to the corner
        // (100,100): sqrt(30²+40²) = 50. A point inside the rect gives 0.
        if (x < selectorRect.left) {
            // Selector is to the right of x
            if (y < selectorRect.top)
                return distanceBetweenPoints(x, y, selectorRect.left, selectorRect.top);
            else if (y > selectorRect.bottom)
                return distanceBetweenPoints(x, y, selectorRect.left, selectorRect.bottom);
            else
                return selectorRect.left - x;
        }

        if (x > selectorRect.right) {
            // Selector is to the left of x
            if (y < selectorRect.top)
                return distanceBetweenPoints(x, y, selectorRect.right, selectorRect.top);
            else if (y > selectorRect.bottom)
                return distanceBetweenPoints(x, y, selectorRect.right, selectorRect.bottom);
            else
                return x - selectorRect.right;
        }

        // x is within the horizontal bounds of the selector
        if (y < selectorRect.top) {
            return selectorRect.top - y;
        } else if (y > selectorRect.bottom) {
            return y - selectorRect.bottom;
        } else {
            return 0.0f;
        }
    }

    /**
     * Plain Euclidean distance; it is used only for points that lie diagonally outside a corner of
     * the rect.
     */
    private double distanceBetweenPoints(float x1, float y1, float x2, float y2) {
        float dx = java.lang.Math.abs(x1 - x2);
        float dy = java.lang.Math.abs(y1 - y2);

        return java.lang.Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Together with the three helpers below, this gives each cell half the configured gap on inner
     * edges and zero on the grid's outer edges.
     */
    private int getLeftSpaceBetweenPixels(int columnIndex) {
        if (columnIndex == 0) {
            return 0;
        } else {
            return mHorizontalPixelsBetweenSelectors / 2;
        }
    }

    private int getTopSpaceBetweenPixels(int rowIndex) {
        if (rowIndex == 0) {
            return 0;
        } else {
            return mVerticalPixelsBetweenSelectors / 2;
        }
    }

    /**
     * The parameter has the same name as the field and hides it; callers pass the field itself.
     * With one column, column 0 gets zero margin on both sides.
     */
    private int getRightSpaceBetweenPixels(int columnIndex, int mNumColumns) {
        if (columnIndex == mNumColumns - 1) {
            return 0;
        } else {
            return mHorizontalPixelsBetweenSelectors / 2;
        }
    }

    /**
     * The last row gets no bottom margin, so the grid's own top and bottom margins alone set the
     * outer spacing.
     */
    private int getBottomSpaceBetweenPixels(int rowIndex, int mNumRows) {
        if (rowIndex == mNumRows - 1) {
            return 0;
        } else {
            return mVerticalPixelsBetweenSelectors / 2;
        }
    }

}
