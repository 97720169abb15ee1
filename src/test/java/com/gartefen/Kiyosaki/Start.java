/*
 * Nothing is asserted: the printed rows and the written image are for a person to check, and one
 * host.run() is enough for the list to be filled.
 */
package com.gartefen.Kiyosaki;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README): launches the list screen with ServiceHost as the system, lets the
 * playlist become ready, prints the rows the list shows and writes target/start.png of the screen.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        Podcast21069 activity = Robolectric.buildActivity(Podcast21069.class).setup().get();
        host.run();
        ListAdapter adapter = activity.getListAdapter();
        // With no adapter the loop is skipped and the summary reports 0 episodes.
        int rows = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < rows; i++) {
            View row = adapter.getView(i, null, activity.getListView());
            TextView status = row.findViewById(R.id.item_status);
            // The status is appended only when non-empty, giving lines like "Title  [status]".
            System.out.println(((TextView) row.findViewById(R.id.item_title)).getText()
                    + (status.getText().length() > 0 ? "  [" + status.getText() + "]" : ""));
        }
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view laid out by setup(); NATIVE graphics mode makes draw() render
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative path, resolved against the working directory the tests run in.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(rows + " episodes; screen written to " + png.getAbsolutePath());
    }
}
