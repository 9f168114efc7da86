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
import com.landaza.generic.model.InfoFlash;

import java.util.List;

public class InfoFashFastItem extends AbstractItem<InfoFashFastItem, InfoFashFastItem.ViewHolder> {

    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();
    private InfoFlash mInfoFlash;
    private ButtonListener mButtonListener;

    public InfoFashFastItem withInfoFlash(InfoFlash infoFlash) {
        this.mInfoFlash = infoFlash;
        return this;
    }

    public InfoFashFastItem withOnClick(ButtonListener buttonListener) {
        mButtonListener = buttonListener;
        return this;
    }

    @Override
    public void bindView(final ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        // Unlike the header item, this item hides the image view entirely when no image is given,
        // so the text moves up.
        if(mInfoFlash.getImage() != null) {
            Glide.with(holder.itemView.getContext()).load(mInfoFlash.getImage())
                    .apply(RequestOptions.centerCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        if (mInfoFlash.getTitle()!=null) {
            holder.title.setText(mInfoFlash.getTitle());
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        if(mInfoFlash.getContent()!=null) {
            holder.content.setText(mInfoFlash.getContent());
            holder.content.setVisibility(View.VISIBLE);
        } else {
            holder.content.setVisibility(View.GONE);
        }
        // The button is shown only when getButton() is non-null and both the button title and the
        // button link are non-null. Every other case hides it.
        if (mInfoFlash.getButton() != null) {
            if(mInfoFlash.getButtonTitle() != null && mInfoFlash.getButtonLink() != null) {
                holder.button.setText(mInfoFlash.getButtonTitle());
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap is logged under the notice title, not the button link, before
                        // the web view is opened.
                        EventLogManager.INSTANCE.logLearnMoreButtonTap(mInfoFlash.getTitle());
                        // Here the button title is passed as the web view title, and false is
                        // always passed as the external-link flag.
                        mButtonListener.openWebView(mInfoFlash.getButtonTitle(), mInfoFlash.getButtonLink(), false);
                    }
                });
                holder.button.setVisibility(View.VISIBLE);
            } else {
                holder.button.setVisibility(View.GONE);
            }
        } else {
            holder.button.setVisibility(View.GONE);
        }
        // The row click is independent of the button: an item can have both, either one, or
        // neither.
        if(mInfoFlash.getUrl()!=null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventLogManager.INSTANCE.logFlashInfoTap(mInfoFlash.getUrl());
                    // The row tap logs the URL and passes isExternalLink, unlike the button path.
                    mButtonListener.openWebView(mInfoFlash.getTitle(), mInfoFlash.getUrl(), mInfoFlash.isExternalLink());
                }
            });
        }
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        // The image is cleared because bindView only loads a new one when getImage() is non-null.
        holder.image.setImageBitmap(null);
        holder.title.setText(null);
        holder.content.setText(null);
        holder.button.setText(null);
        holder.button.setOnClickListener(null);
        // The row listener has to be reset here. Otherwise, a recycled holder bound to a notice
        // without a URL would still open the previous notice.
        holder.itemView.setOnClickListener(null);
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_infoflash;
    }

    @Override
    public int getType() {
        // This id is the FastAdapter view type for info-flash rows.
        return R.id.item_infoflash_id;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private View selectableContainer;
        private ImageView externalUrlArrow;
        private ImageView image;
        private TextView title;
        private TextView content;
        private Button button;

        ViewHolder(View view) {
            super(view);
            externalUrlArrow = view.findViewById(R.id.external_url_arrow);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.text);
            content = view.findViewById(R.id.content);
            button = view.findViewById(R.id.button);
            selectableContainer = view.findViewById(R.id.selectable_container);
        }
    }

    private static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        public ViewHolder create(View view) {
            return new ViewHolder(view);
        }
    }
}
