/*
 * Holds one promoted app (icon location, name, package name and description) and makes it
 * Parcelable, so a page's list can travel through fragment arguments.
 */
package camera.vintage.vhs.video.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {
    private String icon;
    private String name;
    private String packageName;
    private String description;

    public AppInfo() {
    }

    public AppInfo(Parcel in) {
        readFromParcel(in);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        icon = in.readString();
        name = in.readString();
        packageName = in.readString();
        description = in.readString();
    }

    /**
     * Parcelable needs this creator so getParcelableArrayList can rebuild AppInfo objects from the
     * parcel.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
