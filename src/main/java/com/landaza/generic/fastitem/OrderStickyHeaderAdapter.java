package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.IItem;
import com.landaza.generic.R;
import com.landaza.generic.utils.StringUtils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.List;

public class OrderStickyHeaderAdapter extends AbstractAdapter implements
        StickyRecyclerHeadersAdapter {

    private static long getHeaderIdForItem(OrderFastItem item) {
        return item.getOrderNumber();
    }

    @Override
    public long getHeaderId(int position) {
        IItem item = getItem(position);
        if(item instanceof OrderFastItem) {
            return getHeaderIdForItem((OrderFastItem) item );
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_order_header, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created to wrap
        // the inflated header layout.
        return new RecyclerView.ViewHolder(itemView) {};
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView title = holder.itemView.findViewById(R.id.title);
        TextView date = holder.itemView.findViewById(R.id.date);
        IItem item = getItem(position);
        if(item instanceof OrderFastItem) {
            final OrderFastItem orderItem = (OrderFastItem) item;
            // The colors are the reverse of OrderFastItem's title: black comes before colorPrimary
            // here.
            title.setText(StringUtils.getSpannableStringNew(holder.itemView.getContext(), orderItem.mHeaderTitle,
                    orderItem.mHeaderTitleTreated, orderItem.getSearchString(),
                    android.R.color.black, R.color.colorPrimary));
            date.setText(orderItem.getHeaderDate());
            // The click is attached only for a non-null, non-empty header URL. The web view opens
            // with an empty title and false as the external-link flag, through the listener stored
            // on the order item.
            if (orderItem.getHeaderUrl() != null && !orderItem.getHeaderUrl().equals("")) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        orderItem.getButtonListener().openWebView("", orderItem.getHeaderUrl(), false);
                    }
                });
            }
        }
    }

    @Override
    public int getOrder() {
        // This is a fixed order value that FastAdapter uses for this adapter.
        return  -100;
    }

    @Override
    public int getGlobalPosition(int position) {
        return -1;
    }

    @Override
    public int getAdapterPosition(IItem item) {
        return -1;
    }

    @Override
    public int getAdapterPosition(long identifier) {
        return -1;
    }

    /**
     * A count of zero means this adapter adds no rows of its own; it only decorates the rows that
     * the other adapters provide.
     */
    @Override
    public int getAdapterItemCount() {
        return 0;
    }

    @Override
    public IItem getAdapterItem(int position) {
        return null;
    }

    @Override
    public List getAdapterItems() {
        return null;
    }
}
