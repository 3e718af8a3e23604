/*
 * The activity keeps no state of its own. The fragment sits in android.R.id.content and is looked
 * up there again, by that container id, when the callback needs it.
 */
package com.valrivio.gc20;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: hosts LoginFragment and refreshes it whenever it reports a finished login or
 * logout.
 */
public class MainActivity extends AppCompatActivity implements LoginFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // a recreated activity gets its fragment back from the fragment manager
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, LoginFragment.newInstance())
                    .commit();
        }
    }

    /**
     * retcode is not read, so the refresh runs the same after success or failure. The cast assumes
     * that whatever occupies android.R.id.content is a LoginFragment.
     */
    @Override
    public void onLoginFragmentInteraction(int retcode) {

        // show the state that the login or logout left in the preferences
        ((LoginFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).setElements();
    }
}
