/*
 * Holds two app-wide preferences, a sound flag and an integer ratio, in one lazily created
 * instance that every caller shares through getInstance.
 */
package camera.vintage.vhs.video;

/**
 * Process-wide settings; ratio starts at 43 and soundEnabled at true until changed.
 */
public class AppSettings {

    private static AppSettings instance;
    private boolean soundEnabled = true;
    private int ratio = 43;

    private AppSettings() {

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so a change
     * made through any reference is seen by all callers.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }

        return instance;
    }

    public int getRatio() {
        return ratio;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }
}
