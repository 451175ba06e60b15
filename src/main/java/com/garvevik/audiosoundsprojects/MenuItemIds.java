/*
 * Aliases drawer, navigation, menu and view ids under the names the activities use, and these
 * sometimes differ from the resource names. For example, actionTimer, actionRemoveAds and
 * actionRemoveDownload point at the generic menuItemOne to menuItemThree ids. The class name says
 * menu items, but it also holds layout and view ids.
 */
package com.garvevik.audiosoundsprojects;

final class MenuItemIds {
    static final int drawerLayout = R.id.drawer_layout;
    static final int navigationView = R.id.nav_view;
    static final int premiumItem = R.id.nav_removeAds;
    static final int similarApp1 = R.id.nav_link1;
    static final int similarApp2 = R.id.nav_link2;
    static final int similarApp3 = R.id.nav_link3;
    static final int similarApp4 = R.id.nav_link4;
    static final int actionTimer = R.id.menuItemOne;
    static final int actionRemoveAds = R.id.menuItemTwo;
    static final int actionRemoveDownload = R.id.menuItemThree;
    static final int repeatButton = R.id.repeatButton;
    static final int shareButton = R.id.shareButton;
    static final int downloadProgress = R.id.downloadProgress;
    static final int playLayout = R.id.playLayout;
    static final int downloadLayout = R.id.downloadLayout;
    static final int touchLayout = R.id.touchLayout;
    static final int wallpaperView = R.id.wallpaperView;
    static final int titleView = R.id.titleView;
}
