package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;
import com.landaza.generic.R;
import com.landaza.generic.interfaces.ButtonListener;
import com.landaza.generic.manager.EventLogManager;
import com.landaza.generic.model.HomePageHeader;

import java.util.List;

public class HeaderFastItem extends AbstractItem<HeaderFastItem, HeaderFastItem.ViewHolder> {

    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();
    private HomePageHeader mHeader;
    private ButtonListener mButtonListener;

    public HeaderFastItem withHomePageHeader(HomePageHeader header) {
        this.mHeader = header;
        return this;
    }

    public HeaderFastItem withOnClick(ButtonListener buttonListener) {
        mButtonListener = buttonListener;
        return this;
    }

    @Override
    public void bindView(final ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        // With an image, the color view is hidden so the picture shows. Without one, the color
        // view becomes visible as the fallback background, while the image view keeps whatever
        // drawable it has.
        if(mHeader.getImage() != null) {
            Glide.with(holder.itemView.getContext()).load(mHeader.getImage())
                    .apply(RequestOptions.centerCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.image);
            holder.colorView.setVisibility(View.GONE);
        } else {
            holder.colorView.setVisibility(View.VISIBLE);
        }
        if (mHeader.getTitle()!=null) {
            holder.title.setText(mHeader.getTitle());
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        if(mHeader.getContent()!=null) {
            holder.content.setText(mHeader.getContent());
            holder.content.setVisibility(View.VISIBLE);
        } else {
            holder.content.setVisibility(View.GONE);
        }
        // The button needs both a link and a title. If either is null, the button is hidden and
        // keeps any listener from an earlier bind until unbindView clears it.
        if (mHeader.getButtonLink() != null && mHeader.getButtonTitle() != null) {
            holder.button.setText(mHeader.getButtonTitle());
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogManager.INSTANCE.logNewsHeaderButtonTap();
                    // The header title is used as the page title, and false is passed as the
                    // external-link flag for every header link.
                    mButtonListener.openWebView(mHeader.getTitle(), mHeader.getButtonLink(), false);
                }
            });
        } else {
            holder.button.setVisibility(View.GONE);
        }
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        // Clearing the bitmap drops the previous header's picture, so a later bind with no image
        // does not show it.
        holder.image.setImageBitmap(null);
        holder.title.setText(null);
        holder.content.setText(null);
        holder.button.setText(null);
        // Removing the listener stops a recycled holder from opening the link of the header it
        // showed before.
        holder.button.setOnClickListener(null);
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_header;
    }

    @Override
    public int getType() {
        // This id serves as the FastAdapter view type for header rows.
        return R.id.item_header_id;
    }

    /**
     * The views are looked up once per inflated layout; colorView is the fallback shown when the
     * header has no image.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        View colorView;
        ImageView image;
        TextView title;
        TextView content;
        Button button;

        ViewHolder(View view) {
            super(view);
            colorView = view.findViewById(R.id.color_view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.text);
            content = view.findViewById(R.id.content);
            button = view.findViewById(R.id.button);
        }
    }

    private static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        public ViewHolder create(View view) {
            return new ViewHolder(view);
        }
    }
}
