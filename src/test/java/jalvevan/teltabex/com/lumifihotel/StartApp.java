package jalvevan.teltabex.com.lumifihotel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jalvevan.teltabex.com.lumifihotel.fragments.ConnectFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.SplashScreenFragment;
import jalvevan.teltabex.com.lumifihotel.jobs.AppTest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the app under Robolectric from LauncherActivity with the stand-ins running, a stored
 * profile as chosen by -Dstart.profile=hue|gateway|none (default hue). Follows the activity the launcher starts, lets
 * the splash and the connection run, prints the screen reached and writes a PNG of the window to target/screens/
 * (-Dstart.screens=<folder>). Not a *Test, so the suite leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Stored stored = Stored.valueOf(System.getProperty("start.profile", "hue").toUpperCase());
        launch(stored);
        // The splash shows for 2 s before the stored profile is loaded; a connection takes up to the SDK's 55 s.
        within(() -> false, 3);
        within(() -> !(screen() instanceof SplashScreenFragment || screen() instanceof ConnectFragment), 60);
        idle();

        System.out.println("Screen: " + (screen() == null ? "none" : screen().getClass().getName()));
        System.out.println("Texts:  " + texts());
        if (!dialogTexts().isEmpty()) {
            System.out.println("Dialog: " + dialogTexts());
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("start.screens", "target/screens"), "start-" + stored.name().toLowerCase() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG:    " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
