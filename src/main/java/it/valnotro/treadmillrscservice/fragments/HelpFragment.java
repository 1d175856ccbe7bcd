/*
 * Shows the help screen by inflating its layout without attaching it to the container; the
 * framework adds the returned view, and the fragment keeps no state.
 */
package it.valnotro.treadmillrscservice.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.valnotro.treadmillrscservice.R;

public class HelpFragment extends Fragment {

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rsc_help, container, false);
        return view;
    }
}
