/*
 * Checks the Settings screen (menu item 0) and the Help screen (menu item 2), each opened through
 * ServicePage's menu in a ScreenPage. The Settings tests seed the shared preferences, open the
 * screen, check what it shows, act on its buttons, seek bar and dialog, and then read back what
 * was saved and whether the screen finished.
 */
package it.valnotro.treadmillrscservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings and Help, opened from ServicePage's menu. */
public class ScreensTest extends AppTest {

    private Activity openSettings() {
        startServicePage();
        return openFromMenu(0);
    }

    private static void click(Activity activity, int id) {
        // idle runs the main-thread work the click queued before anything is checked.
        activity.findViewById(id).performClick();
        idle();
    }

    private static boolean checked(Activity activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void settingsShowTheSavedValuesAndSaveTheEditedOnes() {
        // measuringSystem 1 is the imperial system, and orientationValue 5 checks the orientation3
        // button, so button n matches value n + 2.
        prefs().edit().putInt("measuringSystem", 1).putFloat("beltLengthValue", 2.55f).putInt("orientationValue", 5).commit();
        Activity settings = openSettings();
        assertTrue(checked(settings, R.id.radioButton_imperialSystem));
        assertTrue(checked(settings, R.id.radioButton_magnetic));
        assertTrue(checked(settings, R.id.orientation3));
        assertEquals("Belt length (in)", text(settings, R.id.label_beltLength));
        // 2.55 m times 39.3701 gives 100.394 inches, shown with one decimal place.
        assertEquals("100.4", text(settings, R.id.label_beltLengthValue));
        SeekBar seekBar = settings.findViewById(R.id.seekBar_beltLength);
        // The progress counts centimetres above 1.80 m: 2.55 m gives 75, and setting 120 below
        // gives 3.00 m.
        assertEquals(75, seekBar.getProgress());

        click(settings, R.id.radioButton_metricSystem);
        assertEquals("Belt length (m)", text(settings, R.id.label_beltLength));
        assertEquals("2.55", text(settings, R.id.label_beltLengthValue));
        seekBar.setProgress(120);
        assertEquals("3.00", text(settings, R.id.label_beltLengthValue));
        click(settings, R.id.radioButton_voice);
        assertEquals(View.GONE, settings.findViewById(R.id.layout_magnetic_settings).getVisibility());
        click(settings, R.id.radioButton_magnetic);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_magnetic_settings).getVisibility());
        // orientation4 is saved as 7 under the same n + 2 rule.
        click(settings, R.id.orientation4);

        click(settings, R.id.button_saveAndExit);
        assertEquals(0, prefs().getInt("measuringSystem", -1));
        assertFalse(prefs().getBoolean("voiceControlled", true));
        assertEquals(3f, prefs().getFloat("beltLengthValue", 0), 0.001);
        assertEquals(7, prefs().getInt("orientationValue", 0));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void underVoiceControlSavingLeavesBeltLengthAndOrientationAsTheyWere() {
        prefs().edit().putFloat("beltLengthValue", 2.55f).putInt("orientationValue", 3).commit();
        Activity settings = openSettings();
        ((SeekBar) settings.findViewById(R.id.seekBar_beltLength)).setProgress(0);
        click(settings, R.id.radioButton_voice);
        click(settings, R.id.button_saveAndExit);
        assertTrue(prefs().getBoolean("voiceControlled", false));
        assertEquals(2.55f, prefs().getFloat("beltLengthValue", 0), 0.001);
        assertEquals(3, prefs().getInt("orientationValue", 0));
    }

    @Test
    public void resetAndExitAsksFirstAndKeepsOnlyTheMeasuringSystem() {
        prefs().edit().putInt("measuringSystem", 1).putBoolean("voiceControlled", true)
                .putFloat("beltLengthValue", 2.55f).putInt("orientationValue", 3).commit();
        Activity settings = openSettings();
        click(settings, R.id.button_resetAndExit);
        // The negative button leaves all four seeded entries and keeps the screen open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(4, prefs().getAll().size());
        assertFalse(settings.isFinishing());

        click(settings, R.id.button_resetAndExit);
        // The positive button clears everything but measuringSystem and finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, prefs().getAll().size());
        assertEquals(1, prefs().getInt("measuringSystem", 0));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void helpShowsItsText() {
        startServicePage();
        Activity help = openFromMenu(2);
        assertEquals("Help", help.getTitle().toString());
        // The content view's first child is the scroll container, and its first child is the text
        // view that holds the help text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.text_help), ((TextView) scroll.getChildAt(0)).getText().toString());
    }
}
