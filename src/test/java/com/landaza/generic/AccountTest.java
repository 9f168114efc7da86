package com.landaza.generic;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.fragment.MonCompteFragment;
import com.landaza.generic.manager.BaseSyncManager.SyncStatus;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.OrderSyncManager;
import com.landaza.generic.manager.UserSyncManager;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.ui.StatefulView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The member's profile synced into the store and shown in the account tab's sections. */
public class AccountTest extends AppTestBase {
    @Test
    public void theProfileShowsInSectionsAndLogoutClearsWhatTheSyncsStored() throws Exception {
        connectMember();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = showAccountTab(activity).getView().findViewById(R.id.recycler_view);

        idleUntil(() -> texts(list).contains("Mme Marie Dupont"));
        assertTrue(texts(list).containsAll(Arrays.asList("Mon profil", "Lyon Part-Dieu", "06 12 34 56 78")));

        idleUntil(() -> OrderSyncManager.getInstance().getSyncStatus() == SyncStatus.OK && RealmManager.getOrders().size() == 5);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(prefs.contains("key.User.TimeStamp") && prefs.contains("key.Order.TimeStamp"));
        ConnectionManager.logOutWithoutShowingLoginPage(activity);
        assertTrue(RealmManager.getOrders().isEmpty() && RealmManager.getUser().isEmpty());
        assertFalse(prefs.contains("key.User.TimeStamp") || prefs.contains("key.Order.TimeStamp"));
    }

    @Test
    public void aProfileServerErrorFailsTheSyncAndShowsTheErrorState() throws Exception {
        writeData("profiles.json", "{"); // not readable: the server answers 500
        connectMember();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StatefulView state = showAccountTab(activity).getView().findViewById(R.id.stateful_view);
        idleUntil(() -> state.getState() == StatefulView.State.ERROR);
        assertEquals(SyncStatus.FAILED, UserSyncManager.getInstance().getSyncStatus());
    }

    private static MonCompteFragment showAccountTab(MainActivity activity) {
        activity.findViewById(R.id.tab_my_account).performClick();
        return fragment(activity, MonCompteFragment.class);
    }

    /** Lays the list out and reads the texts its rows show. */
    private static List<String> texts(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        List<String> texts = new ArrayList<>();
        collect(list, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
