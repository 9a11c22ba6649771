/*
 * Opens the app's launcher activity under Robolectric, as a user would, and waits until that start
 * screen finishes or shows a status other than loading. If the start screen started another
 * activity, the test builds that activity after Host.service, so its bindService reaches the real
 * service. The screen reached is drawn into a bitmap and saved as a PNG, and its visible texts are
 * printed depth-first.
 */
package com.valtavo.yoozvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, from the launcher, as a user would: on demand only
 * (the name is outside surefire's default includes), mvn -q test -Dtest=Launch [-Dyoozvpn.host=...].
 * Writes target/launch.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // The launcher intent comes from the manifest, so the test follows whichever activity the
        // app declares as its entry.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start, postCreate, resume and visible.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // The lambda needs an effectively final copy, because screen is reassigned below.
        Activity start = screen;
        // The start screen leaves once the server list is in, or stays and says why.
        Host.waitFor("the start screen", () -> start.isFinishing()
                || !getString(R.string.loading_servers).equals(((TextView) start.findViewById(R.id.txtStatusLoading)).getText().toString()));
        // This is null when the start screen stayed, for example when the list failed to load;
        // that screen is then the one captured.
        Intent next = shadowOf(start).getNextStartedActivity();
        if (next != null) {
            Host.service();
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + ", screenshot " + png.getAbsolutePath());
        print(decor);
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void print(View view) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
