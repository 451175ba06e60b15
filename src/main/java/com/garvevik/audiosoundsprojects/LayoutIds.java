/*
 * Holds the main activity layout's resource id under one constant.
 */
package com.garvevik.audiosoundsprojects;

final class LayoutIds {
    static final int activityMain = R.layout.activity_main;
}
