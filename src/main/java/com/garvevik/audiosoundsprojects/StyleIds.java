/*
 * Keeps the alert dialog theme's style resource id under one constant.
 */
package com.garvevik.audiosoundsprojects;

final class StyleIds {
    static final int dialogTheme = R.style.AlertDialogTheme;
}
