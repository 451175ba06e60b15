package com.garvevik.audiosoundsprojects;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The sleep timer picker, shown as hour and minute spinners (the Holo dialog theme's picker mode).
 */
public class SpinnerTimePickerDialog extends TimePickerDialog {

    public SpinnerTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        // The theme is passed explicitly, so this picker always uses the Holo light dialog look,
        // whatever the app theme is.
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, listener, hourOfDay, minute, is24HourView);
    }
}
