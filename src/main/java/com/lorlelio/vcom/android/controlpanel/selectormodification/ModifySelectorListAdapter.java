/*
 * A RecyclerView adapter shows a list of selector descriptors as cards and lets the list be edited
 * in place. Each card shows the selector's label name and its type name. Removing, moving and
 * restoring an item each change the list, tell RecyclerView which rows changed, and then tell the
 * listener. Adding an item does not tell the listener. The list is the caller's own object, so
 * getSelectorList returns the edited list.
 */
package com.lorlelio.vcom.android.controlpanel.selectormodification;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlelio.vcom.android.Login;
import com.lorlelio.vcom.android.R;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.types.LabelInfo;

import java.util.List;

public class ModifySelectorListAdapter extends RecyclerView.Adapter<ModifySelectorListAdapter.SelectorViewHolder> {

    private ISelectorModifiedListener mSelectorModifiedListener;
    /**
     * Holds the same list object the caller passed in, not a copy, so every edit below also
     * changes the caller's list.
     */
    private List<ClientSelectorDescriptor> mListSelectors;

    public ModifySelectorListAdapter(List<ClientSelectorDescriptor> listSelectors, ISelectorModifiedListener selectorModifiedListener) {
        mListSelectors = listSelectors;
        mSelectorModifiedListener = selectorModifiedListener;
    }

    public List<ClientSelectorDescriptor> getSelectorList() {
        return mListSelectors;
    }

    @Override
    public SelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.modify_selector_card_view, parent, false);
        return new SelectorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectorViewHolder holder, int position) {
        String selectorName;
        // The label info is fetched from the shared client each time a row is bound, so a label
        // change shows up the next time that row is bound.
        LabelInfo labelInfo = Login.getAndroidClient().getLabelInfo(mListSelectors.get(position).labelId);
        selectorName = ConfigurationData.getLabelSelectorName(mListSelectors.get(position), labelInfo);

        // The row text is the selector name followed by its type name in parentheses.
        holder.getTextViewName().setText(
                selectorName + " (" + mListSelectors.get(position).selectorType.getName() + ")"
        );
    }

    @Override
    public int getItemCount() {
        return mListSelectors.size();
    }

    /**
     * Removes the item first, then notifies RecyclerView, then tells the listener the same index.
     * The removed descriptor is returned so a caller can put it back with restoreItem at the same
     * position.
     */
    public ClientSelectorDescriptor removeItem(int position) {
        ClientSelectorDescriptor selector = mListSelectors.remove(position);
        notifyItemRemoved(position);

        mSelectorModifiedListener.onSelectorDeleted(position);
        return selector;
    }

    /**
     * Removes the item and reinserts it at toPosition in the shortened list, so [A,B,C] moved from
     * 0 to 2 becomes [B,C] and then [B,C,A]. The method always returns true. The listener is not
     * given either position.
     */
    public boolean moveItem(int fromPosition, int toPosition) {
        ClientSelectorDescriptor selector = mListSelectors.remove(fromPosition);
        mListSelectors.add(toPosition, selector);
        notifyItemMoved(fromPosition, toPosition);
        mSelectorModifiedListener.onSelectorMoved();
        return true;
    }

    /**
     * The position must lie between 0 and the current size. After the insert, the listener
     * receives the index so it can mirror the change.
     */
    public void restoreItem(int position, ClientSelectorDescriptor selector) {
        mListSelectors.add(position, selector);
        notifyItemInserted(position);

        mSelectorModifiedListener.onSelectorRestored(position);
    }

    /**
     * Appends the item and notifies RecyclerView of the new last index, which is size minus one
     * after the add.
     */
    public void addItem(ClientSelectorDescriptor selector) {
        mListSelectors.add(selector);
        notifyItemInserted(mListSelectors.size() - 1);
    }

    public static class SelectorViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;
        private TextView mTextViewName;
        private ImageView mImageViewDragArrowsLeft;
        private ImageView mImageViewDragArrowsRight;

        public SelectorViewHolder(View itemView) {
            super(itemView);

            mCardView = (CardView) itemView.findViewById(R.id.card_view_modify_selector);
            // The name and arrow views are looked up inside the card view rather than the item
            // root.
            mTextViewName = (TextView) mCardView.findViewById(R.id.text_view_modify_selector);
            mImageViewDragArrowsLeft = (ImageView) mCardView.findViewById(R.id.image_view_drag_arrows_1);
            mImageViewDragArrowsRight = (ImageView) mCardView.findViewById(R.id.image_view_drag_arrows_2);
        }

        public void setArrowsVisible(boolean visible) {
            // INVISIBLE keeps the arrows' layout space, so the name text does not shift when the
            // arrows are toggled.
            mImageViewDragArrowsLeft.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            mImageViewDragArrowsRight.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        public CardView getCardView() {
            return mCardView;
        }

        public TextView getTextViewName() {
            return mTextViewName;
        }
    }

    /**
     * Receives edits made through the adapter. The delete and restore callbacks get the list
     * index, but the move callback gets none.
     */
    public interface ISelectorModifiedListener {
        void onSelectorDeleted(int index);
        void onSelectorRestored(int index);
        void onSelectorMoved();
    }
}
