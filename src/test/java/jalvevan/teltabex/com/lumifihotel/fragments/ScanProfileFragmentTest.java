/*
 * Feeds texts straight into the scanner fragment's barcode callback and checks the results.
 * Invalid codes show a retry dialog, and codes are dropped without WiFi or while another is being
 * handled. A staging address gives a stage profile, and a failed download returns to a new scanner
 * with no active profile.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.teltabex.sdk.lib.LmfSDK;

import jalvevan.teltabex.com.lumifihotel.jobs.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The scanned text: which codes are profile codes, how they are handled, and what a failed download does. */
public class ScanProfileFragmentTest extends AppTest {

    /**
     * Launches the app, taps "Connect" and returns the scanner fragment that opens.
     */
    private ScanProfileFragment openScanner() {
        launch();
        waitUntil(() -> texts().contains("Connect"), 5);
        click("Connect");
        return waitForScreen(ScanProfileFragment.class, 3);
    }

    @Test
    public void onlyMetaCodesWithAnAddressAreProfileCodes() {
        ScanProfileFragment scanner = openScanner();
        Dialog previous = null;
        // The rejected texts are a bare URL, "META|" with no address, and a lowercase "meta|"
        // prefix.
        for (String text : new String[]{"https://files.hotelservice.example/profiles/seaside.json", "META|",
                "meta|https://files.hotelservice.example/profiles/seaside.json"}) {
            scanner.onBarcodeDetected(text);
            idle();
            // Each rejection must show a new dialog, not leave the previous one up.
            assertNotSame(text, previous, ShadowDialog.getLatestDialog());
            assertTrue(text, dialogTexts().contains("Please scan a valid TeltaBex QR Code"));
            previous = ShadowDialog.getLatestDialog();
            // Retry lets the next code through
            ((AlertDialog) previous).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertTrue(screen() instanceof ScanProfileFragment);
        // None of the three texts set a profile.
        assertNull(LmfSDK.getInstance().getActiveProfile());
    }

    @Test
    public void codesAreDroppedWithoutWifiAndWhileOneIsHandled_aStagingAddressMakesAStageProfile() {
        ScanProfileFragment scanner = openScanner();
        // Without WiFi the code is refused with a message, and the scanner stays open.
        setWifi(false);
        scanner.onBarcodeDetected("META|https://files.hotelservice.example/profiles/seaside.json");
        idle();
        assertTrue(dialogTexts().contains("Please ensure you are connected to the local WiFi network."));
        assertTrue(screen() instanceof ScanProfileFragment);

        setWifi(true);
        scanner.onBarcodeDetected("META|https://api-stg.hotelservice.example/profiles/seaside.json");
        // This second code arrives while the first is still being handled and is dropped, so the
        // first one's profile is loaded.
        scanner.onBarcodeDetected("META|ftp://files.hotelservice.example");
        waitForScreen(MoodSwitcherFragment.class, 30);
        assertEquals("seaside-hue", LmfSDK.getInstance().getActiveProfile().getId());
        // The api-stg address marks the downloaded profile as a stage profile.
        assertTrue(LmfSDK.getInstance().getActiveProfile().isStage());
    }

    @Test
    public void aProfileThatCannotBeDownloadedReturnsToTheScanner() {
        ScanProfileFragment scanner = openScanner();
        scanner.onBarcodeDetected("META|https://files.hotelservice.example/profiles/missing.json");
        // A missing profile file is reported as ERROR_READING in a toast.
        waitUntil(() -> "Invalid QR profile! ERROR_READING".equals(ShadowToast.getTextOfLatestToast()), 10);
        ScanProfileFragment again = waitForScreen(ScanProfileFragment.class, 3);
        // The scanner comes back as a new fragment instance, not the same one.
        assertNotSame(scanner, again);

        // The ftp address is reported as AUTHENTICATION_FAILED, and the scanner is replaced once
        // more.
        again.onBarcodeDetected("META|ftp://nowhere.example");
        waitUntil(() -> "Invalid QR profile! AUTHENTICATION_FAILED".equals(ShadowToast.getTextOfLatestToast()), 10);
        waitUntil(() -> screen() instanceof ScanProfileFragment && screen() != again, 3);
        assertNull(LmfSDK.getInstance().getActiveProfile());
    }
}
