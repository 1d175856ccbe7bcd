package it.valnotro.treadmillrscservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Sensor;
import android.media.ToneGenerator;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TreadmillCalibrationTest extends AppTest {

    private Activity calibration;
    private Fragment fragment;

    private void openCalibration() {
        startServicePage();
        calibration = openFromMenu(1);
        fragment = calibration.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private int visibility(int id) {
        return calibration.findViewById(id).getVisibility();
    }

    private void set(String field, Object value) {
        ReflectionHelpers.setField(fragment, field, value);
    }

    private LinkedList<Long> times() {
        return ReflectionHelpers.getField(fragment, "times");
    }

    @Test
    public void calibrationTimesTenBeltTurnsAndSavesTheBeltLength() throws Exception {
        addSensors(Sensor.TYPE_MAGNETIC_FIELD);
        openCalibration();
        assertEquals(View.VISIBLE, visibility(R.id.layout_step1));
        calibration.findViewById(R.id.button_startCalibration).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.layout_step2));

        // 5 s of waiting, 10 s of the resting field, then 10 turns of a 3 m belt at 10 km/h, 1080 ms each
        runTreadmill(28500, 1080, 0);
        // A pause of the machine that breaks the series makes the calibration start its turns again.
        if (visibility(R.id.layout_step3) != View.VISIBLE)
            runTreadmill(14000, 1080, 0);
        assertEquals(View.VISIBLE, visibility(R.id.layout_step3_ok));
        assertEquals(View.GONE, visibility(R.id.layout_step3_error));
        assertEquals(3.0, Double.parseDouble(text(calibration, R.id.beltLengthValue)), 0.02);

        calibration.findViewById(R.id.button_endCalibration).performClick();
        assertEquals(3.0, prefs().getFloat("beltLengthValue", 0), 0.02);
        assertTrue(calibration.isFinishing());
    }

    @Test
    public void anIntervalIsIgnoredHalvedThirdedOrRestartsTheSeries() {
        addSensors(Sensor.TYPE_MAGNETIC_FIELD);
        openCalibration();
        set("sensitivity", 4L);
        times().add(1000L);
        long[] sinceLastPulse = { 650, 2000, 3000 };
        int[] sizes = { 1, 2, 3 };
        for (int i = 0; i < sinceLastPulse.length; i++) {
            set("lastTime", System.currentTimeMillis() - sinceLastPulse[i]);
            ReflectionHelpers.callInstanceMethod(fragment, "addNewTime");
            assertEquals("after " + sinceLastPulse[i], sizes[i], times().size());
            assertEquals(1000, times().getLast(), 50);
        }
        set("lastTime", System.currentTimeMillis() - 1500);
        ReflectionHelpers.callInstanceMethod(fragment, "addNewTime");
        assertTrue(times().isEmpty());
        assertEquals(-1L, (long) ReflectionHelpers.getField(fragment, "lastTime"));
    }

    /** Puts step 2 at the end of the resting field's 10 s, and feeds it one reading. */
    private void endRestingField(float reading) {
        set("currentStep", 2);
        set("subStep", 1);
        set("modeMap", new HashMap<Long, Integer>());
        set("modeZMap", new HashMap<Long, Integer>());
        set("lastStepTime", System.currentTimeMillis() - 10001);
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, reading);
    }

    /** Puts step 2 in the timing of turns, with the given turns already timed. */
    private void timeTurns(long sinceStart, Long... turns) {
        set("currentStep", 2);
        set("subStep", 2);
        set("lastStepTime", System.currentTimeMillis() - sinceStart);
        times().clear();
        times().addAll(Arrays.asList(turns));
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 40);
    }

    private void assertErrorScreen(String message) {
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 40);
        assertEquals(message, View.VISIBLE, visibility(R.id.layout_step3_error));
        assertEquals(message, View.GONE, visibility(R.id.button_endCalibration));
        if (message == null)
            assertEquals(View.GONE, visibility(R.id.label_finalmessage2_error));
        else
            assertEquals(message, text(calibration, R.id.label_finalmessage2_error));
        calibration.findViewById(R.id.button_restartCalibration).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.layout_step1));
        assertEquals(View.GONE, visibility(R.id.layout_step3));
    }

    @Test
    public void failuresShowTheErrorScreenAndImperialShowsInches() {
        prefs().edit().putInt("measuringSystem", 1).commit();
        addSensors(Sensor.TYPE_MAGNETIC_FIELD);
        openCalibration();
        assertTrue(text(calibration, R.id.label_initialmessage).contains("6.2 mph"));
        String tooStrong = calibration.getString(R.string.label_finalmessage2_1_error);
        String noPulse = calibration.getString(R.string.label_finalmessage2_2_error);

        endRestingField(150);
        assertErrorScreen(tooStrong);
        endRestingField(40);
        assertErrorScreen(noPulse);
        timeTurns(60001);
        assertErrorScreen(noPulse);
        // 500 ms a turn would be a 1.39 m belt
        timeTurns(0, 500L, 500L, 500L, 500L, 500L, 500L, 500L, 500L, 500L, 500L);
        assertErrorScreen(null);

        timeTurns(0, 1080L, 1080L, 1080L, 1080L, 1080L, 1080L, 1080L, 1080L, 1080L, 1080L);
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 40);
        assertEquals(View.VISIBLE, visibility(R.id.layout_step3_ok));
        assertEquals("Belt length (in)", text(calibration, R.id.label_beltLength));
        assertEquals("118.1", text(calibration, R.id.beltLengthValue));
        // Each final screen plays its tone: the error tone, or a beep for success.
        List<Integer> tones = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones())
            tones.add(tone.type());
        int error = ToneGenerator.TONE_PROP_NACK;
        assertEquals(Arrays.asList(error, error, error, error, ToneGenerator.TONE_PROP_BEEP2), tones);
    }

    @Test
    public void withoutMagnetometerTheNotFoundToastShows() {
        openCalibration();
        assertEquals("Magnetic sensor not found", ShadowToast.getTextOfLatestToast());
    }
}
