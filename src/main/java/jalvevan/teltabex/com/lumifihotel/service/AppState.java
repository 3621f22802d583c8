/*
 * Holds app lifecycle flags in one shared instance that getInstance creates on its first call and
 * returns on every later call; all flags start false.
 */
package jalvevan.teltabex.com.lumifihotel.service;

public class AppState {
    private static AppState instance;

    public boolean started;
    public boolean active;
    private boolean paused;

    public AppState() {
        started = false;
        active = false;
        paused = false;
    }

    public static AppState getInstance() {
        if (instance == null)
            instance = new AppState();

        return instance;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
