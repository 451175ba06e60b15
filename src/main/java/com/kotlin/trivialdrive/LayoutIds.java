/*
 * Holds four int constants, assigned once in the static initializer and readable as
 * LayoutIds.layoutId1 through layoutId4.
 */
package com.kotlin.trivialdrive;

public final class LayoutIds {
    
    static {
        layoutId1 = 2131492896;
        layoutId2 = 2131492921;
        layoutId3 = 2131492922;
        layoutId4 = 2131492925;
    }
    
    public static final int layoutId1;
    
    public static final int layoutId2;
    
    public static final int layoutId3;
    
    public static final int layoutId4;
}
