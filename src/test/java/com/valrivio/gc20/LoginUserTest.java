/*
 * Robolectric tests of the login flow end to end: the Login button, the request to a local
 * Oc20Server that holds alice:password1, and the dialog, toast and stored secret that follow.
 * Async tasks run on a PausedExecutorService, so no background work happens until finishTasks runs
 * it. This lets a test rotate the activity or change the field while a login is pending. setUp
 * points the preferences at the stub server and stores only the nickname, so each test starts in
 * the "type your password" state.
 */
package com.valrivio.gc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.Oc20Server;

@RunWith(RobolectricTestRunner.class)
public class LoginUserTest {

    private static final String WELCOME = "Welcome, alice! Type your password to log in.";

    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final PausedExecutorService executor = new PausedExecutorService();
    private Oc20Server server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new Oc20Server(0, "alice:password1");
        // Routes AsyncTask work onto the paused executor, which holds it until runAll. It is set
        // before any login can start.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        preferences.edit().putString("server", "localhost").putString("port", Integer.toString(server.port()))
                .putString("nickname", "alice").apply();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
        executor.shutdown();
    }

    /**
     * Idles the main looper to flush pending posts, runs every queued background task, then idles
     * again so their results reach the UI on the main thread.
     */
    private void finishTasks() {
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login(String password) {
        ((EditText) activity.findViewById(R.id.EditTextPass1)).setText(password);
        activity.findViewById(R.id.ButtonLogin).performClick();
        finishTasks();
    }

    private String info() {
        return ((TextView) activity.findViewById(R.id.TextViewUserInfo)).getText().toString();
    }

    /**
     * Checks the title before returning the message, so every failure test also confirms the
     * dialog is the login one.
     */
    private static String failure() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login failed", shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void loginStoresTheServersSecret() {
        login("password1");

        // The stub's secrets map holds what it handed out at login. Equality shows the app stored
        // the server's secret, not the typed password.
        assertNotNull(server.secrets.get("alice"));
        assertEquals(server.secrets.get("alice"), preferences.getString("password", ""));
        assertEquals("Logged in as alice", ShadowToast.getTextOfLatestToast());
        assertEquals("You are logged in as alice.", info());
    }

    @Test
    public void wrongPasswordRetriesWithTheFieldsTextOrCancels() {
        login("password2");
        assertEquals("Wrong nickname or password.", failure());
        // The cancel handling reaches the UI through the main looper, so the looper is idled
        // before the text is checked.
        press(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WELCOME, info());
        assertEquals("", ((EditText) activity.findViewById(R.id.EditTextPass1)).getText().toString());

        login("password2");
        ((EditText) activity.findViewById(R.id.EditTextPass1)).setText("password1");
        press(DialogInterface.BUTTON_POSITIVE);
        finishTasks();
        assertEquals(server.secrets.get("alice"), preferences.getString("password", ""));
        assertEquals("You are logged in as alice.", info());
    }

    @Test
    public void loginFinishingAfterRotationStillStoresTheSecret() {
        ((EditText) activity.findViewById(R.id.EditTextPass1)).setText("password1");
        activity.findViewById(R.id.ButtonLogin).performClick();
        // recreate replaces the activity and its fragment while the login task is still queued.
        // The stored secret afterwards shows the result is still written to the preferences.
        controller.recreate();

        finishTasks();

        assertEquals(server.secrets.get("alice"), preferences.getString("password", ""));
    }

    @Test
    public void noNetworkSaysSoBeforeAnyRequest() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the server stopped, the failure message can only come from a
        // connectivity check made before any request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();

        login("password1");

        assertEquals("No network connection.", failure());
    }

    @Test
    public void folderTheServerDoesNotServeGivesHttpError() {
        // The stub answers 404 to any path it does not match. The dialog shows the error name and
        // the status on two lines.
        preferences.edit().putString("server", "localhost/missing?").apply();

        login("password1");

        assertEquals("HTTP_ERROR\n404", failure());
    }

    @Test
    public void ghostJsonCountsResultCodesFromOneAndRejectsOtherText() {
        // 5 gives INSERTED, the fifth code, because the server counts from one. 0 and non-JSON
        // text both map to JSON_FAILED.
        HttpRequest.Result result = GhostJson.jsonToResult("{\"phpRet\":5,\"phpCon\":\"\",\"phpSql\":\"\",\"data\":\"7\"}");
        assertEquals(HttpRequest.ResultCode.INSERTED, result.phpRet);
        assertEquals("7", result.data);
        assertEquals(HttpRequest.ResultCode.OK, GhostJson.jsonToResult("{\"phpRet\":1}").phpRet);
        assertEquals(HttpRequest.ResultCode.JSON_FAILED, GhostJson.jsonToResult("{\"phpRet\":0}").phpRet);
        assertEquals(HttpRequest.ResultCode.JSON_FAILED, GhostJson.jsonToResult("<html>404</html>").phpRet);
    }
}
