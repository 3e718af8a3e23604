/*
 * Builds and runs one blocking HTTPS call to a server whose host, port and timeout are read from
 * the default shared preferences, and hands the outcome to a caller-supplied callback instead of
 * returning it. The mode picks the script path and the verb. DOWNLOAD and CHECKGROUP append the
 * parameters to a GET query string, while the other modes POST the parameters as a JSON body.
 * Success, a non-200 status and each of the three caught exception types end in an onFinish call
 * on the calling thread before request returns, so a caller can read what its callback stored
 * right after the call.
 */
package com.valrivio.gc20;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpRequest {

    /**
     * The meaning of the output string depends on the error: it is the response body on OK, the
     * status code as text on HTTP_ERROR, and the exception's text for the other errors.
     */
    public interface HttpRequestResponse {

        void onFinish(Mode mode, Error error, String output);
    }


    /**
     * Fields start as OK and empty strings, so a Result that was never filled still converts to
     * text without nulls.
     */
    public static class Result {

        ResultCode phpRet = ResultCode.OK;
        String phpCon = "";
        String phpSql = "";
        String data = "";


        @Override
        public String toString() {

            // The data field is left out, giving for example "SQLERROR|<sql>|<con>" for error
            // messages.
            return phpRet.toString() + "|" + phpSql + "|" + phpCon;
        }
    }


    public enum Mode {

        GETKEY,
        UPLOAD,
        DOWNLOAD,
        ARCHIVE,
        LOGIN,
        CHECKGROUP
    }


    public enum Error {

        OK,
        URL_EXCEPTION,
        PROTO_EXCEPTION,
        IO_EXCEPTION,
        HTTP_ERROR
    }


    /**
     * The trailing numbers count positions from one (INSERTED is the fifth), while ordinal()
     * counts from zero.
     */
    public enum ResultCode {

        OK,
        SQLERROR,
        BASE64,
        JSON_FAILED,
        INSERTED,           // 5
        NOTBEST,
        NOTFOUND,
        NO_INPUT,
        MISSING,
        INVALID,            // 10
        USEREXIST,
        LOGINFAILED,
        AUTHORIZATION,
        VERSION,
        MAILEXIST,          // 15
        INSERT_RACE,
        GHOST_VERSION,
        UNKNOWN,
        REWINDED,
        NOUPLOAD,           // 20
        INSERT_DATA,
        GHOST_EXISTS,
        GHOST_TIMESTAMP
    }


    public static void request(Context context, HttpRequestResponse listener, Mode mode, String parameters) {

        String httpUrl;
        HttpURLConnection connection = null;

        // get stored settings
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String hostName = preferences.getString("server", "unknown");
        // Port and timeout are stored as strings. A non-numeric value throws NumberFormatException
        // here, before the try, so no onFinish call happens. The port default "0000" parses to 0.
        int port = Integer.parseInt(preferences.getString("port", "0000"));
        int urlTimeout = Integer.parseInt(preferences.getString("timeout", "5000"));

        // probably hostname entered will not contain a path, so initialize it with an empty string
        String hostFolder = "";
        // A server value such as "srv/app" is split at the first slash into host "srv" and folder
        // "/app". The folder then goes between the port and the fixed "/oc20m/" path.
        int folderBegin = hostName.indexOf("/");
        if (folderBegin >= 0) {
            hostFolder = hostName.substring(folderBegin);
            hostName = hostName.substring(0, folderBegin);
        }

        // initialize url
        httpUrl = "";

        // compose HTTP request based on desired operation
        switch (mode) {

            case DOWNLOAD:
                // The id is appended as it is, without URL encoding.
                httpUrl = "https://"+hostName+":"+port+hostFolder+"/oc20m/get.php?id="+parameters;
                break;
            case ARCHIVE:
                httpUrl = "https://"+hostName+":"+port+hostFolder+"/oc20m/getarchive.php?id="+parameters;
                break;
            case GETKEY:
                // For the POST modes the parameters are the request body rather than part of the
                // URL; GETKEY callers may pass an empty body.
                httpUrl = "https://"+hostName+":"+port+hostFolder+"/oc20m/time.php";
                break;
            case UPLOAD:
                httpUrl = "https://"+hostName+":"+port+hostFolder+"/oc20m/upload.php";
                break;
            case LOGIN:
                httpUrl = "https://"+hostName+":"+port+hostFolder+"/oc20m/login.php";
                break;
            case CHECKGROUP:
                httpUrl = "https://"+hostName+":"+port+hostFolder+"/oc20m/checkgroup.php?nick="+parameters;
                break;
        }

        try {

            // first open connection to the server
            connection = (HttpURLConnection) new URL(httpUrl).openConnection();

            // set timeouts using persistent settings
            connection.setConnectTimeout(urlTimeout);
            // The same preference value, in milliseconds, bounds both connecting and each read
            // wait. The default 5000 gives 5 seconds.
            connection.setReadTimeout(urlTimeout);

            // downloads and group checks do not need to stream JSON
            if (mode == Mode.DOWNLOAD || mode == Mode.CHECKGROUP) {

                // perform a get
                connection.setRequestMethod("GET");

                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setUseCaches(false);

                // connect to server
                connection.connect();

            } // everything else will use JSON
            else {

                // open this connection as a POST
                connection.setRequestMethod("POST");

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // data exchanges as JSON in UTF8 encoding
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json; charset=UTF-8");

                // parameters hold the JSON to write to server
                connection.setFixedLengthStreamingMode(parameters.getBytes().length);

                // connect to server
                connection.connect();

                // write JSON data
                PrintWriter output = new PrintWriter(connection.getOutputStream());
                output.print(parameters);
                output.flush();
                // close completes the fixed-length body before the response code is read.
                output.close();
            }

            // check if connection was successful
            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, is reported as HTTP_ERROR with
            // the number as text, for example "404".
            if (responseCode != HttpURLConnection.HTTP_OK) {

                listener.onFinish(mode, Error.HTTP_ERROR, Integer.toString(responseCode));
                // finale
                return;
            }

            // read server's response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine strips line terminators, so a multi-line response arrives joined into one
            // line.
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }

            listener.onFinish(mode, Error.OK, response.toString());

        } catch (MalformedURLException e) {

            listener.onFinish(mode, Error.URL_EXCEPTION, e.toString());

        } catch (ProtocolException e) {

            listener.onFinish(mode, Error.PROTO_EXCEPTION, e.toString());

        } catch (IOException e) {

            // MalformedURLException and ProtocolException are subclasses of IOException, so they
            // must be caught before this one to be reported separately.
            listener.onFinish(mode, Error.IO_EXCEPTION, e.toString());

        } finally {

            if (connection != null) {

                // This runs on every path, including the early return after a non-200 status.
                connection.disconnect();
            }
        }
    }

    /**
     * A true result only means some network is connected, not that the server is reachable.
     */
    public static boolean checkInternetConnection(Context context) {

        // get Connectivity Manager
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        // check for network availability
        return networkInfo != null && networkInfo.isConnected();
    }
}
