/*
 * Copies one PackageInfo into public fields at construction, taking size and user-install status
 * from Utilty and disablability from the given Disablable. It is passed between components as a
 * Parcelable. The cached label travels in the parcel too, so a copy made after getName doesn't ask
 * PackageManager again, while one made before fetches it itself.
 */
package com.eldeto.core.frame.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.setting.myutil.Disablable;

import com.eldeto.core.frame.app.Utilty;

/**
 * インストール済みアプリの情報を持つクラス
 */
public class AppInfo implements Parcelable {

    public String pk; //パッケージ名

    public String ver; //バージョン

    public String sourceDir; //APKのパス

    /**
     * Milliseconds since the epoch, from PackageInfo.firstInstallTime.
     */
    public long install;

    /**
     * Milliseconds since the epoch, from PackageInfo.lastUpdateTime.
     */
    public long update;

    public long size;

    /**
     * True when Utilty.isPackageForUserInstall accepts the application flags; the page fragments
     * split apps on this.
     */
    public boolean user;

    /**
     * Taken once at construction and not refreshed if the app is later enabled or disabled.
     */
    public boolean enabled;

    public boolean disablable;

    /**
     * The checked mark, false on construction and kept through a parcel round trip.
     */
    public boolean check;

    /**
     * The label, read on the first getName call and kept.
     */
    private String name;

    public AppInfo(PackageInfo info, Disablable disablable) {
        this.pk = info.packageName;
        this.ver = info.versionName;
        this.sourceDir = info.applicationInfo.sourceDir;
        this.install = info.firstInstallTime;
        this.update = info.lastUpdateTime;
        this.size = Utilty.getPackageSize(info);
        this.user = Utilty.isPackageForUserInstall(info.applicationInfo.flags);
        this.enabled = info.applicationInfo.enabled;
        this.disablable = disablable.isDisablable(pk);
        this.check = false;
    }

    private AppInfo(Parcel source) {
        readFromParcel(source);
    }

    /**
     * アプリ名を取得する。見つからない場合はパッケージ名
     */
    public String getName(PackageManager pm) {
        if (name == null) {
            try {
                // Throws NameNotFoundException when the package is gone since the snapshot; the
                // package name is then cached in its place.
                name = pm.getApplicationLabel(pm.getApplicationInfo(pk, 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                name = pk;
            }
        }
        return name;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match readFromParcel exactly; booleans travel as 1 or 0.
        dest.writeString(this.pk);
        dest.writeString(this.ver);
        dest.writeString(this.sourceDir);
        // May be null; writeString and readString carry null through, so an unfetched label stays
        // unfetched.
        dest.writeString(this.name);
        dest.writeLong(this.install);
        dest.writeLong(this.update);
        dest.writeLong(this.size);
        dest.writeInt(this.user ? 1 : 0);
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeInt(this.disablable ? 1 : 0);
        dest.writeInt(this.check ? 1 : 0);
    }

    public void readFromParcel(Parcel source) {
        this.pk = source.readString();
        this.ver = source.readString();
        this.sourceDir = source.readString();
        this.name = source.readString();
        this.install = source.readLong();
        this.update = source.readLong();
        this.size = source.readLong();
        // Any positive value reads as true, matching the 1 or 0 written.
        this.user = source.readInt() > 0;
        this.enabled = source.readInt() > 0;
        this.disablable = source.readInt() > 0;
        this.check = source.readInt() > 0;
    }

    /**
     * Parcelable requires a public static field with exactly this name.
     */
    public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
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
