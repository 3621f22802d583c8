/*
 * Checks that the app keeps a bound control-panel service in step with its own state: the mood
 * picked on the mood pager, the lights-off toggle, the room dimmer level, and the saved profile's
 * name and rooms. The test builds a ControlPanelStandIn service, takes the Panel binder it returns
 * for the panel intent, and registers that binder with the application shadow before launch. When
 * the app binds, it therefore gets this same Panel object, and every assertion reads the panel's
 * values back from it.
 */
package jalvevan.teltabex.com.lumifihotel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.SeekBar;

import com.teltabex.hospitality.R;

import java.util.Collections;

import jalvevan.teltabex.com.lumifihotel.adapters.MoodSwitcherPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.EditLightsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standins.controlpanel.ControlPanelStandIn;

/** A control-panel profile (username with "1hotelcp") keeps the panel program in step. */
public class ControlPanelJobTest extends AppTest {

    @Test
    public void controlPanelFollowsMoodsLightsOffDimmingAndSavedProfile() throws Exception {
        // Robolectric hands out the registered binder only for a matching intent, so the action
        // and package here must equal the ones the app binds with.
        Intent panelIntent = new Intent("com.evtetia.lib.IRemoteProfileCheck").setPackage("com.evtetia.controlpanel");
        ControlPanelStandIn.Panel panel = (ControlPanelStandIn.Panel) Robolectric.setupService(ControlPanelStandIn.class)
                .onBind(panelIntent);
        // This registration has to come before launch; a bind made earlier would not reach this
        // panel object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(panelIntent,
                new ComponentName("com.evtetia.controlpanel", "ControlPanel"), panel);

        launch(Stored.HARBOR);
        waitForScreen(MoodSwitcherFragment.class, 20);
        ViewPager moods = (ViewPager) activity.findViewById(R.id.mood_pager);
        // Moving one page on changes the mood, so the panel's mood must then equal the title of
        // the new current page.
        moods.setCurrentItem(moods.getCurrentItem() + 1);
        idle();
        assertEquals(((MoodSwitcherPagerAdapter) moods.getAdapter()).getMood(moods.getCurrentItem()).getTitle(), panel.getMood());
        assertTrue(panel.isLightsOn());
        // The same button toggles, so the first press turns the lights off and the second turns
        // them back on.
        click(R.id.lights_off_button);
        assertFalse(panel.isLightsOn());
        click(R.id.lights_off_button);
        assertTrue(panel.isLightsOn());

        openDrawerRow("EDIT LIGHT");
        waitForScreen(EditLightsFragment.class, 5);
        SeekBar dimmer = (SeekBar) activity.findViewById(R.id.seek_room);
        dimmer.setProgress(90);
        // setProgress alone does not send the level; the test calls the listener's stop-tracking
        // callback, as lifting a finger would.
        shadowOf(dimmer).getOnSeekBarChangeListener().onStopTrackingTouch(dimmer);
        assertEquals(90, panel.getDimLevel());
        click(R.id.save_button_rl);
        // The rooms reach the panel after the save rather than at once, so the test waits for them
        // instead of asserting straight away.
        waitUntil(() -> panel.getRooms().equals(Collections.singletonList("Room 301")), 10);
        assertEquals("Harbor Inn", panel.getProfileName());
        waitForScreen(MoodSwitcherFragment.class, 5);
    }
}
