/*
 * An ItemTouchHelper callback wires touch gestures to the adapter. Dragging up or down reorders
 * items through moveItem, and swiping left or right deletes an item through removeItem. The drag
 * arrows are shown when a drag starts and hidden in clearView once the interaction ends.
 */
package com.lorlelio.vcom.android.controlpanel.selectormodification;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SelectorAdapterTouchHelper extends ItemTouchHelper.SimpleCallback {
    private ModifySelectorListAdapter mModifySelectorListAdapter;
    private RecyclerView mRecyclerView;

    public SelectorAdapterTouchHelper(ModifySelectorListAdapter adapter, RecyclerView recyclerView) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mModifySelectorListAdapter = adapter;
        mRecyclerView = recyclerView;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        ModifySelectorListAdapter.SelectorViewHolder sourceSelectorHolder = (ModifySelectorListAdapter.SelectorViewHolder)source;
        // Both positions come from the holders' current adapter positions. The adapter's
        // always-true result lets the drag continue.
        return mModifySelectorListAdapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        int position = viewHolder.getAdapterPosition();

        // removeItem also notifies the adapter's listener of the deleted index.
        mModifySelectorListAdapter.removeItem(position);

        String message = "Deleted " + ((ModifySelectorListAdapter.SelectorViewHolder) viewHolder).getTextViewName().getText();
    }

    @Override
    //Shows the drag arrows while an item is being dragged
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        // ItemTouchHelper passes a null holder when selection returns to idle, so there is nothing
        // to update.
        if (viewHolder == null) return;

        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            ((ModifySelectorListAdapter.SelectorViewHolder) viewHolder).setArrowsVisible(true);
        }
    }

    /**
     * This runs when a drag or swipe finishes, so the arrows are hidden after either gesture.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ((ModifySelectorListAdapter.SelectorViewHolder) viewHolder).setArrowsVisible(false);
    }
}
