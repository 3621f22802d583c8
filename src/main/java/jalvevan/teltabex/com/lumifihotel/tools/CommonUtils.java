package jalvevan.teltabex.com.lumifihotel.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.net.InetAddress;
import java.security.SecureRandom;

import app.logging.Log2;

/**
 * Small helpers shared by the screens, the adapters and the SDK.
 */
public class CommonUtils {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();
    private static final int ANIMATION_DURATION = 300;

    /**
     * Uses the system display metrics, so no Context is needed.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Shows the view and grows its height from 0 to its full height. A view with a fixed height
     * (for example a list sized by the caller) grows to that height; otherwise it is measured at
     * the window width.
     */
    public static void expandView(Activity activity, View view) {
        int targetHeight = view.getLayoutParams().height;
        if (targetHeight <= 0) {
            int width = activity.getWindow().getDecorView().getWidth();
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            targetHeight = view.getMeasuredHeight();
        }
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, targetHeight, View.VISIBLE);
    }

    /**
     * Shrinks the view's height to 0, then hides it and gives it back its own height setting.
     */
    public static void collapseView(Activity activity, View view) {
        animateHeight(view, view.getHeight(), 0, View.GONE);
    }

    /**
     * Animates the view's height from one value to another, then gives the view the visibility
     * and its own height setting back.
     */
    private static void animateHeight(final View view, int from, int to, final int endVisibility) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int originalHeight = params.height;
        params.height = from;
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(endVisibility);
                params.height = originalHeight;
                view.requestLayout();
            }
        });
        animator.setDuration(ANIMATION_DURATION);
        animator.start();
    }

    /**
     * Blocks up to timeoutMs, so it must run off the UI thread. Any failure counts as unreachable.
     */
    public static boolean pingHost(String host, int timeoutMs) {
        try {
            return InetAddress.getByName(host).isReachable(timeoutMs);
        } catch (Exception e) {
            Log2.error("ping " + host + " failed: " + e.toString());
            return false;
        }
    }

    public static String randomAlphanumeric(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return builder.toString();
    }

    /**
     * Posts to the main thread from any thread.
     */
    public static void runOnUiThread2(Context context, Runnable runnable) {
        new Handler(context.getMainLooper()).post(runnable);
    }
}
