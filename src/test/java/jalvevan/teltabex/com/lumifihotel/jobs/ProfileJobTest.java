/*
 * Drives the app through the profile flows: scanning a QR code that names a profile location,
 * switching and deleting profiles in the profile manager, and fetching the profile logo. Each test
 * launches the app through the shared base class, waits for a screen and then checks both the UI
 * and the stored state: the active profile, the files under the app's files dir, and the gateway's
 * command log. The camera tests depend on backCamera having registered a camera before launch.
 * showQrCode then plays the user granting permission and the preview delivering one frame that
 * holds the code.
 */
package jalvevan.teltabex.com.lumifihotel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;

import java.io.File;
import java.util.Arrays;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ProfilesFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScanProfileFragment;
import jalvevan.teltabex.com.lumifihotel.tools.barcode.BarcodeScanner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import standins.gateway.GatewayStandIn;

/** Scan a profile QR code, the profile manager, the profile logo. */
public class ProfileJobTest extends AppTest {

    /**
     * Runs before each test. It registers camera 0 as back-facing with Robolectric's camera
     * shadow, so the scanner finds a back camera to open and preview when the scan screen starts.
     */
    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * A code whose text after "META|" is an https address of a profile file. The download has to
     * store the file as profiles/seaside-hue and make it the active profile. The first connect
     * then creates scenes on the bridge, so at least one scene must appear there.
     */
    @Test
    public void scannedHttpProfileCodeDownloadsTheProfileAndConnects() throws Exception {
        launch();
        waitUntil(() -> texts().contains("Connect"), 5);
        click("Connect");
        waitForScreen(ScanProfileFragment.class, 3);
        showQrCode("META|https://files.hotelservice.example/profiles/seaside.json");

        waitForScreen(MoodSwitcherFragment.class, 30);
        assertEquals("seaside-hue", LmfSDK.getInstance().getActiveProfile().getId());
        assertTrue(new File(activity.getFilesDir(), "profiles/seaside-hue").isFile());
        // first connection: the moods' scenes made on the bridge
        waitUntil(() -> hue("/scenes").getAsJsonObject().size() > 0, 10);
    }

    /**
     * A code with only an ftp host leads to the gateway profile. The test also checks that explore
     * mode is off and that connecting sends a SceneCreateEdit command to the gateway.
     */
    @Test
    public void scannedFtpProfileCodeDownloadsTheGatewayProfileAndConnects() throws Exception {
        launch();
        waitUntil(() -> texts().contains("Connect"), 5);
        click("Connect");
        waitForScreen(ScanProfileFragment.class, 3);
        showQrCode("META|ftp://files.hotelservice.example");

        waitForScreen(MoodSwitcherFragment.class, 30);
        assertEquals("grandhotel-gateway", LmfSDK.getInstance().getActiveProfile().getId());
        assertFalse(LmfSDK.getInstance().getActiveProfile().isExplore_mode());
        waitUntil(() -> GatewayStandIn.commands().contains("SceneCreateEdit"), 10);
    }

    /**
     * Starts on the Hue profile and adds the gateway profile by scan. It then switches back with a
     * tap and deletes the gateway profile with a swipe. The file and the active_profile_id
     * preference show that the deletion did not change the active profile.
     */
    @Test
    public void profileManagerAddsSwitchesAndDeletesProfiles() throws Exception {
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("PROFILE MANAGER");
        waitForScreen(ProfilesFragment.class, 3);
        assertTrue(texts().contains("Seaside Resort"));

        click(R.id.add_schedule_layout);
        waitForScreen(ScanProfileFragment.class, 3);
        showQrCode("META|ftp://files.hotelservice.example");
        waitUntil(() -> screen() instanceof MoodSwitcherFragment && activeProfileId().equals("grandhotel-gateway"), 30);

        openDrawerRow("PROFILE MANAGER");
        waitForScreen(ProfilesFragment.class, 3);
        ListView list = activity.findViewById(R.id.profiles_list);
        // The list order is read from the texts on screen rather than assumed. Seaside's row is 0
        // if its name comes first, otherwise 1, and Grand Hotel takes the other row.
        int seaside = texts().indexOf("Seaside Resort") < texts().indexOf("Grand Hotel") ? 0 : 1;
        // Grand Hotel is active at this point, so its row alone shows the check mark.
        assertEquals(View.VISIBLE, list.getChildAt(1 - seaside).findViewById(R.id.check_mark).getVisibility());
        tap(list, seaside);
        waitUntil(() -> screen() instanceof MoodSwitcherFragment && activeProfileId().equals("seaside-hue"), 30);
        assertEquals("seaside-hue", LmfSDK.getInstance().getActiveProfile().getId());

        openDrawerRow("PROFILE MANAGER");
        waitForScreen(ProfilesFragment.class, 3);
        list = activity.findViewById(R.id.profiles_list);
        swipeLeftAndTapMenu(list, 1 - seaside);
        assertFalse(texts().contains("Grand Hotel"));
        assertTrue(texts().contains("Seaside Resort"));
        assertFalse(new File(activity.getFilesDir(), "profiles/grandhotel-gateway").exists());
        assertEquals("seaside-hue", activeProfileId());
    }

    /**
     * The logo counts as shown only when the ImageView holds the very Bitmap instance stored in
     * HotelActivity.logoBitmap. The image must also be saved under logos/.
     */
    @Test
    public void profileLogoIsDownloadedAndShown() throws Exception {
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        ImageView logo = activity.findViewById(R.id.actionbar).findViewById(R.id.logo_image);
        waitUntil(() -> HotelActivity.logoBitmap != null && logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap() == HotelActivity.logoBitmap, 10);

        Bitmap shown = HotelActivity.logoBitmap;
        // the media host draws the requested 150x50 image
        assertEquals(Arrays.asList(150, 50), Arrays.asList(shown.getWidth(), shown.getHeight()));
        assertTrue(logo.isShown());
        assertTrue(new File(activity.getFilesDir(), "logos/seaside_logo.png").isFile());
    }

    /**
     * Reads the preference directly and returns "" when none is set, so the equals checks in
     * waitUntil fail instead of throwing.
     */
    private String activeProfileId() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("active_profile_id", "");
    }

    /**
     * The user allows the camera when asked, the platform creates the preview surface, and the back camera's next
     * preview frame shows a QR code of that text.
     */
    private void showQrCode(String text) throws Exception {
        SurfaceView preview = activity.findViewById(R.id.qrSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Either the scanner has already registered its surface callback because the camera
        // permission was held, or the activity has asked for the permission. Which one happened
        // decides the branch below.
        waitUntil(() -> holder.getCallbacks().size() == 1 || shadowOf(activity).getLastRequestedPermission() != null, 3);
        if (holder.getCallbacks().isEmpty()) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // Grants the permission in the shadow package manager and then delivers the result
            // with the request code the activity used. This is how the platform answers a user who
            // taps Allow.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
            waitUntil(() -> holder.getCallbacks().size() == 1, 3);
        }
        // The single surface callback is the scanner. Calling surfaceCreated by hand opens the
        // camera and starts the preview, which is what the platform would do once the surface
        // exists. The camera is then read from the scanner's private field.
        BarcodeScanner scanner = (BarcodeScanner) holder.getCallbacks().iterator().next();
        scanner.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds a full luma plane of width × height bytes followed by interleaved chroma at a
        // quarter resolution, so the frame needs width × height × 3/2 bytes. For example, a
        // 640×480 preview needs 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // A value of 128 leaves the chroma neutral, giving a grey image. In the luma plane each QR
        // module becomes 16 (dark) or 235 (light), and the matrix is encoded at the preview size
        // so that x and y match pixel for pixel.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = (byte) (code.get(x, y) ? 16 : 235);
            }
        }
        // Delivers the frame to the scanner's preview callback, as the camera does with its next
        // frame.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /**
     * A press and release 20 px from the left edge at the row's vertical centre, 50 ms apart. The
     * advance of 200 ms then lets the click run.
     */
    private void tap(ListView list, int row) {
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, y, 0));
        advance(200);
    }

    /** Swipes the list's row left until its menu shows, and taps the menu's button. */
    private void swipeLeftAndTapMenu(ListView list, int row) {
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        // The swipe starts 5 px inside the right edge. Ten moves of width/20 each carry the finger
        // half the list's width to the left before it lifts.
        float right = list.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE,
                    right - step * list.getWidth() / 20f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, right - list.getWidth() / 2f, y, 0));
        idle();
        // A second tap at the same right-edge point 500 ms later lands on the menu button that the
        // swipe uncovered.
        list.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 500, MotionEvent.ACTION_DOWN, right, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 550, MotionEvent.ACTION_UP, right, y, 0));
        idle();
    }
}
