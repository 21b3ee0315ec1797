package camera.vintage.vhs.video;

/**
 * Process-wide settings; value starts at 43 and enabled at true until changed.
 */
public class AppSettings {

    private static AppSettings instance;
    private boolean enabled = true;
    private int value = 43;

    private AppSettings() {

    }

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }

        return instance;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
