/*
 * Runs a three-screen treadmill belt calibration from magnetometer readings. onCreateView shows
 * the intro screen and registers this fragment for magnetic-field events. The start button sets
 * currentStep to 2, and from then on onSensorChanged steps through subStep: a 5 s settle wait,
 * then a 10 s survey that finds the most frequent field magnitude and Z value and how far readings
 * stray from them, then pulse timing through addNewTime, isTimeToIgnore and isTimeConsistent. Ten
 * accepted gaps are averaged into referenceTime, and the first event of step 3 shows either the
 * result or an error, with a tone. The end button stores referenceTime / 360 in the "prefs"
 * preferences and closes the activity.
 */
package it.valnotro.treadmillrscservice.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.valnotro.treadmillrscservice.R;
import it.valnotro.treadmillrscservice.util.MetricUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TreadmillCalibrationFragment extends Fragment implements SensorEventListener {

    private LinearLayout mLayoutStep1;
    private LinearLayout mLayoutStep2;
    private LinearLayout mLayoutStep3;
    private LinearLayout mLayoutStep3Ok;
    private LinearLayout mLayoutStep3Error;
    private TextView mLabelBeltLength;
    private TextView mTextBeltLengthValue;
    private TextView mTextFinalMessageDetailError;
    private Button mButtonEndCalibration;
    private ProgressBar mProgressBar;
    /**
     * 1 is the intro screen, 2 is measuring and 3 is the result screen; onSensorChanged ignores
     * events while it is 1.
     */
    private int currentStep;
    /**
     * Phase inside currentStep. In step 2 it is 0 for the settle wait, 1 for the mode survey and 2
     * for pulse timing. In step 3 it is -1 when the error screen is pending, 0 when the result is
     * pending and 1 once a screen has been shown, so later events change nothing.
     */
    private int subStep;
    private SensorManager sensorManager;
    /**
     * Wall-clock ms of the last counted pulse, or -1 before the first pulse of a run;
     * isTimeConsistent may move it forward to split a long gap.
     */
    private long lastTime;
    /**
     * Start time in ms of the current phase, used for the 5 s, 10 s and 60 s limits.
     */
    private long lastStepTime;
    /**
     * Accepted gaps between pulses in ms; ten of them end the measurement.
     */
    private LinkedList<Long> times = new LinkedList<>();
    /**
     * Most frequent rounded magnitude and Z reading from the survey; pulse deviations are measured
     * from these.
     */
    private long magneticModeValue;
    private long magneticModeZValue;
    /**
     * Largest distance of any surveyed reading from its mode, used as the scale for the threshold
     * in isOn.
     */
    private long magneticMaxValue;
    private long magneticMaxZValue;
    private Map<Long, Integer> modeMap; //<Magnitude, Times>
    private Map<Long, Integer> modeZMap; //<Magnitude, Times>
    /**
     * Divisor of the spread in isOn. It starts at 4 and, together with deltaSensitivity, rises to
     * at most 6.2 when gaps look like missed pulses; a larger divisor lowers the threshold.
     */
    private long sensitivity;
    /**
     * True once the field has come back near its mode; a pulse is counted only on the change from
     * at rest to on.
     */
    private boolean waiting;
    private double deltaSensitivity;
    private DecimalFormatSymbols mDecimalFormatSymbols;
    private boolean metricSystem;
    /**
     * Mean of the ten accepted gaps in ms.
     */
    private double referenceTime;
    // One generator for every tone of the screen, released in onDetach: each one holds a native
    // audio player until it is released.
    private ToneGenerator mToneGenerator;
    /**
     * Gaps split by isTimeConsistent since the last reset; a fourth one resets the run.
     */
    short singularitiesHigh;

    public TreadmillCalibrationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_treadmill_calibration, container, false);

        mDecimalFormatSymbols = DecimalFormatSymbols.getInstance();
        // A fixed '.' separator makes the shown belt length use a dot whatever the device locale.
        mDecimalFormatSymbols.setDecimalSeparator('.');

        mLayoutStep1 = (LinearLayout) view.findViewById(R.id.layout_step1);
        mLayoutStep2 = (LinearLayout) view.findViewById(R.id.layout_step2);
        mLayoutStep3 = (LinearLayout) view.findViewById(R.id.layout_step3);
        mLayoutStep3Ok = (LinearLayout) view.findViewById(R.id.layout_step3_ok);
        mLayoutStep3Error = (LinearLayout) view.findViewById(R.id.layout_step3_error);
        mLabelBeltLength = (TextView) view.findViewById(R.id.label_beltLength);
        mTextBeltLengthValue = (TextView) view.findViewById(R.id.beltLengthValue);
        mTextFinalMessageDetailError = (TextView) view.findViewById(R.id.label_finalmessage2_error);
        mButtonEndCalibration = (Button) view.findViewById(R.id.button_endCalibration);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        SharedPreferences sharedPref = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        mLabelBeltLength.setVisibility(View.VISIBLE);
        mTextBeltLengthValue.setVisibility(View.VISIBLE);

        // A measuringSystem of 0 selects metric; any other value switches the texts to imperial.
        if (sharedPref.getInt("measuringSystem", 0) == 0) {
            metricSystem = true;
        }
        else {
            metricSystem = false;
            TextView initialMessage = (TextView) view.findViewById(R.id.label_initialmessage);
            initialMessage.setText(R.string.label_initialmessage_imperial);
            mLabelBeltLength.setText(R.string.label_beltLength_imperial);
        }

        currentStep = 1;
        subStep = 1;
        mLayoutStep1.setVisibility(View.VISIBLE);
        mLayoutStep2.setVisibility(View.GONE);
        mLayoutStep3.setVisibility(View.GONE);

        Button startCalibrationButton = (Button) view.findViewById(R.id.button_startCalibration);
        startCalibrationButton.setOnClickListener(mStartCalibrationButtonListener);
        Button restartCalibrationButton = (Button) view.findViewById(R.id.button_restartCalibration);
        restartCalibrationButton.setOnClickListener(mRestartCalibrationButtonListener);
        mButtonEndCalibration.setOnClickListener(mEndCalibrationButtonListener);

        // The scan only checks that some magnetic sensor exists, then registers the default one at
        // the fastest rate. Without one the intro screen still shows, but no event arrives, so
        // measuring stays in the settle wait.
        boolean found = false;
        sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = null;
        if (sensorManager != null) {
            sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        }
        if (sensorList != null) {
            for (Sensor sensor : sensorList) {
                if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    sensorManager.registerListener(this,
                            sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                            SensorManager.SENSOR_DELAY_FASTEST);
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.magneticSensorNotFound, Toast.LENGTH_SHORT).show();
                }
            });
        }

        return view;
    }

    private final View.OnClickListener mStartCalibrationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLayoutStep1.setVisibility(View.GONE);
            mLayoutStep2.setVisibility(View.VISIBLE);
            mLayoutStep3.setVisibility(View.GONE);
            mProgressBar.setProgress(0);
            //Track magnetic field
            Calendar calendar = Calendar.getInstance();
            // Start of the 5 s settle wait checked in onSensorChanged.
            lastStepTime = calendar.getTime().getTime();
            // subStep is set to 0 before currentStep becomes 2, so the first measuring event
            // enters the settle branch.
            subStep = 0;
            currentStep = 2;
        }
    };

    private final View.OnClickListener mEndCalibrationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Save belt length value
            SharedPreferences sharedPref = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Stores the unconverted referenceTime / 360 even when the screen showed inches; for
            // example, a mean gap of 1080 ms is saved as 3.0.
            editor.putFloat("beltLengthValue", (float)referenceTime / 360f);
            editor.apply();
            getActivity().finish();
        }
    };

    private final View.OnClickListener mRestartCalibrationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns to the intro screen. The surveyed modes and sensitivity are left as they
            // are, because the next survey sets them again.
            times.clear();
            singularitiesHigh = 0;
            currentStep = 1;
            subStep = 1;
            mLayoutStep1.setVisibility(View.VISIBLE);
            mLayoutStep2.setVisibility(View.GONE);
            mLayoutStep3.setVisibility(View.GONE);
        }
    };

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
            return;

        if (currentStep == 2) {

            Calendar calendar = Calendar.getInstance();
            long currentTime = calendar.getTime().getTime();

            // The magnitude of the three axes and the Z value are rounded to whole units so
            // readings can be counted as HashMap keys.
            long magnetometerReading = Math.round(Math.sqrt(Math.pow(event.values[0], 2) + Math.pow(event.values[1], 2) + Math.pow(event.values[2], 2)));
            long magnetometerZReading = Math.round(event.values[2]);

            if (subStep == 0) //Wait 5 seconds
            {
                if (currentTime - lastStepTime > 5000) { //Wait 5 seconds
                    mProgressBar.setProgress(10);
                    // The survey maps are made here, so each run starts with empty counts.
                    modeMap = new HashMap<>();
                    modeZMap = new HashMap<>();
                    lastStepTime = currentTime;
                    subStep = 1;
                }
            }
            else if (subStep == 1) //Find mode (10 seconds)
            {
                // Counts how often each rounded magnitude occurs; the Z map below is counted the
                // same way.
                if (modeMap.containsKey(magnetometerReading))
                {
                    modeMap.put(magnetometerReading, modeMap.get(magnetometerReading) + 1);
                }
                else
                {
                    modeMap.put(magnetometerReading, 1);
                }

                if (modeZMap.containsKey(magnetometerZReading))
                {
                    modeZMap.put(magnetometerZReading, modeZMap.get(magnetometerZReading) + 1);
                }
                else
                {
                    modeZMap.put(magnetometerZReading, 1);
                }

                if (currentTime - lastStepTime > 10000) { //Wait 10 seconds
                    // The sentinels bound the min/max scan. The mode is the key with the highest
                    // count; on a tie, the entry met first in HashMap order wins.
                    long max = -9999999;
                    long min = 9999999;
                    long modeValue = 0;
                    int modeTimes = 0;

                    for (Map.Entry<Long, Integer> entry : modeMap.entrySet())
                    {
                        if (entry.getKey() > max) {
                            max = entry.getKey();
                        }
                        if (entry.getKey() < min) {
                            min = entry.getKey();
                        }
                        if (entry.getValue() > modeTimes) {
                            modeValue = entry.getKey();
                            modeTimes = entry.getValue();
                        }
                    }

                    long maxZ = -9999999;
                    long minZ = 9999999;
                    long modeZValue = 0;
                    int modeZTimes = 0;

                    for (Map.Entry<Long, Integer> entry : modeZMap.entrySet())
                    {
                        if (entry.getKey() > maxZ) {
                            maxZ = entry.getKey();
                        }
                        if (entry.getKey() < minZ) {
                            minZ = entry.getKey();
                        }
                        if (entry.getValue() > modeZTimes) {
                            modeZValue = entry.getKey();
                            modeZTimes = entry.getValue();
                        }
                    }

                    magneticModeValue = modeValue;
                    magneticModeZValue = modeZValue;
                    // Spread from the mode: readings from 40 to 85 with a mode of 48 give max(8,
                    // 37) = 37.
                    magneticMaxValue = Math.max(Math.abs(min - modeValue), Math.abs(max - modeValue));
                    magneticMaxZValue = Math.max(Math.abs(minZ - modeZValue), Math.abs(maxZ - modeZValue));

                    modeMap.clear();
                    modeZMap.clear();

                    // A mode above 100, or a spread of at most 30 on both the magnitude and Z,
                    // ends with the error screen; subStep -1 tells step 3 to show it.
                    if (modeValue > 100) //Mode value too high
                    {
                        currentStep = 3;
                        mTextFinalMessageDetailError.setVisibility(View.VISIBLE);
                        mTextFinalMessageDetailError.setText(R.string.label_finalmessage2_1_error);
                        subStep = -1;
                    }
                    else if (magneticMaxValue <= 30 && magneticMaxZValue <= 30) //Field too stable
                    {
                        currentStep = 3;
                        mTextFinalMessageDetailError.setVisibility(View.VISIBLE);
                        mTextFinalMessageDetailError.setText(R.string.label_finalmessage2_2_error);
                        subStep = -1;
                    }
                    else
                    {
                        // Pulse timing starts at progress 30 with sensitivity 4, no gaps and
                        // lastTime -1. waiting is false, so the field must first come back near
                        // its mode before any pulse counts.
                        mProgressBar.setProgress(30);
                        sensitivity = 4;
                        deltaSensitivity = 0.0;
                        times.clear();
                        singularitiesHigh = 0;
                        waiting = false;
                        lastTime = -1;
                        subStep = 2;
                        lastStepTime = currentTime;
                    }
                }
            }
            else if (subStep == 2) //Collect 10 samples of belt rotation time (max 1 minute)
            {
                // The 60 s limit counts from the end of the survey, not from the last pulse, and
                // shows the same text as a field that is too stable.
                if (currentTime - lastStepTime > 60000) { //Wait 1 minute
                    //Timeout
                    currentStep = 3;
                    mTextFinalMessageDetailError.setVisibility(View.VISIBLE);
                    mTextFinalMessageDetailError.setText(R.string.label_finalmessage2_2_error);
                    subStep = -1;
                    return;
                }

                // The tenth gap is averaged on the event after it is added; for example, ten gaps
                // of 1080 ms give a referenceTime of 1080. subStep 0 makes step 3 show the result.
                if (times.size() == 10) {
                    //Complete
                    referenceTime = 0;
                    for (long t : times) {
                        referenceTime += t;
                    }
                    referenceTime /= 10;
                    currentStep = 3;
                    subStep = 0;
                    return;
                }

                // The on and off tests form a hysteresis: a reading counts as a pulse when it
                // leaves the mode by more than the isOn threshold after having come within 2 of
                // it, so one excursion lasting many samples is counted once.
                long delta = Math.abs(magnetometerReading - magneticModeValue);
                long deltaZ = Math.abs(magnetometerZReading - magneticModeZValue);
                if (waiting && isOn(delta, deltaZ)) {
                    waiting = false;
                    addNewTime();
                } else if (!waiting && isOff(delta, deltaZ)) {
                    waiting = true;
                }
            }
        }
        else if (currentStep == 3) //Final message
        {
            // Made once, on the first event of this step, which plays the tone of either screen
            if (mToneGenerator == null)
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            // Error path: shows the error layout without the end button, once.
            if (subStep == -1) {
                subStep = 1;
                mLayoutStep1.setVisibility(View.GONE);
                mLayoutStep2.setVisibility(View.GONE);
                mLayoutStep3.setVisibility(View.VISIBLE);
                mLayoutStep3Ok.setVisibility(View.GONE);
                mLayoutStep3Error.setVisibility(View.VISIBLE);
                mButtonEndCalibration.setVisibility(View.GONE);
                // The error tone is used for every error screen; the success path beeps instead.
                mToneGenerator.startTone(ToneGenerator.TONE_PROP_NACK);
            }

            // Result path: formats and checks the mean gap, once.
            if (subStep == 0) {
                subStep = 1;
                mLayoutStep1.setVisibility(View.GONE);
                mLayoutStep2.setVisibility(View.GONE);
                mLayoutStep3.setVisibility(View.VISIBLE);
                boolean ok = false;
                DecimalFormat df = null;

                if (metricSystem) {
                    df = new DecimalFormat("#0.00", mDecimalFormatSymbols);
                }
                else {
                    df = new DecimalFormat("#0.0", mDecimalFormatSymbols);
                }
                // Accepts a referenceTime / 360 between 1.8 and 4.2, that is a mean gap of 648 to
                // 1512 ms. The value is shown unconverted with two decimals, or passed through
                // MetricUtils.metersToInches and shown with one.
                if (referenceTime / 360 >= 1.8 && referenceTime / 360 <= 4.2) {
                    mTextBeltLengthValue.setText(df.format(metricSystem ? (referenceTime / 360) : MetricUtils.metersToInches(referenceTime / 360)));
                    ok = true;
                }
                else
                {
                    // Out of range hides the detail line, so only the rest of the error layout
                    // shows.
                    mTextFinalMessageDetailError.setVisibility(View.GONE);
                }
                if (ok) {
                    mLayoutStep3Ok.setVisibility(View.VISIBLE);
                    mLayoutStep3Error.setVisibility(View.GONE);
                    mButtonEndCalibration.setVisibility(View.VISIBLE);
                    mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
                }
                else
                {
                    mLayoutStep3Ok.setVisibility(View.GONE);
                    mLayoutStep3Error.setVisibility(View.VISIBLE);
                    mButtonEndCalibration.setVisibility(View.GONE);
                    mToneGenerator.startTone(ToneGenerator.TONE_PROP_NACK);
                }
            }

        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * The threshold is the survey spread divided by the current sensitivity. A spread of 40 at
     * sensitivity 4 needs a deviation above 10; at 4.32 it needs one above about 9.26. A crossing
     * by either the magnitude or Z is enough.
     */
    private boolean isOn(long delta, long deltaZ) {
        return delta > magneticMaxValue / (sensitivity + deltaSensitivity) ||
                deltaZ > magneticMaxZValue / (sensitivity + deltaSensitivity);
    }

    private boolean isOff(long delta, long deltaZ) {
        // Both readings must be within 2 of their modes for the field to count as back at rest.
        return delta < 3 && deltaZ < 3;
    }

    /**
     * Called on each counted pulse. The first pulse only sets lastTime. Each later pulse forms the
     * gap currentTime - lastTime, which is then dropped as noise, rejected with a full reset, or
     * stored. isTimeConsistent may move lastTime forward first, so the stored gap can be a half or
     * a third of the measured one.
     */
    private void addNewTime() {

        // Progress grows by 2 per pulse, including ignored and reset ones, on top of the 30 set
        // after the survey.
        mProgressBar.setProgress(mProgressBar.getProgress() + 2);

        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTime().getTime();
        if (lastTime == -1) {
            lastTime = currentTime;
            return;
        }

        // An ignored gap leaves lastTime unchanged, so the next pulse is measured from the earlier
        // one and the short gap is absorbed into it.
        if (isTimeToIgnore(currentTime - lastTime, times)) {
            return;
        }

        // An inconsistent gap discards every stored gap and the singularity count; the next pulse
        // starts a new run.
        if (!isTimeConsistent(currentTime - lastTime, times)) {
            //Reset
            lastTime = -1;
            times.clear();
            singularitiesHigh = 0;
            return;
        }

        // The gap is recomputed here because isTimeConsistent may have advanced lastTime.
        times.add(currentTime - lastTime);
        lastTime = currentTime;
    }

    /**
     * Compares the new gap with each stored gap in turn. A ratio from 0.91 to 1.10 passes. At the
     * first stored gap outside that range, the new gap is tested as twice or three times that gap,
     * meaning one or two pulses were missed. A match stops the scan; otherwise the gap is
     * rejected. An empty list always passes.
     */
    private boolean isTimeConsistent(long instantTime, LinkedList<Long> times) {
        boolean thirdSingularity = false;
        boolean halfSingularity = false;
        for (long time : times) {
            double ratio = (double) time / instantTime;
            if (ratio < 0.91 || ratio > 1.10) {
                double ratioH = time * 2.0 / instantTime;
                if (ratioH > 0.91 && ratioH < 1.10) {
                    //Probably one step missed
                    thirdSingularity = false;
                    halfSingularity = true;
                    break;
                }
                double ratioHH = time * 3.0 / instantTime;
                if (ratioHH > 0.91 && ratioHH < 1.10) {
                    //Probably two steps missed
                    thirdSingularity = true;
                    halfSingularity = false;
                    break;
                }
                return false;
            }
        }

        // With 1000 stored and a new gap of 3000, ratioHH is 1.0, so lastTime moves 2000 ms ahead
        // and addNewTime stores 1000. Each match raises sensitivity by a tenth of its distance to
        // 7.2, capped at 6.2: from 4.0 it becomes 4.32.
        if (thirdSingularity) { //Increase sensitivity
            if ((sensitivity + deltaSensitivity) < 6.2) {
                deltaSensitivity += (7.2 - (sensitivity + deltaSensitivity)) * 0.1;
                if ((sensitivity + deltaSensitivity) > 6.2) {
                    deltaSensitivity = 6.2 - sensitivity;
                }
            }
            // Counted for both kinds of split; the fourth since the last reset returns false, and
            // addNewTime then clears everything.
            singularitiesHigh++;
            if (singularitiesHigh > 3) { //More than 3 singularities: reset
                return false;
            }
            lastTime += instantTime * 2 / 3;
            return true;
        }

        if (halfSingularity) { //Increase sensitivity
            if ((sensitivity + deltaSensitivity) < 6.2) {
                deltaSensitivity += (7.2 - (sensitivity + deltaSensitivity)) * 0.1;
                if ((sensitivity + deltaSensitivity) > 6.2) {
                    deltaSensitivity = 6.2 - sensitivity;
                }
            }
            singularitiesHigh++;
            if (singularitiesHigh > 3) { //More than 3 singularities: reset
                return false;
            }
            // With 1000 stored and a new gap of 2000, ratioH is 1.0; lastTime moves 1000 ms ahead
            // and 1000 is stored.
            lastTime += instantTime / 2;
            return true;
        }

        return true;
    }

    /**
     * True when the new gap is under 70% of any stored gap. With 1000 stored, a gap of 690 is
     * ignored, while 700 goes on to isTimeConsistent.
     */
    private boolean isTimeToIgnore(long instantTime, LinkedList<Long> times) {
        for (long time : times) {
            if ((double) instantTime / time < 0.7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops sensor events and frees the tone generator's native player; the generator exists only
     * if step 3 was reached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        sensorManager.unregisterListener(this);
        if (mToneGenerator != null)
            mToneGenerator.release();
    }
}
