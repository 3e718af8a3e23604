/*
 * Robolectric tests that drive HttpRequest.request against a local Oc20Server or a closed port.
 * The request helper writes server and port into the default shared preferences before each call,
 * because HttpRequest takes its target from there. The callback stores the error and output in
 * fields. The asserts read those fields right after request returns, so the tests rely on the
 * callback having run by then.
 */
package com.valrivio.gc20;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Oc20Server;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpRequest.Error error;
    private String output;

    /**
     * This overwrites the shared preferences on every call, so each request goes to the port given
     * here.
     */
    private void request(int port, HttpRequest.Mode mode, String parameters) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server", "localhost").putString("port", Integer.toString(port)).apply();
        HttpRequest.request(context, (m, e, o) -> {
            error = e;
            output = o;
        }, mode, parameters);
    }

    private HttpRequest.Result answer(Oc20Server server, HttpRequest.Mode mode, String parameters) {
        request(server.port(), mode, parameters);
        assertEquals(HttpRequest.Error.OK, error);
        return GhostJson.jsonToResult(output);
    }

    @Test
    public void uploadedBodyComesBackByIdAndGroupCheckKnowsUsers() throws Exception {
        Oc20Server server = new Oc20Server(0, "alice:password1");
        try {
            // The body holds escaped quotes, so the round trip shows that quotes and backslashes
            // survive the server's escaping and GhostJson's parsing.
            String body = "{\"ghost\":\"a \\\"b\\\"\"}";
            HttpRequest.Result uploaded = answer(server, HttpRequest.Mode.UPLOAD, body);
            assertEquals(HttpRequest.ResultCode.INSERTED, uploaded.phpRet);

            // The id that upload returned in data is the parameter for download and archive. Id 99
            // was never uploaded.
            HttpRequest.Result downloaded = answer(server, HttpRequest.Mode.DOWNLOAD, uploaded.data);
            assertEquals(HttpRequest.ResultCode.OK, downloaded.phpRet);
            assertEquals(body, downloaded.data);
            assertEquals(body, answer(server, HttpRequest.Mode.ARCHIVE, uploaded.data).data);
            assertEquals(HttpRequest.ResultCode.NOTFOUND, answer(server, HttpRequest.Mode.DOWNLOAD, "99").phpRet);

            assertEquals(HttpRequest.ResultCode.OK, answer(server, HttpRequest.Mode.CHECKGROUP, "alice").phpRet);
            assertEquals(HttpRequest.ResultCode.NOTFOUND, answer(server, HttpRequest.Mode.CHECKGROUP, "bob").phpRet);
        } finally {
            server.stop();
        }
    }

    @Test
    public void portNothingListensOnGivesIoException() throws Exception {
        int port;
        // Binding port 0 and then closing the socket yields a port that was just free, so nothing
        // listens there when the request runs.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        request(port, HttpRequest.Mode.CHECKGROUP, "alice");

        assertEquals(HttpRequest.Error.IO_EXCEPTION, error);
    }
}
