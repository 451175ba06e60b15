/*
 * Holds one integer constant that other code references by name.
 */
package com.garvevik.audiosoundsprojects;

public final class ResourceIds {
    public static final int resourceId = 2131951868;
}
