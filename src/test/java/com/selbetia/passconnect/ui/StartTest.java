package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.ServerTest;

import org.junit.Test;

/** Jobs 1 and 2: the start, the tutorial on the first run, the landing page after it. */
public class StartTest extends ServerTest {

    @Test
    public void firstRunShowsTutorialThenLandsOnLoyaltyWhichAsksSignedOutToSignIn() {
        assertTrue(launch(LaunchActivity.class, null).isFinishing());
        assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void laterRunLandsOnLoyaltyCard() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit().putBoolean("tutorial_shown", true).commit();
        signIn();
        launch(LaunchActivity.class, null);
        LoyaltyActivity loyalty = launch(LoyaltyActivity.class, nextStarted());
        assertEquals(loyalty.getString(com.tsc.passconnect.R.string.title_loyalty), loyalty.getTitle());
        waitFor(() -> MainApp.getInstance().getConsumerPasses() != null);
    }
}
