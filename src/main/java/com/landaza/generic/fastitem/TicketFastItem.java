/*
 * List item for one ticket row in a FastAdapter list. The adapter builds holders through the
 * shared FACTORY and inflates the layout named by getLayoutRes. bindView then pads the row by its
 * first/last flags, shows the title, and styles the row by whether mUrl is already downloaded.
 * Downloaded rows are tinted primary and open the PDF through the ButtonListener. Other rows are
 * reset to the layout's own look with no click action.
 */
package com.landaza.generic.fastitem;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;
import com.landaza.generic.R;
import com.landaza.generic.interfaces.ButtonListener;
import com.landaza.generic.manager.TicketDownloadManager;

import java.util.List;

public class TicketFastItem extends AbstractItem<TicketFastItem, TicketFastItem.ViewHolder> {

    /**
     * A single stateless factory is shared by every ticket item; it only wraps an inflated view in
     * a ViewHolder.
     */
    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();
    private String mTitle;
    private String mUrl;
    /**
     * Passed unchanged to ButtonListener.openPDF with the clicked row's position, so the listener
     * gets the whole list rather than this item's URL alone.
     */
    private List<String> mUrlList;
    /**
     * Mark the row as first or last; bindView widens the left or right padding accordingly.
     */
    private boolean mFirst, mLast;

    private ButtonListener mButtonListener;


    public TicketFastItem withUrlList(List<String> urls){
        mUrlList = urls;
        return this;
    }
    public TicketFastItem withTitle(String title){
        mTitle = title;
        return this;
    }

    public TicketFastItem withUrl(String url){
        mUrl = url;
        return this;
    }

    public TicketFastItem isFirst(boolean b){
        mFirst = b;
        return  this;
    }

    public TicketFastItem isLast(boolean b){
        mLast = b;
        return  this;
    }

    public TicketFastItem withButtonListener(ButtonListener buttonListener){
        mButtonListener = buttonListener;
        return this;
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public int getType() {
        return R.id.item_ticket_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_ticket;
    }

    @Override
    public void bindView(final ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        // add margins
        int margin = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.spacing_medium);
        int marginLarge = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.spacing_large);
        // Base padding is reset on every bind because a recycled holder may still carry a first or
        // last item's wider padding. When both flags are true the later call wins, giving margin
        // on the left and marginLarge on the right.
        holder.itemView.setPadding(margin, 0, margin, 0);
        if (mFirst) {
            holder.itemView.setPadding(marginLarge, 0, margin, 0);
        }
        if (mLast) {
            holder.itemView.setPadding(margin, 0, marginLarge, 0);
        }
        // fill data
        holder.label.setText(mTitle);
        // Checked on every bind, so a rebind picks up a download finished after the item was
        // built.
        boolean isDownloaded = TicketDownloadManager.isAlreadyDownloaded(holder.itemView.getContext(), mUrl);
        if(isDownloaded) {
            holder.container.setBackgroundResource(R.drawable.shape_bordered_colored_button);
            holder.icon.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimary));
            holder.label.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimary));
            if(mButtonListener != null){
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position is read at click time, not bind time, so it matches the row's
                        // current place if items moved since binding.
                        mButtonListener.openPDF(holder.getAdapterPosition(), mUrlList);
                    }
                });
            }
        } else {
            // Undoes each downloaded-state change, since the holder may have last shown a
            // downloaded ticket; removing the listener leaves the row inert.
            holder.container.setBackground(null);
            holder.icon.clearColorFilter();
            holder.label.setTextColor(holder.labelColors);
            holder.container.setOnClickListener(null);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        ImageView icon;
        TextView label;
        /**
         * Captured in the constructor, before any tinting, so the not-downloaded branch can
         * restore the layout's original text colours.
         */
        ColorStateList labelColors;

        ViewHolder(View view) {
            super(view);
            this.container = view.findViewById(R.id.container);
            this.icon = view.findViewById(R.id.icon);
            this.label = view.findViewById(R.id.label);
            this.labelColors = label.getTextColors();
        }
    }

    private static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        public ViewHolder create(View v) {
            return new ViewHolder(v);
        }
    }

}
