/*
 * Covers what happens from launch until the first screen is shown, and what the app holds for a
 * signed-in person. The launch screen chooses between the tutorial and Loyalty based on a stored
 * preference flag. Loyalty sends a signed-out person on to sign-in. The tutorial pages through
 * images and either goes on to launch or just closes. The navigation drawer's rows, badges, links
 * and back handling are checked, as is MainApp's loading and clearing of favorites, passes and
 * messages. The drawer needs its slide animation driven by hand through the main looper, and the
 * slide helper does that.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.tsc.passconnect.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 1-4: the start, the tutorial, the navigation drawer and the signed-in person's data. */
public class StartTest extends ServerTest {

    @Test
    public void firstRunShowsTutorialLaterRunsLandOnLoyaltyWhichSendsSignedOutToSignIn() {
        // The device id is in preferences before any screen has been launched.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).getString("device_id", null));
        // With tutorial_shown unset, the launch screen finishes and starts the tutorial.
        assertTrue(launch(LaunchActivity.class, null).isFinishing());
        assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());
        // commit writes synchronously, so the next launch reads the flag as true.
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit().putBoolean("tutorial_shown", true).commit();
        launch(LaunchActivity.class, null);
        // The second launch starts Loyalty. Launched signed out, Loyalty finishes and starts the
        // login screen.
        assertTrue(launch(LoyaltyActivity.class, nextStarted()).isFinishing());
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent names Loyalty as the screen to continue to after signing in.
        assertEquals(LoyaltyActivity.class.getName(), ((ComponentName) login.getParcelableExtra("activity_component_name")).getClassName());
    }

    @Test
    public void tutorialPagesThroughImagesGoesOnAfterFirstLaunchAndBackFromDrawer() throws Exception {
        TutorialActivity tutorial = launch(TutorialActivity.class, null);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        Button next = (Button) tutorial.findViewById(R.id.btn_next);
        // Two pages: one Next click reaches the last page, and a second click finishes.
        assertEquals(2, pager.getAdapter().getCount());
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        // On the last page the Next button is relabelled with tutorial_done.
        assertEquals(tutorial.getString(R.string.tutorial_done), next.getText().toString());
        next.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(tutorial).getBoolean("tutorial_shown", false));
        // When opened on first run, finishing the tutorial goes on to the launch screen, which now
        // sees the flag set.
        assertEquals(LaunchActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());

        // Opened again from the drawer: Done goes back to where it was opened.
        AboutActivity about = launch(AboutActivity.class, null);
        // The drawer opens with an animation, which is run to its end before an item is clicked.
        about.getDrawerLayout().openDrawer(Gravity.START);
        slide(about.getDrawerLayout());
        ListView drawer = (ListView) about.findViewById(R.id.list_drawer);
        // The last drawer row is Tutorial, as the row list in the drawer test shows.
        shadowOf(drawer).performItemClick(drawer.getCount() - 1);
        slide(about.getDrawerLayout());
        tutorial = launch(TutorialActivity.class, nextStarted());
        next = (Button) tutorial.findViewById(R.id.btn_next);
        next.performClick();
        next.performClick();
        assertTrue(tutorial.isFinishing());
        // A tutorial opened from the drawer only finishes and starts nothing, returning to the
        // screen it was opened from.
        assertNull(nextStarted());
    }

    @Test
    public void drawerHasThisBuildsEntriesBadgesAndLinksAndBackClosesOnlyIt() throws Exception {
        signIn();
        AboutActivity about = launch(AboutActivity.class, null);
        ListView drawer = (ListView) about.findViewById(R.id.list_drawer);
        // The drawer's badges and message line come from these three loads, so the rows are read
        // only once all three have arrived.
        waitFor(() -> MainApp.getInstance().getMessages() != null && MainApp.getInstance().getFavorites() != null
                && MainApp.getInstance().getConsumerPasses() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            // Passing null as the recycled view makes the adapter build each row anew.
            View row = drawer.getAdapter().getView(i, null, drawer);
            // Hidden views give "", so a row is its name plus any visible count and message. For
            // example, "Rewards" + " 1" + "" gives "Rewards 1".
            rows.add(text(row, R.id.drawer_text_name).trim() + text(row, R.id.drawer_text_count) + text(row, R.id.drawer_text_message));
        }
        assertEquals("Messages 2 How likely are you to recommend Bean There Coffee to a friend?|Find|Loyalty|Rewards 1|Gift Cards"
                + "|Favorites 1|Profile|Refer a Friend|Market|Our Website|About|Tutorial", String.join("|", rows));

        // "Our Website" has no badge or message, so its row string is just its name.
        shadowOf(drawer).performItemClick(rows.indexOf("Our Website"));
        assertEquals("https://www.example.com/", nextStarted().getDataString());

        DrawerLayout layout = about.getDrawerLayout();
        layout.openDrawer(Gravity.START);
        slide(layout);
        assertTrue(layout.isDrawerOpen(Gravity.START));
        // The first back press, with the drawer open, only closes the drawer and leaves the screen
        // open.
        about.onBackPressed();
        slide(layout);
        assertFalse(layout.isDrawerOpen(Gravity.START));
        assertFalse(about.isFinishing());
        // With the drawer closed, back finishes the screen as usual.
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    @Test
    public void signedInStartLoadsFavoritesPassesAndMessagesAndResumeReloadsFavoriteAccounts() throws Exception {
        signIn();
        MainApp app = MainApp.getInstance();
        launch(AboutActivity.class, null);
        // Waiting for one account shows that the single favorite acct-1 has had its account loaded
        // as well.
        waitFor(() -> app.getMessages() != null && app.getConsumerPasses() != null && app.getAccounts().size() == 1);
        assertArrayEquals(new String[] {"acct-1"}, app.getFavorites());
        assertEquals(3, app.getConsumerPasses().length);
        assertEquals(3, app.getMessages().length);
        call(l -> PassMarketConsumerAPI.favoriteAccount("acct-2", l));
        // Launching a screen again reloads the favorite accounts, which picks up acct-2.
        launch(AboutActivity.class, null);
        waitFor(() -> app.getAccounts().size() == 2);
        // Removes acct-2 again, so the server's favorites go back to acct-1 alone.
        call(l -> PassMarketConsumerAPI.unfavoriteAccount("acct-2", l));
    }

    @Test
    public void unauthorizedClearsSignedInData() throws Exception {
        signIn();
        // After this, the server answers the signed-in session's requests with 401.
        server.expireTokens();
        // Counts only the Unavailable callbacks across all three lists. The Loaded callbacks are
        // ignored.
        class Cleared implements MainApp.OnFavoritesLoadedListener, MainApp.OnConsumerPassesLoadedListener, MainApp.OnMessagesLoadedListener {
            int count;
            public void onFavoritesUnavailable() { count++; }
            public void onFavoritesLoaded(String[] favorites) { }
            public void onConsumerPassesUnavailable() { count++; }
            public void onConsumerPassesLoaded(PMConsumerPass[] consumerPasses) { }
            public void onMessagesUnavailable() { count++; }
            public void onMessagesLoaded(PMConsumerMessage[] messages) { }
        }
        Cleared cleared = new Cleared();
        MainApp.getInstance().addFavoritesListener(cleared);
        MainApp.getInstance().addConsumerPassesListener(cleared);
        MainApp.getInstance().addMessagesListener(cleared);
        launch(AboutActivity.class, null);
        // Each was unavailable once when its listener was added, and once more when the server said 401.
        waitFor(() -> cleared.count == 6);
        // Messages are cleared to null after the 401, not kept from before.
        assertNull(MainApp.getInstance().getMessages());
    }

    /** Runs the drawer's slide to its end, as the frames drawn on a device do. */
    private static void slide(DrawerLayout layout) {
        // Advances the main looper by 500 ms so the drawer's scroll has time to reach its end.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // computeScroll moves the drawer to its scroller's current position, as drawing a frame
        // would.
        layout.computeScroll();
        // Runs anything the last scroll step posted, such as the drawer's open or closed
        // callbacks.
        ShadowLooper.idleMainLooper();
    }

    /** The text of a TextView in a drawer row after a space, or "" when it is hidden. */
    private static String text(View row, int id) {
        // Walks from the view up to, but not including, the row. If the view or any ancestor in
        // between is not VISIBLE, the text counts as hidden.
        for (View view = row.findViewById(id); view != row; view = (View) view.getParent()) {
            if (view.getVisibility() != View.VISIBLE) {
                return "";
            }
        }
        // The leading space separates this text from the name when the parts are joined into a row
        // string.
        return " " + ((TextView) row.findViewById(id)).getText();
    }
}
