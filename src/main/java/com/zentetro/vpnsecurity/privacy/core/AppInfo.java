/*
 * Holds one app's package name, label, icon and bypass flag for a sortable list. Setting the
 * package name also looks it up in a fixed package set. compareTo orders first by the bypass flag,
 * then by membership in that set, and last by label.
 */
package com.zentetro.vpnsecurity.privacy.core;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sort key order: bypassed apps come first, then trusted packages, then label order.
 */
public class AppInfo implements Comparable<AppInfo>{
    /**
     * Filled once by the static block and read only by setPackageName through a linear contains
     * lookup.
     */
    private static final List<String> TRUSTED_PACKAGES = new ArrayList<>();

    static {
        // Packages that sort ahead of other apps with the same bypassed state.
        TRUSTED_PACKAGES.add("com.android.vending"); // Google Play
        TRUSTED_PACKAGES.add("com.android.chrome");
        TRUSTED_PACKAGES.add("com.chrome.beta");
        TRUSTED_PACKAGES.add("com.chrome.dev");
        TRUSTED_PACKAGES.add("com.google.android.youtube");
        TRUSTED_PACKAGES.add("com.google.android.apps.youtube.mango");
        TRUSTED_PACKAGES.add("com.facebook.katana");
        TRUSTED_PACKAGES.add("com.facebook.lite");
        TRUSTED_PACKAGES.add("com.facebook.orca");
        TRUSTED_PACKAGES.add("com.facebook.mlite");
        TRUSTED_PACKAGES.add("com.twitter.android");
        TRUSTED_PACKAGES.add("com.instagram.android");
        TRUSTED_PACKAGES.add("com.whatsapp");
        TRUSTED_PACKAGES.add("com.whatsapp.w4b");
        TRUSTED_PACKAGES.add("org.telegram.messenger");
    }

    private String packageName;
    private String label;
    private Drawable icon;
    private boolean bypassed;
    /**
     * Written only by setPackageName, so it stays false until a non-empty package name is set.
     */
    private boolean trusted = false;

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isBypassed() {
        return bypassed;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
        // A null or empty name leaves trusted at its previous value instead of resetting it to
        // false.
        if (!TextUtils.isEmpty(packageName)) {
            trusted = TRUSTED_PACKAGES.contains(packageName);
        }
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setBypassed(boolean bypassed) {
        this.bypassed = bypassed;
    }

    @Override
    public int compareTo(AppInfo another) {
        if (this.bypassed == another.bypassed) {
            if (this.trusted == another.trusted) {
                // Plain case-sensitive String order; a null label on either side throws
                // NullPointerException, so every item needs setLabel before sorting.
                return this.label.compareTo(another.label);
            } else {
                return this.trusted ? -1 : 1;
            }
        } else {
            // Returning -1 for the bypassed side puts it first in ascending sort, e.g. bypassed
            // "Zed" comes before non-bypassed "Alpha".
            return this.bypassed ? -1 : 1;
        }
    }
}
