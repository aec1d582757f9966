package com.selbetia.passconnect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The start command (README "Start"), left out of the plain test run: starts the app in its host
 * here as a person would, follows the screens it opens until one stays, prints that screen
 * (activity, title, visible texts) and writes a PNG of it as start-screen.png in the build folder.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTest {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        while (intent != null && (activity == null || activity.isFinishing())) {
            activity = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            intent = nextStarted();
        }
        StringBuilder texts = new StringBuilder();
        View decor = activity.getWindow().getDecorView();
        appendTexts(decor, texts);
        System.out.println("Screen: " + activity.getClass().getName() + "\nTitle: " + activity.getTitle() + "\nTexts:" + texts);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // test_config.properties names the resource package in the build folder (target/ unless -DbuildDir).
        Properties config = new Properties();
        config.load(StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties"));
        File png = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    /** Adds the text of each shown, non-empty TextView under the view, one a line. */
    private static void appendTexts(View view, StringBuilder texts) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
