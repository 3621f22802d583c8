/*
 * Robolectric tests for the about/support screen, the professional advice screen and the
 * crash-report activity, checked through the intents each one starts. Before each test, a mail app
 * is registered for ACTION_SENDTO with mailto: so mail intents have somewhere to resolve, and the
 * current default uncaught-exception handler is saved; after each test it is put back. The launch
 * tests wait for the stored Hue profile's mood switcher and then open screens from the drawer. The
 * crash tests build SendLogHosp directly from an intent carrying the trace extras.
 */
package jalvevan.teltabex.com.lumifihotel.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.teltabex.hospitality.R;

import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ProfessionalAdviceFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.SupportFragment;
import jalvevan.teltabex.com.lumifihotel.tools.SendLogHosp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** About/support, professional advice, the crash-report mail. */
public class SupportJobsTest extends AppTest {

    /**
     * Shared by every test: its shadow holds the package manager registration and the queue of
     * activities started from the app.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured before each test, because launching the app can replace the process-wide handler.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void mailAppInstalled() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // A ResolveInfo without activityInfo would not describe a target, so package and class
        // names are filled in.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")), mail);
    }

    @After
    public void restoreCrashHandler() {
        // the kiosk home installs a process-wide crash handler that exits
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void aboutScreenOpensTheShopAndSocialLinksAndTheFeedbackMail() throws Exception {
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("ABOUT TELTABEX");
        waitForScreen(SupportFragment.class, 5);

        // Started activities are popped in the order they started, so each click is paired with
        // its own nextView before the next click.
        click(R.id.buy_lumify_layout);
        assertEquals("http://www.lightshop.example/store", nextView());
        click(R.id.info_facebook);
        assertEquals("http://www.facebook.com/lightshop", nextView());
        click(R.id.info_twitter);
        assertEquals("http://twitter.com/lightshop", nextView());
        click(R.id.info_linkedin);
        assertEquals("http://www.linkedin.com/company/lightshop", nextView());

        // The four view intents are already consumed here, so the next started activity is the
        // feedback mail.
        click(R.id.professional_advice_1);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"info@lightshop.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void inKioskModeTheAboutScreenHidesTheSocialLinksAndSendsNoFeedback() throws Exception {
        // commit writes the flag synchronously, so it is already stored when the app reads its
        // preferences at launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("kiosk_mode", true).commit();
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("ABOUT TELTABEX");
        waitForScreen(SupportFragment.class, 5);
        // Drops anything started while launching, so the null check below reflects only the
        // feedback click.
        shadowOf(app).clearNextStartedActivities();

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.links_wrapper).getVisibility());
        click(R.id.professional_advice_1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void professionalAdviceGivesTheDesignersAddressAndReturnsToTheMoods() throws Exception {
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("PROFESSIONAL ADVICE");
        waitForScreen(ProfessionalAdviceFragment.class, 5);
        assertTrue(texts().contains("design@glowco.example"));

        // Sends a bare ACTION_DOWN at (0,0) instead of a click, and idle() then runs the queued
        // screen change before the screen is checked.
        activity.findViewById(R.id.return_button).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        assertTrue(screen() instanceof MoodSwitcherFragment);
    }

    @Test
    public void crashReportIsMailedWithBothTraces() {
        // error is the top trace and deep_error is the cause; the body should carry each under its
        // own label.
        Intent report = new Intent(app, SendLogHosp.class).putExtra("error", "java.lang.IllegalStateException: boom")
                .putExtra("deep_error", "Caused by: java.io.IOException: gone");
        Activity sendLog = Robolectric.buildActivity(SendLogHosp.class, report).setup().get();
        sendLog.findViewById(R.id.send_butt).performClick();

        Intent mail = shadowOf(sendLog).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"crash-reports@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body puts the app version line directly before the first trace, with each entry
        // ending in a newline.
        assertTrue(text, text.contains("App version: 89\nStack trace: java.lang.IllegalStateException: boom\n"));
        assertTrue(text, text.contains("Stack trace ...: Caused by: java.io.IOException: gone\n"));
        assertTrue(sendLog.isFinishing());
    }

    @Test
    public void crashReportWithoutATraceSendsNothing() {
        // An empty error string stands for a missing trace, so no mail starts, a toast explains
        // why, and the activity still finishes.
        Activity sendLog = Robolectric.buildActivity(SendLogHosp.class,
                new Intent(app, SendLogHosp.class).putExtra("error", "")).setup().get();
        sendLog.findViewById(R.id.send_butt).performClick();

        assertNull(shadowOf(sendLog).getNextStartedActivity());
        assertEquals("Could not retrieve stacktrace", ShadowToast.getTextOfLatestToast());
        assertTrue(sendLog.isFinishing());
    }

    /**
     * Pops the next started activity, requires it to be ACTION_VIEW, and returns its URI so the
     * caller can compare the link.
     */
    private String nextView() {
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }
}
