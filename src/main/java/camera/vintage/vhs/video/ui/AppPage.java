/*
 * Groups the apps shown on one pager page with its page number; addApps appends to the existing
 * list rather than replacing it.
 */
package camera.vintage.vhs.video.ui;

import java.util.ArrayList;
import java.util.List;

public class AppPage {
    private int pageNumber;
    private List<AppInfo> apps = new ArrayList<>();

    public void setPageNumber(int number) {
        pageNumber = number;
    }

    public List<AppInfo> getApps() {
        return apps;
    }

    public void addApps(List<AppInfo> apps) {
        this.apps.addAll(apps);
    }
}
