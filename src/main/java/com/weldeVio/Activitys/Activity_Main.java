/*
 * Hosts a single fragment container that shows either the mobile-number/OTP screen or the
 * docket-number screen, and routes barcode scan results into the docket screen. onCreate requests
 * runtime permissions, reads the shared preferences, and opens one transaction that exactly one of
 * the two screen helpers commits. The scan is started by the docket fragment, but its result
 * arrives here, so onActivityResult finds the fragment currently in the container and hands it the
 * scanned text.
 */
package com.weldeVio.Activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.weldeVio.Baseclass.Base_Activity;
import com.weldeVio.Baseclass.StaticUtils;
import com.weldeVio.Fragments.Fragment_DockNumber;
import com.weldeVio.Fragments.Fragment_Mobile;
import com.weldeVio.R;

public class Activity_Main extends Base_Activity {

    Context mcontext;

    SharedPreferences sharedpreferences;
    /**
     * Begun once in onCreate and committed by whichever screen helper runs; a transaction can only
     * be committed once, so the helpers cannot be called again later with this same object.
     */
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    Fragment_DockNumber mfragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mcontext = this;

        checkPermission(mcontext);

        sharedpreferences = getSharedPreferences(StaticUtils.sharedprefname, MODE_PRIVATE);

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();


        // A stored mobile number with an empty OTP means verification already succeeded, because
        // the OTP screen blanks the stored OTP on a correct match; any other combination,
        // including a code still pending, starts at the mobile screen.
        if (!sharedpreferences.getString("Mobile", "").equals("") && sharedpreferences.getString("OTP", "").equals("")) {
            docnumber_screencall();
        } else {
            mobilenumber_screencall();
        }

    }


    private void mobilenumber_screencall() {
        Fragment_Mobile fragment = new Fragment_Mobile();
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.commit();

    }

    private void docnumber_screencall() {
        mfragment = new Fragment_DockNumber();
        fragmentTransaction.replace(R.id.fragment, mfragment);
        fragmentTransaction.commit();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null for request codes that are not the scanner's, which sends those results to
        // the superclass below.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode,
                resultCode, intent);
        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            // Null contents means the scan produced no text, for example when it was cancelled.
            if (scanContent == null) {
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else {
                try {
                    // Looked up from the container instead of trusting mfragment, which stays
                    // unset when the docket screen was opened from the OTP screen.
                    Fragment shown = fragmentManager.findFragmentById(R.id.fragment);
                    mfragment = shown instanceof Fragment_DockNumber ? (Fragment_DockNumber) shown : null;
                    if (mfragment != null) {
                        // Only the text before the first tilde is used: "AB12~3~X" gives "AB12". A
                        // bare "~" splits into an empty array, so res[0] throws and lands in the
                        // catch below.
                        if (scanningResult.getContents().contains("~")) {
                            String[] res = scanningResult.getContents().split("~");
                            mfragment.setDocketNum(res[0]);
                        } else {
                            mfragment.setDocketNum(scanningResult.getContents());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


}
