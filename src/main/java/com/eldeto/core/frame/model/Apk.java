/*
 * Holds what the app list shows for one APK file on disk: its paths, label, package name, version,
 * size and modification time, all read once in the constructor through PackageManager. Instances
 * pass between components as Parcelables, writing and reading the same nine fields in the same
 * order. A lazily cached flag records whether the file lies inside a chosen document tree.
 * isRemovalTree fills that flag on first use, resetTree recomputes or clears it, and it is not
 * parceled, so a restored copy starts unset.
 */
package com.eldeto.core.frame.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import asia.eldeto.appmanager.core.SAFManager;

import com.eldeto.core.frame.storage.SAFInfo;

import java.io.File;
import java.io.IOException;

/**
 * apk ファイルの情報を持つクラス
 */
public class Apk implements Parcelable{

    public String canonicalPath; //canonicalPath

    public String sourceDir; //ファイルパス

    public String name; //アプリ名

    public String pk; //パッケージ名

    public String ver; //バージョン

    public long size;

    public long update;

    public boolean check;

    public boolean removal; //取り外し可能フラグ

    private int removalTree = -1;//取り外し可能ツリーフラグ.-1=未設定,0=nottree,1isTree

    public Apk(File file, PackageManager pm){
        this.sourceDir = file.getAbsolutePath();
        try {
            // Falls back to the absolute path when resolving fails with an IOException, so
            // canonicalPath is set either way.
            this.canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            this.canonicalPath =  file.getAbsolutePath();
        }
        try {
            // A null result or any later exception ends the block, leaving the remaining fields at
            // their defaults (null, 0, false).
            PackageInfo info = pm.getPackageArchiveInfo(sourceDir, PackageManager.GET_META_DATA);
            // loadLabel reads the label from the archive's resources, which needs these source
            // paths set on an ApplicationInfo parsed from an archive.
            info.applicationInfo.publicSourceDir = sourceDir;
            info.applicationInfo.sourceDir = sourceDir;
            name = info.applicationInfo.loadLabel(pm).toString();
            pk = info.packageName;
            ver = info.versionName;
            size = file.length();
            update = file.lastModified();
            // True only on Lollipop or later and when isExternalStorageRemovable reports 1 for the
            // file.
            removal = (SAFInfo.isLOLLIPOP() && SAFInfo.isExternalStorageRemovable(file) == 1);
            check = false;
        } catch (Exception e) {
        }
    }

    private Apk(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Bundleに格納する為
     * @return
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sourceDir);
        dest.writeString(this.canonicalPath);
        dest.writeString(this.name);
        dest.writeString(this.pk);
        dest.writeString(this.ver);
        dest.writeLong(this.size);
        dest.writeLong(this.update);
        // Booleans go out as 1 or 0; readFromParcel turns any positive value back into true.
        dest.writeInt(this.check?1:0);
        dest.writeInt(this.removal?1:0);
    }

    public void readFromParcel(Parcel source){
        // Must read in exactly the order writeToParcel writes, or the fields pick up each other's
        // values.
        this.sourceDir = source.readString();
        this.canonicalPath = source.readString();
        this.name = source.readString();
        this.pk = source.readString();
        this.ver = source.readString();
        this.size = source.readLong();
        this.update = source.readLong();
        this.check = source.readInt() > 0;
        this.removal = source.readInt() > 0;
    }

    public static final Parcelable.Creator<Apk> CREATOR = new Parcelable.Creator<Apk>() {
        @Override
        public Apk createFromParcel(Parcel source) {
            return new Apk(source);
        }

        @Override
        public Apk[] newArray(int size) {
            return new Apk[size];
        }
    };

    /**
     * 取り外しツリーをリセットする
     */
    public void resetTree(String treePath){
        if(treePath != null){
            this.removalTree = getRemovalTree(treePath) ? 1 : 0;
        }else{
            this.removalTree = -1;
        }
    }

    /**
     * 対象が指定ツリーの中にあった場合trueを返す
     * @param treePath
     * @return
     */
    public boolean isRemovalTree(String treePath) {
        // Only the first call evaluates treePath; later calls return the cached answer whatever
        // path is passed, until resetTree runs.
        if (this.removalTree == -1) {
            this.removalTree = getRemovalTree(treePath) ? 1 : 0;
        }
        return (this.removalTree == 1);
    }

    public boolean isRemovalTree(Context c){
        if(this.removalTree == -1){
            this.removalTree = getRemovalTree(c) ? 1 : 0;
        }
        return (this.removalTree == 1);
    }

    /**
     * 対象がツリーの中にあったらtrueを返す
     * @param c
     * @return
     */
    private boolean getRemovalTree(Context c){
        return isRemovalTree(SAFManager.getInstance().getSetTreePath(c));
    }

    /**
     * 指定ツリーの中にあったらtrueを返す
     * @param treePath 指定ツリーPath
     * @return
     */
    private boolean getRemovalTree(String treePath){
        // Files that are not removable, and every file before Lollipop, count as inside the tree.
        if(SAFInfo.isLOLLIPOP()){
            if(removal){
                return isDocumentPathFromPath(treePath, sourceDir);
            }
        }
        return true;
    }

    private boolean isDocumentPathFromPath(String realPath, String filePath){
        if(realPath != null && filePath != null){
            if(realPath.equals(filePath)){
                return true;
            }
            String convert = realPath + "/";
            // indexOf matches realPath + "/" anywhere in filePath, and at least one character must
            // follow it. Example: tree "/storage/ABCD" and file "/storage/ABCD/app.apk" give index
            // 0 + 14 = 14, and length 21 > 14, so the result is true; the file "/storage/ABCD/"
            // itself gives false.
            int index = filePath.indexOf(convert);
            if(index != -1){
                index += convert.length();
                if(filePath.length() > index){
                    return true;
                }
            }
        }
        return false;
    }
}
