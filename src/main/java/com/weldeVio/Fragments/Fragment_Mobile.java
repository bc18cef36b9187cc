/*
 * Verifies the user's phone number with a one-time code before the docket screen can be used.
 * ValidateNumber asks the server to send a code; on success the number, code and server timestamp
 * are stored in shared preferences and the form switches from the number field to the code field.
 * ValidateOTP then compares the typed code with the stored one, requires the stored timestamp to
 * be at most ten minutes old, and on a match blanks the stored code and replaces itself with
 * Fragment_DockNumber. That blank code is what Activity_Main reads at start-up to skip this
 * screen.
 */
package com.weldeVio.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.weldeVio.Baseclass.BaseFragment;
import com.weldeVio.Baseclass.StaticUtils;
import com.weldeVio.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Mobile extends BaseFragment {
    private TextInputEditText mMobile;
    private TextInputEditText mOTP;
    View rootview;
    private Button btnMobile;
    private Button btnOTP;

    SharedPreferences sharedpreferences;
    TextView mResender;
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_mobile, container, false);
        // Same preference file as Activity_Main, which reads the Mobile and OTP keys written here.
        sharedpreferences = getContext().getApplicationContext().getSharedPreferences(StaticUtils.sharedprefname,
                Context.MODE_PRIVATE);
        mMobile = (TextInputEditText) rootview.findViewById(R.id.mob_layout);
        mOTP = (TextInputEditText) rootview.findViewById(R.id.otp_layout);
        btnMobile = (Button) rootview.findViewById(R.id.button);
        btnOTP = (Button) rootview.findViewById(R.id.otp_button);
        mResender = (TextView) rootview.findViewById(R.id.resender);
        SpannableString content = new SpannableString("Resend OTP");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mResender.setText(content);

        mResender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resend uses the number saved by the last successful request; if none was saved,
                // an empty string is sent.
                ValidateNumber(sharedpreferences.getString("Mobile", ""));

            }
        });

        btnMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the length is checked, exactly ten characters; the content is left to the
                // server.
                if (mMobile.getText().length() == 10) {
                    ValidateNumber(mMobile.getText().toString().trim());
                } else {
                    Toast.makeText(getActivity(), "Enter Valid Phone Number", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ValidateOTP();
            }
        });

        return rootview;
    }

    private void ValidateOTP() {
        mResender.setVisibility(View.VISIBLE);
        // Expiry is checked first, so an expired code is rejected even if it matches.
        if (ValidateTime()) {
            // Disabled during the comparison and re-enabled on both outcomes below; the expired
            // branch never disables it.
            btnOTP.setEnabled(false);
            InputMethodManager iMM = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            iMM.hideSoftInputFromWindow(mOTP.getWindowToken(), 0);
            String otp = sharedpreferences.getString("OTP", "");
            // An empty stored code never matches, so once the code has been used, nothing typed
            // can pass.
            if (!otp.equals("") && mOTP.getText().toString().trim().equals(otp)) {
                // Blanking the code marks verification as done for Activity_Main and keeps the
                // same code from being accepted again.
                sharedpreferences.edit().putString("OTP", "").commit();

                Fragment fragment = new Fragment_DockNumber();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment, fragment, "NewFragmentTag");
                transaction.commit();
                btnOTP.setEnabled(true);
            } else {
                btnOTP.setEnabled(true);
                Toast.makeText(getActivity(), "OTP is not valid!", Toast.LENGTH_SHORT).show();

            }
        } else {
            Toast.makeText(getActivity(), "OTP is not valid, Request new.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when the stored TIME is no more than ten minutes before now. Minutes are
     * truncated, so 659000 ms (10 min 59 s) counts as 10 and passes, while 660000 ms counts as 11
     * and fails. A missing or malformed TIME throws ParseException and fails; a timestamp in the
     * future gives a negative difference and passes.
     */
    private boolean ValidateTime() {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        try {
            Date oldDate = sdf.parse(sharedpreferences.getString("TIME", ""));

            Date currentDate = new Date();

            // The current time goes through the same pattern and default time zone as the stored
            // value, so both dates are read the same way.
            Date mActDate = sdf.parse(sdf.format(currentDate));
            long diff = mActDate.getTime() - oldDate.getTime();
            long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            if (diffMinutes <= 10) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

    }

    private void ValidateNumber(final String number) {
        btnMobile.setEnabled(false);
        InputMethodManager iMM = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        iMM.hideSoftInputFromWindow(mMobile.getWindowToken(), 0);
        final ProgressDialog pb = new ProgressDialog(getContext());
        pb.setMessage("Please Wait..");
        pb.setCancelable(false);
        pb.show();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, StaticUtils.VALIDATE_API + number,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        btnMobile.setEnabled(true);
                        pb.dismiss();
                        try {
                            JSONObject obj = new JSONObject(response);
                            // Status true means a new code was issued; the code and the server's
                            // Date are saved for ValidateOTP.
                            if (obj.getBoolean("Status")) {
                                Toast.makeText(getActivity(), "OTP sent to : " + mMobile.getText().toString().trim(), Toast.LENGTH_SHORT).show();
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                // Saves the field's text rather than the number argument; on
                                // resend the field is hidden but still holds the number entered
                                // earlier.
                                editor.putString("Mobile", "" + mMobile.getText().toString().trim());
                                editor.putString("OTP", "" + obj.getString("OTP"));
                                editor.putString("TIME", "" + obj.getString("Date"));
                                editor.commit();
                                mMobile.setVisibility(View.GONE);
                                btnMobile.setVisibility(View.GONE);
                                mOTP.setVisibility(View.VISIBLE);
                                btnOTP.setVisibility(View.VISIBLE);
                            } else {
                                // A false status with a non-null OTP still moves to the code field
                                // but saves nothing, so ValidateOTP compares against whatever was
                                // stored before.
                                if (!obj.isNull("OTP")) {
                                    mMobile.setVisibility(View.GONE);
                                    btnMobile.setVisibility(View.GONE);
                                    mOTP.setVisibility(View.VISIBLE);
                                    btnOTP.setVisibility(View.VISIBLE);
                                } else {
                                    // Otherwise the server's Message is shown and the form returns
                                    // to number entry.
                                    Toast.makeText(getActivity(), obj.getString("Message"), Toast.LENGTH_SHORT).show();
                                    mMobile.setVisibility(View.VISIBLE);
                                    btnMobile.setVisibility(View.VISIBLE);
                                    mOTP.setVisibility(View.GONE);
                                    btnOTP.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        btnMobile.setEnabled(true);
                        pb.dismiss();
                        Toast.makeText(getContext(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                });

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        requestQueue.add(stringRequest);
        //setting the time limit for which the request will wait to get the response from the server
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 10000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

    }

}
