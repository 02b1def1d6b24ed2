/*
 * Carries per-app details (process name, label, version code, data path and four flags) and moves
 * them between processes as a Parcelable. writeToParcel and the Parcel constructor must keep the
 * same order: three strings and a long, then four ints used as booleans. CREATOR rebuilds
 * instances through that constructor. versionName is neither written nor read, so a rebuilt copy
 * keeps its default empty string.
 */
package net.vallara.land.utils.AppUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

public class AppInfo implements Parcelable {
    protected String processName = "";
    protected String appLabel = "";
    protected long versionCode = 0L;
    protected String versionName = "";
    protected String dataPath = "";

    protected boolean isSystemApp = false;
    protected boolean isLauncher = false;
    protected boolean isForeground = false;
    protected boolean isDebuggable = false;

    public AppInfo() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them. A flag is true only when its
     * int is 1.
     */
    public AppInfo(Parcel source) {
        processName = source.readString();
        appLabel = source.readString();
        versionCode = source.readLong();
        dataPath = source.readString();

        isSystemApp = source.readInt() == 1;
        isLauncher = source.readInt() == 1;
        isForeground = source.readInt() == 1;
        isDebuggable = source.readInt() == 1;
    }

    @Keep
    public AppInfo(String packageName) {
        // Keeps the text before the first colon, so "com.example:remote" gives "com.example". A
        // name with no colon is kept whole, and null input throws.
        processName = packageName.split(":")[0];
    }

    @Override
    public int hashCode() {
        // The hash depends on the process name alone; the other fields do not affect it.
        return processName.hashCode();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(processName);
        parcel.writeString(appLabel);
        parcel.writeLong(versionCode);
        parcel.writeString(dataPath);

        parcel.writeInt(isSystemApp ? 1 : 0);
        parcel.writeInt(isLauncher ? 1 : 0);
        parcel.writeInt(isForeground ? 1 : 0);
        parcel.writeInt(isDebuggable ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel source) {
            return new AppInfo(source);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
