/*
 * Lets the user photograph a docket and post that photo to the upload API. The docket id comes
 * from the fragment arguments. The camera result is saved as a JPEG in app-private storage and
 * remembered in imagefile. The upload button needs imagefile before it checks the network and
 * starts UploadFileToServer. That task shows a blocking dialog, streams a multipart body holding
 * the id and the file, and moves the progress bar as bytes go out. At the end it toasts the
 * server's Message field or the raw error text.
 */
package com.weldeVio.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weldeVio.Baseclass.AndroidMultiPartEntity;
import com.weldeVio.Baseclass.BaseFragment;
import com.weldeVio.Baseclass.StaticUtils;
import com.weldeVio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_UploadImage extends BaseFragment {
    /**
     * Request code that ties the camera result back to this fragment in onActivityResult; results
     * with any other code go to the superclass.
     */
    private static final int CAMERA_REQUEST = 1888;
    View rootview;
    private ImageView imgpreview;
    private ProgressBar progressBar;
    private TextView txtpercentage;
    private String docid;
    /**
     * Null until a photo has been written to disk; the upload button refuses to start while it is
     * still null.
     */
    private File imagefile;
    /**
     * Byte length of the whole multipart body. It is set in doInBackground before any byte is
     * written, so the progress listener can turn bytes sent into a percentage.
     */
    private long totalSize = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_uploadimage, container, false);
        // The arguments must carry docid, because it names both the saved file and the docid part
        // of the upload.
        docid = getArguments().getString("docid");
        imgpreview = (ImageView) rootview.findViewById(R.id.img_preview);
        progressBar = (ProgressBar) rootview.findViewById(R.id.progress_upload);
        txtpercentage = (TextView) rootview.findViewById(R.id.txt_percentage);
        Button btncamera = (Button) rootview.findViewById(R.id.btn_camera);
        Button btnupload = (Button) rootview.findViewById(R.id.btn_upload);

        btncamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
            }
        });
        btnupload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo check comes before the network check, so a user with neither a photo
                // nor a network sees photo_needed.
                if (imagefile == null) {
                    Toast.makeText(getContext(), R.string.photo_needed, Toast.LENGTH_SHORT).show();
                } else if (!checkinternet()) {
                    Toast.makeText(getContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                } else {
                    new UploadFileToServer().execute();
                }
            }
        });
        return rootview;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // With no output URI in the request, the camera returns only a small thumbnail in the
            // data extra, and that thumbnail is what gets saved and sent.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            imgpreview.setImageBitmap(photo);
            // The file name is fixed per docket, so a retake for the same docid overwrites the
            // earlier file.
            File file = new File(getContext().getFilesDir(), "docket_" + docid + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                // Set only after the write succeeds; if the write throws, imagefile keeps its
                // previous value, which may still be null.
                imagefile = file;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Sends the photo with its docket id as a multipart POST, the bar following the bytes sent
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        private ProgressDialog pb;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work. The dialog cannot be dismissed
            // with back, so it stays up until onPostExecute dismisses it.
            pb = new ProgressDialog(getContext());
            pb.setMessage("Please Wait..");
            pb.setCancelable(false);
            pb.show();
            progressBar.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressBar.setProgress(progress[0]);
            txtpercentage.setText(progress[0] + "%");
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(new AndroidMultiPartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Example: with totalSize 2000 and num 500, this gives 25 and the bar
                        // reads 25%. That only holds if num is the running count of bytes written
                        // so far.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });
                entity.addPart("docid", new StringBody(docid, ContentType.TEXT_PLAIN));
                entity.addPart("image", new FileBody(imagefile));
                // Must run after both parts are added and before writeTo, because the listener
                // divides by this value during the write.
                totalSize = entity.getContentLength();

                HttpURLConnection conn = (HttpURLConnection) new URL(StaticUtils.UPLOADIMAGE_API).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                // Fixed-length mode streams the body without buffering all of it, and the length
                // declared here has to equal the bytes that entity.writeTo actually writes.
                conn.setFixedLengthStreamingMode((int) totalSize);
                OutputStream out = conn.getOutputStream();
                entity.writeTo(out);
                out.close();
                // Any status other than 200 becomes a plain error string, which onPostExecute
                // shows as it is because it is not JSON.
                int status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    return "Error occurred! Http Status Code: " + status;
                }
                InputStream in = conn.getInputStream();
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // response body as one token.
                String response = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                in.close();
                return response;
            } catch (IOException e) {
                // Network failures come back as the exception's toString, its class name plus
                // message, and are toasted like a reply.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pb.dismiss();
            String message = result;
            try {
                // Example: the reply {"Status":true,"Message":"Image uploaded for docket 501"}
                // toasts Image uploaded for docket 501.
                message = new JSONObject(result).getString("Message");
            } catch (JSONException e) {
                // not the server's JSON reply: show the error as it is
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
