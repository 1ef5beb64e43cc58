package com.lorlelio.vcom.android.controlpanel;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlelio.vcom.android.R;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.util.UserMotion;
import com.util.UserMotion.SelectorTouchType;

import java.lang.ref.WeakReference;

/**
 * Call-waiting variant of a grid selector. A press only activates after a 200 ms delay. Releasing
 * sooner sends the state update directly, and dragging off the tile before the delay ends slides
 * the tile out of the call-waiting container.
 */
public class SelectorCallWaitingItem extends SelectorGridItem
{

    private static final String LOG_TAG = SelectorCallWaitingItem.class.getSimpleName();

    /**
     * Static, so one flag is shared by every instance. It is set when a press outlasts the 200 ms
     * delay and cleared at the end of a handled ACTION_UP.
     */
    private static boolean selectorPressed = false;

    /**
     * Used to check if a selector is being pressed.
     * @return true if a selector is pressed
     */
    public static boolean isSelectorPressed()
    {
        return selectorPressed;
    }


    /**
     * Custom constructor
     *
     * @param context Application context
     * @param attrs Attribute set
     * @param listener Grid item listener
     * @param client Client reference
     * @param selectorDescriptor Selector descriptor
     * @param labelInfo Label information
     * @param graphicsUtil Selector graphics handler
     * @param libVersion Library version
     */
    public SelectorCallWaitingItem(Context context, AttributeSet attrs, GridItemListener listener, Client client,
                                   SelectorDescriptor selectorDescriptor, LabelInfo labelInfo, SelectorGraphicsUtil graphicsUtil,
                                   Version libVersion)
    {
        super(context, attrs, listener, client, selectorDescriptor, labelInfo, graphicsUtil, libVersion);
    }


    /**
     * In call waiting style of selector uses same logic as toggle but sets a delay (200ms) between first press
     * and activation attempt. ACTION_UP before 200ms would block activation attempt.
     */
    @Override
    public void setStandardTouchListener(final ClientSelectorDescriptor selectorDescriptor, final LabelInfo labelInfo)
    {
        // Created once per listener, so it persists across events. It is keyed by pointer id,
        // entries are never removed, and a new ACTION_DOWN with the same id replaces the previous
        // thread.
        final SparseArray<Thread> threadMap = new SparseArray<Thread>();
        ImageView imgViewSelector = (ImageView) findViewById(R.id.imgViewSelector);
        imgViewSelector.setOnTouchListener(new OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // If client is not connected, all selector touch events are ignored
                if (!mClient.isConnected(labelInfo))
                    return true;

                final ImageView view = (ImageView) v;

                // Obtain selector touched type based on label type and which part of the selector is being touched
                final SelectorTouchType touchType;

                // If splitSelectorCenterZone is set to true then the selector will have an additional center zone to split TX/RX
                if (mClient.getConfigurationData().getClientOptions().isSplitSelectorCenterZone()
                        && selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN))
                {
                    // Three equal zones. For example, width 300 gives zoneWidth 100: x < 100 is
                    // RX, x > 200 is TX, anything else is SPLIT. Integer division drops the
                    // remainder, so with width 301 the TX zone is one pixel wider.
                    int zoneWidth = view.getWidth() / 3;

                    if (event.getX() < zoneWidth)
                        touchType = SelectorTouchType.RX;
                    else if (event.getX() > zoneWidth * 2)
                        touchType = SelectorTouchType.TX;
                    else
                        touchType = SelectorTouchType.SPLIT;
                }
                // Default case: split selectors in half
                else
                {
                    // For example, width 300 gives 150: x >= 150 is TX and x < 150 is RX.
                    int zoneWidth = view.getWidth() / 2;
                    touchType = (event.getX() >= zoneWidth) ? SelectorTouchType.TX : SelectorTouchType.RX;
                }

                // Get action, i.e. tile press or tile release
                int action = event.getAction();

                // Save current pointerId for thread SparseArray
                final int pointerId = event.getPointerId(0);

                // Create touch event handler, create new SelectorTouchEventHandler handler for a touch event from selector
                final SelectorTouchEventHandler touchEventHandler = new SelectorTouchEventHandler(touchType, view,
                        selectorDescriptor, labelInfo, mLastUserMotion, new WeakReference<>(
                                SelectorCallWaitingItem.this));

                switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    Log.d(LOG_TAG, "ACTION_DOWN");
                    Thread thread = new Thread() {
                        @Override
                        public void run()
                        {
                            boolean exceptionHappened = false;
                            try {
                                // An interrupt during the sleep skips the activation message. An
                                // interrupt that arrives after the sleep has ended does not stop
                                // it.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                exceptionHappened = true;
                            }
                            if(!exceptionHappened) {
                                selectorPressed = true;
                                touchEventHandler.sendEmptyMessage(SelectorTouchEventHandler.MSG_ACTIVATE_SELECTOR);
                            }
                        }
                    };
                    thread.start();
                    // Store the thread
                    Log.d(LOG_TAG, "created thread for key pointerId = " + pointerId);
                    threadMap.put(pointerId, thread);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    Log.d(LOG_TAG, "ACTION_UP");
                    // Check if thread is still going before 200ms
                    if (threadMap.get(pointerId) != null && threadMap.get(pointerId).isAlive()) {
                        Log.d(LOG_TAG, "thread is still going, attempting to interrupt");
                        threadMap.get(pointerId).interrupt();
                        if (touchType.equals(SelectorTouchType.SPLIT)) {
                            updateNodeState(view, SelectorTouchType.TX, selectorDescriptor, labelInfo, "ACTION_UP/CNW");
                            updateNodeState(view, SelectorTouchType.RX, selectorDescriptor, labelInfo, "ACTION_UP/CNW");
                        } else {
                            updateNodeState(view, touchType, selectorDescriptor, labelInfo, "ACTION_UP/CNW");
                        }
                        // Keep track of last press
                        mLastUserMotion = new UserMotion(System.currentTimeMillis(), touchType);
                    } else if (mLastUserMotion == null || mLastUserMotion.touchType == null) {
                        Log.d(LOG_TAG, "Last user touchType was null");
                        return true;
                    }
                    // A side that is on is turned off when the release comes more than 250 ms
                    // after the last recorded motion (momentary). A shorter press leaves it on
                    // (latched). Latch disable, on the descriptor or the label settings, releases
                    // TX regardless of timing. RX has no such override.
                    switch (selectorDescriptor.selectorType) {
                    case TALK:
                        // Check if we need to send updateNodeState
                        if (selectorDescriptor.isTxOn()) {
                            // Pulse 250ms
                            if (selectorDescriptor.latchDisable || labelInfo.getSettings().latchDisable
                                    || (System.currentTimeMillis() - mLastUserMotion.timeStampMillis) > 250) {
                                updateNodeState(view, touchType, selectorDescriptor, labelInfo,
                                        "ACTION_UP/CNW");
                            }
                        }
                        break;
                    case LISTEN:
                        // Check if we need to send updateNodeState
                        if (selectorDescriptor.isRxOn()) {
                            // Ensure pulse is over 250ms
                            if ((System.currentTimeMillis() - mLastUserMotion.timeStampMillis) > 250) {
                                updateNodeState(view, touchType, selectorDescriptor, labelInfo,
                                        "ACTION_UP/CNW");
                            }
                        }
                        break;
                    case TALK_LISTEN:
                        // The branch is chosen by the touch type of the last recorded motion, not
                        // by where the finger lifts. SPLIT releases TX and RX independently.
                        if (mLastUserMotion.touchType == SelectorTouchType.SPLIT) {
                            if (selectorDescriptor.isTxOn()) {
                                if (selectorDescriptor.latchDisable
                                        || labelInfo.getSettings().latchDisable
                                        || (System.currentTimeMillis() - mLastUserMotion.timeStampMillis) > 250) {
                                    updateNodeState(view, SelectorTouchType.TX, selectorDescriptor, labelInfo,
                                            "ACTION_UP/CNW");
                                }
                            }
                            if (selectorDescriptor.isRxOn()) {
                                if ((System.currentTimeMillis() - mLastUserMotion.timeStampMillis) > 250) {
                                    updateNodeState(view, SelectorTouchType.RX, selectorDescriptor, labelInfo,
                                            "ACTION_UP/CNW");
                                }
                            }
                        } else if (mLastUserMotion.touchType.equals(SelectorTouchType.TX)) {
                            if (selectorDescriptor.isTxOn()) {
                                if (selectorDescriptor.latchDisable
                                        || labelInfo.getSettings().latchDisable
                                        || (System.currentTimeMillis() - mLastUserMotion.timeStampMillis) > 250) {
                                    updateNodeState(view, SelectorTouchType.TX, selectorDescriptor, labelInfo,
                                            "ACTION_UP/CNW");
                                }
                            }
                        } else {
                            if (selectorDescriptor.isRxOn()) {
                                if ((System.currentTimeMillis() - mLastUserMotion.timeStampMillis) > 250) {
                                    // In this branch the recorded type is neither SPLIT nor TX and
                                    // is non-null, so it is RX.
                                    updateNodeState(view, mLastUserMotion.touchType, selectorDescriptor, labelInfo,
                                            "ACTION_UP/CNW");
                                }
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    selectorPressed = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    Log.d(LOG_TAG, "ACTION_MOVE");
                    Log.d(LOG_TAG, "event.getX() = " + event.getX() + ", event.getY() = " + event.getY() +
                            ", view.getWidth + " + view.getWidth() + ", view.getHeight() = " + view.getHeight());
                    // These are view-local coordinates. A point exactly at width or height still
                    // counts as inside.
                    if(event.getX() < 0 || event.getX() > view.getWidth() || event.getY() < 0 || event.getY() > view.getHeight()) {
                        // User moved oustide of the view, cancel thread and any action
                        if(threadMap.get(pointerId) != null && threadMap.get(pointerId).isAlive()
                                && !threadMap.get(pointerId).isInterrupted()) {
                            Log.d(LOG_TAG, "ACTION_MOVE: Trying to interrupt thread");
                            threadMap.get(pointerId).interrupt();
                            mLastUserMotion = new UserMotion(System.currentTimeMillis(), null);
                            // Remove the selector from the call waiting container
                            removeSelector();
                        }
                    }
                    break;
                }
                // Unlike a drag-out, cancel only stops the pending activation. The tile and
                // mLastUserMotion are left as they are.
                case MotionEvent.ACTION_CANCEL: {
                    Log.d(LOG_TAG, "ACTION_CANCEL");
                    Log.d(LOG_TAG, "event.getX() = " + event.getX() + ", event.getY() = " + event.getY() +
                            ", view.getWidth = " + view.getWidth() + ", view.getHeight() = " + view.getHeight());
                    if(threadMap.get(pointerId) != null && threadMap.get(pointerId).isAlive()
                            && !threadMap.get(pointerId).isInterrupted()) {
                        Log.d(LOG_TAG, "ACTION_CANCEL: Trying to interrupt thread");
                        threadMap.get(pointerId).interrupt();
                    }
                    break;
                }
                default:
                    break;
                }

                // Every event is consumed so the rest of the gesture keeps arriving here.
                return true;
            }
        });
    }

    /**
     * Removes this selector from the call waiting container with a slide out animation
     */
    protected void removeSelector()
    {
        // Get reference to the selectorContainer and selectorGrid layouts
        final RelativeLayout layoutImgParent = (RelativeLayout) findViewById(R.id.relativeLayoutSelector);
        // This assumes the hierarchy image parent → SelectorGridItem → LinearLayout container. Any
        // other nesting makes these casts fail.
        final LinearLayout layoutSelectorParent = (LinearLayout) layoutImgParent.getParent().getParent();

        // Load the slide out animation
        Animation slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out);
        slideOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Create new handler to bypass updating the view hierarchy during a layout or scroll calculation
                Handler handler = new Handler();
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Remove the card from the selector container after the slide out animation finished
                        layoutSelectorParent.removeView((SelectorGridItem) layoutImgParent.getParent());

                        // Check if call waiting header needs to made visible or invisible
                        LinearLayout layoutTitleParent = (LinearLayout) layoutSelectorParent.getParent().getParent();
                        TextView txtCallWaiting = (TextView) layoutTitleParent.findViewById(R.id.textViewCallWaiting);
                        // The header is hidden once the last card has been removed.
                        txtCallWaiting.setVisibility(layoutSelectorParent.getChildCount() == 0 ? View.GONE : View.VISIBLE);

                        // Redraw the layout
                        layoutTitleParent.invalidate();
                    }
                });
            }
        });

        // Start the animation
        layoutImgParent.startAnimation(slideOut);

        // Update layout
        layoutSelectorParent.invalidate();
    }


}
