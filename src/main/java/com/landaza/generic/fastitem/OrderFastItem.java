package com.landaza.generic.fastitem;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;
import com.landaza.generic.R;
import com.landaza.generic.interfaces.ButtonListener;
import com.landaza.generic.model.Product;
import com.landaza.generic.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderFastItem extends AbstractItem<OrderFastItem, OrderFastItem.ViewHolder> {

    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();
    private String mSearchString = "";
    private List<String> mTickets;
    private ButtonListener mButtonListener;
    /**
     * These fields are public because OrderStickyHeaderAdapter reads the header title and its
     * normalized copy directly.
     */
    public String mHeaderTitle;
    public String mHeaderTitleTreated;
    public String mTitle;
    public String mTitleTreated;
    private String mHeaderDate;
    private String mHeaderUrl;
    private int mOrderNumber;
    /**
     * This field is replaced on every bind by initRecyclerView, so it refers to the adapter of the
     * most recently bound holder.
     */
    private FastItemAdapter<IItem> mItemAdapter;

    public OrderFastItem withTitle(String title) {
        this.mTitle = title;
        // The title is lowercased before the diacritic marks are removed. A null title throws
        // NullPointerException here, so the null branch in bindView is reached only if withTitle
        // is never called.
        mTitleTreated = StringUtils.removeDiacriticalMarks(title.toLowerCase());
        return this;
    }

    public OrderFastItem withTickets(List<String> tickets) {
        this.mTickets = tickets;
        return this;
    }

    public OrderFastItem withButtonListener(ButtonListener buttonListener) {
        this.mButtonListener = buttonListener;
        return this;
    }

    public OrderFastItem withHeaderTitle(String orderTitle) {
        this.mHeaderTitle = orderTitle;
        // Like withTitle, this dereferences its argument, so the header title must be non-null.
        mHeaderTitleTreated = StringUtils.removeDiacriticalMarks(orderTitle.toLowerCase());
        return this;
    }

    public OrderFastItem withHeaderDate(String date) {
        this.mHeaderDate = date;
        return this;
    }

    /**
     * The order number doubles as the sticky header id. Orders that share it are grouped under one
     * header.
     */
    public OrderFastItem withOrderNumber(int orderNumber) {
        this.mOrderNumber = orderNumber;
        return this;
    }

    public OrderFastItem withSearchString(String searchString) {
        this.mSearchString = searchString;
        return this;
    }

    public OrderFastItem withHeaderUrl(String headerUrl) {
        this.mHeaderUrl = headerUrl;
        return this;
    }

    public String getHeaderTitle() {
        return mHeaderTitle;
    }

    public String getHeaderDate() {
        return mHeaderDate;
    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSearchString() {
        return mSearchString;
    }

    public String getHeaderUrl() {
        return mHeaderUrl;
    }

    public ButtonListener getButtonListener() {
        return mButtonListener;
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        if (mTitle != null) {
            // The raw title, its normalized copy and the current search string go to the shared
            // helper with colorPrimary and then black. The sticky header calls the same helper
            // with these two colors swapped.
            holder.title.setText(StringUtils.getSpannableStringNew(
                    holder.itemView.getContext(), mTitle, mTitleTreated, mSearchString,
                    R.color.colorPrimary, android.R.color.black));
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        // A null or empty ticket list hides the nested list without building an adapter.
        if (mTickets != null && !mTickets.isEmpty()) {
            holder.recyclerView.setVisibility(View.VISIBLE);
            // A new layout manager and adapter are installed on every bind, so tickets from a
            // previous order cannot remain in a recycled holder.
            initRecyclerView(holder.itemView.getContext(), holder.recyclerView);
            List<IItem> ticketsList = new ArrayList<>();
            for (int i=0;i<mTickets.size();i++) {
                // Every ticket item gets the full URL list and the shared listener. Only its own
                // URL and the display name from Product.getEBilletName differ.
                TicketFastItem ticketFastItem = new TicketFastItem()
                        .withTitle(Product.getEBilletName(mTickets.get(i)))
                        .withUrl(mTickets.get(i))
                        .withUrlList(mTickets)
                        .withButtonListener(mButtonListener);
                // With three tickets, index 0 is marked first, index 2 is marked last, and index 1
                // is neither. A single ticket is marked both first and last.
                if(i==0) {
                    ticketFastItem.isFirst(true);
                }
                if(i == mTickets.size()-1) {
                    ticketFastItem.isLast(true);
                }
                ticketsList.add(ticketFastItem);
            }
            mItemAdapter.setNewList(ticketsList);
        } else {
            holder.recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.title.setText(null);
        // Detaching the adapter releases the nested ticket items. The next bind installs a new
        // adapter through initRecyclerView.
        holder.recyclerView.setAdapter(null);
    }

    private void initRecyclerView(Context context, RecyclerView recyclerView) {
        // The tickets scroll sideways inside the order row, and reverseLayout is false.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setClickable(true);
        mItemAdapter = new FastItemAdapter<>();
        mItemAdapter.withSelectable(true);
        recyclerView.setAdapter(mItemAdapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_order;
    }

    @Override
    public int getType() {
        return R.id.item_order_id;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        RecyclerView recyclerView;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            recyclerView = view.findViewById(R.id.recycler_view);
        }
    }

    private static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        public ViewHolder create(View view) {
            return new ViewHolder(view);
        }
    }
}
