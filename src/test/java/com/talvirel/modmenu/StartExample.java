/*
 * Renders the overlay from a normal launch into a PNG for viewing; nothing is checked beyond what
 * start() asserts.
 */
package com.talvirel.modmenu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as a device would (the launcher, then the service it asks for) and saves
 * what the overlay shows to target/overlay.png. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        View overlay = ServiceTALVIRELTest.start().get().mFloatingView;
        // The bitmap takes the overlay's laid-out size, which start() ensures by idling the main
        // looper; a zero width or height would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/overlay.png")) {
            // Quality 100 is ignored for lossless PNG; the target directory must exist, since
            // FileOutputStream creates none.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
