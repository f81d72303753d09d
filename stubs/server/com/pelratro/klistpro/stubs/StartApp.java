/*
 * The start command's device: with the stand-in servers running, it starts the app under
 * Robolectric from its launcher intent, waits for its first screen, prints the texts on it and
 * saves a screenshot to target/first-screen.png. See the README for the command.
 */
package com.pelratro.klistpro.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelratro.klistpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StandInServers.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
            launcher.setClassName(app, info.activityInfo.name);
            final Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(info.activityInfo.name), launcher)
                    .setup().get();
            Device.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !activity.findViewById(R.id.flashScreen).isShown();
                }
            }, 30000);

            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            FileOutputStream png = new FileOutputStream("target/first-screen.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            png.close();
            System.out.println("Screenshot: target/first-screen.png");
        } finally {
            StandInServers.stop();
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
