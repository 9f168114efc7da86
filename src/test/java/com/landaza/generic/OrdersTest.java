/*
 * Exercises the order sync, the stored orders, the files-tab list and the e-ticket download
 * together. Each test edits orders.json, connects the member, builds MainActivity and waits on the
 * sync status, the list's item count or the StatefulView state. The list holds one OrderFastItem
 * per product, with the order number as header id, so an order's products must sit next to each
 * other. The timestamp stored under key.Order.TimeStamp after a successful sync decides which
 * orders a later sync brings again. pull fakes a pull-to-refresh gesture, and headerTitle binds a
 * header for any position to read its title.
 */
package com.landaza.generic;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.fastitem.OrderFastItem;
import com.landaza.generic.fastitem.OrderStickyHeaderAdapter;
import com.landaza.generic.fragment.MesDossiersFragment;
import com.landaza.generic.manager.BaseSyncManager.SyncStatus;
import com.landaza.generic.manager.OrderSyncManager;
import com.landaza.generic.manager.TicketDownloadManager;
import com.landaza.generic.model.Order;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.ui.StatefulView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The member's orders synced into the store and shown in the files tab, with their e-tickets. */
public class OrdersTest extends AppTestBase {
    /**
     * Last successful sync time in the default preferences; it stays absent when the first sync
     * fails.
     */
    private static final String TIMESTAMP_KEY = "key.Order.TimeStamp";

    @Test
    public void ordersArriveInPagesGroupedUnderTheirOrderAndThenOnlyChangesComeAgain() throws Exception {
        // 25 orders more than the data's five: two pages of 20
        JsonObject data = new JsonParser().parse(readData("orders.json")).getAsJsonObject();
        // Ids 2000 to 2024, each with one product and no tickets, so the list gains 25 rows.
        for (int i = 0; i < 25; i++)
            data.getAsJsonArray(MEMBER).add(new JsonParser().parse("{\"id\":" + (2000 + i) + ",\"updated\":1718000000,"
                    + "\"type\":\"boutique\",\"date\":1718000000,\"label\":\"Commande " + i + "\","
                    + "\"products\":[{\"label\":\"Article " + i + "\",\"eBillets\":[]}]}"));
        writeData("orders.json", data.toString());
        connectMember();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        OrderStickyHeaderAdapter list = showFilesTab(activity);
        // 32 products in 30 orders
        idleUntil(() -> OrderSyncManager.getInstance().getSyncStatus() == SyncStatus.OK && list.getItemCount() == 32);
        assertEquals(30, RealmManager.getOrders().size());
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) {
            int order = ((OrderFastItem) list.getItem(i)).getOrderNumber();
            assertEquals(order, list.getHeaderId(i));
            // A change of order number starts a new group; the new order must not have appeared
            // before, or its products were split. The stored Integer is unboxed, so the comparison
            // is by value.
            if (groups.isEmpty() || groups.get(groups.size() - 1) != order) {
                assertFalse("order " + order + " split", groups.contains(order));
                groups.add(order);
            }
        }
        assertEquals(30, groups.size());
        int cinema = position(list, "Cinéma : place adulte");
        assertEquals("Cinéma : place enfant", ((OrderFastItem) list.getItem(cinema + 1)).getTitle());
        // The product after the adult seat belongs to the same order, and that order's title heads
        // it.
        assertEquals("Cinéma Pathé Bellecour", headerTitle(activity, list, cinema + 1));
        long firstTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(TIMESTAMP_KEY, 0);
        assertTrue(firstTimestamp > 0);

        // The server changes order 1003 after that sync, and 1004's label without marking it changed
        data = new JsonParser().parse(readData("orders.json")).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray(MEMBER)) {
            JsonObject order = e.getAsJsonObject();
            if (order.get("id").getAsInt() == 1003) {
                // updated is set an hour past now, so it is newer than firstTimestamp and the next
                // sync brings order 1003 again.
                order.addProperty("updated", System.currentTimeMillis() / 1000 + 3600);
                order.addProperty("label", "Parc aquatique (nouvelle date)");
            } else if (order.get("id").getAsInt() == 1004) {
                // 1004 keeps its old updated value, so a sync that only asks for changes should
                // not see this new label.
                order.addProperty("label", "Auditorium (sans suite)");
            }
        }
        writeData("orders.json", data.toString());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> OrderSyncManager.getInstance().getSyncStatus() == SyncStatus.OK
                && "Parc aquatique (nouvelle date)".equals(order(1003).getOrderName(context)));
        // 1004 keeps its stored label, which shows only changed orders were fetched.
        assertEquals("Auditorium", order(1004).getOrderName(context));
        // Still 30: the changed order replaced its stored entry instead of adding one.
        assertEquals(30, RealmManager.getOrders().size());
        OrderStickyHeaderAdapter list2 = showFilesTab(again);
        // The header above "Entrée journée été" is order 1003's, so it must show the new label.
        idleUntil(() -> list2.getItemCount() == 32
                && "Parc aquatique (nouvelle date)".equals(headerTitle(again, list2, position(list2, "Entrée journée été"))));
    }

    @Test
    public void aFailedSyncLeavesFailedAndTheFilesTabInError() throws Exception {
        // An orders file the server can't read: it answers 500
        writeData("orders.json", "{");
        connectMember();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        showFilesTab(activity);
        StatefulView state = fragment(activity, MesDossiersFragment.class).getView().findViewById(R.id.stateful_view);
        idleUntil(() -> state.getState() == StatefulView.State.ERROR);
        assertEquals(SyncStatus.FAILED, OrderSyncManager.getInstance().getSyncStatus());
        // With no timestamp stored, the next sync has no earlier time to start from.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains(TIMESTAMP_KEY));
    }

    @Test
    public void aMemberWithNoOrdersPullsInANewOne() throws Exception {
        // The member exists in orders.json but has an empty list, which puts the tab in the EMPTY
        // state.
        writeData("orders.json", "{\"" + MEMBER + "\":[]}");
        connectMember();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        OrderStickyHeaderAdapter list = showFilesTab(activity);
        StatefulView state = fragment(activity, MesDossiersFragment.class).getView().findViewById(R.id.stateful_view);
        idleUntil(() -> state.getState() == StatefulView.State.EMPTY);

        // updated is an hour past now, so the sync run by the pull picks this new order up.
        writeData("orders.json", "{\"" + MEMBER + "\":[{\"id\":3001,\"updated\":" + (System.currentTimeMillis() / 1000 + 3600)
                + ",\"type\":\"boutique\",\"date\":1718000000,\"label\":\"Boutique\",\"products\":[{\"label\":\"Carte cadeau\",\"eBillets\":[]}]}]}");
        pull(fragment(activity, MesDossiersFragment.class).getView());
        idleUntil(() -> state.getState() == StatefulView.State.DATA && list.getItemCount() == 1);
        assertEquals("Carte cadeau", ((OrderFastItem) list.getItem(0)).getTitle());
    }

    @Test
    public void anETicketIsDownloadedOnceWithTheMembersToken() throws Exception {
        connectMember();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        showFilesTab(activity);

        String url = servers.api().baseUrl() + "/ebillets/1002-cinema-adulte.pdf";
        idleUntil(() -> TicketDownloadManager.isAlreadyDownloaded(context, url));
        File file = TicketDownloadManager.getFile(context, url);
        byte[] ticket = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so the first four bytes are compared with "%PDF".
        assertTrue(new String(ticket, "ISO-8859-1").startsWith("%PDF"));

        // Served again it would differ; asked again, it is not fetched
        writeData("orders.json", readData("orders.json").replace("Cinéma : place adulte", "Cinéma : place réduite"));
        boolean[] done = new boolean[1];
        TicketDownloadManager.download(context, url, () -> done[0] = true);
        idleFor(1000);
        // The file is already stored, so download calls back within that second only if it fetches
        // again; done staying false means it did not.
        assertFalse(done[0]);
        // The stored bytes are the same as before the second call.
        assertArrayEquals(ticket, Files.readAllBytes(file.toPath()));
    }

    /** Taps the files tab; its list, whose sticky headers are the orders. */
    private OrderStickyHeaderAdapter showFilesTab(MainActivity activity) throws Exception {
        activity.findViewById(R.id.tab_my_files).performClick();
        // isHidden turning false means the fragment transaction showing the tab has run.
        idleUntil(() -> !fragment(activity, MesDossiersFragment.class).isHidden());
        RecyclerView recycler = fragment(activity, MesDossiersFragment.class).getView().findViewById(R.id.recycler_view);
        return (OrderStickyHeaderAdapter) recycler.getAdapter();
    }

    /** Drags the tab down as a finger pulls to refresh, then ends the spinner's animation as its last frame would (Robolectric draws none). */
    private void pull(View tab) throws Exception {
        // The touch starts at the horizontal centre, a quarter of the way down the tab.
        float x = tab.getWidth() / 2f, y = tab.getHeight() / 4f;
        long start = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 80 px, 10 ms apart, drag the finger 800 px; move 3, for example, is at y +
        // 240 at start + 30.
        for (int i = 1; i <= 10; i++)
            tab.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, MotionEvent.ACTION_MOVE, x, y + 80 * i, 0));
        // Lifting 800 px below the first touch ends the drag, and the assertion checks it reached
        // the refreshing state.
        tab.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x, y + 800, 0));
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipe_refresh);
        assertTrue(swipe.isRefreshing());
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        // onAnimationEnd is protected on View, so setAccessible lets the test call it.
        animationEnd.setAccessible(true);
        animationEnd.invoke(swipe.getChildAt(1)); // the spinner, after the list
    }

    /** The title the sticky header shows above this position. */
    private static String headerTitle(MainActivity activity, OrderStickyHeaderAdapter list, int position) {
        // A fresh header holder is created and bound for the position, giving the title the
        // adapter would draw above that row.
        RecyclerView.ViewHolder header = list.onCreateHeaderViewHolder(activity.findViewById(R.id.recycler_view));
        list.onBindHeaderViewHolder(header, position);
        return ((TextView) header.itemView.findViewById(R.id.title)).getText().toString();
    }

    private static int position(OrderStickyHeaderAdapter list, String product) {
        // Linear search; the first product with that exact title wins.
        for (int i = 0; i < list.getItemCount(); i++)
            if (product.equals(((OrderFastItem) list.getItem(i)).getTitle()))
                return i;
        // Throwing instead of returning -1 makes a missing product fail with its name.
        throw new AssertionError("no " + product);
    }

    private static Order order(int id) {
        // Reads the orders from the store each call, so it reflects the latest sync.
        for (Order order : RealmManager.getOrders())
            if (order.getOrderNumber() == id)
                return order;
        throw new AssertionError("no order " + id);
    }
}
