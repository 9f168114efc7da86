/*
 * A FastAdapter row that shows one CeMenuPage as a tinted circle with an icon, a title and a
 * subtitle, and opens the page's URL in a web view when the row is tapped. The caller chains
 * withCeMenuPage and then withOnClick before the item is bound, since bindView reads the page on
 * every bind and the tap handler calls the listener. bindView shows or hides each view according
 * to which page fields are non-null. unbindView clears the texts and the row's click listener
 * before the holder is recycled. Holders come from one shared static factory.
 */
package com.landaza.generic.fastitem;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;
import com.landaza.generic.R;
import com.landaza.generic.interfaces.ButtonListener;
import com.landaza.generic.manager.EventLogManager;
import com.landaza.generic.model.CeMenuPage;

import java.util.List;

public class CeMenuPageItem extends AbstractItem<CeMenuPageItem, CeMenuPageItem.ViewHolder> {

    /**
     * One factory instance is shared by every CeMenuPageItem, because creating a holder needs no
     * per-item state.
     */
    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();
    private CeMenuPage mCeMenuPage;
    private ButtonListener mButtonListener;

    public CeMenuPageItem withCeMenuPage(CeMenuPage ceMenuPage) {
        this.mCeMenuPage = ceMenuPage;
        return this;
    }

    public CeMenuPageItem withOnClick(ButtonListener buttonListener) {
        mButtonListener = buttonListener;
        return this;
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public void bindView(final ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        // The icon is shown only when both an icon and a color are present; if either is missing,
        // the image is hidden and the circle's background is left as it is.
        if(mCeMenuPage.getIcon() != null && mCeMenuPage.getColor() != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            // SRC_ATOP paints the color only where the background is already drawn, so the circle
            // keeps its shape; for example, "#FF0000" gives a red circle.
            holder.circle.getBackground().setColorFilter(Color.parseColor(mCeMenuPage.getColor()), PorterDuff.Mode.SRC_ATOP);
            Glide.with(holder.itemView.getContext()).load(mCeMenuPage.getIcon())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        if (mCeMenuPage.getTitle()!=null) {
            holder.title.setText(mCeMenuPage.getTitle());
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        if(mCeMenuPage.getSubTitle()!=null) {
            holder.subtitle.setText(mCeMenuPage.getSubTitle());
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }
        // The row listener is set only when a URL exists. unbindView removes it, so a recycled
        // holder that is bound to a page without a URL does not keep the previous page's tap.
        if (mCeMenuPage.getUrl() != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventLogManager.INSTANCE.logActivitiesTap(mCeMenuPage.getUrl());
                    // The page title becomes the web view title, and isExternalLink is passed
                    // through so the listener can decide how the URL opens.
                    mButtonListener.openWebView(mCeMenuPage.getTitle(), mCeMenuPage.getUrl(), mCeMenuPage.isExternalLink());
                }
            });
        }
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.title.setText(null);
        holder.subtitle.setText(null);
        // The listener is cleared here because bindView sets it conditionally and does not reset
        // it when the URL is null.
        holder.itemView.setOnClickListener(null);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_cemenupage;
    }

    @Override
    public int getType() {
        // FastAdapter uses this id as the view type, so it must differ from the ids of the other
        // item classes in the same list.
        return R.id.item_cemenupage_id;
    }

    /**
     * The view lookups are cached once per inflated layout. Note that the title comes from
     * R.id.text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView circle;
        ImageView image;
        TextView title;
        TextView subtitle;

        ViewHolder(View view) {
            super(view);
            circle = view.findViewById(R.id.circle);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.text);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }

    private static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        public ViewHolder create(View view) {
            return new ViewHolder(view);
        }
    }
}
