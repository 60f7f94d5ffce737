/*
 * Tests the launch path through Robolectric. Splash is run with a given Intent and its started
 * activity is taken. The first run goes to the tutorial, which must reach MainActivity with
 * CLEAR_TOP and SINGLE_TOP. An HTML file sent by another app ends in the viewer, and the service
 * notice reappears on each start until it is confirmed. Each test starts with fresh app storage,
 * so the first-run and notice state shown here come only from earlier steps in the same test.
 */
package com.seltavel.vestmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.seltavel.vestmail.view.MainActivity;
import com.seltavel.vestmail.view.Splash;
import com.seltavel.vestmail.view.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The launch, a file from another app, the tutorial and the service notice. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The application whose started-activity queue is read by the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs Splash for its second and returns the activity it starts. */
    private Intent splash(Intent launch) {
        // setClass retargets whatever launch Intent is given, keeping its action and data.
        Splash splash = Robolectric.buildActivity(Splash.class, launch.setClass(app, Splash.class)).setup().get();
        assertTrue(shadowOf((View) splash.findViewById(R.id.vestmailLogo)).getAnimations().get(0) instanceof AlphaAnimation);
        // Idling one second lets Splash's delayed step run; afterwards it must be finishing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        // The activity Splash started, taken from the application's queue.
        return shadowOf(app).getNextStartedActivity();
    }

    private TutorialActivity tutorial(Intent intent) {
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    }

    private void assertOpensMain(TutorialActivity tutorial) {
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking checks that both flags are set while allowing other flags.
        assertEquals(flags, toMain.getFlags() & flags);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void firstRunShowsTutorialThenMainAfterwards() {
        TutorialActivity tutorial = tutorial(splash(new Intent(Intent.ACTION_MAIN)));
        tutorial.findViewById(R.id.tutorialStartBtn).performClick();
        assertOpensMain(tutorial);

        // The second launch skips the tutorial, so the first run has been recorded in storage
        // during the first one.
        Intent second = splash(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), second.getComponent().getClassName());
    }

    @Test
    public void backOnTutorialReachesMain() {
        TutorialActivity tutorial = tutorial(new Intent(app, TutorialActivity.class));
        tutorial.onBackPressed();
        assertOpensMain(tutorial);
    }

    @Test
    public void htmlFromAnotherAppOpensInViewer() throws Exception {
        Uri uri = App.document("letter.html");
        Intent toMain = splash(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/html"));
        // Splash forwards the whole incoming Intent as an extra instead of passing on its data
        // alone.
        assertEquals(uri, ((Intent) toMain.getParcelableExtra("CALLED_INTENT")).getData());

        MainActivity main = App.main(toMain);
        assertEquals("letter.html", App.title(main));
        // The viewer loads the content Uri itself, not a copy of the file.
        assertEquals(uri.toString(), shadowOf((WebView) main.findViewById(R.id.webview2)).getLastLoadedUrl());
        assertEquals(uri, main.fileUri);
    }

    @Test
    public void serviceNoticeShowsOnEachStartUntilOk() {
        App.main();
        // Only the title part of the dialog text is compared.
        assertEquals("서비스 접근 권한 안내", App.dialog().split("\\|")[0]);
        // A second start without confirming shows the notice again.
        App.main();
        Dialog notice = ShadowDialog.getLatestDialog();
        ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        App.main();
        // The third start shows no new dialog, so the latest dialog is still the confirmed one.
        assertSame(notice, ShadowDialog.getLatestDialog());
    }
}
