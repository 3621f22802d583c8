package jalvevan.teltabex.com.lumifihotel.fragments;

/**
 * Contract implemented by the app's screen fragments.
 */
public interface ScreenContract {

    /**
     * @return whether the screen is shown full screen
     */
    boolean isFullScreen();

    /**
     * @return whether the navigation is visible on this screen
     */
    boolean isNavigationVisible();

    /**
     * @return the String tag for the current Fragment
     */
    String getFragmentTag();

    /**
     * Displays the screen that follows this one.
     */
    void openNextScreen();

}
