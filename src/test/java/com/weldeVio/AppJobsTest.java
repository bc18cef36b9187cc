/*
 * Drives Activity_Main under Robolectric through each user job: picking the first screen, mobile
 * sign-in and OTP checks, docket lookup by typing or scanning, and photo upload. One DocketServer
 * runs for the whole class, and the JVM-wide HTTP proxy properties route the app's requests to it.
 * Tests that point the proxy elsewhere restore it in finally, because system properties outlive a
 * single test. App and test share state through the app's SharedPreferences: tests seed Mobile,
 * OTP and TIME to pick a screen or age a code, and read back what the app saved. Helpers type,
 * click, idle the main looper and poll with await until an asynchronous answer appears on screen.
 */
package com.weldeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sun.net.httpserver.HttpServer;
import com.weldeVio.Activitys.Activity_Main;
import com.weldeVio.Baseclass.StaticUtils;
import com.weldeVio.Fragments.Fragment_DockNumber;
import com.weldeVio.Fragments.Fragment_Mobile;
import com.weldeVio.Fragments.Fragment_UploadImage;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DocketServer;

// Runs each job from Activity_Main, as Android starts it, against the server stand-in (stubs/) as the app's HTTP proxy.
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Shared by every test in the class; it is started once before the first test and stopped
     * after the last.
     */
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The proxy properties then send every plain-HTTP
        // request the JVM makes to this server, whatever host its URL names.
        server = DocketServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private static SharedPreferences prefs() {
        // Opens the same preferences file the app writes, so tests can seed values before a launch
        // and check what the app stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences(StaticUtils.sharedprefname, Context.MODE_PRIVATE);
    }

    private static Activity_Main launch() {
        // setup() drives the activity through create, start and resume, so its first fragment is
        // already chosen when this returns.
        return Robolectric.buildActivity(Activity_Main.class).setup().get();
    }

    private static Activity_Main launchOnDocketScreen() {
        // A saved mobile number with no pending OTP makes Activity_Main open the docket screen, as
        // firstScreenIsDocketOnlyWhenMobileSavedAndNoOtpPending shows.
        prefs().edit().putString("Mobile", "9876543210").commit();
        return launch();
    }

    // Volley and the upload answer on other threads: run the main looper until the screen shows the answer (a timeout takes 50 s)
    private static void await(Callable<Boolean> done) throws Exception {
        // Each round idles the main looper so callbacks posted by background threads run, then
        // sleeps so those threads can progress. The loop ends early once the condition holds.
        for (int i = 0; i < 3000 && !done.call(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so an answer that arrives in the last
        // round still passes. On failure, the message carries the latest toast to show what the
        // app said instead.
        assertTrue("no answer in time; toast: " + toast(), done.call());
    }

    private static Fragment shown(Activity_Main activity) {
        // Idling first lets pending fragment transactions commit, so the lookup by container id
        // sees the fragment now on screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static TextView text(Activity activity, int id) {
        // The cast means every id passed to type or text must belong to a TextView, such as an
        // EditText.
        return (TextView) activity.findViewById(id);
    }

    private static void type(Activity activity, int id, String value) {
        text(activity, id).setText(value);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void signIn(final Activity_Main activity) throws Exception {
        type(activity, R.id.mob_layout, "9876543210");
        click(activity, R.id.button);
        // The OTP field only becomes visible after the server's answer has been handled, so
        // waiting for it also waits for the saved OTP.
        await(() -> activity.findViewById(R.id.otp_layout).getVisibility() == View.VISIBLE);
    }

    private static void enterSavedOtp(Activity_Main activity) {
        // Reads the OTP the app saved from the server's reply; the empty default would type an
        // empty code.
        type(activity, R.id.otp_layout, prefs().getString("OTP", ""));
        click(activity, R.id.otp_button);
    }

    private static void lookUp(final Activity_Main activity, String docket) throws Exception {
        type(activity, R.id.et_docnumber, docket);
        click(activity, R.id.btn_submit);
        await(() -> activity.findViewById(R.id.linlay_result).getVisibility() == View.VISIBLE);
    }

    private static void scan(Activity_Main activity, String contents) {
        click(activity, R.id.id_scanner);
        // Clicking the scanner must start the ZXing SCAN intent. The test then feeds that request
        // a result instead of running a scanner app.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        Intent result = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // Null contents simulate the user backing out of the scanner, so the result comes back as
        // RESULT_CANCELED.
        shadowOf(activity).receiveResult(request, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    private static int icon(Activity activity) {
        // getCreatedFromResId gives the drawable resource the image was set from, so callers
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.img_result)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startAsksPermissionsAndShowsMobileScreen() {
        Activity_Main activity = launch();
        // The list is compared in order, so the app must request exactly these four permissions in
        // this sequence.
        assertEquals(Arrays.asList("android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertTrue(shown(activity) instanceof Fragment_Mobile);
    }

    @Test
    public void firstScreenIsDocketOnlyWhenMobileSavedAndNoOtpPending() {
        // A pending OTP keeps the mobile screen even when a number is saved; clearing the OTP is
        // what switches the first screen to the docket screen.
        prefs().edit().putString("Mobile", "9876543210").putString("OTP", "1234").commit();
        assertTrue(shown(launch()) instanceof Fragment_Mobile);
        prefs().edit().putString("OTP", "").commit();
        assertTrue(shown(launch()) instanceof Fragment_DockNumber);
    }

    @Test
    public void signInSavesOtpAndShowsOtpField() throws Exception {
        Activity_Main activity = launch();
        signIn(activity);
        assertEquals("OTP sent to : 9876543210", toast());
        assertEquals("9876543210", prefs().getString("Mobile", ""));
        // DocketServer issues 1000 + nextInt(9000), a value from 1000 to 9999, so the saved OTP
        // always has four digits.
        assertTrue(prefs().getString("OTP", "").matches("\\d{4}"));
        // This pattern matches the yyyy-MM-dd'T'HH:mm:ss.SSS date that DocketServer sends, so the
        // app stores that date unchanged as TIME.
        assertTrue(prefs().getString("TIME", "").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }

    @Test
    public void signInRefusesShortUnregisteredAndUnreachable() throws Exception {
        final Activity_Main activity = launch();
        type(activity, R.id.mob_layout, "987654321");
        click(activity, R.id.button);
        // A nine-digit number is refused before any request is sent, which is why no await is
        // needed here.
        assertEquals("Enter Valid Phone Number", toast());

        type(activity, R.id.mob_layout, "9000000000");
        click(activity, R.id.button);
        await(() -> toast().equals("Mobile number 9000000000 is not registered"));
        assertEquals(View.GONE, activity.findViewById(R.id.otp_layout).getVisibility());

        String port = System.getProperty("http.proxyPort");
        // Nothing listens on port 1, so the connection is refused and the app reports
        // NoConnectionError.
        System.setProperty("http.proxyPort", "1");
        // This socket accepts connections but never answers, so the app's request times out
        // instead. try-with-resources closes the socket afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            click(activity, R.id.button);
            await(() -> toast().startsWith("com.android.volley.NoConnectionError"));
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            click(activity, R.id.button);
            await(() -> toast().startsWith("com.android.volley.TimeoutError"));
        } finally {
            // Restores the real proxy port, because later tests in the same JVM read this
            // property.
            System.setProperty("http.proxyPort", port);
        }
        // None of these attempts got an OTP from the server, so nothing was saved.
        assertEquals("", prefs().getString("OTP", ""));
    }

    @Test
    public void resendAsksAgainForSavedNumber() throws Exception {
        Activity_Main activity = launch();
        signIn(activity);
        // Clearing the OTP first means the await can only pass once the resend has saved a fresh
        // code.
        prefs().edit().putString("OTP", "").commit();
        click(activity, R.id.resender);
        await(() -> prefs().getString("OTP", "").matches("\\d{4}"));
    }

    @Test
    public void rightOtpOpensDocketScreen() throws Exception {
        Activity_Main activity = launch();
        signIn(activity);
        enterSavedOtp(activity);
        assertTrue(shown(activity) instanceof Fragment_DockNumber);
        // A correct OTP clears the saved one, which is what makes the next launch start on the
        // docket screen.
        assertEquals("", prefs().getString("OTP", ""));
    }

    @Test
    public void wrongOrOldOtpIsRefused() throws Exception {
        Activity_Main activity = launch();
        signIn(activity);
        String otp = prefs().getString("OTP", "");
        String time = prefs().getString("TIME", "");
        // Picks a code certain to differ from the saved one: 2222 if the saved code is 1111,
        // otherwise 1111.
        type(activity, R.id.otp_layout, otp.equals("1111") ? "2222" : "1111");
        click(activity, R.id.otp_button);
        assertEquals("OTP is not valid!", toast());

        // Uses the same format as the server's date so the app can parse it, and sets it eleven
        // minutes back, older than the app accepts.
        String elevenMinutesAgo = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                .format(new java.util.Date(System.currentTimeMillis() - 11 * 60 * 1000));
        prefs().edit().putString("TIME", elevenMinutesAgo).commit();
        type(activity, R.id.otp_layout, otp);
        click(activity, R.id.otp_button);
        assertEquals("OTP is not valid, Request new.", toast());
        assertTrue(shown(activity) instanceof Fragment_Mobile);
        // An expired code is refused and sends the user back to the mobile screen, but the saved
        // OTP is left in place.
        assertEquals(otp, prefs().getString("OTP", ""));

        prefs().edit().putString("OTP", "").putString("TIME", time).commit();
        type(activity, R.id.otp_layout, "");
        click(activity, R.id.otp_button);
        // With both the saved OTP and the input empty, the entry is still refused, so an empty
        // input never matches an empty code.
        assertEquals("OTP is not valid!", toast());
    }

    @Test
    public void foundDocketShowsItsFields() throws Exception {
        Activity_Main activity = launchOnDocketScreen();
        lookUp(activity, "D1001");
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.linlay_res);
        // D1001 gives five key/value rows, and the first row is ID 501. After a match, the submit
        // button reads continue instead of submitting again.
        assertEquals(5, rows.getChildCount());
        assertEquals("ID", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_key)).getText().toString());
        assertEquals("501", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_value)).getText().toString());
        assertEquals(R.drawable.ic_check_circle_24dp, icon(activity));
        assertEquals(activity.getString(R.string.matching), text(activity, R.id.txt_result).getText().toString());
        assertEquals(activity.getString(R.string.conti), text(activity, R.id.btn_submit).getText().toString());

        scan(activity, "D1002");
        // Scanning D1002 replaces the rows rather than adding to them: the last row changes to
        // Delivered while the count stays five.
        await(() -> ((TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.txt_value)).getText().toString().equals("Delivered"));
        assertEquals(5, rows.getChildCount());
    }

    @Test
    public void unknownEmptyOrOfflineDocketIsNotLookedUp() throws Exception {
        Activity_Main activity = launchOnDocketScreen();
        // D9999 is unknown, so the lookup gets an empty list. The app then shows the red icon and
        // novalue, offers retry, and hides the rows.
        lookUp(activity, "D9999");
        assertEquals(R.drawable.ic_highlight_off_red_24dp, icon(activity));
        assertEquals(activity.getString(R.string.novalue), text(activity, R.id.txt_result).getText().toString());
        assertEquals(activity.getString(R.string.retry), text(activity, R.id.btn_submit).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.linlay_res).getVisibility());

        type(activity, R.id.et_docnumber, "  ");
        // Blank input only sets an error on the hint and sends no request, so the assertion can
        // follow straight after the click.
        click(activity, R.id.btn_submit);
        TextInputLayout hint = (TextInputLayout) activity.findViewById(R.id.txtin_hint);
        assertEquals(activity.getString(R.string.docnumber_error), hint.getError().toString());

        HttpServer errorPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 sends status 200 with no body at all. The app must still close its
        // progress dialog on such an answer.
        errorPage.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        errorPage.start();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(errorPage.getAddress().getPort()));
        try {
            type(activity, R.id.et_docnumber, "D1001");
            click(activity, R.id.btn_submit);
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("http.proxyPort", port);
            errorPage.stop(0);
        }

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, checkinternet returns false, and the app toasts nointernet
        // without sending a request.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(activity, R.id.et_docnumber, "D1001");
        click(activity, R.id.btn_submit);
        assertEquals(activity.getString(R.string.nointernet), toast());
    }

    @Test
    public void scanAfterSignInFillsDocketAndLooksItUp() throws Exception {
        Activity_Main activity = launch();
        signIn(activity);
        enterSavedOtp(activity);
        // Idling here attaches the docket fragment before the scan result is delivered to it.
        shown(activity);
        // Only the part before the tilde goes into the field, and the lookup starts by itself
        // without a click.
        scan(activity, "D1001~x");
        assertEquals("D1001", text(activity, R.id.et_docnumber).getText().toString());
        await(() -> text(activity, R.id.txt_result).getText().toString().equals(activity.getString(R.string.matching)));
    }

    @Test
    public void scanWithoutTildeOrContent() throws Exception {
        Activity_Main activity = launchOnDocketScreen();
        scan(activity, "D1002");
        // Contents without a tilde are used whole as the docket number.
        assertEquals("D1002", text(activity, R.id.et_docnumber).getText().toString());
        await(() -> activity.findViewById(R.id.linlay_result).getVisibility() == View.VISIBLE);

        scan(activity, null);
        assertEquals("Result Not Found", toast());
    }

    private static Activity_Main openUpload() throws Exception {
        Activity_Main activity = launchOnDocketScreen();
        lookUp(activity, "D1001");
        // After a match the submit button reads continue, so this second click opens the upload
        // screen.
        click(activity, R.id.btn_submit);
        return activity;
    }

    @Test
    public void continueOpensUploadForDocketAndBackReturns() throws Exception {
        Activity_Main activity = openUpload();
        Fragment upload = shown(activity);
        assertTrue(upload instanceof Fragment_UploadImage);
        // The upload screen gets the docket's ID field, 501, as docid, not the typed docket number
        // D1001.
        assertEquals("501", upload.getArguments().getString("docid"));
        // Back pops the upload fragment and returns to the docket screen.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof Fragment_DockNumber);
    }

    @Test
    public void uploadSendsPhotoWithDocid() throws Exception {
        Activity_Main activity = openUpload();
        shown(activity);
        click(activity, R.id.btn_camera);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        // The bitmap goes in the data extra, where onActivityResult reads the camera thumbnail.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        // Deleting any earlier upload ensures the byte comparison below checks a file written by
        // this run.
        Files.deleteIfExists(Paths.get("stubs/uploads/501.jpg"));
        click(activity, R.id.btn_upload);
        await(() -> "Image uploaded for docket 501".equals(toast()));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_upload)).getProgress());
        assertEquals("100%", text(activity, R.id.txt_percentage).getText().toString());
        // Equal bytes prove that the multipart body carried the saved JPEG to the server
        // unchanged.
        assertArrayEquals(Files.readAllBytes(activity.getFilesDir().toPath().resolve("docket_501.jpg")),
                Files.readAllBytes(Paths.get("stubs/uploads/501.jpg")));
    }

    @Test
    public void uploadWithoutPhotoAsksForOne() throws Exception {
        Activity_Main activity = openUpload();
        shown(activity);
        click(activity, R.id.btn_upload);
        // The photo check fails before any network work starts, so the toast is already there when
        // click returns.
        assertEquals(activity.getString(R.string.photo_needed), toast());
    }
}
