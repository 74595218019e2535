/*
 * Builds MainActivity from the package's launch intent and walks the view tree under
 * drawer_layout. It prints each shown ImageView's id and drawable resource name, then draws the
 * whole window into a bitmap and writes it as a PNG. NATIVE graphics mode makes Robolectric really
 * render, so the picture holds actual pixels.
 */
package com.tornerex.j_tube;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (J_App, then MainActivity from its launcher intent), prints the
 * home screen's visible tiles and buttons and writes target/home.png. Run it with
 * mvn test -Dtest=StartApp (its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = activity.findViewById(R.id.drawer_layout);
        System.out.println("Home screen of " + activity.getString(R.string.app_name) + ":");
        print(root);
        View decor = activity.getWindow().getDecorView();
        // The decor view only has a size once setup() has laid it out, and Bitmap.createBitmap
        // throws on a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist, so the run expects it to be
        // there already.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped entirely.
        if (!view.isShown()) return;
        // Only ImageViews with an id are printed. Each is expected to hold a drawable loaded from
        // a resource, whose entry name the shadow reports.
        if (view instanceof ImageView && view.getId() != View.NO_ID) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
