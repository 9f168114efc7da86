/*
 * List item showing a title above a vertical stack of data rows, one inflated per Data entry whose
 * text is not empty. Callers chain withInflater, withTitle and withData. When data is set,
 * bindView rebuilds the container's children, and unbindView clears the title.
 */
package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;
import com.landaza.generic.R;
import com.landaza.generic.model.Data;
import com.landaza.generic.utils.StringUtils;

import java.util.List;

public class UserFastItem extends AbstractItem<UserFastItem, UserFastItem.ViewHolder> {

    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();
    /**
     * Must be set before binding whenever mData holds an entry with text, since bindView inflates
     * each data row with it.
     */
    private LayoutInflater mInflater;
    private String mTitle;
    private List<Data> mData;

    public UserFastItem withInflater(LayoutInflater inflater){
        mInflater = inflater;
        return this;
    }

    public UserFastItem withTitle(String title){
        mTitle = title;
        return this;
    }

    public UserFastItem withData(List<Data> data){
        mData = data;
        return this;
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public int getType() {
        return R.id.item_user_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_user;
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        holder.title.setText(mTitle);
        if(mData != null) {
            // Cleared first so a recycled holder does not keep rows from the item it showed
            // before.
            holder.container.removeAllViews();
            for (Data data: mData) {
                if(!StringUtils.isEmpty(data.getText())){
                    // Inflated without a parent, so addView gives the row the container's default
                    // layout params rather than those of its XML root.
                    View dataView = mInflater.inflate(R.layout.include_user_data, null);
                    ((TextView)dataView.findViewById(R.id.text)).setText(data.getText());
                    // Each row is freshly inflated, so a null title just keeps the layout's own
                    // visibility for that view.
                    if(data.getTitle() != null){
                        ((TextView)dataView.findViewById(R.id.title)).setText(data.getTitle());
                        dataView.findViewById(R.id.title).setVisibility(View.VISIBLE);
                    }
                    holder.container.addView(dataView);
                }
            }
        }
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.title.setText(null);
    }

    /**
     * title is found under R.id.text in the item layout, a different view from the text inside
     * each inflated data row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView title;
        public ViewHolder(View view){
            super(view);
            container = view.findViewById(R.id.container);
            title = view.findViewById(R.id.text);
        }
    }

    private static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        public ViewHolder create(View v) {
            return new ViewHolder(v);
        }
    }
}
