/*
 * List item with a single logout view whose click listener comes from withLogout. bindView
 * attaches the listener and unbindView removes it, so a recycled holder never fires the listener
 * of an item it no longer shows.
 */
package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;
import com.landaza.generic.R;

import java.util.List;

public class UserLogoutFastItem extends AbstractItem<UserLogoutFastItem, UserLogoutFastItem.ViewHolder> {

    /**
     * Shared stateless factory that only wraps the inflated view in a ViewHolder.
     */
    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();
    /**
     * May be null, in which case the view is bound with no click listener.
     */
    private View.OnClickListener logoutClick;

    public UserLogoutFastItem(){
    }

    public UserLogoutFastItem withLogout(View.OnClickListener clickListener){
        logoutClick = clickListener;
        return this;
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public int getType() {
        return R.id.item_user_logout_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_user_logout;
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        holder.logout.setOnClickListener(logoutClick);
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.logout.setOnClickListener(null);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View logout;
        /**
         * Finds the logout view once per inflated layout, so each bind reuses the reference.
         */
        ViewHolder(View view) {
            super(view);
            logout = view.findViewById(R.id.logout);
        }
    }

    private static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        public ViewHolder create(View v) {
            return new ViewHolder(v);
        }
    }
}
