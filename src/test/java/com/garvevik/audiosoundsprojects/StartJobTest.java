package com.garvevik.audiosoundsprojects;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartJobTest extends AppTestBase {
    @Test
    public void startRestoresTheLastSound() {
        MainActivity activity = startMain(0, 1);
        assertEquals("Wind", activity.soundNameText.getText().toString());
        assertEquals(R.drawable.pack1d00, org.robolectric.Shadows.shadowOf(activity.logoImageView.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.play, drawableOf(activity.playButton));
    }
}
