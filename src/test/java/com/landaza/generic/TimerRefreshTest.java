package com.landaza.generic;


import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.fragment.ActuFragment;
import com.landaza.generic.fragment.RecyclerFragment;
import com.landaza.generic.manager.TimerRefreshManager;
import com.landaza.generic.ui.StatefulView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** A tab fetches its data again when it comes back, once the data is older than the period (5 min). */
public class TimerRefreshTest extends AppTestBase {
    @Test
    public void theNewsTabRefreshesOnlyOnceThePeriodHasPassed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ActuFragment news = fragment(controller.get(), ActuFragment.class);
        StatefulView state = news.getView().findViewById(R.id.stateful_view);
        idleUntil(() -> state.getState() == StatefulView.State.DATA);
        // The tab's timer, as RecyclerFragment made it; its clock is moved back instead of waiting
        Field field = RecyclerFragment.class.getDeclaredField("mTimerRefreshManager");
        field.setAccessible(true);
        TimerRefreshManager timer = (TimerRefreshManager) field.get(news);

        timer.setLastUpdateTimestamp(System.currentTimeMillis() - 4 * 60 * 1000);
        controller.pause().resume();
        assertEquals(StatefulView.State.DATA, state.getState());

        timer.setLastUpdateTimestamp(System.currentTimeMillis() - 6 * 60 * 1000);
        controller.pause().resume();
        assertEquals(StatefulView.State.LOADING, state.getState());
        idleUntil(() -> state.getState() == StatefulView.State.DATA);
        controller.pause().resume();
        assertEquals(StatefulView.State.DATA, state.getState());

        // Hidden, the tab waits; shown again, it refreshes
        controller.get().findViewById(R.id.tab_my_ce).performClick();
        idleUntil(news::isHidden);
        timer.setLastUpdateTimestamp(System.currentTimeMillis() - 6 * 60 * 1000);
        controller.pause().resume();
        assertEquals(StatefulView.State.DATA, state.getState());
        controller.get().findViewById(R.id.tab_news).performClick();
        // The news came again: the timer took the time of that update
        idleUntil(() -> timer.getLastUpdateTimestamp() > System.currentTimeMillis() - 60 * 1000);
    }
}
