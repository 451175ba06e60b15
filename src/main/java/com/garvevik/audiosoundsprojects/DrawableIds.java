/*
 * Maps each drawable that the player code picks by state to a constant: the play, pause, stop,
 * next and previous icons, the on and off images for favourite and repeat, and the notification
 * icon.
 */
package com.garvevik.audiosoundsprojects;

final class DrawableIds {
    static final int playIcon = R.drawable.play;
    static final int pauseIcon = R.drawable.pause;
    static final int stopIcon = R.drawable.stop;
    static final int nextIcon = R.drawable.next;
    static final int previousIcon = R.drawable.previous;
    static final int favoriteOn = R.drawable.button_favorite_pressed;
    static final int favoriteOff = R.drawable.button_favorite;
    static final int repeatOn = R.drawable.repeat_on;
    static final int repeatOff = R.drawable.repeat_off;
    static final int notificationIcon = R.drawable.ic_notification;
}
