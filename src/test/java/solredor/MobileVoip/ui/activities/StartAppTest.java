/*
 * Resolves the start intent through the package manager as Android would, builds the matching
 * activity, lets two seconds of main-looper time pass and then collects what a user would read.
 * shownTexts walks the activity's window and, on its own, the window of the latest dialog still
 * showing; visible action bar items are added with a [menu] mark and dialog texts with a [dialog]
 * mark. Everything is printed, and in native graphics mode the screen, with any dialog drawn
 * centered on top, is saved as a PNG. The test passes when MainActivity started and the app name
 * is among the shown texts.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;

import solredor.VoipChief.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README, "Start"): starts the app as Android does, with the launcher intent or,
 * given -Dstart.uri=..., a VIEW intent for that URI, and prints the texts shown; with
 * -Drobolectric.graphicsMode=NATIVE it also saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /**
     * Skips a view together with its whole subtree when it or a parent is not visible or no part
     * of it is on screen; only non-empty texts are kept, in depth-first order.
     */
    private static void shownTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shownTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void startShowsTheMainScreen() throws Exception {
        // An empty or absent start.uri gives the launcher intent.
        String uri = System.getProperty("start.uri", "");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Limiting the intent to this app keeps activities of other registered packages from
        // matching it.
        intent.setPackage(app.getPackageName());
        // resolveActivity gives null when no activity of the app takes the intent, and the test
        // then fails with a NullPointerException.
        ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // An explicit component makes the built activity receive the intent as it was resolved.
        intent.setClassName(target.packageName, target.name);
        // asSubclass throws ClassCastException if the resolved name is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), intent).setup().get();
        // Two seconds let delayed work run, such as a dialog posted a second after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        shownTexts(screen, texts);
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                texts.add("[menu] " + menu.getItem(i).getTitle());
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts; its window lies outside the activity's decor view,
        // so it is walked on its own.
        View dialogWindow = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogWindow != null) {
            List<String> dialogTexts = new ArrayList<String>();
            shownTexts(dialogWindow, dialogTexts);
            texts.add("[dialog] " + String.join(" | ", dialogTexts));
        }
        System.out.println("Started " + target.name + " with " + intent.getAction() + " " + uri);
        for (String text : texts) {
            System.out.println("  " + text);
        }

        // Only native graphics draw pixels; Robolectric has them for x86_64 Linux, macOS and Windows.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            // The bitmap matches the decor view's laid-out size; a zero width or height makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            if (dialogWindow != null) {
                // A translucent black fill dims the screen under the dialog.
                canvas.drawColor(0x99000000);
                // Centers the dialog: a 1080-pixel-wide screen and a 960-pixel-wide dialog give a
                // horizontal offset of 60.
                canvas.translate((screen.getWidth() - dialogWindow.getWidth()) / 2f, (screen.getHeight() - dialogWindow.getHeight()) / 2f);
                dialogWindow.draw(canvas);
            }
            // The path is relative to the working directory, and the target folder must exist, or
            // FileOutputStream throws.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getAbsolutePath());
            // A transparent center pixel would mean nothing was drawn.
            assertNotEquals(Color.TRANSPARENT, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
        assertTrue(activity instanceof MainActivity);
        assertTrue(texts.contains(activity.getString(R.string.app_name)));
    }
}
