/*
 * Runs as a single Robolectric test. It prints each list row, marking the activated one, and
 * prints a line for the player controls. Then it draws the decor view into a bitmap; the native
 * graphics mode is what makes that drawing produce real pixels.
 */
package com.dev.app.fadl.chakir;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches a screen (the launcher entry, or the one named by -Dscreen=...),
 * prints what it shows and writes a screenshot to target/screenshot-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Without -Dscreen the property is null, which Host.launch takes as the launcher screen.
        Activity screen = Host.launch(System.getProperty("screen")).get();
        String name = screen.getClass().getSimpleName();
        System.out.println("Screen " + name + ": " + screen.getTitle());
        // Only rows currently laid out as children of the list are printed.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println((row.isActivated() ? " > " : "   ") + text(row, android.R.id.text1) + " | " + text(row, android.R.id.text2));
        }
        // The state shows as "[play]" when the play button is visible and as "[pause]" otherwise.
        System.out.println("Controls: " + text(screen.getWindow().getDecorView(), R.id.track_title) + " "
                + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total)
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " [play]" : " [pause]"));
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist for the
        // stream to open.
        File png = new File("target/screenshot-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // A missing view, or one that is not a TextView, gives "".
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
