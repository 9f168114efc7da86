/*
 * A FastAdapter list row that shows the generated BuildConfig.VERSION_NAME, formatted through the
 * app_version_label string. All instances share one factory that builds their view holder.
 */
package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;
import com.landaza.generic.BuildConfig;
import com.landaza.generic.R;

import java.util.List;

/**
 * Last row of the account tab: the app's version name
 */
public class AppVersionFastItem extends AbstractItem<AppVersionFastItem, AppVersionFastItem.ViewHolder> {

    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public int getType() {
        // This id must differ from the other item types in the same adapter so that view holders
        // are not reused across row kinds.
        return R.id.item_app_version_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_app_version;
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        // VERSION_NAME exists only if the build step was given a VERSION_NAME=value field; a value
        // that isn't a number or boolean is written as a String.
        holder.version.setText(holder.itemView.getContext()
                .getString(R.string.app_version_label, BuildConfig.VERSION_NAME));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView version;

        ViewHolder(View view) {
            super(view);
            version = view.findViewById(R.id.app_version);
        }
    }

    private static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        public ViewHolder create(View v) {
            return new ViewHolder(v);
        }
    }
}
