/*
 * Maps left and right swipes on the main background layout to the next and previous sound; it
 * overrides only these two actions.
 */
package com.garvevik.audiosoundsprojects;

class SwipeGestureListener extends BaseSoundActivity.SwipeTouchListener {
    final MainActivity mainActivity;

    SwipeGestureListener(MainActivity mainActivity) {
        // The activity is passed as the enclosing instance that the inner SwipeTouchListener class
        // requires.
        mainActivity.super();
        this.mainActivity = mainActivity;
    }

    @Override
    public void onSwipeLeftAction() {
        mainActivity.nextSound();
    }

    @Override
    public void onSwipeRightAction() {
        mainActivity.previousSound();
    }
}
