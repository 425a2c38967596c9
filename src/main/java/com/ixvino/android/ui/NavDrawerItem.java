package com.ixvino.android.ui;

/**
 * One drawer row: a title and an icon resource, -1 for none.
 */
public class NavDrawerItem {
    private final String title;
    /**
     * Only -1 hides the icon; any other value is set as the image.
     */
    private final int icon;

    public NavDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
