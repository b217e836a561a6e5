package com.brisavik.isoccerplayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brisavik.isoccerplayer.activities.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpAllScreens extends AppTest
{
    @Test
    public void all() throws Exception
    {
        MainActivity activity = launch();
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            String screen = MainActivity.SCREENS[i];
            try {
            shadowOf(activity).clickMenuItem(i);
            idle();
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/" + screen.replace(' ', '-') + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("SCREEN " + screen + ": " + texts(activity));
            } catch (Throwable t) { System.out.println("SCREEN " + screen + " FAILED"); t.printStackTrace(System.out); }
        }
    }
}
