/*
 * Holds the show-description boolean resource id under a shorter constant name.
 */
package com.garvevik.audiosoundsprojects;

final class BoolIds {
    static final int showDescription = R.bool.show_description;
}
