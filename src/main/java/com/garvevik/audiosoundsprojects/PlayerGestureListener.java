/*
 * Maps gestures on the player's cover image to MainActivity actions: left and right swipes go to
 * the next and previous sound, a long press clicks stopButton, which onCreate wires to the sound
 * chooser, and a single tap clicks playButton.
 */
package com.garvevik.audiosoundsprojects;

class PlayerGestureListener extends BaseSoundActivity.SwipeTouchListener {
    final MainActivity mainActivity;

    PlayerGestureListener(MainActivity mainActivity) {
        // SwipeTouchListener is an inner class of BaseSoundActivity, so it needs the activity as
        // its enclosing instance.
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

    @Override
    public void onLongPressAction() {
        mainActivity.stopButton.performClick();
    }

    @Override
    public void onSingleTapAction() {
        mainActivity.playButton.performClick();
    }
}
