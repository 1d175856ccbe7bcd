/*
 * Edits the treadmill settings kept in the "prefs" SharedPreferences: measuring system, control
 * mode (voice or magnetic), belt length and orientation. onCreateView loads the saved values into
 * the radio groups and the seek bar before it attaches their listeners, so restoring them does not
 * trigger the change handlers. The system listener and the seek-bar listener share metricSystem
 * and beltLengthValue. Both redraw the belt-length text, in meters with two decimals or in inches
 * with one. Saving writes the controls back and finishes the activity. Resetting asks for
 * confirmation first, then keeps only the measuring system, removes the other keys and finishes.
 */
package it.valnotro.treadmillrscservice.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import it.valnotro.treadmillrscservice.R;
import it.valnotro.treadmillrscservice.util.MetricUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class SettingsFragment extends Fragment {
	
	private RadioGroup mRadioSystemGroup;
	private RadioGroup mRadioControlGroup;
	private LinearLayout mMagneticSettingsLayout;
	private RadioGroup mRadioOrientationGroup;
	private TextView mLabelBeltLength;
	private TextView mTextBeltLengthValue;
    /**
     * Belt length, always held in meters whatever system is shown. The seek bar sets it as
     * progress / 100 + 1.8.
     */
    private float beltLengthValue;
    /**
     * Chooses the display unit and precision for the belt length. It is set on load and by the
     * system radio group.
     */
    private boolean metricSystem;
    /**
     * Set up in onCreateView with '.' as the decimal separator, so the length prints as e.g.
     * "3.00" in any locale.
     */
    private DecimalFormatSymbols mDecimalFormatSymbols;
    
	private final OnCheckedChangeListener radioSystemCheckedListener = new OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup group, int checkedId) {
      	// Switching the system only changes how beltLengthValue is shown; the stored meters value
      	// is left as it is.
      	if (checkedId==R.id.radioButton_metricSystem) {
          	metricSystem = true;
    		mLabelBeltLength.setText(R.string.label_beltLength);
      	} else {
          	metricSystem = false;
    		mLabelBeltLength.setText(R.string.label_beltLength_imperial);
      	}
      	
        // Metric shows two decimals of meters, e.g. 3.0 becomes "3.00"; imperial converts to
        // inches and shows one decimal.
        DecimalFormat df = metricSystem ? new DecimalFormat("#0.00",mDecimalFormatSymbols) : new DecimalFormat("#0.0",mDecimalFormatSymbols);
        mTextBeltLengthValue.setText(df.format(metricSystem?beltLengthValue:MetricUtils.metersToInches(beltLengthValue)));
      }
    };

	private final OnCheckedChangeListener radioControlCheckedListener = new OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup group, int checkedId) {
    	  // The save handler uses this layout's visibility to decide whether belt length and
    	  // orientation get written.
    	  if (checkedId==R.id.radioButton_magnetic) {
    		  mMagneticSettingsLayout.setVisibility(View.VISIBLE);
    	  } else {
    		  mMagneticSettingsLayout.setVisibility(View.GONE);
    	  }
      }
    };
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rsc_settings, container, false);
        mDecimalFormatSymbols = DecimalFormatSymbols.getInstance();
        mDecimalFormatSymbols.setDecimalSeparator('.');

        // Elements for saving values
    	mRadioSystemGroup = (RadioGroup) view.findViewById(R.id.radioSystem);
    	mRadioControlGroup = (RadioGroup) view.findViewById(R.id.radioControl);
    	mMagneticSettingsLayout = (LinearLayout) view.findViewById(R.id.layout_magnetic_settings);
    	mLabelBeltLength = (TextView)view.findViewById(R.id.label_beltLength);
    	mTextBeltLengthValue = (TextView)view.findViewById(R.id.label_beltLengthValue);
    	mRadioOrientationGroup = (RadioGroup) view.findViewById(R.id.radioOrientation);
		SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekBar_beltLength);

    	Button saveAndExitButton = ((Button) view.findViewById(R.id.button_saveAndExit));
    	saveAndExitButton.setOnClickListener(mSaveAndExitButtonListener);
    	Button resetAndExitButton = ((Button) view.findViewById(R.id.button_resetAndExit));
    	resetAndExitButton.setOnClickListener(mResetAndExitButtonListener);
    	
        // Load saved values
        SharedPreferences sharedPref = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Defaults when a key is missing: 0 is metric, false is magnetic control, 3 m of belt, and
        // -1 is no orientation.
        int measuringSystemValue = sharedPref.getInt("measuringSystem", 0);
        boolean voiceControlledValue = sharedPref.getBoolean("voiceControlled", false);
        beltLengthValue = sharedPref.getFloat("beltLengthValue", 3f);
        int orientationValue = sharedPref.getInt("orientationValue", -1);

        // Only 0 counts as metric; any other stored value selects imperial.
        if (measuringSystemValue==0) {
    		((RadioButton)view.findViewById(R.id.radioButton_metricSystem)).setChecked(true);
    		metricSystem = true;
        } else {
    		((RadioButton)view.findViewById(R.id.radioButton_imperialSystem)).setChecked(true);
    		// Only the imperial branch changes the label; the metric branch leaves the text from
    		// the layout.
    		mLabelBeltLength.setText(R.string.label_beltLength_imperial);
          	metricSystem = false;
        }
        mRadioSystemGroup.setOnCheckedChangeListener(radioSystemCheckedListener);
        
        if (voiceControlledValue) {
    		((RadioButton)view.findViewById(R.id.radioButton_voice)).setChecked(true);
    		// Hidden here by hand because radioControlCheckedListener is attached only afterwards
    		// and does not run for this setChecked.
    		mMagneticSettingsLayout.setVisibility(View.GONE);
        } else {
    		((RadioButton)view.findViewById(R.id.radioButton_magnetic)).setChecked(true);
        }
        mRadioControlGroup.setOnCheckedChangeListener(radioControlCheckedListener);
        
        // A negative value leaves no orientation checked. Otherwise the stored number is used
        // directly as the child index within the orientation group.
        if (orientationValue>=0)
        	((RadioButton) mRadioOrientationGroup.getChildAt(orientationValue)).setChecked(true);
        
        // Same formatting as the two listeners, applied once to the loaded value.
        DecimalFormat df = metricSystem ? new DecimalFormat("#0.00",mDecimalFormatSymbols) : new DecimalFormat("#0.0",mDecimalFormatSymbols);
        mTextBeltLengthValue.setText(df.format(metricSystem?beltLengthValue:MetricUtils.metersToInches(beltLengthValue)));
        // Inverse of the progress-to-length mapping in the seek bar listener
        seekBar.setProgress(Math.round(beltLengthValue*100)-180);
        // Attached after setProgress so the initial position does not re-derive beltLengthValue.
        // For example, 3.0 m gives progress 120, and the listener would map that back to 1.20 +
        // 1.8 = 3.0 m.
        seekBar.setOnSeekBarChangeListener(mSeekBarBeltLengthChangeListener);
        
        return view;
    }

    private final OnClickListener mSaveAndExitButtonListener = new OnClickListener() {
        public void onClick(View v) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            int checkedRadio = 0;

            checkedRadio = mRadioSystemGroup.getCheckedRadioButtonId();
            // -1 means no button is checked. Removing the key makes the next load fall back to its
            // default.
            if (checkedRadio==-1)
            	editor.remove("measuringSystem");
            else
            	editor.putInt("measuringSystem",(checkedRadio==R.id.radioButton_imperialSystem)?1:0);
            
            checkedRadio = mRadioControlGroup.getCheckedRadioButtonId();
            if (checkedRadio==-1)
            	editor.remove("voiceControlled");
            else
            	editor.putBoolean("voiceControlled",(checkedRadio==R.id.radioButton_voice));
            
            // Visible only when magnetic control is chosen. Under voice control, the previously
            // stored belt length and orientation stay as they are.
            if (mMagneticSettingsLayout.getVisibility() == View.VISIBLE) {
            	editor.putFloat("beltLengthValue", beltLengthValue);

                checkedRadio = mRadioOrientationGroup.getCheckedRadioButtonId();
                if (checkedRadio==-1) {
                	editor.remove("orientationValue");
                }
                else
                {
                	// Orientation buttons are saved as 1, 3, 5 or 7. Any checked button other than
                	// orientation2 to orientation4 gives 1. onCreateView reads these numbers back
                	// as child indices.
                	int orientationValue = 0;
                	if (checkedRadio==R.id.orientation2)
                		orientationValue = 3;
                	else if (checkedRadio==R.id.orientation3)
                		orientationValue = 5;
                	else if (checkedRadio==R.id.orientation4)
                		orientationValue = 7;
                	else
                		orientationValue = 1;

                	editor.putInt("orientationValue", orientationValue);
                }
            }
            
            // apply commits to memory at once and writes to disk in the background, so finishing
            // right after does not wait for the write.
            editor.apply();
            
    		getActivity().finish();
        }
    };

    /**
     * Asks for confirmation in a dialog; only the positive button runs resetAndExit.
     */
    private final OnClickListener mResetAndExitButtonListener = new OnClickListener() {
        public void onClick(View v) {
        	
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        
	        builder.setTitle(R.string.confirmMessageTitle);
	        builder.setMessage(R.string.confirmMessageResetBody);
	
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int id) {
	        	 resetAndExit();
	         }
	      });
	      // Cancel has an empty handler, so the dialog just closes and nothing changes.
	      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int id) {
	         }
	      });
	
	      AlertDialog alert = builder.create();
	      alert.show();
        }
    };

    /**
     * Keeps the currently checked measuring system and removes the other keys. The next load then
     * shows magnetic control, 3 m of belt and no orientation.
     */
    private void resetAndExit() {

        SharedPreferences sharedPref = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        int checkedRadio = 0;

        checkedRadio = mRadioSystemGroup.getCheckedRadioButtonId();
        if (checkedRadio==-1)
        	editor.remove("measuringSystem");
        else
        	editor.putInt("measuringSystem",(checkedRadio==R.id.radioButton_imperialSystem)?1:0);
        
    	editor.remove("voiceControlled");
    	editor.remove("beltLengthValue");
    	editor.remove("orientationValue");
        
        editor.apply();
        
		getActivity().finish();
    }

    private final OnSeekBarChangeListener mSeekBarBeltLengthChangeListener = new OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean progressChanged) {
            // Reads the bar's progress, which matches the progress argument. Progress 0 gives 1.8
            // m and progress 120 gives 3.0 m.
            beltLengthValue = ((float)seekBar.getProgress() / 100 + 1.8f);
            DecimalFormat df = metricSystem ? new DecimalFormat("#0.00",mDecimalFormatSymbols) : new DecimalFormat("#0.0",mDecimalFormatSymbols);
            mTextBeltLengthValue.setText(df.format(metricSystem?beltLengthValue:MetricUtils.metersToInches(beltLengthValue)));
        }
        // Touch tracking needs no handling; onProgressChanged already updates the value on every
        // move.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        
    };
}
