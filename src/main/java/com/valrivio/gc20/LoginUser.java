/*
 * Logs the saved nickname in with a password typed by the user, as a background task that shows a
 * progress dialog the user can't dismiss. The worker asks the server for a token and an RSA public
 * key (GETKEY) and encrypts the nickname and password with that key. It then builds a body from
 * the token and both ciphertexts and sends it as LOGIN; on success it stores the returned secret
 * under the "password" preference. HttpRequest calls onFinish synchronously, so mHttpRetcode and
 * mHttpResult hold each reply as soon as request returns. Failures set mError, and setResult on
 * the UI thread either shows a success toast or offers retry and cancel, passing the outcome to
 * the caller's listener.
 */
package com.valrivio.gc20;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class LoginUser extends AsyncTask<Void, Void, String> implements HttpRequest.HttpRequestResponse {

    /**
     * Called after a successful login with OK, with RETRY when the user taps retry, or with the
     * failing Error when the user cancels.
     */
    public interface LoginUserResponse {

        void onFinish(Error error);
    }

    public enum Error {
        OK,
        RETRY,            // user asked to retry
        NO_CONNECTION,
        LOGINFAILED,
        WRONG_VERSION,
        BUILD_FAILED,
        HTTP_ERROR,
        RESULT_ERROR
    }

    // response from HTTP request
    private HttpRequest.Error mHttpRetcode;
    /**
     * Together with mHttpRetcode, this is filled by onFinish during each request call; the LOGIN
     * reply overwrites the GETKEY reply.
     */
    private String mHttpResult;

    // input values
    private final Context mContext;
    private final String mPassword;
    private final LoginUserResponse mListener;

    // to provide feedback to user
    private ProgressDialog mDialog;
    /**
     * setResult picks between the success toast and the failure dialog by this value.
     */
    private Error mError = Error.OK;

    public LoginUser(Context context, String password, LoginUserResponse listener) {

        mContext = context;
        mPassword = password;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {

        // create new progress dialog
        mDialog = new ProgressDialog(mContext);
        // The dialog can't be cancelled, so it stays up while the network calls run until
        // setResult dismisses it.
        mDialog.setCancelable(false);
        mDialog.setMessage(mContext.getString(R.string.progress_login));
        mDialog.show();
    }

    @Override
    protected String doInBackground(Void... v) {

        // check Internet connection
        if (!HttpRequest.checkInternetConnection(mContext)) {

            // The empty return is fine because setResult shows a fixed message for NO_CONNECTION.
            mError = Error.NO_CONNECTION;
            // finale
            return "";
        }

        // read nickname from SharedPreferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String nickName = preferences.getString("nickname", "");

        // request public key to server
        HttpRequest.request(mContext, this, HttpRequest.Mode.GETKEY, "");

        // check if HTTP operation failed
        if (mHttpRetcode != HttpRequest.Error.OK) {

            // mHttpResult now holds the status code text or the exception text, which the failure
            // dialog shows.
            mError = Error.HTTP_ERROR;
            // finale
            return mHttpResult;
        }

        // received json string to result object
        HttpRequest.Result result = GhostJson.jsonToResult(mHttpResult);
        // The server reported a failure for the key request. Its toString supplies the code and
        // the SQL and connection parts for the dialog.
        if (result.phpRet != HttpRequest.ResultCode.OK) {
            mError = Error.RESULT_ERROR;
            // finale
            return result.toString();
        }

        // we need to split response data, containing [0:authToken][1:publicKey]
        String[] authPubKey = result.data.split("\\|");

        // encrypt nickname with public key
        String encryNickName = null;
        try {
            // authPubKey[1] exists only if data contains a '|'. Otherwise the indexing throws
            // inside this try and ends as BUILD_FAILED.
            encryNickName = encryptRSAToString(nickName, authPubKey[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // encryptRSAToString never returns null, so null here means it threw; printStackTrace only
        // logs the exception.
        if (encryNickName == null) {
            mError = Error.BUILD_FAILED;
            // finale
            return "";
        }

        // encrypt password with public key
        String encryPassword = null;
        try {
            encryPassword = encryptRSAToString(mPassword, authPubKey[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (encryPassword == null) {
            mError = Error.BUILD_FAILED;
            // finale
            return "";
        }

        // register object to JSON
        String dataJson = GhostJson.registerToJson(authPubKey[0], encryNickName, encryPassword, "");
        if (dataJson == null) {
            mError = Error.BUILD_FAILED;
            // finale
            return "";
        }

        // invoke HTTP transport
        HttpRequest.request(mContext, this, HttpRequest.Mode.LOGIN, dataJson);

        // check if HTTP operation failed
        if (mHttpRetcode != HttpRequest.Error.OK) {
            mError = Error.HTTP_ERROR;
            // finale
            return mHttpResult;
        }

        // received json string to result object
        result = GhostJson.jsonToResult(mHttpResult);

        // check server result
        switch (result.phpRet) {

            case OK:
                String[] userPass = result.data.split("\\|");
                // store password in local settings
                preferences.edit().putString("password", userPass[0]).apply();

                // should contain secret password we
                // store on local preferences
                return mContext.getString(R.string.toast_login_ok).replace("user", nickName);

            // LOGINFAILED and VERSION get fixed localized messages in setResult, so no detail text
            // is returned.
            case LOGINFAILED:
                mError = Error.LOGINFAILED;
                // finale
                return "";

            case VERSION:
                mError = Error.WRONG_VERSION;
                // finale
                return "";

            // Any other code shows its name followed by result.toString() in the dialog.
            default:
                mError = Error.RESULT_ERROR;
                // finale
                return result.toString();
        }
    }

    @Override
    protected void onPostExecute(String str) {

        setResult(str);
    }

    @Override
    protected void onCancelled(String str) {

        // A cancelled task takes the same path: the dialog is dismissed and whatever mError holds
        // is reported.
        setResult(str);
    }

    @Override
    public void onFinish(HttpRequest.Mode mode, HttpRequest.Error retcode, String result) {

        // this function is invoked by the
        // http transport, save values locally
        mHttpRetcode = retcode;
        // This runs on the worker thread inside request, before request returns, which lets
        // doInBackground read these fields on its next line.
        mHttpResult = result;
    }

    private void setResult(String str) {

        // hide progress
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        if (mError != Error.OK) {

            String mess;
            switch (mError) {

                case LOGINFAILED:
                    mess = mContext.getString(R.string.alert_login_invalid);
                    break;

                case NO_CONNECTION:
                    mess = mContext.getString(R.string.alert_no_connection);
                    break;

                case WRONG_VERSION:
                    mess = mContext.getString(R.string.alert_wrong_version);
                    break;

                default:
                    // For example, HTTP_ERROR with a 500 status shows "HTTP_ERROR" with "500" on
                    // the next line.
                    mess = mError.toString() + "\n" + str;
            }

            // build new dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.alert_login_failed));
            builder.setMessage(mess);
            builder.setCancelable(false);
            // Retry passes RETRY to the listener, which must start a new task, since an AsyncTask
            // instance runs only once.
            builder.setPositiveButton(mContext.getString(R.string.alert_retry),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            mListener.onFinish(Error.RETRY);
                        }
                    });
            builder.setNegativeButton(mContext.getString(R.string.alert_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Cancel passes the actual failure so the caller can tell it apart
                            // from success.
                            mListener.onFinish(mError);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } else {

            // str here is the localized success text with "user" replaced by the nickname.
            gc20.showToast(mContext, str, Toast.LENGTH_LONG);

            // caller activity will store-check authentication values
            mListener.onFinish(mError);
        }
    }

    private static String encryptRSAToString(String clearText, String publicKey) throws Exception {

        // The key arrives as Base64 text, and decoding it gives the X.509-encoded bytes the key
        // spec expects.
        PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey.getBytes(), Base64.DEFAULT)));
        // PKCS#1 v1.5 padding limits the clear text to the key size in bytes minus 11. For
        // example, a 2048-bit key accepts at most 245 bytes, and longer input makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        byte[] cipherText = cipher.doFinal(clearText.getBytes());

        // Base64.DEFAULT wraps lines every 76 characters and adds a trailing newline, so the
        // returned text contains newlines.
        return new String(Base64.encode(cipherText, Base64.DEFAULT));
    }
}
