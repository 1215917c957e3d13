/*
 * Mutable holder with no checks: each field stays null until its setter runs, and each getter
 * returns what was last set.
 */
package tv.vhx.video;

import android.graphics.drawable.Drawable;

/**
 * An app the share sheet offers: its label, icon and package.
 */
public class ShareOption {

    private String title;
    private Drawable icon;
    private String packageName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
