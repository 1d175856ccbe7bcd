package it.valnotro.treadmillrscservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class VoiceControlTest extends AppTest {

    private static final String[] RECORD_AUDIO = { Manifest.permission.RECORD_AUDIO };

    private void startVoicePage(boolean granted) {
        prefs().edit().putBoolean("voiceControlled", true).commit();
        // The magnetometer's readings re-arm listening, and its branch starts the 3 s sender.
        addSensors(Sensor.TYPE_MAGNETIC_FIELD);
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        startServicePage();
        connectDevice();
    }

    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private void say(String... phrases) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        recognizer().triggerOnResults(results);
        idle();
    }

    private String status() {
        return text(page, R.id.status);
    }

    private int statusColor() {
        return ((TextView) page.findViewById(R.id.status)).getCurrentTextColor();
    }

    private byte[] lastSent(UUID uuid) throws InterruptedException {
        Thread.sleep(100);
        List<byte[]> sent = server().sent(uuid);
        return sent.get(sent.size() - 1);
    }

    @Test
    public void recordAudioIsAskedForAndListeningStartsOnlyWhenGranted() {
        startVoicePage(false);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(RECORD_AUDIO, request.requestedPermissions);

        page.onRequestPermissionsResult(request.requestCode, RECORD_AUDIO, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Permission Denied!", ShadowToast.getTextOfLatestToast());
        assertNull(recognizer().getLastRecognizerIntent());

        page.onRequestPermissionsResult(request.requestCode, RECORD_AUDIO, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("Listening…", status());
        assertNotNull(recognizer().getLastRecognizerIntent());
    }

    @Test
    public void theMusicVolumeIsKeptWhenRecordAudioIsDenied() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        startVoicePage(false);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        page.onRequestPermissionsResult(request.requestCode, RECORD_AUDIO, new int[] { PackageManager.PERMISSION_DENIED });
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void spokenSpeedPaceAndInclineAreShownAndSent() throws Exception {
        startVoicePage(true);
        assertEquals("Listening…", status());

        say("speed 9 and 50");
        assertEquals("9.5", text(page, R.id.speed));
        assertEquals("Speed 9.50", status());
        assertEquals(page.getColor(R.color.text_success), statusColor());
        say("incline 4");
        assertEquals("4", text(page, R.id.inclination));
        assertEquals("Incline 4", status());
        // 9.5 km/h is 675 in 1/256 m/s, with its typical cadence of 170; a 4 % grade is 40 tenths.
        byte[] rsc = nextNotification(RSC_MEASUREMENT);
        assertEquals(675, uint16(rsc, 1));
        assertEquals(170, rsc[3] & 0xff);
        assertEquals(40, uint16(lastSent(TREADMILL_DATA), 7), 1);

        // 5:30 a km is 10.9 km/h.
        say("pace 5:30");
        assertEquals("10.9", text(page, R.id.speed));
        assertEquals("Pace 5:30", status());
        rsc = nextNotification(RSC_MEASUREMENT);
        assertEquals(775, uint16(rsc, 1));
        assertEquals(175, rsc[3] & 0xff);
    }

    @Test
    public void aCommandNotUnderstoodShowsTheErrorAndListeningStartsAgain() throws Exception {
        startVoicePage(true);
        for (String phrase : new String[] { "speed 25", "pace 2", "incline 20", "incline 2.5", "speed fast" }) {
            say(phrase);
            assertEquals(phrase, "Command not understood", status());
            assertEquals(phrase, page.getColor(R.color.text_error), statusColor());
        }
        Thread.sleep(1100);
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 40);
        assertEquals("Listening…", status());
        assertNotNull(recognizer().getLastRecognizerIntent());

        // No command word: listening again at once
        say("hello there");
        assertNull(recognizer().getLastRecognizerIntent());
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 40);
        assertNotNull(recognizer().getLastRecognizerIntent());

        // A recognizer error: a new recognizer, listening
        SpeechRecognizer failed = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertNotSame(failed, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 40);
        assertNotNull(recognizer().getLastRecognizerIntent());
    }

    @Test
    public void phrasesAreParsedIntoWholePartAndTwoDecimals() {
        startVoicePage(true);
        String[][] cases = {
                { "speed 9", "Speed 9", "9.0" },
                { "speed 9.5", "Speed 9.50", "9.5" },
                { "speed 950", "Speed 9.50", "9.5" },
                { "Speed 10,75", "Speed 10.75", "10.8" },
                { "speed 9 5", "Speed 9.05", "9.1" },
                { "pace 5", "Pace 5", "12.0" },
                { "pace 4 and 45", "Pace 4:45", "12.6" },
        };
        for (String[] c : cases) {
            say(c[0]);
            assertEquals(c[0], c[1], status());
            assertEquals(c[0], c[2], text(page, R.id.speed));
        }
        // A later alternative of the recognizer is taken when the first has no command
        say("hello", "speed 8");
        assertEquals("Speed 8", status());
        // Every word of the activation list counts
        say("slope 3");
        assertEquals("Incline 3", status());
    }

    @Test
    public void imperialSpeedIsSentInKmhAndTheRecognizerIsAskedForEnglish() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ITALY);
        try {
            prefs().edit().putInt("measuringSystem", 1).commit();
            startVoicePage(true);
            assertEquals("en", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

            say("speed 6");
            assertEquals("6.0", text(page, R.id.speed));
            // 6 mph is 9.66 km/h, 686 in 1/256 m/s
            assertEquals(686, uint16(nextNotification(RSC_MEASUREMENT), 1));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
