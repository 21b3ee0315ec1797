/*
 * Describes one media file by a numeric type code and its path, plus a selected flag that starts
 * false and drives the delete button in MediaAdapter.
 */
package camera.vintage.vhs.video.ui;

public class MediaItem {
    private int type;
    private String path;
    private boolean selected = false;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
