/*
 * Holds four public int constants, viewId1 to viewId4, each set directly where it is declared.
 */
package com.kotlin.trivialdrive;

public final class ViewIds {
    
    public static final int viewId1 = 2131230882;
    
    public static final int viewId2 = 2131230884;
    
    public static final int viewId3 = 2131230889;
    
    public static final int viewId4 = 2131230986;
    
}
