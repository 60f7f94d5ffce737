/*
 * Opens the settings tab in MainActivity and checks that the zoom switch stores its state in
 * FileStorageManager and shows that state again when the tab is chosen anew, that app info and
 * every FAQ question open a title|message dialog from App.dialog, and that the tutorial entry
 * starts TutorialActivity.
 */
package com.seltavel.vestmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.seltavel.vestmail.view.FaqListFragment;
import com.seltavel.vestmail.view.MainActivity;
import com.seltavel.vestmail.view.SettingsFragment;
import com.seltavel.vestmail.view.TutorialActivity;
import com.seltavel.vestmail.model.FileStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen, with its tutorial entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static MainActivity settings() {
        MainActivity activity = App.main();
        App.tab(activity, R.id.settings);
        return activity;
    }

    @Test
    public void screenSizeSwitchIsStoredAndAppInfoShows() {
        MainActivity activity = settings();
        Switch screenSize = activity.findViewById(R.id.controllScreenSize);
        assertTrue(screenSize.isChecked());
        screenSize.performClick();
        assertFalse(FileStorageManager.getControllScreenSize(activity));
        // Choosing the tab again must show the stored value, off, not the switch's default.
        App.tab(activity, R.id.settings);
        assertFalse(((Switch) activity.findViewById(R.id.controllScreenSize)).isChecked());

        activity.findViewById(R.id.appIInfo).performClick();
        assertEquals("About VestMail|Version Name : 1.28\nVersion Code : 29\nCopyright : Example co.Ltd", App.dialog());
    }

    @Test
    public void everyFaqQuestionShowsItsAnswerAndBackReturns() {
        MainActivity activity = settings();
        activity.findViewById(R.id.faqListBtn).performClick();
        // Lets the pending fragment change run before the shown fragment is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(App.shown(activity) instanceof FaqListFragment);

        ViewGroup questions = activity.findViewById(R.id.viewGroup);
        for (int i = 0; i < questions.getChildCount(); i++) {
            TextView question = (TextView) questions.getChildAt(i);
            question.performClick();
            // Each question's own text must be the dialog's title, with a nonempty answer as its
            // message.
            String[] dialog = App.dialog().split("\\|");
            assertEquals(question.getText().toString(), dialog[0]);
            assertFalse(dialog[1].isEmpty());
        }
        // App.dialog still gives the last dialog opened, so the last question in the list must be
        // the screen-size one.
        assertEquals("화면 크기 조절은 무엇인가요?|켜 두면 문서를 확대하거나 축소할 수 있습니다.", App.dialog());

        App.back(activity);
        assertTrue(App.shown(activity) instanceof SettingsFragment);
    }

    @Test
    public void tutorialEntryOpensTutorial() {
        MainActivity activity = settings();
        activity.findViewById(R.id.toTutorialBtn).performClick();
        // The entry starts the tutorial as a plain activity, not one started for a result.
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
