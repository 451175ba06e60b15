/*
 * Runs one Robolectric test that starts MainActivity through AppTestBase and idles the main
 * looper. It then writes the title, sound name, description and dialog state to standard output,
 * lists the visible views that carry ids, and renders the decor view into a PNG. Native graphics
 * mode makes drawing produce real pixels. The fixed qualifiers give the window a 360 by 640 dp
 * screen to lay out in.
 */
package com.garvevik.audiosoundsprojects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Robolectric hosts the app as Android would, creating
 * MyApplication and taking MainActivity through its lifecycle; this prints what the screen shows
 * and saves a picture of it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher extends AppTestBase {
    @Test
    public void launch() throws Exception {
        MainActivity activity = start(MainActivity.class);
        // A simulated second of main-looper time runs any delayed tasks posted at startup before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Sound: " + activity.soundNameText.getText());
        System.out.println("Description: " + activity.infoText.getText());
        // No dialog at all leaves the latest dialog null, so the null check must come before
        // isShowing.
        System.out.println("Dialog: " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? "rating / remove-ads dialog open" : "none"));
        printVisible(activity.findViewById(R.id.drawer_layout));
        View root = activity.getWindow().getDecorView();
        // The decor view's laid-out size sets the bitmap size, and a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist; otherwise opening the stream throws and the
        // test fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE stops the walk for its whole subtree,
     * even for children whose own flag is VISIBLE.
     */
    private void printVisible(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only leaf views with an id are printed; groups are only descended into.
        if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            // getResourceEntryName throws if the id is not a resource id, for example one made by
            // View.generateViewId.
            System.out.println("  shows " + view.getResources().getResourceEntryName(view.getId()) + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printVisible(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
