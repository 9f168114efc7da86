/*
 * List item showing one line built from two string resources, with the second part underlined. The
 * whole line is clickable through the listener given to withOnClickListener. unbindView drops that
 * listener so a recycled holder does not keep it.
 */
package com.landaza.generic.fastitem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;
import com.landaza.generic.R;

import java.util.List;

public class UserModifiyInfoFastItem extends AbstractItem<UserModifiyInfoFastItem, UserModifiyInfoFastItem.ViewHolder> {

    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();
    private View.OnClickListener mOnClickListener;

    public UserModifiyInfoFastItem withOnClickListener(View.OnClickListener onClickListener){
        mOnClickListener = onClickListener;
        return this;
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public int getType() {
        return R.id.item_user_modify_info_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_user_modify_info;
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        // The text is rebuilt from resources on each bind, using the strings for the view
        // context's current configuration.
        Context context = holder.itemView.getContext();
        String text = context.getString(R.string.myProfile_infoModification_title);
        String link = context.getString(R.string.myProfile_infoModification_link);
        SpannableString content = new SpannableString(text + link);
        // The underline runs from the end of the title to the end of the combined string, so only
        // the link part is underlined. For example, a 10-character title and a 5-character link
        // give a span from 10 to 15.
        content.setSpan(new UnderlineSpan(), text.length(), content.length(), 0);
        holder.text.setText(content);
        // The listener goes on the whole TextView, so a tap on the plain title triggers it too,
        // not only the underlined link.
        holder.text.setOnClickListener(mOnClickListener);
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.text.setOnClickListener(null);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ViewHolder(View view) {
            super(view);
            // Looked up once per inflated layout, so binds reuse the reference.
            text = view.findViewById(R.id.text);
        }
    }

    private static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        public ViewHolder create(View v) {
            return new ViewHolder(v);
        }
    }
}
