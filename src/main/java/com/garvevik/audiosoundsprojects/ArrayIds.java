/*
 * Gives short constant names to the sound pack and description array resources.
 */
package com.garvevik.audiosoundsprojects;

final class ArrayIds {
    static final int soundPacks = R.array.selector_array;
    static final int soundDescriptions = R.array.sound_descriptions;
}
