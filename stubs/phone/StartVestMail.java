/*
 * Drives the start-up chain in one test: the given file's folder is set on DocumentStorageProvider
 * before the provider is registered, so the intent's Uri resolves to that file. Each screen is
 * drawn and printed before anything on it is clicked, then the looper is advanced one second.
 * Intents without a component are skipped until an app screen is found or none is left, which ends
 * the loop.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.seltavel.vestmail.R;
import com.seltavel.vestmail.view.Splash;
import com.seltavel.vestmail.view.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start, the host's part and not VestMail's: Robolectric plays the phone. It starts Splash as
 * the launcher does, or, given -Dvestmail.html=FILE, as another app opening that file does
 * (ACTION_VIEW with its content:// Uri from DocumentStorageProvider). It lets Splash's delay pass,
 * follows each activity started (leaving the tutorial by its button) and, for each screen, prints
 * its texts and writes target/screens/N-Name.png.
 * Run: mvn -q test -Dtest=StartVestMail [-Dvestmail.html=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartVestMail {

    @Test
    public void start() throws Exception {
        Intent intent;
        String html = System.getProperty("vestmail.html");
        if (html == null || html.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            File file = new File(html).getAbsoluteFile();
            DocumentStorageProvider.folder = file.getParentFile();
            Robolectric.setupContentProvider(DocumentStorageProvider.class, DocumentStorageProvider.AUTHORITY);
            Uri uri = DocumentStorageProvider.uriOf(file.getName());
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/html");
        }
        intent.setClass(RuntimeEnvironment.getApplication(), Splash.class);
        Activity activity = Robolectric.buildActivity(Splash.class, intent).setup().get();

        File screens = new File("target/screens");
        screens.mkdirs();
        for (int n = 1; activity != null; n++) {
            show(activity, new File(screens, n + "-" + activity.getClass().getSimpleName() + ".png"));
            if (activity instanceof TutorialActivity) {
                activity.findViewById(R.id.tutorialStartBtn).performClick();
            }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // the app's own screens are followed; the permission request has no component
            Intent next;
            do {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            } while (next != null && next.getComponent() == null);
            activity = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void show(Activity activity, File png) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- picture: " + png);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof WebView) {
            System.out.println("[WebView loads " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
