/*
 * Describes one grid cell: a launchable app, a blank filler or a built-in utility such as trash,
 * reset, camera or dialer. The constructor picks a fixed package name, label and icon from the
 * cell type. It leaves icons of launch apps and blanks to be filled elsewhere. Camera and dialer
 * cells take their package name from static fields that updateSystemPackageNames sets while
 * installed packages are scanned. The fields are public and are read and changed directly by the
 * model, along with a notification count.
 */
package com.ixrenia.colors;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppDetail {
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_BLANK = 1;
    public static final int TYPE_TRASH = 2;
    public static final int TYPE_RESET = 3;
    public static final int TYPE_NOTIFICATIONS_ACCESS = 4;
    public static final int TYPE_CAMERA = 5;
    public static final int TYPE_SEARCH = 6;
    public static final int TYPE_DIALER = 7;
    public static final int TYPE_RESIZE = 8;
    public static final int TYPE_ROTATE = 9;
    public static final int TYPE_HOME = 10;
    public static final int TYPE_HEART = 11;

    @IntDef({TYPE_DEFAULT, TYPE_BLANK, TYPE_TRASH, TYPE_RESET, TYPE_NOTIFICATIONS_ACCESS, TYPE_CAMERA, TYPE_SEARCH, TYPE_DIALER, TYPE_RESIZE, TYPE_ROTATE, TYPE_HOME, TYPE_HEART})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppType {
    }

    /**
     * Package names compared one by one with equals in updateSystemPackageNames.
     */
    private static final CharSequence[] CAMERA_APPS = {"com.google.android.GoogleCamera", "com.motorola.camera", "com.htc.camera2", "com.asus.camera", "com.sonyericsson.android.camera", "com.asus.camera", "com.cyngn.cameranext", "com.eostek.asuszenflash", "com.magix.camera_mx", "vStudio.Android.Camera360"};
    private static final CharSequence[] SEARCH_APPS = new CharSequence[]{};
    private static final CharSequence[] DIALER_APPS = new CharSequence[]{"com.google.android.dialer", "com.android.dialer"};

    public static CharSequence BLANK_NAME = "BLANK";
    /**
     * Stay null until updateSystemPackageNames meets a matching installed package, and are never
     * reset to null afterwards.
     */
    public static CharSequence sCameraPackageName;
    public static CharSequence sSearchPackageName;
    public static CharSequence sDialerPackageName;
    public Drawable icon;
    public CharSequence displayLabel;
    public boolean isHidden;
    public boolean isLaunchApp;
    public Boolean isHighlighted;
    public CharSequence packageName;
    public boolean isNew;
    public boolean doMatchSearch;
    public @AppType
    int appType;
    /**
     * Starts at 0, so hasNotification is false until a positive count is set.
     */
    private int notificationCount;

    /**
     * Flags start false. The switch then sets the type's fixed package name and label, and for
     * utility types an icon through HomeApp.get().
     */
    public AppDetail(@AppType int appType, Resources resources) {
        this.isHidden = false;
        this.isNew = false;
        this.doMatchSearch = false;
        this.appType = appType;
        this.isLaunchApp = false;
        // Only TYPE_DEFAULT ends with isLaunchApp true.
        switch (this.appType) {
            // No break, so TYPE_DEFAULT also runs the default branch and starts with package name
            // and label BLANK, to be replaced by the caller. TYPE_BLANK and any other unlisted
            // value land in the default branch directly.
            case TYPE_DEFAULT:
                this.isLaunchApp = true;
            default:
                this.packageName = "BLANK";
                this.displayLabel = "BLANK";
                break;
            case TYPE_TRASH:
                this.packageName = "TRASH";
                this.displayLabel = "TRASH";
                this.icon = HomeApp.get().getDrawableResource(R.drawable.ic_delete_white_24dp, resources);
                break;
            case TYPE_RESET:
                this.packageName = "RESET";
                this.displayLabel = "RESET";
                this.icon = HomeApp.get().getDrawableResource(R.drawable.ic_format_color_reset_white_24dp, resources);
                break;
            case TYPE_NOTIFICATIONS_ACCESS:
                this.packageName = "NOTIFICATIONS_ACCESS";
                this.displayLabel = "NOTIFICATIONS_ACCESS";
                this.icon = HomeApp.get().getDrawableResource(R.drawable.ic_announcement_white_24dp, resources);
                break;
            case TYPE_HOME:
                this.packageName = "HOME";
                this.displayLabel = "HOME";
                this.icon = HomeApp.get().getDrawableResource(R.drawable.ic_home_white_24dp, resources);
                break;
            case TYPE_HEART:
                this.packageName = "HEART";
                this.displayLabel = "HEART";
                this.icon = HomeApp.get().getDrawableResource(R.drawable.ic_favorite_white_24dp, resources);
                break;
            case TYPE_RESIZE:
                this.packageName = "RESIZE";
                this.displayLabel = "RESIZE";
                this.icon = HomeApp.get().getDrawableResource(R.drawable.ic_hdr_strong_white_24dp, resources);
                break;
            case TYPE_ROTATE:
                this.packageName = "ROTATE";
                this.displayLabel = "ROTATE";
                this.icon = HomeApp.get().getDrawableResource(R.drawable.ic_gradient_white_24dp, resources);
                break;
            // Copies the static value at construction time, so the cell keeps null if no camera
            // package has been matched yet. AppsModel only builds camera and dialer cells when the
            // static name is non-null.
            case TYPE_CAMERA:
                this.packageName = sCameraPackageName;
                this.displayLabel = "CAMERA";
                this.icon = HomeApp.get().getDrawableResource(R.drawable.ic_photo_camera_white_24dp, resources);
                break;
            case TYPE_DIALER:
                this.packageName = sDialerPackageName;
                this.displayLabel = "DIALER";
                this.icon = HomeApp.get().getDrawableResource(R.drawable.ic_call_white_24dp, resources);
                break;
            case TYPE_SEARCH:
                this.packageName = "SEARCH";
                this.displayLabel = "SEARCH";
                this.icon = HomeApp.get().getDrawableResource(R.drawable.ic_search_white_24dp, resources);
                break;
        }
    }

    public boolean is(@AppType int appType) {
        return this.appType == appType;
    }

    /**
     * Called once per launch app. The last matching package seen wins for each role, e.g. if both
     * dialer names are installed, the one added later is kept.
     */
    public static void updateSystemPackageNames(CharSequence packageName) {
        for (CharSequence pkgName : CAMERA_APPS) {
            if (pkgName.equals(packageName)) {
                sCameraPackageName = packageName;
            }
        }
        for (CharSequence pkgName : SEARCH_APPS) {
            if (pkgName.equals(packageName)) {
                sSearchPackageName = packageName;
            }
        }
        for (CharSequence pkgName : DIALER_APPS) {
            if (pkgName.equals(packageName)) {
                sDialerPackageName = packageName;
            }
        }
    }

    /**
     * True only for counts above zero, so a negative count also reads as no notification.
     */
    public boolean hasNotification() {
        return notificationCount > 0;
    }

    public void setNotificationCount(int count) {
        notificationCount = count;
    }

    public int getNotificationCount() {
        return notificationCount;
    }
}
