/*
 * The launch walk builds each screen in turn. Each one gets up to five seconds to finish. A screen
 * that finishes is followed to the next screen it started, skipping permission requests. The last
 * screen that stays open is the one that is printed and drawn.
 */
package com.galridex.reader;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, as the README runs it (mvn test -Dtest=AppStart): starts the backend stand-in, then the app from
 * its manifest's launcher activity with its own Application class, follows the screens it hands over to until one
 * stays, prints that screen's texts and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        backend();
        // The starting intent is whatever the package manager resolves as this package's launcher
        // entry.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = null;
        while (intent != null) {
            screen = Robolectric.buildActivity(classOf(intent), intent).setup().get();
            final Activity shown = screen;
            // waitFor fails on its own after 20000 ms, but this 5000 ms deadline makes the
            // condition true first. That way a screen that stays open ends the wait instead of
            // failing the test.
            final long end = System.currentTimeMillis() + 5000;
            waitFor(() -> shown.isFinishing() || System.currentTimeMillis() > end);
            // A finishing screen that started nothing makes nextScreen return null, so the loop
            // ends and that screen is the last one.
            intent = shown.isFinishing() ? nextScreen(shown) : null;
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println(texts(root));

        // Measuring and laying out the decor view at exactly 480x800 gives its views real sizes
        // before they are drawn. The bitmap below uses the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Under NATIVE graphics mode, drawing to this canvas produces actual pixels in the bitmap.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory the test runs in.
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // The component's class name is loaded reflectively, and the cast is unchecked because
        // Class.forName returns Class<?>.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
