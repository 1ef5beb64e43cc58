/*
 * Carries out deferred touch actions for one selector, with the touch type, image, descriptor and
 * label fixed when the handler is built. handleMessage reads the grid item from the weak
 * reference, then either activates or deactivates node state or resets the item for scrolling,
 * depending on the message code. A SPLIT touch is expanded into a TX call followed by an RX call,
 * so both directions change together.
 */
package com.lorlelio.vcom.android.controlpanel;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.util.UserMotion;

import java.lang.ref.WeakReference;

/**
 * Runs touch actions for one selector on the handler's thread. The grid item is held weakly, so a
 * pending message does not keep it alive; a message that arrives after it is gone is dropped.
 */
public class SelectorTouchEventHandler extends Handler {

    /**
     * Message codes checked in handleMessage; the order of the values carries no meaning, and any
     * other code does nothing.
     */
    private WeakReference<SelectorGridItem> refGridItem;
    private static String LOG_TAG = "SelectorTouchEventHandler";
    private ImageView imgView;
    private UserMotion.SelectorTouchType touchType;
    private ClientSelectorDescriptor selectorDescriptor;
    private LabelInfo labelInfo;

    public static final int MSG_ACTIVATE_SELECTOR = 0;
    public static final int MSG_DEACTIVATE_SELECTOR = 3;
    public static final int MSG_SCROLL_GRID = 1;
    public static final int MSG_REMOVE = 2;

    public SelectorTouchEventHandler(UserMotion.SelectorTouchType aTouchType,
                                     ImageView anImgView,
                                     ClientSelectorDescriptor aSelectorDescriptor,
                                     LabelInfo aLabelInfo,
                                     UserMotion usrMotion,
                                     WeakReference<SelectorGridItem> aRefGridItem) {
        // The no-argument Handler constructor binds to the Looper of the thread that creates it,
        // so it must be built on a thread that has one, such as the UI thread.
        super();
        this.touchType = aTouchType;
        this.imgView = anImgView;
        this.selectorDescriptor = aSelectorDescriptor;
        this.labelInfo = aLabelInfo;
        this.refGridItem = aRefGridItem;
    }

    @Override
    public void handleMessage(Message msg) {
        // Resolving the reference once at the start keeps the item reachable for the rest of this
        // message.
        final SelectorGridItem gridItem = refGridItem.get();
        if (gridItem == null)
            return;

        if (msg.what == MSG_ACTIVATE_SELECTOR) {
            Log.d(LOG_TAG, "Updating selector from SelectorTouchEventHandler");
            
            // SPLIT is never passed through directly; TX is updated first, then RX, with the same
            // image, descriptor and label.
            if (touchType.equals(UserMotion.SelectorTouchType.SPLIT)) {
                gridItem.updateNodeState(imgView, UserMotion.SelectorTouchType.TX,
                    selectorDescriptor, labelInfo, "MSG_ACTIVATE_SELECTOR SPLIT/TX from selectortoucheventhandler");

                gridItem.updateNodeState(imgView, UserMotion.SelectorTouchType.RX,
                    selectorDescriptor, labelInfo, "MSG_ACTIVATE_SELECTOR SPLIT/RX from selectortoucheventhandler");
            } else {
                gridItem.updateNodeState(imgView, touchType,
                    selectorDescriptor, labelInfo, "MSG_ACTIVATE_SELECTOR NON-SPLIT TYPE from selectortoucheventhandler");
            }
            
        } else if (msg.what == MSG_SCROLL_GRID) {
            Log.d(LOG_TAG, "Scrolling selector");
            // A scroll replaces the item's last user motion with a fresh one stamped now with a
            // null second argument, and passes false to the listener's disallow-intercept request,
            // leaving the parent able to take the touch stream.
            gridItem.mLastUserMotion = new UserMotion(System.currentTimeMillis(), null);
            gridItem.mGridItemListener.onGridItemRequestDisallowInterceptTouchEvent(false);
            
        } else if (msg.what == MSG_DEACTIVATE_SELECTOR) {
            Log.d(LOG_TAG, "Deactivating selector from SelectorTouchEventHandler");
            
            // Deactivation mirrors activation, with SPLIT again split into TX then RX.
            if (touchType.equals(UserMotion.SelectorTouchType.SPLIT)) {
                gridItem.deactivateNodeState(imgView, UserMotion.SelectorTouchType.TX,
                    selectorDescriptor, labelInfo, "MSG_DEACTIVATE_SELECTOR TX from selectortoucheventhandler");
                
                gridItem.deactivateNodeState(imgView, UserMotion.SelectorTouchType.RX,
                    selectorDescriptor, labelInfo, "MSG_DEACTIVATE_SELECTOR RX from selectortoucheventhandler");
            } else {
                gridItem.deactivateNodeState(imgView, touchType,
                    selectorDescriptor, labelInfo, "MSG_DEACTIVATE_SELECTOR NON-SPLIT TYPE from selectortoucheventhandler");
            }
        }
    }
}
