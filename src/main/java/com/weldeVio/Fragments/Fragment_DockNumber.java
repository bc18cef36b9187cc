/*
 * Looks up a docket number on the server and, once it matches, moves on to the image upload screen
 * for that docket. The number comes from typing or from a barcode scan whose result the hosting
 * activity feeds back through setDocketNum. The flag field makes the submit button two-stage: at 0
 * it sends the lookup, and after a non-empty response sets it to 1, the next press opens
 * Fragment_UploadImage with the docket's ID. The first object of the response is also rendered as
 * key and value rows.
 */
package com.weldeVio.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.integration.android.IntentIntegrator;
import com.weldeVio.Baseclass.BaseFragment;
import com.weldeVio.Baseclass.StaticUtils;
import com.weldeVio.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_DockNumber extends BaseFragment {
    View rootview;
    private LinearLayout linlayresult, linlayres;
    private EditText etdocnumber;
    private ImageView imgres;
    private TextView txtres;
    private String docnum;
    private Button btnsubmit;
    private ImageView mScanner;

    private IntentIntegrator qrScan;
    private TextInputLayout txtlay;
    /**
     * 0 means the next submit does a lookup; 1 means a matching docket was found and docid holds
     * its ID. Only a non-empty lookup response sets it to 1.
     */
    Byte flag = 0;
    LayoutInflater inf;
    /**
     * Taken from the "ID" key of the first lookup result; stays null if that key is absent, and is
     * passed as is to the upload screen.
     */
    String docid;
    /**
     * Created on the first lookup and reused for later ones.
     */
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inf = inflater;
        rootview = inflater.inflate(R.layout.fragment_docnumber, container, false);
        etdocnumber = (EditText) rootview.findViewById(R.id.et_docnumber);
        imgres = (ImageView) rootview.findViewById(R.id.img_result);
        txtres = (TextView) rootview.findViewById(R.id.txt_result);
        btnsubmit = (Button) rootview.findViewById(R.id.btn_submit);
        linlayresult = (LinearLayout) rootview.findViewById(R.id.linlay_result);
        linlayres = (LinearLayout) rootview.findViewById(R.id.linlay_res);
        txtlay = (TextInputLayout) rootview.findViewById(R.id.txtin_hint);
        mScanner = (ImageView) rootview.findViewById(R.id.id_scanner);

        // Built with the activity, so the scan result is delivered to the activity's
        // onActivityResult rather than to this fragment.
        qrScan = new IntentIntegrator(getActivity());
        mScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrScan.setCameraId(0);
                qrScan.setBarcodeImageEnabled(true);
                qrScan.initiateScan();
                // Back to lookup mode, so the scanned number arriving through setDocketNum is
                // looked up instead of skipping to upload with the previous docket's ID.
                flag = 0;
            }
        });
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager iMM = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                iMM.hideSoftInputFromWindow(etdocnumber.getWindowToken(), 0);
                docnum = etdocnumber.getText().toString().trim();
                if (flag == 0) {
                    if (checkinternet() && docnum.length() > 0) {
                        getDocketDetails();
                    } else if (!checkinternet()) {
                        Toast.makeText(getContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                    } else if (docnum.length() <= 0) {
                        txtlay.setError(getString(R.string.docnumber_error));
                        // Clears the error as soon as the user edits the field.
                        etdocnumber.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                txtlay.setError(null);
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                            }
                        });
                    }
                } else {
                    // The docket ID travels in the arguments bundle under "docid", and the back
                    // stack entry lets the back button return to this screen.
                    Bundle bundle = new Bundle();
                    bundle.putString("docid", docid);
                    Fragment newFragment = new Fragment_UploadImage();
                    newFragment.setArguments(bundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment, newFragment, "NewFragmentTag");
                    transaction.addToBackStack(Fragment_DockNumber.this.toString());
                    transaction.commit();
                }
            }
        });
        return rootview;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Returning from the upload screen puts the button back into lookup mode, so another
        // upload needs a fresh lookup.
        flag = 0;

        // Stops the field from taking focus and opening the keyboard when the screen appears; the
        // touch listener restores focusability on the first touch, and returning false lets that
        // touch reach the field normally.
        etdocnumber.setFocusable(false);
        etdocnumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                etdocnumber.setFocusableInTouchMode(true);
                return false;
            }
        });

    }


    // Fills in a scanned docket number and submits it
    public void setDocketNum(String docno) {
        etdocnumber.setText(docno);
        // The simulated press runs the same submit path as a tap, so it performs a lookup only
        // while flag is 0 and relies on the views set up in onCreateView.
        btnsubmit.performClick();
    }

    private void getDocketDetails() {
        final ProgressDialog pb = new ProgressDialog(getContext());
        pb.setMessage("Please Wait..");
        pb.setCancelable(false);
        pb.show();


        // The number is URL-encoded into the query string, so spaces or "&" in a scanned code do
        // not break the query.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, StaticUtils.GETDOCKETDETAILS_API + "GetDocketDetails/?Docket=" + Uri.encode(docnum),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Testing", "Response : " + response);
                        // Shown for every successful HTTP response, including an empty or
                        // unparsable one.
                        linlayresult.setVisibility(View.VISIBLE);
                        try {
                            JSONArray jsonarray = new JSONArray(response);
                            if (jsonarray.length() > 0) {
                                docnumberresult(response);
                                linlayres.setVisibility(View.VISIBLE);
                                imgres.setImageResource(R.drawable.ic_check_circle_24dp);
                                txtres.setText(R.string.matching);
                                flag = 1;
                                btnsubmit.setText(R.string.conti);

                                pb.dismiss();
                            } else {
                                // An empty array means no docket matched: the button offers a
                                // retry and flag stays 0.
                                imgres.setImageResource(R.drawable.ic_highlight_off_red_24dp);
                                txtres.setText(R.string.novalue);
                                flag = 0;
                                btnsubmit.setText(R.string.retry);
                                linlayres.setVisibility(View.GONE);
                                pb.dismiss();
                            }
                        } catch (JSONException e) {
                            // A body that is not a JSON array ends here, with the parse error
                            // shown to the user.
                            e.printStackTrace();
                            pb.dismiss();
                            Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pb.dismiss();
                        Toast.makeText(getContext(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Docket", docnum);
                return params;
            }

        };
        // 10-second timeout per attempt, with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        requestQueue.add(stringRequest);

    }

    /**
     * Renders only the first element of the response array: old rows are cleared, then each key
     * becomes one inflated row in linlayres, in the order the JSONObject yields them. A value that
     * cannot be read as a string is skipped silently, and the "ID" value is kept in docid.
     */
    private void docnumberresult(String res) {
        JSONObject jsonObj = null;
        try {
            linlayres.removeAllViews();
            JSONArray jsonArray = new JSONArray(res);
            jsonObj = jsonArray.getJSONObject(0);
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    String value = jsonObj.getString(key);
                    Log.e("Testing", "Response : " + key);
                    if (key.equals("ID")) {
                        docid = value;
                    }
                    View parent = inf.inflate(R.layout.customlist, linlayres, false);
                    TextView tvkey = (TextView) parent.findViewById(R.id.txt_key);
                    TextView tvvalue = (TextView) parent.findViewById(R.id.txt_value);
                    tvkey.setText(key);
                    tvvalue.setText("" + value);
                    linlayres.addView(parent);
                } catch (JSONException e) {
                    // Something went wrong!
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
