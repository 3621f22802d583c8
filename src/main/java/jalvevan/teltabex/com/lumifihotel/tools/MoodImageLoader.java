/*
 * Loads a mood's background and navigation-button images from the app assets, under a folder named
 * after the mood title. Each load tries a density-specific file first and a plain file as a
 * fallback. Each load method has an async twin that runs it on a new thread and hands the
 * setImageDrawable call to CommonUtils.runOnUiThread2. Every path ends in loadDrawableFromAssets,
 * which turns any open or decode problem into an ImageLoadException.
 */
package jalvevan.teltabex.com.lumifihotel.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import app.logging.Log2;

import com.teltabex.sdk.lib.model.config.ConfigMood;

import jalvevan.teltabex.com.lumifihotel.image.ImageLoadException;

import java.io.IOException;
import java.io.InputStream;

public class MoodImageLoader {

    public static Drawable loadBackground(Context context, ConfigMood mood) throws ImageLoadException {
        // The folder is mood_ plus the lower-cased title; for example, the title Relax gives
        // mood_relax/.
        String prefixPath = "mood_" + mood.getTitle().toLowerCase() + "/";
        String background = mood.getBackground();

        try {
            String density = getDensityFolder(context);

            Drawable drawable = loadDrawableFromAssets(context, prefixPath + density + background + ".jpg");

            return drawable;
        } catch (Exception e) {
            // Any failure of the density-specific attempt falls back to the hdpi_ file; if that
            // also fails, the ImageLoadException reaches the caller.
            return loadDrawableFromAssets(context, prefixPath + "hdpi_" + background + ".jpg");
        }
    }

    public static void setBackgroundAsync(
            final Context context,
            final ConfigMood mood,
            final ImageView imageView
    ) {
        // Loading runs off the calling thread; a failure is only logged, and the view keeps its
        // current drawable.
        new Thread() {
            @Override public void run() {
                try {
                    final Drawable drawable = MoodImageLoader.loadBackground(context, mood);

                    // Checked after loading, just before the view update is handed on.
                    if (context != null && imageView != null) {
                        CommonUtils.runOnUiThread2(context, new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(drawable);
                            }
                        });
                    }
                } catch (ImageLoadException ex) {
                    Log2.error("could not load image: " + ex.toString());
                }
            }
        }.start();
    }


    public static Drawable loadNavButton(Context context, ConfigMood mood) throws ImageLoadException {
        String prefixPath = "mood_" + mood.getTitle().toLowerCase() + "/";
        String navbutton = mood.getNavbutton();

        try {
            // The density file is named name_density.png; for example, navbutton btn on an xhdpi
            // screen gives mood_relax/btn_xhdpi.png, and on failure the plain mood_relax/btn.png
            // is tried.
            return loadDrawableFromAssets(context, prefixPath + navbutton + "_" + getDensityFolder(context) + ".png");
        } catch (Exception e) {
            Log2.error(e.toString());
        }

        return loadDrawableFromAssets(context, prefixPath + navbutton + ".png");
    }

    public static void setNavButtonAsync(
            final Context context,
            final ConfigMood mood,
            final ImageView imageView
    ) {
        new Thread() {
            @Override public void run() {
                try {
                    final Drawable drawable = MoodImageLoader.loadNavButton(context, mood);

                    if (context != null && imageView != null) {
                        CommonUtils.runOnUiThread2(context, new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(drawable);
                            }
                        });
                    }
                } catch (ImageLoadException ex) {
                    Log2.error("could not load image: " + ex.toString());
                }
            }
        }.start();
    }


    public static Drawable loadNavButtonActive(Context context, ConfigMood mood) throws ImageLoadException {
        String prefixPath = "mood_" + mood.getTitle().toLowerCase() + "/";
        String navbuttonActive = mood.getNavbuttonActive();

        try {
            return loadDrawableFromAssets(context, prefixPath + navbuttonActive + "_" + getDensityFolder(context) + ".png");
        } catch (Exception e) {
        }

        // Same two-step lookup as loadNavButton, except that the first failure is not logged.
        return loadDrawableFromAssets(context, prefixPath + navbuttonActive + ".png");
    }

    public static void setNavButtonActiveAsync(
            final Context context,
            final ConfigMood mood,
            final ImageView imageView
    ) {
        new Thread() {
            @Override public void run() {
                try {
                    final Drawable drawable = MoodImageLoader.loadNavButtonActive(context, mood);

                    if (context != null && imageView != null) {
                        CommonUtils.runOnUiThread2(context, new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(drawable);
                            }
                        });
                    }
                } catch (ImageLoadException ex) {
                    Log2.error("could not load image: " + ex.toString());
                }
            }
        }.start();
    }


    private static Drawable loadDrawableFromAssets(
            Context context,
            String filename
    ) throws ImageLoadException {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(filename);
            // createFromStream returns null when the data can't be decoded, and that case is
            // turned into an exception as well.
            Drawable resultDrawable = Drawable.createFromStream(inputStream, filename);

            if (resultDrawable == null) {
                throw new ImageLoadException();
            }

            return resultDrawable;
        }
        catch (Exception ex) {
            // Catches everything, including the ImageLoadException thrown just above, and wraps it
            // in a new ImageLoadException.
            throw new ImageLoadException(ex);
        }
        finally {
            // The stream is closed on every path, and a failed close is ignored so it cannot
            // replace the load result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    public static String getDensityFolder(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        // Maps densityDpi to a folder name: 120 gives ldpi, 160 mdpi, 240 hdpi, 320 xhdpi, and 480
        // and 640 give xxhdpi.
        switch(density) {
            case(DisplayMetrics.DENSITY_LOW):
                return "ldpi";
            case(DisplayMetrics.DENSITY_DEFAULT):
                return "mdpi";
            case(DisplayMetrics.DENSITY_HIGH):
                return "hdpi";
            case(DisplayMetrics.DENSITY_XHIGH):
                return "xhdpi";
            case(480):
                return "xxhdpi";
            case(640):
                return "xxhdpi";
        }

        // Densities without a case, such as 400 or 560 dpi, use xhdpi.
        return "xhdpi";
    }
}
