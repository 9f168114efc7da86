/*
 * List item with two rows, terms and privacy, each wired to a click listener supplied through
 * withTermsClick and withPrivacyClick. bindView attaches both listeners to the holder's views.
 * Passing null for either leaves that row with no listener.
 */
package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;
import com.landaza.generic.R;

import java.util.List;

public class UserLegalFastItem extends AbstractItem<UserLegalFastItem, UserLegalFastItem.ViewHolder> {

    /**
     * One stateless factory is shared by all instances; it only wraps the inflated view.
     */
    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();
    private View.OnClickListener termsClick;
    private View.OnClickListener privacyClick;

    public UserLegalFastItem(){
    }

    public UserLegalFastItem withTermsClick(View.OnClickListener clickListener){
        termsClick = clickListener;
        return this;
    }

    public UserLegalFastItem withPrivacyClick(View.OnClickListener clickListener){
        privacyClick = clickListener;
        return this;
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public int getType() {
        return R.id.item_user_legal_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_user_legal;
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        // Set on every bind because the holder may be recycled from another legal item carrying
        // different listeners.
        holder.termsRow.setOnClickListener(termsClick);
        holder.privacyRow.setOnClickListener(privacyClick);
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.termsRow.setOnClickListener(termsClick);
        holder.privacyRow.setOnClickListener(privacyClick);
    }

    /**
     * Looks up both row views once per inflated layout, so later binds skip findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View termsRow;
        View privacyRow;
        ViewHolder(View view) {
            super(view);
            termsRow = view.findViewById(R.id.termsRow);
            privacyRow = view.findViewById(R.id.privacyRow);
        }
    }

    private static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        public ViewHolder create(View v) {
            return new ViewHolder(v);
        }
    }
}
