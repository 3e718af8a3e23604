/*
 * Robolectric tests of how LoginFragment lays itself out from the stored nickname and password.
 * Each test writes the default shared preferences first and only then starts MainActivity, because
 * the fragment reads them while the activity is set up. The three states covered are both values
 * stored, nickname only, and no nickname. The info helper reads the user info text that every test
 * checks.
 */
package com.valrivio.gc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private MainActivity start() {
        // setup() runs the activity through create, start and resume, so the fragment has already
        // drawn its state when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String info(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.TextViewUserInfo)).getText().toString();
    }

    @Test
    public void storedPasswordShowsLoggedInWithOnlyLogout() {
        preferences.edit().putString("nickname", "alice").putString("password", "s3cret").apply();
        MainActivity activity = start();

        assertEquals("You are logged in as alice.", info(activity));
        assertTrue(activity.findViewById(R.id.ButtonLogout).isEnabled());
        assertFalse(activity.findViewById(R.id.ButtonLogin).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.EditTextPass1).getVisibility());
    }

    @Test
    public void nicknameWithoutPasswordEnablesLoginFromFifthCharacter() {
        preferences.edit().putString("nickname", "alice").apply();
        MainActivity activity = start();
        EditText password = activity.findViewById(R.id.EditTextPass1);
        View login = activity.findViewById(R.id.ButtonLogin);

        assertEquals("Welcome, alice! Type your password to log in.", info(activity));
        assertEquals(View.VISIBLE, password.getVisibility());
        assertFalse(activity.findViewById(R.id.ButtonLogout).isEnabled());
        // Login enables only from the fifth character: 4 characters leave it disabled and 5 enable
        // it. The enabled state therefore follows each text change without any other call.
        password.setText("1234");
        assertFalse(login.isEnabled());
        password.setText("12345");
        assertTrue(login.isEnabled());
    }

    @Test
    public void noNicknameShowsOnlyTheInfo() {
        MainActivity activity = start();

        // The text is compared with the string resource rather than a literal, so the test follows
        // whatever the resource says.
        assertEquals(activity.getString(R.string.text_login_nonick), info(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.EditTextPass1).getVisibility());
        assertFalse(activity.findViewById(R.id.ButtonLogin).isEnabled());
        assertFalse(activity.findViewById(R.id.ButtonLogout).isEnabled());
    }

    @Test
    public void logoutClearsPasswordAndShowsWelcome() {
        preferences.edit().putString("nickname", "alice").putString("password", "s3cret").apply();
        MainActivity activity = start();

        activity.findViewById(R.id.ButtonLogout).performClick();

        // Logout leaves the password as an empty string rather than removing it. A missing key
        // would give null here, so this assert tells the two apart.
        assertEquals("", preferences.getString("password", null));
        assertEquals("Welcome, alice! Type your password to log in.", info(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.EditTextPass1).getVisibility());
    }
}
