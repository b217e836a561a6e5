package com.brisavik.isoccerplayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brisavik.isoccerplayer.activities.MainActivity;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host (README): the stub server, the sign-in stand-in and
 * the launcher, then the screen named by -Dscreen from the action bar's menu. It writes a screenshot
 * to target/ and prints the texts on the screen. It is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest
{
    @Test
    public void start() throws Exception
    {
        MainActivity activity = launch();
        String screen = System.getProperty("screen", MainActivity.SCREENS[0]);
        // The menu order must match SCREENS, since the item index is taken from that array.
        shadowOf(activity).clickMenuItem(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
        idle();
        View window = activity.getWindow().getDecorView();
        // Drawn after idle, so the decor view has been laid out and has its real size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Spaces become dashes in the file name; target/ has to exist already.
        String file = "target/" + screen.replace(' ', '-') + ".png";
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        System.out.println("On the screen: " + texts(activity));
    }
}
