/*
 * Uses the device's own sensors to act as a Bluetooth running sensor. The magnetometer times
 * periodic field spikes, each taken as one belt pass, to get speed from the belt length;
 * accelerometer peaks give cadence; the gravity vector gives incline. In voice mode, spoken
 * commands set speed and incline instead. The constructor builds the GATT services, and
 * onCreateView reads saved preferences, registers sensor listeners and starts a 3-second timer.
 * Sensor callbacks feed interval queues through synchronized methods, and each tick averages and
 * trims them before sendRSCValue encodes speed, cadence, stride, distance and grade and hands the
 * characteristics to the delegate. onDetach stops the timer, listeners and recognizer and restores
 * the muted music volume.
 */
package it.valnotro.treadmillrscservice.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;

import it.valnotro.treadmillrscservice.R;
import it.valnotro.treadmillrscservice.ServiceFragment;
import it.valnotro.treadmillrscservice.ServicePage;
import it.valnotro.treadmillrscservice.interfaces.QueryProductPurchasedListener;
import it.valnotro.treadmillrscservice.util.BillingManager;
import it.valnotro.treadmillrscservice.util.MetricUtils;

import java.text.Collator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

/**
 * Lifecycle drives everything: the constructor builds the services, onAttach captures the
 * delegate, onCreateView starts sensors and the sender, and onDetach stops them. State is shared
 * between sensor callbacks, recognizer callbacks, the sender timer thread and short one-shot Timer
 * threads.
 */
public class RunningSpeedCadenceServiceFragment extends ServiceFragment {

    /**
     * Request code passed to requestPermissions; callbackRequestPermissionsResult acts only on
     * results carrying this code.
     */
    private static final int  RECORD_AUDIO_PERMISSION_CODE = 100;

    /**
     * Hosting activity cast in onAttach; sendRSCValue notifies through it and skips notifying once
     * onDetach clears it.
     */
    private ServiceFragmentDelegate mDelegate;

    private static final String TAG = RunningSpeedCadenceServiceFragment.class.getCanonicalName();

    /**
     * Bluetooth SIG 16-bit assigned numbers written in the base UUID form; 0x1814 is Running Speed
     * and Cadence, 0x1826 Fitness Machine and 0x180A Device Information.
     */
    private static final UUID RUNNING_SPEED_CADENCE_SERVICE_UUID = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");
                                                                     
    private static final UUID FITNESS_MACHINE_SERVICE_UUID = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb");
                                                                    
    private static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    private static final UUID RSC_MEASUREMENT_UUID = UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb");

    private static final UUID RSC_FEATURE_UUID = UUID.fromString("00002a54-0000-1000-8000-00805f9b34fb");

    private static final UUID RSC_SENSOR_LOCATION_UUID = UUID.fromString("00002a5d-0000-1000-8000-00805f9b34fb");

    private static final UUID RSC_CONTROL_POINT_UUID = UUID.fromString("00002a55-0000-1000-8000-00805f9b34fb");
                                                              
    /**
     * A 128-bit custom UUID outside the SIG base range, used for a notify characteristic that
     * sendRSCValue sets to an empty value on every tick.
     */
    private static final UUID RSC_UNKNOWN_UUID = UUID.fromString("5c3a6d2e-8f41-4b7a-9e0d-1f2b3c4d5e6f");
                                                         
    private static final UUID FITNESS_MACHINE_FEATURE_UUID = UUID.fromString("00002acc-0000-1000-8000-00805f9b34fb");
                                                         
    private static final UUID TREADMILL_DATA_UUID = UUID.fromString("00002acd-0000-1000-8000-00805f9b34fb");
                                                         
    private static final UUID SYSTEM_ID_UUID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

    private static final UUID MODEL_NUMBER_STRING_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    private static final UUID SERIAL_NUMBER_STRING_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    private static final UUID FIRMWARE_REVISION_STRING_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    private static final UUID HARDWARE_REVISION_STRING_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    private static final UUID SOFTWARE_REVISION_STRING_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    private static final UUID MANIFACTURER_NAME_STRING_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
 
    private static final UUID IEEE_REG_CERT_DATA_UUID = UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");

    private static final UUID PNP_ID_UUID = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");


    /**
     * Notify characteristic rewritten on every timer tick by sendRSCValue: a flags byte, then
     * speed, cadence, stride length and total distance, ten bytes in all.
     */
    private BluetoothGattCharacteristic mRscMeasurementCharacteristic;

    private BluetoothGattCharacteristic mRscUnknownCharacteristic;

    /**
     * Notify characteristic rebuilt from a 33-byte template on every tick in sendRSCValue.
     */
    private BluetoothGattCharacteristic mTreadmillDataCharacteristic;

    /**
     * Set when a sensor of that type is listed and its listener registered; onDetach unregisters
     * only the listeners whose flag is set.
     */
    private boolean mMagneticSensorFound;

    private boolean mAccelerometerSensorFound;

    private boolean mGravitySensorFound;

    /**
     * Kept so onDetach can unregister; it stays null when onCreateView returns early, and onDetach
     * sets it back to null.
     */
    private SensorManager sensorManager;

    private GridLayout mGridLayout;

    /**
     * Carries the free-version messages; made visible when billing reports no purchase.
     */
    private TextView mTextNoLicense;

    private TextView mTextSpeed;

    private TextView mTextInclination;

    private TextView mTextCadence;

    private TextView mTextStatus;

    private WebView mWebView;

    /**
     * Saved orientation code. A negative value means none was chosen, which turns off incline
     * tracking in the gravity listener and hides the reset button. Codes 1, 3, 5 and 7 select
     * which axis decides the incline sign.
     */
    private int orientationValue;

    /**
     * Accepted belt-pass intervals in milliseconds. addNewMagnetDetectedTime fills the list, and
     * each timer tick trims it to the three newest.
     */
    private LinkedList<Long> mMagnetDetectionTimes;

    /**
     * Intervals between detected steps in milliseconds. addNewStepDetectedTime fills the list, and
     * each tick trims it to the nine newest.
     */
    private LinkedList<Long> mStepsDetectionTimes;

    /**
     * Saved belt length. A negative value means not calibrated, which shows the calibration layout
     * unless voice control is on.
     */
    private double beltLength;

    /**
     * Base divisor from preferences, default 3. isOn divides the field spread by this plus
     * deltaSensitivity, so a larger sum lowers the trigger threshold.
     */
    private long sensitivity;

    /**
     * Runtime correction to sensitivity. Increases in addNewMagnetDetectedTime stop at a sum of
     * 6.2 and decreases at 1.1, and the 8-second timeout lifts the sum to at least 2.
     */
    private double deltaSensitivity;

    /**
     * Time of the last pass, accepted or not. Once it is more than 8000 ms old, the timer sends
     * zero speed and the listener shows an error.
     */
    private long lastDetectedMagnetTime;

    /**
     * Time of the last step; the step listener re-arms 200 ms after it.
     */
    private long lastDetectedStepTime;

    /**
     * True when the saved measuring system is 0. Otherwise speeds are shown and spoken in miles
     * and converted to km/h before use.
     */
    private boolean metricSystem;

    /**
     * Set true when a magnetometer is found; set false when the billing query returns no purchase.
     */
    private boolean mLicensed;

    /**
     * Once set by the free-version limit, the timer stops counting and sending.
     */
    private boolean mServiceStopped;

    /**
     * Timer ticks so far. At 140 ticks, about seven minutes at one tick per 3 s, an unlicensed
     * session is stopped.
     */
    private int mSentCount;

    /**
     * Default-locale symbols with the decimal separator forced to '.', so shown numbers use a dot
     * in every locale.
     */
    private DecimalFormatSymbols mDecimalFormatSymbols;

    /**
     * Speed in km/h and cadence from the last tick; the magnet listener shows them on each event,
     * converting speed to mph in imperial mode.
     */
    private double lastSpeedSent;

    private int lastCadenceSent;

    /**
     * State of the pass-interval filter: -1 before the first pass, 0 while waiting for a baseline
     * interval, otherwise the last accepted interval in ms.
     */
    private long lastTimeAdded;

    /**
     * Hysteresis flag, true while waiting for the deviation to pass isOn. It stays false until
     * isOff holds, so one pass counts once.
     */
    private boolean waitingMagnet;

    /**
     * Same role for steps; the flag is armed again only 200 ms after the last step.
     */
    private boolean waitingStep;

    /**
     * Acceleration magnitude in m/s² that a step must exceed. It starts at 17, and the timer moves
     * it between 13 and 25 to pull cadence toward getAvgCadence.
     */
    private double stepThreshold;

    /**
     * Baseline (mode) and spread of the rounded field magnitude and of its Z value, recomputed
     * every 5 s. The baselines start at -9999999, so no pass is detected before the first
     * recompute.
     */
    private long magneticModeValue;

    private long magneticMaxValue;

    private long magneticModeZValue;

    private long magneticMaxZValue;

    /**
     * Histograms mapping each rounded magnitude or Z value to its number of samples since the last
     * recompute.
     */
    private Map<Long, Integer> modeMap;

    private Map<Long, Integer> modeZMap;

    /**
     * When the baseline was last recomputed; the next recompute runs on the first event more than
     * 5000 ms later.
     */
    private long lastUpdatedTime;

    /**
     * Raised only during a recompute within one event, so the sample that triggered it is still
     * added to the freshly cleared histograms afterwards.
     */
    private boolean updatingValues;

    /**
     * Stride length in centimetres for the RSC frame; reset to 0 each tick and left at 0 when
     * speed or cadence is 0.
     */
    private int strideLength;

    /**
     * Running distance in decimetres; each 3-second tick adds speed*30/256.
     */
    private int totalDistance;

    /**
     * Climb and descent in decimetres, grown each tick from speed times tan of the grade; the
     * grade's sign picks which one grows.
     */
    private double positiveElevationGain;

    private double negativeElevationGain;

    /**
     * Intent and recognizer, both replaced by setupSpeechRecognizer after every result or error.
     */
    private Intent recognizerIntent;

    private SpeechRecognizer speechRecognizer = null;

    /**
     * Default text colour read from the speed view; it is put back on the status line for neutral
     * messages.
     */
    private int textSecondaryColor;

    /**
     * Music stream is muted while listening; streamVolume keeps the level that onDetach restores.
     */
    private AudioManager audioManager = null;

    private int streamVolume;

    /**
     * Speed set by voice, stored in km/h; the timer converts it to 1/256 m/s.
     */
    private double voiceSpeed;

    /**
     * Set true by recognizer callbacks when listening may resume. The magnet listener consumes it
     * on its next event, so the magnetometer's event rate paces voice restarts.
     */
    private boolean mActivateListening;

    /**
     * Read from preferences. When true, magnetometer events only restart listening and apply the
     * free-version check, and speed and incline come from voice commands.
     */
    private boolean voiceControlled = false;

    /**
     * The single 3-second sender, created in onCreateView and cancelled in onDetach.
     */
    private Timer mTrasmitterTimer = null;

    /**
     * Grade angle in radians sent each tick; written by the gravity listener or by a voice incline
     * command.
     */
    private double calculatedAngle = 0;

    /**
     * Gravity vector captured as level ground; incline is the angle between it and the current
     * gravity vector.
     */
    private float[] referenceInclination = null;

    /**
     * Set half a second after a reset tap; the next gravity event then captures
     * referenceInclination.
     */
    private boolean calculateInitialInclination = false;

    /**
     * Raw angles waiting to be smoothed; each readout averages six of them and keeps the newest
     * three.
     */
    private LinkedList<Double> mInclineQueue;

    /**
     * Samples for refining the reference. It is null when idle, empty while waiting for a
     * steady-cadence tick, and filling once calibrateInclination is set.
     */
    private ArrayList<float[]> mAngleList = null;

    /**
     * Set by the timer when cadence is within 25 of the expected value; it makes the gravity
     * listener collect 15 samples.
     */
    private boolean calibrateInclination = false;


    /**
     * Services built in the constructor and returned by getBluetoothGattServices.
     */
    private List<BluetoothGattService> servicesList = new ArrayList<>();


    private final View.OnClickListener mResetInclinationButtonListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {

            // After 500 ms, on a Timer thread, the next gravity event is asked to capture a fresh
            // reference and any refinement in progress is dropped.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    calculateInitialInclination = true;
                    mAngleList = null;
                    calibrateInclination = false;
                }
            }, 500);
        }
    };


    /**
     * Detects belt passes from the magnetometer. It keeps 5-second histograms of the rounded field
     * magnitude and Z value, takes their mode as baseline and largest deviation as spread, and
     * counts a pass when the live deviation crosses a sensitivity-scaled threshold. It also
     * applies the free-version limit, refreshes the display and flags 8 s of silence. In voice
     * mode it only restarts listening.
     */
    SensorEventListener mMagnetSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

                // Free-version cut-off: without a purchase, reaching 140 ticks stops the timer's
                // sending, replaces the values grid with the billing message and hides the
                // animation.
                if (!mServiceStopped && !mLicensed && mSentCount >= 140) {
                    mServiceStopped = true;
                    mTextNoLicense.setText(R.string.billingMessage2FreeVersion);
                    mGridLayout.setVisibility(View.GONE);
                    mWebView.setVisibility(View.INVISIBLE);
                } else if (voiceControlled) {
                    // In voice mode sensor values are ignored here. Once a recognizer callback has
                    // set the flag, the next event mutes music and starts listening again.
                    if (mActivateListening)
                    {
                        mActivateListening = false;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);
                        speechRecognizer.startListening(recognizerIntent);
                        mTextStatus.setText(R.string.status_voice_listening);
                        mTextStatus.setTextColor(textSecondaryColor);
                    }
                } else {

                    DecimalFormat df_rounded = new DecimalFormat("#0.0",mDecimalFormatSymbols);

                    // Shows the last sent speed on every event, converted to mph in imperial mode;
                    // cadence is shown only if its view stayed visible, which happens when an
                    // accelerometer was found.
                    mTextSpeed.setText(df_rounded.format(metricSystem ? lastSpeedSent : MetricUtils.kilometersToMiles(lastSpeedSent)));

                    if (mTextCadence.getVisibility() == View.VISIBLE) {
                        mTextCadence.setText(String.valueOf(lastCadenceSent));
                    }

                    Date date = Calendar.getInstance().getTime();
                    long actualTime = date.getTime();

                    // Android reports the field in microtesla; rounding to whole units lets
                    // samples share histogram buckets.
                    long rawMagValue = Math.round(sqrt(pow(event.values[0], 2) +
                            pow(event.values[1], 2) +
                            pow(event.values[2], 2)));

                    long rawMagZValue = Math.round(event.values[2]);

                    // Every 5 s the histograms become the new baseline. With magnitudes seen from
                    // 40 to 80 and 48 the most frequent, the mode is 48 and the spread is
                    // max(|40-48|, |80-48|) = 32.
                    if (!updatingValues && actualTime - lastUpdatedTime > 5000) {
                        updatingValues = true;
                        long maxXValue = -9999999;
                        long minXValue = 9999999;
                        long maxZValue = -9999999;
                        long minZValue = 9999999;

                        // Min and max over the distinct values present in each histogram.
                        for (Map.Entry<Long, Integer> entry : modeMap.entrySet()) {
                            if (entry.getKey() > maxXValue) {
                                maxXValue = entry.getKey();
                            }
                            if (entry.getKey() < minXValue) {
                                minXValue = entry.getKey();
                            }
                        }
                        for (Map.Entry<Long, Integer> entry : modeZMap.entrySet()) {
                            if (entry.getKey() > maxZValue) {
                                maxZValue = entry.getKey();
                            }
                            if (entry.getKey() < minZValue) {
                                minZValue = entry.getKey();
                            }
                        }

                        // Mode is the value with the highest count; on ties the first one in
                        // HashMap iteration order wins.
                        long modeValue = 0;
                        int modeTimes = 0;
                        for (Map.Entry<Long, Integer> entry : modeMap.entrySet()) {
                            if (entry.getValue() > modeTimes) {
                                modeTimes = entry.getValue();
                                modeValue = entry.getKey();
                            }
                        }
                        modeTimes = 0;
                        long modeZValue = 0;
                        for (Map.Entry<Long, Integer> entry : modeZMap.entrySet()) {
                            if (entry.getValue() > modeTimes) {
                                modeTimes = entry.getValue();
                                modeZValue = entry.getKey();
                            }
                        }
                        magneticModeValue = modeValue;
                        magneticModeZValue = modeZValue;
                        magneticMaxValue = Math.max(Math.abs(minXValue - modeValue), Math.abs(maxXValue - modeValue));
                        magneticMaxZValue = Math.max(Math.abs(minZValue - modeZValue), Math.abs(maxZValue - modeZValue));

                        // The histograms restart empty, so each baseline reflects only the last
                        // window.
                        modeMap.clear();
                        modeZMap.clear();
                        lastUpdatedTime = actualTime;
                        updatingValues = false;
                    }

                    // The triggering sample goes into the new window.
                    if (!updatingValues) {
                        if (modeMap.containsKey(rawMagValue)) {
                            modeMap.put(rawMagValue, modeMap.get(rawMagValue) + 1);
                        } else {
                            modeMap.put(rawMagValue, 1);
                        }

                        if (modeZMap.containsKey(rawMagZValue)) {
                            modeZMap.put(rawMagZValue, modeZMap.get(rawMagZValue) + 1);
                        } else {
                            modeZMap.put(rawMagZValue, 1);
                        }
                    }
                    // Detection starts only after the first recompute has replaced the -9999999
                    // start value. It also needs the spread in magnitude or in Z to exceed 15, so
                    // a field that barely varies triggers nothing.
                    if (magneticModeValue > -9999999 && (magneticMaxValue > 15 || magneticMaxZValue > 15)) {
                        long deltaMagValue = Math.abs(rawMagValue - magneticModeValue);
                        long deltaMagZValue = Math.abs(rawMagZValue - magneticModeZValue);

                        // A pass counts when the deviation passes the isOn threshold while armed.
                        // Re-arming waits until both deviations fall below 3, so a long spike
                        // counts once.
                        if (waitingMagnet && isOn(deltaMagValue,deltaMagZValue)) {
                            waitingMagnet = false;
                            addNewMagnetDetectedTime(actualTime);
                        } else if (!waitingMagnet && isOff(deltaMagValue,deltaMagZValue))
                            waitingMagnet = true;
                    }

                    // With no pass for 8 s, the status shows an error and the isOn divisor is
                    // raised to at least 2, lowering the threshold so weaker spikes count.
                    if (actualTime - lastDetectedMagnetTime > 8000) {
                        if (sensitivity + deltaSensitivity < 2)
                            deltaSensitivity = 2 - sensitivity;
                        mTextStatus.setText(R.string.status_error);
                        mTextStatus.setTextColor(getResources().getColor(R.color.text_error));
                    }
                }
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Derives incline from the gravity vector. The angle to a captured reference is smoothed,
     * rounded to a whole percent, signed by orientation and clamped at 0, then stored in
     * calculatedAngle for the sender. It also performs the 15-sample reference refinement that the
     * timer requests.
     */
    SensorEventListener mGravitySensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {

                // With no saved orientation, incline is not tracked.
                if (orientationValue < 0)
                    return;

                if (calibrateInclination)
                {
                    // A copy is stored because the framework may reuse the event's value array.
                    mAngleList.add(Arrays.copyOf(event.values,3));

                    int size = mAngleList.size();
                    // After 15 samples, each axis mean is blended into the reference.
                    if (size >= 15)
                    {
                        calibrateInclination = false;
                        float[] value = new float[] { 0,0,0 };
                        for (int x=0;x<size;x++)
                        {
                            value[0] += mAngleList.get(x)[0];
                            value[1] += mAngleList.get(x)[1];
                            value[2] += mAngleList.get(x)[2];
                        }
                        // Three parts of the mean to one part of the old reference, per axis: mean
                        // 9.0 and reference 9.4 give (27 + 9.4) / 4 = 9.1. Setting the list to
                        // null ends refinement until the next reset.
                        value[0] = ((value[0] * 3 / size) + referenceInclination[0])/4;
                        value[1] = ((value[1] * 3 / size) + referenceInclination[1])/4;
                        value[2] = ((value[2] * 3 / size) + referenceInclination[2])/4;
                        referenceInclination = Arrays.copyOf(value,3);
                        mAngleList = null;
                    }
                }

                // The first event after a reset tap captures the reference, shows the incline
                // views, renames the button and opens an empty sample list for later refinement.
                if (calculateInitialInclination){
                    calculateInitialInclination = false;
                    referenceInclination = Arrays.copyOf(event.values,3);
                    getView().findViewById(R.id.label_inclination).setVisibility(View.VISIBLE);
                    mTextInclination.setText("");
                    mTextInclination.setVisibility(View.VISIBLE);
                    Button button = (Button) getView().findViewById(R.id.button_resetInclination);
                    button.setText(R.string.button_resetInclination);

                    mAngleList = new ArrayList<>();

                }

                if (referenceInclination != null) {
                    // Angle between reference and current gravity, from their dot product over
                    // both lengths; acos returns 0 to PI radians, and 0 when both point the same
                    // way.
                    double alfaRad = Math.acos((referenceInclination[0] * event.values[0] +
                            referenceInclination[1] * event.values[1] +
                            referenceInclination[2] * event.values[2]) / (
                            sqrt(pow(referenceInclination[0], 2) +
                                    pow(referenceInclination[1], 2) +
                                    pow(referenceInclination[2], 2)) *
                                    sqrt(pow(event.values[0], 2) +
                                            pow(event.values[1], 2) +
                                            pow(event.values[2], 2))));

                    mInclineQueue.add(alfaRad);

                    int size = mInclineQueue.size();
                    // Once six angles are queued, the three oldest are removed, all six are
                    // averaged and three remain. The next readout needs three new events, so
                    // readouts come every third event from overlapping six-sample windows.
                    if (size >= 6) {
                        double max = -10;
                        double min = 10;
                        double sum = 0;
                        for (int x=0; x<size-3; x++){
                            double angle = mInclineQueue.remove();
                            if (angle > max)
                                max = angle;
                            if (angle < min)
                                min = angle;
                            sum += angle;
                        }

                        for (int x=0; x<3; x++){
                            double angle = mInclineQueue.get(x);
                            if (angle > max)
                                max = angle;
                            if (angle < min)
                                min = angle;
                            sum += angle;
                        }

                        alfaRad = sum/size;

                        // Rounded to a whole percent and converted back, so the sent angle matches
                        // the shown percent: 0.05 rad gives tan 0.05004, so 5%, then atan(0.05) =
                        // 0.04996 rad.
                        double alfaPercentage = Math.round(Math.tan(alfaRad) * 100);

                        alfaRad = Math.atan(alfaPercentage/100);

                        // For orientation codes 1, 3, 5 and 7, the current raw sample is compared
                        // with the reference on the y or x axis, and a match makes the angle
                        // negative; other codes leave it positive.
                        if (orientationValue == 1 && event.values[1] < referenceInclination[1] ||
                                orientationValue == 3 && event.values[0] > referenceInclination[0] ||
                                orientationValue == 5 && event.values[1] > referenceInclination[1] ||
                                orientationValue == 7 && event.values[0] < referenceInclination[0])
                        {
                            alfaRad -= alfaRad * 2;
                            alfaPercentage -= alfaPercentage * 2;
                        }

                        // A negative incline is shown and sent as 0.
                        if (alfaPercentage < 0) {
                            alfaRad = 0;
                            alfaPercentage = 0;
                        }
                        calculatedAngle = alfaRad;

                        DecimalFormat df_rounded = new DecimalFormat("#0",mDecimalFormatSymbols);

                        mTextInclination.setText(df_rounded.format(alfaPercentage));
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    /**
     * Counts steps as peaks in acceleration magnitude, which includes gravity (about 9.8 m/s² at
     * rest). A sample above stepThreshold while armed records one interval, and re-arming waits
     * 200 ms after the last step, so at most about five steps per second are seen.
     */
    SensorEventListener mStepSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {


                Date date = Calendar.getInstance().getTime();
                long actualTime = date.getTime();

                double actualStep = sqrt(pow(event.values[0], 2) +
                        pow(event.values[1], 2) +
                        pow(event.values[2], 2));

                if (waitingStep && actualStep > stepThreshold) {
                    waitingStep = false;
                    addNewStepDetectedTime(actualTime);
                } else if (!waitingStep && actualTime - lastDetectedStepTime > 200)
                    waitingStep = true;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    /**
     * Handles voice commands. Each final result is parsed for speed, pace or incline and updates
     * the display and the values the timer sends; the recognizer is then rebuilt and re-armed for
     * a later magnetometer event.
     */
    RecognitionListener mRecognitionListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
            // Music is muted again when the recognizer is ready, besides the mute done before
            // startListening.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);
        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(int error) {

            // Any error rebuilds the recognizer and re-arms at once, so listening restarts on the
            // next magnetometer event.
            setupSpeechRecognizer();

            mActivateListening = true;

        }

        @Override
        public void onResults(Bundle results) {

            boolean isRecognized = false;
            boolean isInputValid = false;

            // Up to four candidate transcripts, as EXTRA_MAX_RESULTS requests; they are tried in
            // order, and the first valid command wins.
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            if (matches != null) {
                StringBuilder stringBuilder = new StringBuilder();

                for (String match : matches)
                {
                    stringBuilder.append(match);
                    stringBuilder.append(" *** ");
                }

                Log.d(TAG, stringBuilder.toString());

                for (String match : matches) {

                    // Normalizes each candidate: lower case, ':', '+' and '-' become spaces, the
                    // localized 'and' between spaces is dropped, and ',' becomes '.'. So '5:30'
                    // reads as '5 30' and '12,5' as '12.5'; a null candidate becomes empty.
                    match = (match != null ? match.toLowerCase().replace(":", " ").
                            replace(String.format(" %s ",getResources().getString(R.string.and_word)), " ").
                            replace("+", " ").replace("-"," ").
                            replace(",", ".") : "");

                    // Split on single spaces, so double spaces left by the replacements give empty
                    // words that fail the number checks: '12 - 5' gives ['12', '', '', '5'].
                    String[] words = match.split(" ");

                    if (words.length >= 1) {

                        // SPEED VOICE CONTROLLED

                        if (isWordIncluded(words[0], R.string.speed_activation_words) ||
                                isWordIncluded(words[0], R.string.pace_activation_words)) {

                            isRecognized = true;

                            int desiredspeedInt = -1;
                            int desiredspeedDecimal = -1;
                            boolean isPace;

                            // Speed and pace share the number forms; isPace changes only the
                            // accepted ranges and the conversion.
                            isPace = isWordIncluded(words[0], R.string.pace_activation_words);

                            // A single integer below 100 is the whole part. From 100 up, the last
                            // two digits are the fraction, so 1250 reads as 12.50 and 125 as 1.25.
                            if (words.length == 2 && (isInteger(words[1]))) {

                                desiredspeedInt = Integer.parseInt(words[1]);

                                if (desiredspeedInt >= 100) {
                                    desiredspeedDecimal = desiredspeedInt % 100;
                                    desiredspeedInt = desiredspeedInt / 100;
                                }

                            } else if (words.length == 2 && isDouble(words[1])) {
                            // '.5' and '7.' are padded to '0.5' and '7.0', then split at the dot.
                            // The fraction is right-padded to two digits, so '12.5' gives 12 and
                            // 50.
                            String decimalStr = words[1];

                                if (decimalStr.startsWith("."))
                                    decimalStr = "0" + decimalStr;

                                if (decimalStr.endsWith("."))
                                    decimalStr = decimalStr + "0";

                                int pos = decimalStr.indexOf(".");
                                desiredspeedInt = Integer.parseInt(decimalStr.substring(0,pos));
                                StringBuilder sb = new StringBuilder(decimalStr.substring(pos + 1));
                                while (sb.length() < 2)
                                    sb.append("0");
                                desiredspeedDecimal = Integer.parseInt(sb.toString());

                            } else if (words.length == 3 && isInteger(words[1]) && isInteger(words[2])) {
                                // Two integers: the second is the fraction as is, so '12 5' means
                                // 12.05; for pace it is seconds, so '5 30' means 5:30.
                                desiredspeedInt = Integer.parseInt(words[1]);
                                desiredspeedDecimal = Integer.parseInt(words[2]);
                            }

                            // Speed needs a whole part from 0 to 20 and a fraction from 0 to 99,
                            // or none (-1). Unmatched forms leave the whole part at -1 and fail
                            // here and in the pace check.
                            if (!isPace && (desiredspeedInt >= 0 && desiredspeedInt <= 20) && (desiredspeedDecimal >= -1 && desiredspeedDecimal <= 99)) {
                                // The number is rebuilt as text with Locale.ENGLISH so the
                                // separator is a dot: 12 and 5 give "12.05".
                                double desiredspeed = Double.parseDouble(desiredspeedDecimal < 0 ? String.format("%d", desiredspeedInt) : String.format(Locale.ENGLISH, "%d.%02d", desiredspeedInt, desiredspeedDecimal));

                                // voiceSpeed stays in km/h, so an imperial command in mph is
                                // converted; the screen shows the spoken value unconverted.
                                voiceSpeed = metricSystem ? desiredspeed : MetricUtils.milesToKilometers(desiredspeed);

                                DecimalFormat df_rounded = new DecimalFormat("#0.0",mDecimalFormatSymbols);

                                mTextSpeed.setText(df_rounded.format(desiredspeed));

                                // The status echoes the command as parsed, so 12.05 and 12.5 can
                                // be told apart.
                                mTextStatus.setText(desiredspeedDecimal < 0 ? String.format("%s %d", getResources().getString(R.string.speed_word), desiredspeedInt) :
                                        String.format(Locale.ENGLISH, "%s %d.%02d", getResources().getString(R.string.speed_word), desiredspeedInt, desiredspeedDecimal));

                                mTextStatus.setTextColor(getResources().getColor(R.color.text_success));

                                isInputValid = true;
                                break;
                            } else if (isPace && (desiredspeedInt >= 3 && desiredspeedInt <= 20) && (desiredspeedDecimal >= -1 && desiredspeedDecimal <= 59)) {

                                // Pace needs 3 to 20 whole minutes and 0 to 59 seconds. Seconds
                                // become hundredths of a minute (30 s gives round(50.0) = 50), and
                                // 60 over minutes per unit gives the speed: 5:30 is 60 / 5.5 =
                                // 10.91, shown as 10.9.
                                double desiredspeed = 60.0 / Double.parseDouble(desiredspeedDecimal < 0 ? String.format("%d", desiredspeedInt) : 
                                    String.format(Locale.ENGLISH, "%d.%02d", desiredspeedInt, Math.round(desiredspeedDecimal * 10 / 6.0)));

                                voiceSpeed = metricSystem ? desiredspeed : MetricUtils.milesToKilometers(desiredspeed);

                                DecimalFormat df_rounded = new DecimalFormat("#0.0",mDecimalFormatSymbols);

                                mTextSpeed.setText(df_rounded.format(desiredspeed));

                                mTextStatus.setText(desiredspeedDecimal < 0 ? String.format("%s %d", getResources().getString(R.string.pace_word), desiredspeedInt) :
                                        String.format(Locale.ENGLISH, "%s %d:%02d", getResources().getString(R.string.pace_word), desiredspeedInt, desiredspeedDecimal));

                                mTextStatus.setTextColor(getResources().getColor(R.color.text_success));

                                isInputValid = true;
                                break;
                            }
                        }  else if (isWordIncluded(words[0], R.string.incline_activation_words)) {
                                // SLOPE VOICE CONTROLLED
                            isRecognized = true;

                            // Incline takes one integer percent from 0 to 15 and stores atan(n /
                            // 100) for the next tick; 5 gives about 0.04996 rad.
                            if (words.length == 2 && (isInteger(words[1]))) {
                                
                                int desiredInt = Integer.parseInt(words[1]);

                                if (desiredInt >= 0 && desiredInt <= 15) {

                                    calculatedAngle = Math.atan(desiredInt / 100.0);

                                    DecimalFormat df_rounded = new DecimalFormat("#0", mDecimalFormatSymbols);

                                    mTextInclination.setText(df_rounded.format(desiredInt));

                                    mTextStatus.setText(String.format("%s %d", getResources().getString(R.string.incline_word), desiredInt));

                                    mTextStatus.setTextColor(getResources().getColor(R.color.text_success));

                                    isInputValid = true;
                                    break;
                                }
                                
                            } else if (words.length == 2 && (isDouble(words[1]))) {
                                // a decimal incline stops the search and is reported as invalid
                                break;
                            }
                        }
                    }
                }
            }

            // A valid command keeps its status for 2000 ms before listening is re-armed. A
            // recognized but invalid command shows an error and waits 1000 ms. Unrecognized speech
            // re-arms at once without changing the status.
            int delay = 2000;
            boolean doRestart = isInputValid;

            if (isRecognized)
            {
                if (!isInputValid)
                {
                    delay = 1000;
                    mTextStatus.setText(getResources().getString(R.string.status_voice_error));
                    mTextStatus.setTextColor(getResources().getColor(R.color.text_error));
                    doRestart = true;
                }

            }

            // Re-arming only sets mActivateListening; listening starts on the next magnetometer
            // event.
            setupSpeechRecognizer();

            if (doRestart) {

                // The one-shot Timer sets the flag from its own thread after the delay.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mActivateListening = true;
                    }
                }, delay);

            } else {
                mActivateListening = true;
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {

        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }
    };

    /**
     * Splits the string resource on commas and compares the word with each entry using a
     * default-locale Collator at primary strength, which ignores case and accent differences.
     * Entries are not trimmed, so a space after a comma stays part of the entry.
     */
    private boolean isWordIncluded(String word, int r) {

        Collator collator = Collator.getInstance();

        collator.setStrength(Collator.PRIMARY);
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);

        String[] words = getResources().getString(r).split(",");
        for (String possibleWord : words)
        {
            if (collator.equals(word, possibleWord))
                return true;
        }

        return false;
    }

    /**
     * Builds the three services when the fragment is created, before any view exists. They are
     * Running Speed and Cadence (measurement, feature, control point, sensor location and the
     * custom notify characteristic), Fitness Machine (feature and treadmill data), and Device
     * Information with fixed values. Characteristics that change per tick are kept in fields for
     * sendRSCValue.
     */
    public RunningSpeedCadenceServiceFragment() {
        BluetoothGattService runningSpeedCadenceService = new BluetoothGattService(RUNNING_SPEED_CADENCE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        mRscMeasurementCharacteristic = new BluetoothGattCharacteristic(RSC_MEASUREMENT_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

        // Notify and indicate characteristics get a Client Characteristic Configuration descriptor
        // from ServicePage so clients can subscribe.
        mRscMeasurementCharacteristic.addDescriptor(ServicePage.getClientCharacteristicConfigurationDescriptor());

        BluetoothGattCharacteristic rscFeatureCharacteristic = new BluetoothGattCharacteristic(RSC_FEATURE_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The feature value is empty, and sensor location below is the single byte 0.
        rscFeatureCharacteristic.setValue(new byte[]{});

        BluetoothGattCharacteristic rscControlPointCharacteristic = new BluetoothGattCharacteristic(RSC_CONTROL_POINT_UUID, BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE );

        rscControlPointCharacteristic.addDescriptor(ServicePage.getClientCharacteristicConfigurationDescriptor());

        BluetoothGattCharacteristic rscSensorLocationCharacteristic = new BluetoothGattCharacteristic(RSC_SENSOR_LOCATION_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        rscSensorLocationCharacteristic.setValue(0,BluetoothGattCharacteristic.FORMAT_UINT8,0);

        mRscUnknownCharacteristic = new BluetoothGattCharacteristic(RSC_UNKNOWN_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        mRscUnknownCharacteristic.addDescriptor(ServicePage.getClientCharacteristicConfigurationDescriptor());

        runningSpeedCadenceService.addCharacteristic(mRscMeasurementCharacteristic);

        runningSpeedCadenceService.addCharacteristic(rscFeatureCharacteristic);

        runningSpeedCadenceService.addCharacteristic(rscControlPointCharacteristic);

        runningSpeedCadenceService.addCharacteristic(rscSensorLocationCharacteristic);

        runningSpeedCadenceService.addCharacteristic(mRscUnknownCharacteristic);

        servicesList.add(runningSpeedCadenceService);

        BluetoothGattService fitnessMachineService = new BluetoothGattService(FITNESS_MACHINE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic ftmFeatureCharacteristic = new BluetoothGattCharacteristic(FITNESS_MACHINE_FEATURE_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // Fixed feature bytes; the first byte equals the one that starts every treadmill data
        // frame.
        ftmFeatureCharacteristic.setValue(new byte[]{28,0,0,0,0,0,0,0});

        mTreadmillDataCharacteristic = new BluetoothGattCharacteristic(TREADMILL_DATA_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        mTreadmillDataCharacteristic.addDescriptor(ServicePage.getClientCharacteristicConfigurationDescriptor());

        fitnessMachineService.addCharacteristic(ftmFeatureCharacteristic);
        fitnessMachineService.addCharacteristic(mTreadmillDataCharacteristic);

        servicesList.add(fitnessMachineService);

        BluetoothGattService deviceInformationService = new BluetoothGattService(DEVICE_INFORMATION_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic systemIdCharacteristic = new BluetoothGattCharacteristic(SYSTEM_ID_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // Device Information values are set once here: zero bytes for system ID, PnP ID and the
        // certification field, "0" for model, serial and revision strings, and "MM" for the
        // manufacturer name.
        systemIdCharacteristic.setValue(new byte[]{0,0,0,0,0,0,0,0});

        BluetoothGattCharacteristic modelNumberStringCharacteristic = new BluetoothGattCharacteristic(MODEL_NUMBER_STRING_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        modelNumberStringCharacteristic.setValue("0");

        BluetoothGattCharacteristic serialNumberStringCharacteristic = new BluetoothGattCharacteristic(SERIAL_NUMBER_STRING_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        serialNumberStringCharacteristic.setValue("0");

        BluetoothGattCharacteristic firmwareRevisionStringCharacteristic = new BluetoothGattCharacteristic(FIRMWARE_REVISION_STRING_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        firmwareRevisionStringCharacteristic.setValue("0");

        BluetoothGattCharacteristic hardwareRevisionStringCharacteristic = new BluetoothGattCharacteristic(HARDWARE_REVISION_STRING_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        hardwareRevisionStringCharacteristic.setValue("0");

        BluetoothGattCharacteristic softwareRevisionStringCharacteristic = new BluetoothGattCharacteristic(SOFTWARE_REVISION_STRING_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        softwareRevisionStringCharacteristic.setValue("0");

        BluetoothGattCharacteristic manufacturerNameStringCharacteristic = new BluetoothGattCharacteristic(MANIFACTURER_NAME_STRING_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        manufacturerNameStringCharacteristic.setValue("MM");

        BluetoothGattCharacteristic ieeeRegCertDataCharacteristic = new BluetoothGattCharacteristic(IEEE_REG_CERT_DATA_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        ieeeRegCertDataCharacteristic.setValue(0,BluetoothGattCharacteristic.FORMAT_UINT16,0);

        BluetoothGattCharacteristic pnpIdCharacteristic = new BluetoothGattCharacteristic(PNP_ID_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        pnpIdCharacteristic.setValue(new byte[]{0,0,0,0,0,0,0});

        deviceInformationService.addCharacteristic(systemIdCharacteristic);
        deviceInformationService.addCharacteristic(modelNumberStringCharacteristic);
        deviceInformationService.addCharacteristic(serialNumberStringCharacteristic);
        deviceInformationService.addCharacteristic(firmwareRevisionStringCharacteristic);
        deviceInformationService.addCharacteristic(hardwareRevisionStringCharacteristic);
        deviceInformationService.addCharacteristic(softwareRevisionStringCharacteristic);
        deviceInformationService.addCharacteristic(manufacturerNameStringCharacteristic);
        deviceInformationService.addCharacteristic(ieeeRegCertDataCharacteristic);
        deviceInformationService.addCharacteristic(pnpIdCharacteristic);

        servicesList.add(deviceInformationService);

    }


    /**
     * Reads saved settings, then either shows the calibration layout or sets up the running
     * screen, sensors, sender timer and, in voice mode, the recognizer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_running_speed_cadence, container, false);

        // The dot separator is forced so shown numbers match in every locale; the speech parser
        // also turns ',' into '.'.
        mDecimalFormatSymbols = DecimalFormatSymbols.getInstance();

        mDecimalFormatSymbols.setDecimalSeparator('.');

        final LinearLayout mCalibrationLayout = (LinearLayout) view.findViewById(R.id.layout_calibration);

        final LinearLayout mServiceLayout = (LinearLayout) view.findViewById(R.id.layout_service);

        mGridLayout = (GridLayout) view.findViewById(R.id.gridLayout_characteristicsValues);

        mTextNoLicense = (TextView) view.findViewById(R.id.text_noLicense);

        SharedPreferences pref = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE );

        // Defaults: measuring system 0 (metric), voice off, belt length -1, sensitivity 3,
        // orientation -1.
        int metricSystemValue = pref.getInt("measuringSystem", 0);

        voiceControlled = pref.getBoolean("voiceControlled", false);

        beltLength = pref.getFloat("beltLengthValue",-1);

        sensitivity = pref.getInt("sensitivityValue",3);

        deltaSensitivity = 0;

        orientationValue = pref.getInt("orientationValue",-1);

        if (metricSystemValue == 0)
            metricSystem = true;
        else
        {
            metricSystem = false;
            ((TextView)view.findViewById(R.id.label_speed)).setText(R.string.label_speedValue_imperial);
            ((TextView)view.findViewById(R.id.text_voiceExample1)).setText(R.string.text_command_example_1_imperial);
            ((TextView)view.findViewById(R.id.text_voiceExample2)).setText(R.string.text_command_example_2_imperial);
        }

        // Without voice control a belt length is required. If none is saved, only the calibration
        // layout is shown and the method returns before views, sensors or the timer are set up, so
        // onDetach finds nothing to stop.
        if (!voiceControlled && beltLength < 0) {

            mServiceLayout.setVisibility(View.GONE);
            mCalibrationLayout.setVisibility(View.VISIBLE);

            return view;
        } else {
            if (voiceControlled) {
                ((TextView) view.findViewById(R.id.label_status)).setText(R.string.label_voiceCommand);
                // Listening starts further below; the flag stays false until a recognizer callback
                // sets it.
                mActivateListening = false;
            }
            else
                view.findViewById(R.id.layout_voiceExample).setVisibility(View.GONE);

            mCalibrationLayout.setVisibility(View.GONE);
            mServiceLayout.setVisibility(View.VISIBLE);

            mGridLayout.setVisibility(View.VISIBLE);
            mTextNoLicense.setVisibility(View.GONE);


            mTextSpeed = (TextView) view.findViewById(R.id.speed);
            textSecondaryColor = mTextSpeed.getCurrentTextColor();
            mTextCadence = (TextView) view.findViewById(R.id.cadence);
            mTextInclination = (TextView) view.findViewById(R.id.inclination);
            mTextStatus = (TextView) view.findViewById(R.id.status);

            mWebView = (WebView) view.findViewById(R.id.webView);

            // A bundled GIF asset is loaded; the view is made visible only when a magnetometer is
            // found.
            mWebView.setBackgroundColor(0xFFfcfcfc);
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            mWebView.getSettings().setLoadsImagesAutomatically(true);
            mWebView.loadUrl("file:///android_asset/rsc_service.gif");

            // Per-session flags and counters are reset before the sensor scan.
            mMagneticSensorFound = false;

            mAccelerometerSensorFound = false;

            mGravitySensorFound = false;

            lastCadenceSent = 0;

            mServiceStopped = false;

            mSentCount = 0;

            lastSpeedSent = 0;

            strideLength = 0;

            totalDistance = 0;

            positiveElevationGain = 0;

            negativeElevationGain = 0;

            List<Sensor> mListSensor = null;

            sensorManager = (SensorManager) getActivity().getSystemService(Activity.SENSOR_SERVICE);

            // If getSystemService returns null, no sensors are scanned and no timer is started.
            if (sensorManager != null)
                mListSensor = sensorManager.getSensorList(Sensor.TYPE_ALL);

            if (mListSensor != null) {

                for (Sensor mySensor : mListSensor) {


                    // Each listed sensor is checked by type; the accelerometer and gravity
                    // branches run only without voice control.
                    if (mySensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
                        mMagneticSensorFound = true;

                        mMagnetDetectionTimes = new LinkedList<>();

                        // Licensed until the billing query says otherwise, so the limit applies
                        // only after a negative answer, counted from session start.
                        mLicensed = true;

                        lastTimeAdded = -1;

                        waitingMagnet = true;

                        updatingValues = false;

                        magneticModeValue = -9999999;

                        magneticMaxValue = 0;

                        magneticModeZValue = -9999999;

                        magneticMaxZValue = 0;

                        modeMap = new HashMap<>();
                        modeZMap = new HashMap<>();

                        // Setting both clocks to now makes the 8-second timeout and the first
                        // 5-second recompute count from setup.
                        Date date = Calendar.getInstance().getTime();
                        lastDetectedMagnetTime = date.getTime();
                        lastUpdatedTime = date.getTime();

                        // Registered at the fastest rate; each event feeds the histograms and pass
                        // detection, or in voice mode the listening restart.
                        sensorManager.registerListener(mMagnetSensorEventListener,
                                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                                SensorManager.SENSOR_DELAY_FASTEST);

                        // The null check keeps a single sender timer even if this branch runs
                        // again.
                        if (mTrasmitterTimer == null) {
                            mTrasmitterTimer = new Timer();
                            // Fixed-rate task on the Timer's own thread: first run at once, then
                            // every 3000 ms. The distance and elevation sums in sendRSCValue are
                            // scaled for this 3-second period.
                            mTrasmitterTimer.scheduleAtFixedRate(new TimerTask() {
                                                                     @Override
                                                                     public void run() {

                                                                         if (!mServiceStopped) {

                                                                             // Counted in both modes, so the free-version limit
                                                                             // also applies to voice control.
                                                                             mSentCount++;

                                                                             int speed = 0;
                                                                             int avgCadence = 0;

                                                                             double averageTime;

                                                                             if (voiceControlled)
                                                                             {
                                                                                 // km/h divided by 3.6 is m/s, and times 256 gives
                                                                                 // the 1/256 m/s units sent: 10 km/h gives (int)
                                                                                 // 711.1 = 711.
                                                                                 speed = (int) (voiceSpeed * 256 / 3.6);
                                                                                 avgCadence = voiceSpeed > 0 ? getAvgCadence(speed) : 0;
                                                                             }
                                                                             else synchronized (RunningSpeedCadenceServiceFragment.this) {
                                                                                 // The sensor listeners add to the detection lists on the main thread.
                                                                                 Date date = Calendar.getInstance().getTime();
                                                                                 long actualTime = date.getTime();

                                                                                 // With no pass in the last 8 s, zero speed and
                                                                                 // cadence are sent.
                                                                                 if (actualTime - lastDetectedMagnetTime <= 8000) {

                                                                                     int size = mMagnetDetectionTimes.size();

                                                                                     // Needs three accepted intervals; until then speed
                                                                                     // stays 0 even while passes are seen.
                                                                                     if (size >= 3) {

                                                                                         double rawTime = 0;

                                                                                         // All but the three newest intervals are removed
                                                                                         // into the sum, and those three are added. The mean
                                                                                         // covers everything queued since the last tick plus
                                                                                         // three carried over: [1000, 1010, 990, 1000, 1005]
                                                                                         // averages 1001 ms and leaves [990, 1000, 1005].
                                                                                         for (int x = 0; x < size - 3; x++) {
                                                                                             rawTime += mMagnetDetectionTimes.remove();
                                                                                         }

                                                                                         for (int x = 0; x < 3; x++) {
                                                                                             rawTime += mMagnetDetectionTimes.get(x);
                                                                                         }

                                                                                         averageTime = rawTime / size;

                                                                                         // Belt length over the mean pass period in ms, times
                                                                                         // 1000 for seconds and 256 for the sent units,
                                                                                         // taking the belt length as metres: 3.0 over 1000 ms
                                                                                         // gives 768, reported as 10.8 km/h.
                                                                                         double rawSpeed = (beltLength * 256 * 1000 / averageTime);
                                                                                         speed = (int) rawSpeed;
                                                                                         avgCadence = getAvgCadence(speed);

                                                                                     }
                                                                                     // Cadence comes from steps only with an
                                                                                     // accelerometer; otherwise the speed-based estimate
                                                                                     // above is sent.
                                                                                     if (mAccelerometerSensorFound) {
                                                                                         int stepsSize = mStepsDetectionTimes.size();

                                                                                         // Needs nine step intervals, then trims to the nine
                                                                                         // newest the same way.
                                                                                         if (stepsSize >= 9) {
                                                                                             double rawStepsTime = 0;
                                                                                             for (int x = 0; x < stepsSize - 9; x++) {
                                                                                                 rawStepsTime += mStepsDetectionTimes.remove();
                                                                                             }

                                                                                             for (int x = 0; x < 9; x++) {
                                                                                                 rawStepsTime += mStepsDetectionTimes.get(x);
                                                                                             }
                                                                                             // Steps per minute from the mean interval: a mean of
                                                                                             // 343 ms gives round(174.9) = 175.
                                                                                             avgCadence = (int) Math.round(60000 / (rawStepsTime / stepsSize));
                                                                                             // Measured cadence is held within 25 of
                                                                                             // getAvgCadence for this speed. Falling below lowers
                                                                                             // stepThreshold by one, not under 13, so more peaks
                                                                                             // count; rising above raises it, not over 25. At
                                                                                             // speed 0 the expected value is 0, so cadence is
                                                                                             // capped at 25.
                                                                                             if (avgCadence < getAvgCadence(speed) - 25) {
                                                                                                 if (stepThreshold > 13)
                                                                                                     stepThreshold--;
                                                                                                 avgCadence = getAvgCadence(speed) - 25;
                                                                                             } else if (avgCadence > getAvgCadence(speed) + 25) {
                                                                                                 if (stepThreshold < 25)
                                                                                                     stepThreshold++;
                                                                                                 avgCadence = getAvgCadence(speed) + 25;
                                                                                             } else if (mAngleList != null && mAngleList.size() == 0){
                                                                                                 calibrateInclination = true;
                                                                                             }
                                                                                         }
                                                                                     }

                                                                                 } else {
                                                                                     speed = 0;
                                                                                     avgCadence = 0;
                                                                                 }

                                                                             }

                                                                             // The grade is whatever the gravity listener or the
                                                                             // last voice incline command left in
                                                                             // calculatedAngle.
                                                                             sendRSCValue(speed, avgCadence, calculatedAngle);

                                                                             // Sent values are stored back in display units for
                                                                             // the magnet listener: 768 becomes 10.8 km/h.
                                                                             lastSpeedSent = speed * 3.6 / 256;
                                                                             lastCadenceSent = avgCadence;
                                                                         }
                                                                     }
                                                                 },
                                    0,
                                    3000);
                        }
                        mWebView.setVisibility(View.VISIBLE);

                        // Billing is queried once the magnetometer path is set up.
                        startBillingCheck();
                    } else if (!voiceControlled && mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                            mAccelerometerSensorFound = true;

                            mStepsDetectionTimes = new LinkedList<>();

                            waitingStep = true;

                            // A start threshold of 17 m/s² sits well above gravity's 9.8 alone;
                            // the timer adjusts it later.
                            stepThreshold = 17;

                            Date date = Calendar.getInstance().getTime();

                            // The first step interval counts from setup.
                            lastDetectedStepTime = date.getTime();

                            sensorManager.registerListener(mStepSensorEventListener,
                                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                    SensorManager.SENSOR_DELAY_FASTEST);
                    } else if (!voiceControlled && mySensor.getType() == Sensor.TYPE_GRAVITY) {
                            mGravitySensorFound = true;

                            mInclineQueue = new LinkedList<>();

                            // Normal rate for gravity; readouts come every third event anyway.
                            sensorManager.registerListener(mGravitySensorEventListener,
                                    sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                                    SensorManager.SENSOR_DELAY_NORMAL);
                    }
                }
            }

            // Without an accelerometer the cadence views are hidden, which also stops the magnet
            // listener from writing cadence text.
            if (!mAccelerometerSensorFound) {
                view.findViewById(R.id.label_cadence).setVisibility(View.GONE);
                mTextCadence.setVisibility(View.GONE);
            }

            final TextView mTextOrientationMessage = (TextView) view.findViewById(R.id.label_chooseOrientationMessage);
            final TextView mTextInclinationLabel = (TextView) view.findViewById(R.id.label_inclination);
            final Button mResetInclinationButton = (Button) view.findViewById(R.id.button_resetInclination);

            // Incline stays hidden until a reference is captured, or until voice mode shows it
            // below.
            mTextInclinationLabel.setVisibility(View.GONE);
            mTextInclination.setVisibility(View.GONE);


            // No gravity sensor hides both the button and the orientation hint; a gravity sensor
            // with no saved orientation shows only the hint; otherwise only the button shows.
            if (!mGravitySensorFound) {
                mResetInclinationButton.setVisibility(View.GONE);
                mTextOrientationMessage.setVisibility(View.GONE);
            } else if (orientationValue  < 0) {
                mResetInclinationButton.setVisibility(View.GONE);
            } else {
                mTextOrientationMessage.setVisibility(View.GONE);
            }

            // Without a magnetometer no timer is created, so nothing is sent, and in voice mode
            // listening is not restarted after the first result.
            if (!mMagneticSensorFound)
                getActivity().runOnUiThread(new Runnable() {
                    public void run()
                    {
                        Toast.makeText(getActivity(), R.string.magneticSensorNotFound, Toast.LENGTH_SHORT).show();
                    }
                });

            mResetInclinationButton.setOnClickListener(mResetInclinationButtonListener);

            if (voiceControlled)
            {
                // Voice mode starts with 0.0 speed and 0 incline on screen.
                mTextSpeed.setText("0.0");
                mTextInclinationLabel.setVisibility(View.VISIBLE);
                mTextInclination.setVisibility(View.VISIBLE);
                mTextInclination.setText("0");

                audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                // Read before listening mutes it, whatever the permission: onDetach restores it.
                streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                setupSpeechRecognizer();

                // Without microphone permission the request is made and listening waits for
                // callbackRequestPermissionsResult; otherwise it starts right away.
                if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_CODE);
                } else {
                    speechRecognizer.startListening(recognizerIntent);

                    mTextStatus.setText(R.string.status_voice_listening);
                    mTextStatus.setTextColor(textSecondaryColor);
                }
            }
        }
        return view;
    }

    @Override
    public void onDetach() {
        // Releases what onCreateView started: recognizer, delegate, timer, sensor listeners and
        // the muted music volume. Each step checks its field first, so this also works after the
        // calibration-only early return.
        super.onDetach();

        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }

        // With the delegate cleared, sendRSCValue skips notifications if a tick still runs.
        mDelegate = null;

        if (mTrasmitterTimer != null) {
            mTrasmitterTimer.cancel();
            mTrasmitterTimer = null;
        }

        if (sensorManager != null) {

            if (mMagneticSensorFound)
                sensorManager.unregisterListener(mMagnetSensorEventListener);

            if (mAccelerometerSensorFound)
                sensorManager.unregisterListener(mStepSensorEventListener);

            if (mGravitySensorFound)
                sensorManager.unregisterListener(mGravitySensorEventListener);

            sensorManager = null;
        }

        if (audioManager != null) {
            // Restores the level captured before listening muted the stream.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,streamVolume,0);
            audioManager = null;
        }
    }

    /**
     * On a granted record-audio permission, reads the music volume and starts listening. On denial
     * a toast is shown and listening is not started, since only recognizer callbacks re-arm it.
     */
    public void callbackRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RECORD_AUDIO_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Read again because listening has not started yet, so the stream is still at the
                // user's level.
                streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                speechRecognizer.startListening(recognizerIntent);

                mTextStatus.setText(R.string.status_voice_listening);
                mTextStatus.setTextColor(textSecondaryColor);
            }
            else
            {
                Toast.makeText(getActivity(), "Permission Denied!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Destroys any previous recognizer, creates a new one bound to mRecognitionListener and
     * rebuilds the intent. English is requested when the default locale's language is not English,
     * and up to four candidates are asked for.
     */
    private void setupSpeechRecognizer()
    {
        if (speechRecognizer != null)
            speechRecognizer.destroy();

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
        speechRecognizer.setRecognitionListener(mRecognitionListener);

        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        if (!Locale.getDefault().getLanguage().equals("en"))
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en");

        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 4);
    }

    /**
     * True when Integer.parseInt accepts the text: optional sign and digits within int range, so
     * '', '12.5' and '99999999999' are false.
     */
    public static boolean isInteger(String strNum) {
        try {
            Integer.parseInt(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * True when Double.parseDouble accepts the text, including '7.' and '.5'; '.' alone is false.
     */
    public static boolean isDouble(String strNum) {
        try {
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * A pass is on when either deviation exceeds its spread divided by sensitivity +
     * deltaSensitivity, in floating point: spread 32 with divisor 3 gives 10.67, so a deviation of
     * 11 counts.
     */
    private boolean isOn(long deltaValue, long deltaZValue) {
        return deltaValue > magneticMaxValue / (sensitivity + deltaSensitivity) ||
               deltaZValue > magneticMaxZValue / (sensitivity + deltaSensitivity);
    }

    /**
     * A pass is over when both deviations are below 3; the gap to the isOn threshold keeps a noisy
     * spike from counting twice.
     */
    private boolean isOff(long deltaValue, long deltaZValue) {
        return deltaValue < 3 && deltaZValue < 3;
    }

    /**
     * Asks BillingManager whether "full_version" was purchased. A null purchase shows the
     * free-version notice and clears mLicensed; a purchase leaves the session licensed.
     */
    private void startBillingCheck() {
        
        BillingManager billingManager = new BillingManager();

        billingManager.queryProductPurchased(getActivity(), "full_version", new QueryProductPurchasedListener() {
            @Override
            public void onQueryProductPurchasedCompleted(Purchase purchase) {
                
                if (purchase == null) {
                    mTextNoLicense.setText(R.string.billingMessage1FreeVersion);
                    mTextNoLicense.setVisibility(View.VISIBLE);
                    mLicensed = false;
                }
            }
        });
    }

    /**
     * Requires the hosting activity to implement ServiceFragmentDelegate; otherwise a
     * ClassCastException naming the activity is thrown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mDelegate = (ServiceFragmentDelegate) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ServiceFragmentDelegate");
        }
    }

    /**
     * Returns the list built in the constructor itself.
     */
    @Override
    public List<BluetoothGattService> getBluetoothGattServices() {
        return servicesList;
    }

    /**
     * Subscription changes need no action here; each tick hands the characteristics to the
     * delegate.
     */
    @Override
    public void notificationsEnabled(BluetoothGattCharacteristic characteristic, boolean indicate) {

    }

    @Override
    public void notificationsDisabled(BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Writes, for example to the control point, are answered with 0, the value of
     * BluetoothGatt.GATT_SUCCESS, and nothing is stored.
     */
    @Override
    public int writeCharacteristic(BluetoothGattCharacteristic characteristic, int offset, byte[] value) {

        return 0;
    }


    /**
     * Encodes one tick. Speed in 1/256 m/s, cadence per minute and grade in radians become the RSC
     * Measurement and treadmill data frames, the distance and elevation totals grow by one
     * 3-second step, and the three notify characteristics go to the delegate.
     */
    private void sendRSCValue(int speed, int avgCadence, double grade) {

        Log.d(TAG, Arrays.toString(new String[]{String.valueOf(speed), String.valueOf(avgCadence), String.valueOf(grade)}));

        // The grade's sign picks the elevation counter and the sign of the incline fields; only
        // its magnitude is used after this.
        int positiveGrade = grade < 0 ? -1 : 1;

        grade = Math.abs(grade);

        strideLength = 0;

        // Distance in decimetres: speed/256 m/s over 3 s is speed*3/256 m, times 10. Integer
        // division drops the remainder each tick, so 768 adds 90, which is 9 m.
        totalDistance += speed * 30 / 256;

        // Vertical distance uses the same scaling times tan(grade): 768 at 5% adds 768 * 0.05 * 30
        // / 256 = 4.5 dm.
        if (positiveGrade > 0)
            positiveElevationGain += speed * Math.tan(grade) * 30 / 256;
        else
            negativeElevationGain += speed * Math.tan(grade) * 30 / 256;

        if (speed > 0)
        {
            // Stride in centimetres: m/s times 60 over steps per minute, times 100. 768 at 175
            // gives 4608000 / 44800 = 102.
            if (avgCadence > 0)
                strideLength = speed*6000 / (avgCadence*256);
            // The frame is reset to ten bytes whose first byte is 0x07 while moving and 0x03 at
            // zero speed; the four writes below fill bytes 1 to 9.
            mRscMeasurementCharacteristic.setValue(new byte[]{0x07, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            mRscUnknownCharacteristic.setValue(new byte[]{});
        }
        else
        {
            mRscMeasurementCharacteristic.setValue(new byte[]{0x03, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            mRscUnknownCharacteristic.setValue(new byte[]{});
        }



        // Speed uint16 at 1, cadence uint8 at 3, stride uint16 at 4 and distance uint32 at 6, each
        // little-endian as BluetoothGattCharacteristic writes them.
        mRscMeasurementCharacteristic.setValue(speed,BluetoothGattCharacteristic.FORMAT_UINT16,1);

        mRscMeasurementCharacteristic.setValue(avgCadence,BluetoothGattCharacteristic.FORMAT_UINT8,3);

        mRscMeasurementCharacteristic.setValue(strideLength,BluetoothGattCharacteristic.FORMAT_UINT16,4);

        mRscMeasurementCharacteristic.setValue(totalDistance,BluetoothGattCharacteristic.FORMAT_UINT32,6);

        // Restarts from a 33-byte template that begins with 28 and is zero elsewhere. Fields are
        // written at offsets 2, 4, 7, 9, 11 and 13, so byte 6 and everything from 15 on stay 0.
        mTreadmillDataCharacteristic.setValue(new byte[]{28,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 });

        // Speed in hundredths of km/h: 768 gives 1080, that is 10.80.
        mTreadmillDataCharacteristic.setValue(speed * 360 / 256,BluetoothGattCharacteristic.FORMAT_UINT16,2);

        // Distance in whole metres from the decimetre total.
        mTreadmillDataCharacteristic.setValue(totalDistance / 10,BluetoothGattCharacteristic.FORMAT_UINT16,4);

        // Signed incline in tenths of a percent: 5% gives 50.
        mTreadmillDataCharacteristic.setValue((int) (positiveGrade * Math.tan(grade) * 1000),BluetoothGattCharacteristic.FORMAT_SINT16,7);

        // Angle in tenths of a degree, grade * 1800 / PI: 0.04996 rad gives 29.
        mTreadmillDataCharacteristic.setValue((int) (positiveGrade * Math.round(grade * 2 * 90 * 10 / Math.PI)),BluetoothGattCharacteristic.FORMAT_SINT16,9);

        // Elevation totals are rounded to whole decimetres.
        mTreadmillDataCharacteristic.setValue((int) Math.round(positiveElevationGain),BluetoothGattCharacteristic.FORMAT_UINT16,11);

        mTreadmillDataCharacteristic.setValue((int) Math.round(negativeElevationGain),BluetoothGattCharacteristic.FORMAT_UINT16,13);

        // Notifications go out only while attached.
        if (mDelegate != null) {
            mDelegate.sendNotificationToDevices(mRscMeasurementCharacteristic);
            mDelegate.sendNotificationToDevices(mRscUnknownCharacteristic);
            mDelegate.sendNotificationToDevices(mTreadmillDataCharacteristic);
        }

    }

    /**
     * Appends the time since the previous step and moves the mark; synchronized on the fragment,
     * as is the timer's reading of the list.
     */
    private synchronized void addNewStepDetectedTime(long timeDetected) {

        mStepsDetectionTimes.add(timeDetected - lastDetectedStepTime);

        lastDetectedStepTime = timeDetected;

    }

    /**
     * Filters passes by comparing each interval with the last accepted one, so missed or spurious
     * detections do not distort speed, and tunes deltaSensitivity from what it sees. lastTimeAdded
     * goes from -1 to 0 to an interval, and only accepted intervals reach mMagnetDetectionTimes.
     */
    private synchronized void addNewMagnetDetectedTime(long timeDetected) {

        long actualDelta = timeDetected - lastDetectedMagnetTime;

        // The first pass only starts timing; the second sets the baseline interval without storing
        // it.
        if (lastTimeAdded == -1) {
            mTextStatus.setText(R.string.status_initializing);
            mTextStatus.setTextColor(textSecondaryColor);
            lastTimeAdded = 0;
        } else if (lastTimeAdded == 0) {
            mTextStatus.setText(R.string.status_started);
            mTextStatus.setTextColor(getResources().getColor(R.color.text_warning));
            lastTimeAdded = actualDelta;
        } else {
            // Ratio of this interval to the last accepted one: last 1000 ms and now 2010 ms give
            // 2.01.
            double timeRatio = (double) actualDelta / lastTimeAdded;
            // About twice the last interval means one pass was missed, so half is stored and the
            // divisor is raised: a sum of 3 grows by (7.2 - 3) * 0.1 = 0.42 to 3.42, capped at
            // 6.2.
            if (timeRatio > 1.85 && timeRatio < 2.15) {
                if (sensitivity + deltaSensitivity < 6.2) {
                    deltaSensitivity += (7.2 - (sensitivity + deltaSensitivity)) * 0.1;
                    if (sensitivity + deltaSensitivity > 6.2)
                        deltaSensitivity = 6.2 - sensitivity;
                }
                lastTimeAdded = actualDelta / 2;
                mMagnetDetectionTimes.add(lastTimeAdded);
                mTextStatus.setText(R.string.status_ok);
                mTextStatus.setTextColor(getResources().getColor(R.color.text_success));
            } else if (timeRatio > 2.75 && timeRatio < 3.25) {
                if (sensitivity + deltaSensitivity < 6.2) {
                    deltaSensitivity +=  (7.2 - (sensitivity + deltaSensitivity)) * 0.1;
                    if (sensitivity + deltaSensitivity > 6.2)
                        deltaSensitivity = 6.2 - sensitivity;
                }
                lastTimeAdded = actualDelta / 3;
                mMagnetDetectionTimes.add(lastTimeAdded);
                mTextStatus.setText(R.string.status_ok);
                mTextStatus.setTextColor(getResources().getColor(R.color.text_success));
            } else if (timeRatio < 0.7) {
                if (sensitivity + deltaSensitivity > 1.1) {
                    deltaSensitivity -= (sensitivity + deltaSensitivity - 0.1) * 0.1;
                    if (sensitivity + deltaSensitivity < 1.1)
                        deltaSensitivity = 1.1 - sensitivity;
                }
                mTextStatus.setText(R.string.status_initializing);
                mTextStatus.setTextColor(textSecondaryColor);
                lastTimeAdded = 0;
            } else if (timeRatio > 1.33) {
                mTextStatus.setText(R.string.status_initializing);
                mTextStatus.setTextColor(textSecondaryColor);
                lastTimeAdded = 0;
            } else {
                // Ratios from 0.7 to 1.33 are accepted as they are and become the new reference.
                lastTimeAdded = actualDelta;
                mMagnetDetectionTimes.add(lastTimeAdded);
                mTextStatus.setText(R.string.status_ok);
                mTextStatus.setTextColor(getResources().getColor(R.color.text_success));
            }
        }

        // Updated for every pass, accepted or not, so the next interval is measured from this one
        // and the 8-second timeout restarts.
        lastDetectedMagnetTime = timeDetected;
    }

    /**
     * Maps a speed in 1/256 m/s to an expected cadence from fixed km/h bands. The timer uses it as
     * the voice-mode cadence, the belt-only estimate and the centre of the band for measured
     * cadence. 768 is 10.8 km/h and gives 175; only 0 gives 0.
     */
    public static int getAvgCadence(int cmsSpeed)
    {
        double speed = cmsSpeed*3.6/256;

        if (speed == 0)
            return 0;
        if (speed < 4)
            return 95;
        if (speed < 5)
            return 100;
        if (speed < 6)
            return 105;
        if (speed < 7)
            return 125;
        if (speed < 8)
            return 150;
        if (speed < 9)
            return 165;
        if (speed <= 10)
            return 170;
        if (speed <= 13)
            return 175;
        if (speed <= 15)
            return 180;

        return 185;
    }

}
