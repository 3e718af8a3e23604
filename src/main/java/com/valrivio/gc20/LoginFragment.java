package com.valrivio.gc20;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoginFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends Fragment implements ImageButton.OnClickListener {

    /**
     * The host activity, set in onAttach and cleared in onDetach. A login finishing after detach
     * has no host to tell.
     */
    private OnFragmentInteractionListener mListener;

    private TextView tvInfo;
    private EditText etPass1;
    private ImageButton btnLogin;
    private ImageButton btnLogout;

    public LoginFragment() {
        // Required empty public constructor
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }


    public interface OnFragmentInteractionListener {

        void onLoginFragmentInteraction(int retcode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener) {

            mListener = (OnFragmentInteractionListener) context;

        } else {

            // Fails at attach time so the later callbacks can use mListener without checking its
            // type.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Assumes the host is an AppCompatActivity; any other host throws ClassCastException here.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        setHasOptionsMenu(false);

        // assign elements
        tvInfo = view.findViewById(R.id.TextViewUserInfo);
        etPass1 = view.findViewById(R.id.EditTextPass1);
        btnLogin = view.findViewById(R.id.ButtonLogin);
        btnLogout = view.findViewById(R.id.ButtonLogout);

        // set available actions
        btnLogin.setOnClickListener(this);
        btnLogout.setOnClickListener(this);

        // detect change on vital EditText
        etPass1.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Login becomes available only once the password is longer than 4 characters, i.e.
                // at least 5.
                if (charSequence.length() <= 4) {
                    btnLogin.setAlpha(0.35f);
                    btnLogin.setEnabled(false);
                } else {
                    btnLogin.setAlpha(1f);
                    btnLogin.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The state is rebuilt from preferences every time the fragment starts, so it reflects a
        // login or logout done meanwhile.
        setElements();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.ButtonLogin:
                login();
                break;

            case R.id.ButtonLogout:

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

                // Only the password is cleared and the nickname stays. setElements then shows the
                // welcome prompt with the password field.
                preferences.edit().putString("password", "").apply();

                // Both logout and every finished login report retcode 0.
                mListener.onLoginFragmentInteraction(0);

                break;
        }
    }

    private void login() {

        LoginUser.LoginUserResponse listener = new LoginUser.LoginUserResponse() {

            @Override
            public void onFinish(LoginUser.Error error) {

                // user asked to retry
                if (error == LoginUser.Error.RETRY) {

                    // A retry starts a fresh LoginUser with the field's current text, because an
                    // AsyncTask can execute only once.
                    login();

                } else {

                    // Success and a cancelled failure both end here; after a detach (e.g. rotation)
                    // there is no host left to refresh.
                    if (mListener != null) {
                        mListener.onLoginFragmentInteraction(0);
                    }
                }
            }
        };

        new LoginUser(getContext(), etPass1.getText().toString(), listener).execute();
    }

    /**
     * There are three states. With no nickname, only the info text shows. With a nickname and a
     * stored password, only logout is enabled. With a nickname but no password, the password field
     * is shown.
     */
    public void setElements() {

        // start off as unavailable
        btnLogin.setAlpha(0.35f);
        btnLogin.setEnabled(false);
        btnLogout.setAlpha(0.35f);
        btnLogout.setEnabled(false);

        // ensure empty field
        etPass1.setText("");
        // Clearing the text also fires onTextChanged, which keeps login disabled.
        etPass1.setVisibility(View.INVISIBLE);

        // check authentication
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String nickName = preferences.getString("nickname", "");
        String password = preferences.getString("password", "");

        // check if nick was registered
        if (nickName.equals("")) {

            // display info
            tvInfo.setText(getString(R.string.text_login_nonick));

        } else {

            // check if already logged
            if (!password.equals("")) {

                // info data
                tvInfo.setText(getString(R.string.text_login_already).replace("user", nickName));

                // make logout available
                btnLogout.setAlpha(1f);
                btnLogout.setEnabled(true);

            } else {

                // replace substitutes every literal "user" in the string resource, not just the
                // first.
                tvInfo.setText(getString(R.string.text_login_welcome).replace("user", nickName));

                // make password available
                etPass1.setVisibility(View.VISIBLE);
            }
        }
    }

}
