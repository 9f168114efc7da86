/*
 * Exercises MainActivity's four bottom-navigation tabs and the deep links carried by push
 * notifications. Each test builds the activity through start, switches tabs by clicking the
 * matching BottomNavigationItemView and finds content by walking the visible view tree for a
 * TextView with an exact text. Before each search, layout advances the main looper 50 ms so
 * RecyclerViews bind their rows. Data files are changed with writeData either before start or
 * before refreshData, so what a tab shows depends on that order. Push tests build a notification
 * through NotificationInterceptor and read the Intent saved in its content PendingIntent; deepLink
 * feeds that Intent's bundle back into start.
 */
package com.landaza.generic;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.landaza.generic.activity.LoginActivity;
import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.activity.PdfSliderActivity;
import com.landaza.generic.activity.SplashScreenActivity;
import com.landaza.generic.activity.WebViewActivity;
import com.landaza.generic.fragment.ActuFragment;
import com.landaza.generic.fragment.MesDossiersFragment;
import com.landaza.generic.fragment.MonCeFragment;
import com.landaza.generic.fragment.MonCompteFragment;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.TicketDownloadManager;
import com.landaza.generic.receiver.NotificationInterceptor;
import com.landaza.generic.ui.StatefulView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as the app starts it: its four tabs against the stand-in servers, and push deep links. */
@Config(qualifiers = "w411dp-h1400dp")
public class MainScreenTest extends AppTestBase {

    @Test
    public void newsTabShowsHeaderAndFlashInfosAndATapOpensTheTokenisedPage() throws Exception {
        connectMember();
        MainActivity main = start(null);
        View news = view(main, ActuFragment.class);
        // idleUntil polls until this text is shown; the following asserts run without waiting, so
        // they rely on the same load having shown them too.
        idleUntil(() -> find(news, "Théâtre et cinéma") != null);
        assertNotNull(find(news, "Bienvenue sur l'application de votre CE"));
        assertNotNull(find(news, "Arbre de Noël"));

        // row climbs from the label to the RecyclerView's direct child, so the click reaches the
        // row that holds the listener rather than the TextView.
        row(find(news, "Permanence du CE")).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // This page URL has no query of its own, so the token is joined with '?' and followed by
        // &info=applicationCe.
        assertEquals(base() + "/site/permanences?token=" + ConnectionManager.getToken(context) + "&info=applicationCe",
                page.getStringExtra("OpenWebViewUrlWithTokenIntent"));
    }

    @Test
    public void aRefreshedNewsHeaderShowsWhatItGainedBesideAFlashButtonWithNoLabel() throws Exception {
        String header = readData("accueil.json");
        // The header is cut down to homepage_text alone, so the first load shows a header with no
        // image, title or button.
        writeData("accueil.json", "{\"homepage_text\": \"Bientôt\"}");
        // Removing the label pair leaves the flash's button with no label; the flash itself must
        // still appear.
        writeData("infoflash.json", readData("infoflash.json").replace("\"label\": \"S'inscrire\", ", ""));
        MainActivity main = start(null);
        View news = view(main, ActuFragment.class);
        idleUntil(() -> find(news, "Arbre de Noël") != null && find(news, "Bientôt") != null);
        // With no homepage_image in the header, color_view stays visible.
        assertEquals(View.VISIBLE, news.findViewById(R.id.color_view).getVisibility());

        // The same header row shows the header that came with an image, a title and a button
        writeData("accueil.json", header.replaceFirst("\\{", "{\"homepage_image\": \"{base}/site/une.png\", "));
        // refreshData reloads on the fragment already shown, so the same views are checked again
        // without building a new activity.
        fragment(main, ActuFragment.class).refreshData();
        idleUntil(() -> find(news, "Voir la billetterie") != null);
        assertNotNull(find(news, "Bienvenue sur l'application de votre CE"));
        // A header that carries an image hides color_view.
        assertEquals(View.GONE, news.findViewById(R.id.color_view).getVisibility());
    }

    @Test
    public void worksCouncilTabListsTheMenuPages() throws Exception {
        String menu = readData("menu.json");
        // The sub title is removed before start, so the first load lacks it; restoring menu.json
        // and calling refreshData then checks that the existing row picks it up.
        writeData("menu.json", menu.replace("\"page_sub_title\": \"Vos élus\", ", ""));
        MainActivity main = start(null);
        tapTab(main, R.id.tab_my_ce);
        View ce = view(main, MonCeFragment.class);
        idleUntil(() -> find(ce, "Contacts") != null);
        assertNotNull(find(ce, "Billetterie"));
        assertNotNull(find(ce, "Vacances"));
        // Selecting the CE tab sets the activity title shown here.
        assertEquals("Vos infos", main.getTitle().toString());

        // The page's row, refreshed, shows the sub title it gained
        writeData("menu.json", menu);
        fragment(main, MonCeFragment.class).refreshData();
        idleUntil(() -> find(ce, "Vos élus") != null);
    }

    @Test
    public void filesTabListsTheOrdersAndSearchNarrowsThemAccentInsensitively() throws Exception {
        connectMember();
        MainActivity main = start(null);
        tapTab(main, R.id.tab_my_files);
        View files = view(main, MesDossiersFragment.class);
        RecyclerView list = files.findViewById(R.id.recycler_view);
        // Seven is the number of order rows the adapter holds for the unedited orders.json.
        idleUntil(() -> list.getAdapter().getItemCount() == 7);
        assertNotNull(find(files, "Cinéma : place enfant"));

        SearchView search = (SearchView) searchItem(main).getActionView();
        // submit is false, so the list filters as the query is typed; the unaccented "theatre"
        // must still match "Théâtre".
        search.setQuery("theatre", false);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertNotNull(find(files, "Théâtre : Le Misanthrope (adulte)"));
        // The no-results placeholder stays hidden while at least one row matches.
        assertEquals(View.GONE, files.findViewById(R.id.search_place_holder).getVisibility());

        // Cleared, every order is back; another query searches them all again
        search.setQuery("", false);
        // Clearing restores all seven rows, which shows the filter runs over the full list and not
        // over the previous result.
        idleUntil(() -> list.getAdapter().getItemCount() == 7);
        search.setQuery("cinema", false);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertNotNull(find(files, "Cinéma : place enfant"));

        search.setQuery("opéra", false);
        // A query with no match shows the placeholder; its text is the common_noResults string, a
        // space, and the query in double quotes.
        idleUntil(() -> files.findViewById(R.id.search_place_holder).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.common_noResults) + " \"opéra\"",
                ((TextView) files.findViewById(R.id.search_text_view)).getText().toString());
    }

    @Test
    public void accountTabShowsTheProfileAndOptionalLogoutAsksThenShowsTheSignInView() throws Exception {
        connectMember();
        // With a connection that is not mandatory, logging out keeps MainActivity open and shows
        // the sign-in state instead.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key.Connection.Mandatory", false).apply();
        MainActivity main = start(null);
        View account = openAccount(main);
        // The section name is used as the assertion message, so a failure names the missing
        // section.
        for (String section : new String[]{"Mon profil", "Mes coordonnées", "Mon entreprise", "Ma famille", "Me contacter"})
            assertNotNull(section, find(account, section));
        assertNotNull(find(account, "Lyon Part-Dieu"));

        confirmLogout(account);
        assertFalse(ConnectionManager.isUserConnected(context));
        StatefulView state = account.findViewById(R.id.stateful_view);
        idleUntil(() -> state.getState() == StatefulView.State.NO_CONNECTION);
        assertEquals(View.VISIBLE, state.findViewById(R.id.stateful_connection_button).getVisibility());
        // No activity was started by the logout, so the user stays on this screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mandatoryLogoutReturnsToTheSplash() throws Exception {
        connectMember();
        // A mandatory connection makes logout leave MainActivity for the splash.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key.Connection.Mandatory", true).apply();
        MainActivity main = start(null);
        confirmLogout(openAccount(main));
        assertFalse(ConnectionManager.isUserConnected(context));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aNotConnectedMemberSeesTheSignInViewAndItsButtonOpensTheSignIn() throws Exception {
        MainActivity main = start(null);
        // Each pair is a tab's menu id and the fragment it shows; both tabs show the sign-in view
        // when no member is connected.
        for (Object[] tab : new Object[][]{{R.id.tab_my_files, MesDossiersFragment.class}, {R.id.tab_my_account, MonCompteFragment.class}}) {
            tapTab(main, (Integer) tab[0]);
            StatefulView state = view(main, (Class<?>) tab[1]).findViewById(R.id.stateful_view);
            idleUntil(() -> state.getState() == StatefulView.State.NO_CONNECTION);
            assertEquals(main.getString(R.string.login_signIn), ((TextView) state.findViewById(R.id.stateful_title)).getText().toString());

            state.findViewById(R.id.stateful_connection_button).performClick();
            // The sign-in is started for a result, so it is read from the for-result queue.
            Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // The LoginInTheMiddleOfTheApp extra marks a sign-in opened from inside the app.
            assertTrue(login.getBooleanExtra("LoginInTheMiddleOfTheApp", false));
        }
    }

    @Test
    public void aPushLinkOpensTheSplashWithTheDeepLinkBundle() throws Exception {
        // getSavedIntent reads the Intent held by the PendingIntent without sending it.
        Intent tap = shadowOf(content(push("{\"type\":\"openTab\",\"tabName\":\"myFiles\"}"))).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("myFiles", tap.getBundleExtra("ExtraBundleFromLogin").getString(NotificationInterceptor.EXTRA_TAB));

        for (String invalid : new String[]{"{\"type\":", "{\"type\":\"unknown\"}"})
            assertSame(defaultTap, content(push(invalid)));
    }

    @Test
    public void mainActivityEndsOnTheTabOrPageThePushNames() throws Exception {
        connectMember();
        // The token is read once; every deep-linked page below must carry this same value.
        String token = ConnectionManager.getToken(context);

        MainActivity main = start(deepLink("{\"type\":\"openTab\",\"tabName\":\"myFiles\"}"));
        assertEquals(R.id.tab_my_files, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(fragment(main, MesDossiersFragment.class).isVisible());
        assertEquals("Mes Dossiers", main.getTitle().toString());

        main = start(deepLink("{\"type\":\"appPage\",\"tabName\":\"myCE\",\"url\":\"" + base() + "/site/vacances\"}"));
        assertEquals(R.id.tab_my_ce, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // A page opened from the CE tab is tagged COMING_FROM_ACTIVITIES.
        assertEquals(base() + "/site/vacances?token=" + token + "&info=applicationCe", page.getStringExtra("OpenWebViewUrlWithTokenIntent"));
        assertEquals(WebViewActivity.COMING_FROM_ACTIVITIES, page.getStringExtra("OpenWebiewWithComingFromIntent"));

        main = start(deepLink("{\"type\":\"shopPage\",\"url\":\"" + base() + "/site/boutique?id=3\"}"));
        page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // This URL already has ?id=3, so the token is joined with '&' instead of '?'.
        assertEquals(base() + "/site/boutique?id=3&token=" + token + "&info=applicationCe", page.getStringExtra("OpenWebViewUrlWithTokenIntent"));
        // A shop page is tagged COMING_FROM_BENEFITS.
        assertEquals(WebViewActivity.COMING_FROM_BENEFITS, page.getStringExtra("OpenWebiewWithComingFromIntent"));

        main = start(deepLink("{\"type\":\"externalLink\",\"url\":\"https://www.example.org/\"}"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // An external link opens with ACTION_VIEW and the URL unchanged, with no token added.
        assertEquals(Uri.parse("https://www.example.org/"), browser.getData());
    }

    @Test
    public void aTicketTapOpensTheSliderAtThatTicket() throws Exception {
        connectMember();
        MainActivity main = start(null);
        tapTab(main, R.id.tab_my_files);
        View files = view(main, MesDossiersFragment.class);
        String first = base() + "/ebillets/1001-theatre-1.pdf";
        String second = base() + "/ebillets/1001-theatre-2.pdf";
        // Three conditions must all hold: the second file is stored, its label is shown and its
        // container has a click listener; the listener is only expected on downloaded tickets.
        idleUntil(() -> TicketDownloadManager.isAlreadyDownloaded(context, second)
                && find(files, "1001-theatre-2.pdf") != null && ((View) find(files, "1001-theatre-2.pdf").getParent()).hasOnClickListeners());

        ((View) find(files, "1001-theatre-2.pdf").getParent()).performClick(); // the ticket's container
        Intent slider = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfSliderActivity.class.getName(), slider.getComponent().getClassName());
        // Position 1 is the second of the order's two tickets, counted from zero.
        assertEquals(1, slider.getIntExtra("Intent.position", -1));
        // The slider receives every ticket of the order in order, not only the tapped one.
        assertEquals(Arrays.asList(first, second), slider.getStringArrayListExtra("Intent.filePaths"));

        // PdfRenderer does not run under Robolectric: the slider opens on that page with no stored file
        TicketDownloadManager.getFile(context, first).delete();
        TicketDownloadManager.getFile(context, second).delete();
        PdfSliderActivity pdf = Robolectric.buildActivity(PdfSliderActivity.class, slider).setup().get();
        ViewPager pager = pdf.findViewById(R.id.pdf_view_pager);
        // The pager keeps one page per path even with both files deleted.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aTicketNotDownloadedOpensNothingOnARowThatShowedADownloadedOne() throws Exception {
        StringBuilder more = new StringBuilder(); // parc-3 to parc-5 are served, parc-6 to parc-12 are not
        // For example, i = 4 appends , "{base}/ebillets/1003-parc-4.pdf" and i = 7 appends ,
        // "{base}/absent/1003-parc-7.pdf".
        for (int i = 3; i <= 12; i++)
            more.append(", \"{base}/").append(i <= 5 ? "ebillets" : "absent").append("/1003-parc-").append(i).append(".pdf\"");
        // The text goes right after parc-2's closing quote, so the ten new entries join order
        // 1003's existing ticket list.
        writeData("orders.json", readData("orders.json").replace("1003-parc-2.pdf\"", "1003-parc-2.pdf\"" + more));
        connectMember();
        MainActivity main = start(null);
        tapTab(main, R.id.tab_my_files);
        View files = view(main, MesDossiersFragment.class);
        // parc-5 being clickable means the three served tickets past parc-2 have been downloaded.
        idleUntil(() -> find(files, "1003-parc-5.pdf") != null && ((View) find(files, "1003-parc-5.pdf").getParent()).hasOnClickListeners());
        // The looper runs another 300 ms before any scrolling begins.
        idleFor(300);

        // The order's tickets scrolled to the end: the rows of downloaded ones come back for the others
        RecyclerView row = (RecyclerView) find(files, "1003-parc-1.pdf").getParent().getParent().getParent();
        // Scrolls 40 px per step for at most 100 steps, 4000 px in all, stopping as soon as
        // parc-12 is shown.
        for (int i = 0; i < 100 && find(files, "1003-parc-12.pdf") == null; i++)
            row.scrollBy(40, 0);
        // Rows reused from downloaded tickets must lose their click listener when bound to tickets
        // that never downloaded; labels not currently on screen are skipped.
        for (int i = 6; i <= 12; i++) {
            TextView label = find(files, "1003-parc-" + i + ".pdf");
            if (label != null)
                assertFalse("parc-" + i, ((View) label.getParent()).hasOnClickListeners());
        }
    }

    // --- driving the screen

    private MainActivity start(Bundle deepLink) throws Exception {
        Intent intent = new Intent(context, MainActivity.class);
        // The bundle goes under the same extra key that deepLink reads from the push's intent.
        if (deepLink != null) intent.putExtra("ExtraBundleFromLogin", deepLink);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling after setup lets the fragments' lists bind rows before the test looks at them.
        layout();
        return main;
    }

    private void tapTab(MainActivity main, int tabId) throws Exception {
        // The navigation view's first child holds one item view per tab; matching on the item id
        // keeps this independent of tab order.
        ViewGroup items = (ViewGroup) ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            BottomNavigationItemView item = (BottomNavigationItemView) items.getChildAt(i);
            if (item.getItemData().getItemId() == tabId) item.performClick();
        }
        layout();
    }

    private MenuItem searchItem(MainActivity main) throws Exception {
        layout();
        // The toolbar menu is read only after layout, so the menu items have been added by then.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_search);
    }

    private View openAccount(MainActivity main) throws Exception {
        tapTab(main, R.id.tab_my_account);
        View account = view(main, MonCompteFragment.class);
        idleUntil(() -> find(account, "Mon profil") != null);
        return account;
    }

    private void confirmLogout(View account) throws Exception {
        RecyclerView list = account.findViewById(R.id.recycler_view);
        // Logout is the last row, so scrolling to it makes the list lay it out where findIn can
        // reach it.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idleUntil(() -> find(account, context.getString(R.string.myProfile_logout_title)) != null);
        find(account, context.getString(R.string.myProfile_logout_title)).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The title is checked so that any other latest dialog fails the test instead of being
        // confirmed.
        assertEquals(context.getString(R.string.myProfile_logout_title), dialog.getTitleView().getText().toString());
        // The positive button confirms the logout; layout then runs what the confirmation posted.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        layout();
    }

    /** Runs frames too, so that lists lay out their rows. */
    private void layout() throws Exception {
        // idleFor moves the looper clock on by 50 ms, running the tasks and frame callbacks due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static View view(MainActivity main, Class<?> type) {
        // asSubclass throws ClassCastException when the class is not a Fragment, before any
        // lookup.
        return fragment(main, type.asSubclass(Fragment.class)).getView();
    }

    /** The shown TextView with that text (rows laid out), or null. */
    private TextView find(View v, String text) throws Exception {
        layout();
        return findIn(v, text);
    }

    private static TextView findIn(View v, String text) {
        // Views that are invisible or gone are skipped with all their children, so text hidden on
        // screen is never found.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Only the whole text counts; a TextView containing the text as part of a longer one does
        // not match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The search is depth-first, and the first match in child order wins.
                TextView found = findIn(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The list row holding that view. */
    private static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    // --- pushes

    private PendingIntent defaultTap;

    private NotificationCompat.Builder push(String link) {
        // Built once and reused, so assertSame can check that an invalid link leaves this exact
        // content intent in place.
        if (defaultTap == null)
            defaultTap = PendingIntent.getActivity(context, 0, new Intent("default.tap"), PendingIntent.FLAG_IMMUTABLE);
        Bundle extras = new Bundle();
        extras.putString(NotificationInterceptor.KEY_LINK, link);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "push").setContentIntent(defaultTap);
        // The interceptor receives the prepared builder and the link in the extras, and returns
        // the builder whose content intent shows what a tap would open.
        return new NotificationInterceptor().getPushNotificationCompatBuilder(context, builder, extras, 1);
    }

    private static PendingIntent content(NotificationCompat.Builder builder) {
        Notification notification = builder.build();
        // The content intent only exists on the built Notification, so the builder is built first.
        return notification.contentIntent;
    }

    /** The bundle a tap on the push hands to the splash, which forwards it to MainActivity. */
    private Bundle deepLink(String link) {
        return shadowOf(content(push(link))).getSavedIntent().getBundleExtra("ExtraBundleFromLogin");
    }

    private String base() {
        return servers.api().baseUrl();
    }
}
