package it.valnotro.treadmillrscservice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts one of the menu's screens, named by the Intent; each of them finishes this activity when
 * it is done.
 */
public class ScreenPage extends Activity {

    /**
     * The fully qualified class name of the fragment to show. Fragment.instantiate builds it
     * through its public no-argument constructor.
     */
    public static final String EXTRA_FRAGMENT = "fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is the menu item's own title, passed along by ServicePage.
        setTitle(getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE));
        // After a re-creation the fragment manager restores the screen itself.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(android.R.id.content,
                    Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT))).commit();
    }
}
