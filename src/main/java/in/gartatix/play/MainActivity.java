/*
 * Main screen of a media player that lets the user open content files only when a license allows
 * it. At start-up it first needs storage read permission. The offline build then scans storage for
 * content and license records, and checks those records against a device code, a per-package key,
 * an expiry date and a play count kept by CProfileManager. The online build instead finds the
 * licensing server, checks the subscriptions cached in SQLite, and may post watch statistics to
 * get fresh ones. Network steps run in DownloadWebpageTask, whose onPostExecute chains the next
 * step (LINKCHECK, then INTERNETCHECK, then an optional POSTDATA, then ReadFilesTask). Tapping a
 * file runs the license check, and on success the file goes to the PDF, quiz or video activity
 * through the app controller.
 */
package in.gartatix.play;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import in.gartatix.app.GartatixAppController;
import in.gartatix.pdfdoc.ScreenSlidePagerActivity;
import in.gartatix.quizdoc.CMyQuizActivity;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CFolder;
import in.gartatix.vidlist.CFolderAdapter;
import in.gartatix.vidlist.CSQLite;
import in.gartatix.vidlist.CSubscriptionResponse;
import in.gartatix.vidlist.CVideoSearcher;
import in.gartatix.vidlist.CWatchData;
import in.gartatix.vidlist.LicenseData;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements ExpandableListView.OnChildClickListener, View.OnClickListener {

    private final static String TAG = "_MainActivity";
    /**
     * Set at build time: true selects the online subscription flow (server login plus SQLite
     * cache), false selects the offline flow that validates license records returned by the video
     * searcher.
     */
    private static final boolean IS_ONLINETYPE = BuildConfig.ISPLAYERONLINETYPE;
    /**
     * Read and connect timeouts in milliseconds, 45 seconds each, applied to every
     * HttpURLConnection opened in this activity.
     */
    static int READ_TO = 45000, CONNECT_TO = 45000;
    /**
     * TOKENVERIFICATIONSERVICE is the licensing host: LINKCHECK may replace it, and
     * beginOnlineInit restores the default when it is null or empty.
     * TOKENVERIFICATIONSERVICE_REDIRECTED stays null until obtainRedirectLocation reaches HTTP
     * 200, and after that it is the base of every login URL. HOVENCLIENTID must equal the client
     * ID of any license or subscription that is accepted.
     */
    public static String HOVENCLIENTID = "gartatix", CLIENTVIDEOFOLDER = "CONTENT", TOKENVERIFICATIONSERVICE = "licensing.example", TOKENVERIFICATIONSERVICE_REDIRECTED;
    public static final String USER_AGENT = "SAMPLE_PLAYER/7.0 (Android)", VIDEOFILEEXTRA = "vidfile", VIDEXTENSION = "ISH";
    /**
     * When true, setDefaultCopyright appends a folder tip; the first file click turns it off.
     */
    public static boolean showSubfoldersTip = false;
    CViewFlipper m_cvf;
    CProfileManager mProfileManager;
    /**
     * Scanner whose GetVideos result fills the list adapter and is consulted again on each click
     * to resolve group and child indices.
     */
    CVideoSearcher m_cvs = new CVideoSearcher();
    /**
     * Offline licenses that passed validation in ReadFilesTask; onChildClick searches only this
     * list.
     */
    List<LicenseData> mValidLicenses;
    /**
     * Online subscriptions taken from the server or the SQLite cache. Null means none are loaded,
     * and a file click then shows the login box instead of checking.
     */
    List<CSubscriptionResponse> mAllSubscriptions;
    /**
     * Static so that the static DownloadWebpageTask can use it without an activity reference.
     */
    static CSQLite mSQlite;
    /**
     * Wall-clock time captured once in onCreate and used as "now" by every expiry, days-left and
     * clock-rollback check for as long as this activity lives.
     */
    long mTicksNow = 0;
    static CCustomTimer mTimer;
    static StopWatch mStopWatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mProfileManager = new CProfileManager(this);
        GartatixAppController conClass = GartatixAppController.getInstance();
        if (conClass.getSqlite() == null)
            conClass.setSqlite(mSQlite = new CSQLite(this));
        mTimer = conClass.getTimer();
        mStopWatch = conClass.getStopWatch();
        m_cvf = new CViewFlipper(findViewById(R.id.vf), findViewById(R.id.txtStatus), findViewById(R.id.txtMessage), findViewById(R.id.lblKeyIns2));
        mTicksNow = System.currentTimeMillis();
        TextView abus = findViewById(R.id.lnkAboutUs);
        abus.setText("Example Media Ltd");
        abus.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        if (BuildConfig.HIDE_HELP) findViewById(R.id.lnkPoweredBy).setVisibility(View.GONE);

        // This request code must match the one in onRequestPermissionsResult, which uses it to
        // resume the start-up path.
        final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 9;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // The rationale case means the user denied the request before; the app stops here
                // with instructions and does not ask again.
                m_cvf.ShowMessage("The app cannot proceed further without the permission to read external storage. Uninstall the app and retry by accepting the permission when asked. You could even go to Settings > Apps and manually grant the storage permissions to this app. If you don't understand this, search the internet for 'How do I change permissions on Android apps?'");

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);

                // The callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted
            if (!IS_ONLINETYPE) beginReadingFilesAsync();
            else {
                if (BuildConfig.IS_MIGRATED) beginOnlineInit();
                else beginLinkInit();
            }
        }
    }


    /**
     * Resolves the licensing host before the online check. The LINKCHECK task returns a cached or
     * newly fetched host, and its onPostExecute stores the host and calls beginOnlineInit.
     */
    void beginLinkInit() {
        DownloadWebpageTask dwt = new DownloadWebpageTask(hitType.LINKCHECK, null, mProfileManager.getLinkLock(), false, this);
        dwt.execute("");
    }

    void beginOnlineInit() {
        ((EditText) findViewById(R.id.txtKey)).setText(mProfileManager.getLoginID());
        mAllSubscriptions = null;
        if (TOKENVERIFICATIONSERVICE == null || TOKENVERIFICATIONSERVICE.isEmpty())
            TOKENVERIFICATIONSERVICE = "licensing.example";
        DownloadWebpageTask dwt = new DownloadWebpageTask(hitType.INTERNETCHECK, null, mProfileManager.getLoginID(), true, this);
        dwt.execute(String.format(Locale.ENGLISH, "http://%s", TOKENVERIFICATIONSERVICE));
    }


    /**
     * Shows the wait screen, then closes the activity on an emulator-like device; otherwise
     * ReadFilesTask scans in the background and replaces the wait screen when done.
     */
    void beginReadingFilesAsync() {
        m_cvf.ShowPleaseWait("Reading files...");
        if (checkEmulator()) {
            Toast.makeText(this, "This android clone is not supported.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        new ReadFilesTask(this).execute();
    }

    /**
     * Sets the owner notice, adding the folder tip only while showSubfoldersTip is true.
     */
    void setDefaultCopyright() {
        ((TextView) findViewById(R.id.txtOwner)).setText(String.format(Locale.ENGLISH, "%s. All rights reserved. IMPORTANT NOTICE: The unauthorized reproduction or distribution of this content is illegal. Any attempt by a user to steal/copy this content will result in the user being prosecuted under the applicable national and international copyright laws. Convictions under criminal/civil copyright infringement, including infringement without monetary gain may include jail term and/or severe fines for each instance of copyright infringement.%s", "Example Media Ltd", showSubfoldersTip ? String.format("%n%nTIP: To obtain a better classification, create a folder called %s on the Memory/SD Card or on an attached USB Pen Drive(if your phone or tablet supports it)and create subfolders and place your videos inside them.", CLIENTVIDEOFOLDER) : ""));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 9;
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!IS_ONLINETYPE) beginReadingFilesAsync();
                    else {
                        if (BuildConfig.IS_MIGRATED) beginOnlineInit();
                        else beginLinkInit();
                    }
                } else {
                    showToast("The app cannot proceed further without the permission to read external storage. Run this app again and accept the permissions when asked.", this, true);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Lets the app controller release what it holds before the activity is torn down.
        GartatixAppController myApp = GartatixAppController.getInstance();
        myApp.cleanOff();
        super.onDestroy();
    }

    /**
     * Scans storage off the main thread, then fills the file list and, in the offline build,
     * validates the license records against the profile. It holds the activity weakly so a pending
     * scan does not keep a finished activity alive.
     */
    private static class ReadFilesTask extends AsyncTask<Object, Object, List<CFolder>> {
        private WeakReference<MainActivity> activityReference;

        ReadFilesTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected List<CFolder> doInBackground(Object... params) {
            return activityReference.get().m_cvs.GetVideos();
        }

        @Override
        protected void onPostExecute(List<CFolder> result) {
            super.onPostExecute(result);
            final MainActivity ma = activityReference.get();
            // An empty scan shows instructions instead of the file browser.
            if (result.size() > 0) {
                ExpandableListView elv = ma.findViewById(R.id.elvFiles);
                CFolderAdapter cfa = new CFolderAdapter(ma, result);
                elv.setAdapter(cfa);
                // Child clicks come back to the activity, which looks up the tapped file by index
                // in a fresh GetVideos result.
                elv.setOnChildClickListener(ma);
                if (!IS_ONLINETYPE) {
                    List<LicenseData> licenseDatas = ma.m_cvs.GetLicenses();
                    ma.mValidLicenses = new ArrayList<>();
                    String PCCODE = ma.mProfileManager.get4DigitPCCode();
                    Date curDate = new Date(ma.mTicksNow);
                    for (int i = 0; i < licenseDatas.size(); i++) {
                        LicenseData ld = licenseDatas.get(i);
                        String packCode = ma.mProfileManager.get4DigitXKey(ld.PackageID);
                        int plays = ma.mProfileManager.getPackagePlays(ld.PackageID);
                        // A license is valid when it is evergreen and both the device code and the
                        // client match. It is also valid when the device code, client and
                        // per-package key all match, the expiry is after the start-up time and the
                        // quota exceeds the plays so far. Example: PlayQuota 5 with 4 recorded
                        // plays passes; once launchVideo raises the count to 5, the next start
                        // rejects it.
                        ld.IsPackageCodeLicenseValid = ((ld.IsEvergreen && PCCODE.equals(ld.PCIdentifier) && HOVENCLIENTID.equals(ld.ClientID)) || (PCCODE.equals(ld.PCIdentifier) && ld.Expiry.after(curDate) && HOVENCLIENTID.equals(ld.ClientID) && packCode.equals(ld.XKey) && ld.PlayQuota > plays));
                        Log.d(TAG, String.format("---Plays quota = %d, --- %d", ld.PlayQuota, plays));
                        if (ld.IsPackageCodeLicenseValid) {
                            // A valid license marks its package active so that a later invalid
                            // record can reset it.
                            if (!ma.mProfileManager.getPackageActive(ld.PackageID))
                                ma.mProfileManager.setPackageActive(ld.PackageID, true);
                            ma.mValidLicenses.add(ld);
                        }
                    }
                    // Second pass over the invalid records. A package still marked active whose
                    // record failed has its active flag, key and play count reset. The search
                    // through mValidLicenses leaves alone a package that has at least one valid
                    // record, even if other records for it failed.
                    for (LicenseData ld : licenseDatas) {
                        if (!ld.IsPackageCodeLicenseValid) {
                            boolean found = false;
                            {
                                for (LicenseData ld2 : ma.mValidLicenses) {
                                    if (ld.PackageID.equals(ld2.PackageID)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found)
                                    if (ma.mProfileManager.getPackageActive(ld.PackageID)) {
                                        ma.mProfileManager.setPackageActive(ld.PackageID, false);
                                        ma.mProfileManager.clear4DigitXKey(ld.PackageID);
                                        ma.mProfileManager.resetPackagePlays(ld.PackageID);
                                    }
                            }
                        }
                    }
                }
                ma.setDefaultCopyright();
                // The browser is shown only after the licenses are settled, because clicks depend
                // on mValidLicenses.
                ma.m_cvf.ShowFileBrowser();
            } else
                ma.m_cvf.ShowMessage(String.format("No video files found. Copy files to the Memory/SD Card or on an attached USB Pen Drive(if your phone or tablet supports it), and retry. To obtain a better classification, create a folder called %s on the Memory/SD Card or on an attached USB Pen Drive(if your phone or tablet supports it)and create subfolders and place your videos inside them.", CLIENTVIDEOFOLDER));
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the license-required view returns to the browser instead of leaving the app.
        if (m_cvf.IsViewKeyRequiredOpen())
            m_cvf.ShowFileBrowser();
        else
            super.onBackPressed();
    }

    /**
     * Returns true when the device looks like an emulator, after a toast naming what matched. It
     * runs three tests in order: the OpenGL renderer string, the Build fields compared
     * case-insensitively against known emulator identifiers, and the presence of known emulator
     * files. An exception in the renderer or file tests is swallowed, so that test simply does not
     * match.
     */
    boolean checkEmulator() {
        try {
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            if (renderer != null) {
                renderer = renderer.toUpperCase(Locale.ENGLISH);
                if (renderer.contains("BLUESTACKS") || renderer.contains("TRANSLATOR")) {
                    Toast.makeText(this, "Bluestacks like android clone is not supported.", Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        String[] emulatorNames = {"generic", "google_sdk", "emulator", "droid4x", "Android SDK built for x86", "Genymotion", "goldfish", "vbox86", "sdk_x86", "vbox86p", "nox"};
        String[] clues = {Build.BOARD, Build.BOOTLOADER, Build.BRAND, Build.DEVICE, Build.DISPLAY, Build.FINGERPRINT, Build.HARDWARE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.TYPE, "unknown"};
        // Substring match: a Build field whose lowercase text contains an identifier anywhere
        // counts, and nulls are skipped.
        for (String emulatorName : emulatorNames) {
            emulatorName = emulatorName.toLowerCase(Locale.ENGLISH);
            for (String clue : clues) {
                if (clue != null && clue.toLowerCase(Locale.ENGLISH).contains(emulatorName)) {
                    Toast.makeText(this, emulatorName + " android clone is not supported.", Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        }
        String[] files = {String.format(Locale.ENGLISH, "%sdev%ssocket%sgenyd", File.separatorChar, File.separatorChar, File.separatorChar), String.format(Locale.ENGLISH, "%sdev%ssocket%sbaseband_genyd", File.separatorChar, File.separatorChar, File.separatorChar), String.format(Locale.ENGLISH, "%sdev%ssocket%sqemud", File.separatorChar, File.separatorChar, File.separatorChar), String.format(Locale.ENGLISH, "%sdev%sqemu_pipe", File.separatorChar, File.separatorChar), String.format(Locale.ENGLISH, "%swindows%sBstSharedFolder", File.separatorChar, File.separatorChar), "fstab.andy", "ueventd.andy.rc", "fstab.nox", "init.nox.rc", "ueventd.nox.rc", "ueventd.android_x86.rc", "x86.prop", "ueventd.ttVM_x86.rc", "init.ttVM_x86.rc", "fstab.ttVM_x86", "fstab.vbox86", "init.vbox86.rc", "ueventd.vbox86.rc"};
        // Each entry is resolved under the external storage directory, because File(parent, child)
        // treats a child with a leading separator as relative to the parent.
        File rootFile = new File(Environment.getExternalStorageDirectory().toString());
        for (int i = 0; i < files.length; i++) {
            boolean exists = false;
            try {
                exists = new File(rootFile, files[i]).exists();
            } catch (Exception ignored) {
            }
            if (exists) {
                // The toast reports the index of the matching entry in files.
                showToast(String.format(Locale.ENGLISH, " Android clone not supported. Debug bytecode at %d", i), this, true);
                return true;
            }
        }
        return false;
    }

    /**
     * The flag named shortToast selects LENGTH_LONG when true and LENGTH_SHORT when false.
     */
    public static void showToast(String message, Context context, boolean shortToast) {
        Toast.makeText(context, message, shortToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * The file tapped most recently. The license check fills its display fields, and launchVideo
     * hands it to the viewer.
     */
    CContentFile currentVideoFile;

    @Override
    public boolean onChildClick(ExpandableListView elv, View view, int i, int j, long rowId) {
        CFolder cf = m_cvs.GetVideos().get(i);
        currentVideoFile = cf.get_files().get(j);
        // The first click retires the folder tip and redraws the notice without it.
        if (showSubfoldersTip) {
            showSubfoldersTip = false;
            setDefaultCopyright();
        }
        if (!IS_ONLINETYPE) {
            boolean keyFound = false;
            // The first valid license for the file's package decides the display settings.
            for (LicenseData ld : mValidLicenses) {
                if (ld.PackageID.equals(currentVideoFile.get_package())) {
                    keyFound = true;
                    currentVideoFile.set_showExpiry(ld.ShowDaysLeft && !ld.IsEvergreen);
                    // Whole days left, truncated and floored at zero: an expiry 2.5 days after
                    // start-up gives 2, and a past expiry gives 0.
                    currentVideoFile.set_packageExpiry(Math.max(0, TimeUnit.DAYS.convert((ld.Expiry.getTime() - mTicksNow), TimeUnit.MILLISECONDS)));
                    currentVideoFile.set_showInterstitial(ld.ShowPopup);
                    // The default token is the device identifier followed by the key; a
                    // well-formed e-mail below replaces it.
                    currentVideoFile.set_tokenID(ld.PCIdentifier + ld.XKey);
                    // The last character of the e-mail field is a checksum over the preceding characters
                    if (ld.EMail != null && ld.EMail.length() > 2) {
                        // Each character except the last is weighted by its 1-based position, and
                        // the last must equal 33 + sum mod 80. For "abV": 97×1 + 98×2 = 293, 293
                        // mod 80 = 53, 33 + 53 = 86 = 'V', so the token becomes "ab".
                        int checksum = 0;
                        for (int loc = 0; loc < ld.EMail.length() - 1; loc++) {
                            checksum += (ld.EMail.charAt(loc) * (loc + 1));
                        }
                        Log.d("------", "email" + ld.EMail + "Checksum = " + checksum);
                        if ((char) (33 + (checksum % 80)) == ld.EMail.charAt(ld.EMail.length() - 1)) {
                            currentVideoFile.set_tokenID(ld.EMail.substring(0, ld.EMail.length() - 1));
                        }
                    }


                    currentVideoFile.set_isSystemTimerFast(ld.IsSystemTimerFast);
                    // PopupTextColor must be a string Color.parseColor accepts, since that call
                    // throws IllegalArgumentException otherwise.
                    currentVideoFile.set_popUpColor(Color.parseColor(ld.PopupTextColor));
                    break;
                }
            }
            if (!keyFound) {
                // Package ABCDE skips the requirement. Any other unlicensed package shows the
                // token (device code plus per-package key) and the product code the user must send
                // for a license, and the file is not opened.
                if (!"ABCDE".equals(cf.get_files().get(j).get_package())) {
                    ((TextView) findViewById(R.id.lblAuthCode)).setText(String.format(Locale.ENGLISH, "Token = %s%s%nProduct Code = %s", mProfileManager.get4DigitPCCode(), mProfileManager.get4DigitXKey(cf.get_files().get(j).get_package()), cf.get_files().get(j).get_package()));
                    ((TextView) findViewById(R.id.lblInstruction)).setText(String.format(Locale.ENGLISH, "Send us the above details to obtain your license. If you already have the license file then place it in the folder %s that contains your videos, and retry.", CLIENTVIDEOFOLDER));
                    m_cvf.ShowLicenseRequired();
                    return false;
                }
            }
        } else {
            if ("ABCDE".equals(cf.get_files().get(j).get_package())) {
                // This package opens without a license check
            } else {
                // With subscriptions loaded, the full check runs with toast errors. With none, the
                // login box opens, and its key button posts a login that re-runs the check.
                if (mAllSubscriptions != null) {
                    if (!verifyLicenseAppType3(false)) return false;
                } else {
                    m_cvf.showOnlineLoginBox(null);
                    return false;
                }
            }
        }
        launchVideo();
        return false;
    }

    /**
     * Picks the viewer from the file's flags: PDF pager, quiz, or one of two video players chosen
     * by build config. Only the video branch counts a play, so PDFs and quizzes never use up the
     * offline play quota. The file is stored in the app controller for whichever activity starts,
     * and only VideoViewActivity also gets it as an intent extra.
     */
    private void launchVideo() {
        Intent intent;
        if (currentVideoFile.get_openAsPDF()) {
            intent = new Intent(this, ScreenSlidePagerActivity.class);
        } else if (currentVideoFile.get_openAsQuiz()) {
            intent = new Intent(this, CMyQuizActivity.class);
        } else {
            mProfileManager.incrementPackagePlays(currentVideoFile.get_package());
            if (BuildConfig.IS_PLAYER_EXO) intent = new Intent(this, VideoViewActivity2.class);
            else {
                intent = new Intent(this, VideoViewActivity.class);
                intent.putExtra(VIDEOFILEEXTRA, currentVideoFile);
            }
        }
        GartatixAppController myApp = GartatixAppController.getInstance();
        myApp.setCurrentVideoFile(currentVideoFile);
        startActivity(intent);
    }


    /**
     * Builds the login POST URL on the redirected server base, so obtainRedirectLocation must have
     * succeeded first. The login goes through EMailToUnderscoredSafe. fromBox is 1 when the key
     * button sends a typed key and 0 for the silent sync after INTERNETCHECK.
     */
    String getAppType3URL(String logon, boolean expectReply) {
        return String.format(Locale.ENGLISH, "%s/Api/subscription/PostLogin/?id=%s&pccode=%s&cuscode=%s&src=A&os=%d&fromBox=%s", TOKENVERIFICATIONSERVICE_REDIRECTED, CWatchData.EMailToUnderscoredSafe(logon), mProfileManager.get4DigitPCCode(), HOVENCLIENTID, Build.VERSION.SDK_INT, expectReply ? "1" : "0");
    }

    /**
     * Selects both the branch downloadUrl takes and the follow-up that onPostExecute runs.
     */
    private enum hitType {
        INTERNETCHECK,
        POSTDATA,
        LINKCHECK
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lnkBackToVideos2:
            case R.id.lnkBackToVideos:
                m_cvf.ShowFileBrowser();
                break;
            case R.id.btnEnterKey:
                // The trimmed key is also the login ID sent to the server; a blank key only shows
                // a toast.
                String trim = ((EditText) findViewById(R.id.txtKey)).getText().toString().trim();
                if (trim.isEmpty()) {
                    showToast("Please enter a valid Product Key.", this, false);
                } else {
                    // Posts the watch records not yet uploaded with this key as the login. Because
                    // the task is not silent, the reply either launches the tapped file or shows
                    // an error.
                    DownloadWebpageTask dwt = new DownloadWebpageTask(hitType.POSTDATA, mSQlite.getJSONForNewRecords(), trim, false, this);
                    dwt.execute(getAppType3URL(trim, true));
                    m_cvf.ShowPleaseWait("Contacting internet, please wait.");
                }
                break;
            case R.id.lnkClose:
                finish();
                break;
            case R.id.lnkAboutUs:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example")));
                break;
            case R.id.lnkPoweredBy:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example")));
                break;
        }
    }

    /**
     * Checks currentVideoFile against the first subscription that matches its package and this
     * client. The checks run in order: device binding, server message, local watch statistics,
     * package play quota, per-video watch time, then expiry. Any failure wipes stored licenses
     * with updateLicenses(null), reports the reason (login box when fromServer, otherwise a toast)
     * and returns false. A missing match also fails. On success the file gets its display settings
     * and the owner notice is updated.
     */
    boolean verifyLicenseAppType3(boolean fromServer) {
        for (CSubscriptionResponse cs : mAllSubscriptions) {
            if (currentVideoFile.get_package().equals(cs.getPackage()) && HOVENCLIENTID.equals(cs.getClientID())) {
                String errmes = null;
                // A non-empty server message counts as a refusal and is shown as the error text.
                if (cs.getBindToPC() && (!mProfileManager.get4DigitPCCode().equals(cs.getPCCode())))
                    errmes = "Access to this content is not allowed from this machine.";
                else if (!cs.getMessage().trim().isEmpty())
                    errmes = cs.getMessage();
                if (errmes != null) {
                    errmes = String.format(Locale.ENGLISH, "%s Package: %s.", errmes, currentVideoFile.get_package());
                    if (fromServer) m_cvf.showOnlineLoginBox(errmes);
                    else showToast(errmes, this, true);
                    mSQlite.updateLicenses(null);
                    return false;
                }
                CWatchData cwd = mSQlite.getWatchStatistics(currentVideoFile.get_videoGUID(), currentVideoFile.get_package());
                if (cwd == null) {
                    String x = "Fatal stat error. Please retry or contact supplier.";
                    x = String.format(Locale.ENGLISH, "%s Package: %s.", x, currentVideoFile.get_package());
                    if (fromServer) m_cvf.showOnlineLoginBox(x);
                    else showToast(x, this, true);
                    mSQlite.updateLicenses(null);
                    return false;
                }
                Log.d(TAG, String.format("pack sigma %d - %d", cwd.getNewViewCount(), cs.getPackagePlayQuota()));
                // Fails only when new views exceed the quota: with quota 10, 10 views pass and 11
                // fail. UnlimitedPlays skips the check.
                if (!cs.getUnlimitedPlays() && (cs.getPackagePlayQuota() < cwd.getNewViewCount())) {
                    String x = "Play quota exhausted for the entire package.";
                    x = String.format(Locale.ENGLISH, "%s Package: %s.", x, currentVideoFile.get_package());
                    if (fromServer) m_cvf.showOnlineLoginBox(x);
                    else showToast(x, this, true);
                    mSQlite.updateLicenses(null);
                    return false;
                }
                // The multiplier is zero when there is no per-video quota, otherwise the quota
                // plus the boost. The allowance is multiplier × duration / 10 in integer seconds:
                // quota 3, boost 2 and duration 600 give 5 × 600 / 10 = 300 seconds. A zero
                // allowance disables the watch-time check.
                currentVideoFile.set_watchTimeMultiplier((cs.getPerVideoPlayQuota() == 0) ? 0 : (cs.getPerVideoPlayQuota() + cwd.getViewBoost()));
                int tt = ((currentVideoFile.get_watchTimeMultiplier() * cwd.getVideoDurationSeconds()) / 10);
                currentVideoFile.set_watchTimeQuotaSeconds(tt);
                if (tt > 0) {
                    // Strictly greater, so exactly the allowance still passes.
                    if (cwd.get_watchTime() > tt) {
                        String msg = "Balance watch time for this video is 0.";
                        msg = String.format(Locale.ENGLISH, "%s Package: %s.", msg, currentVideoFile.get_package());
                        if (fromServer) m_cvf.showOnlineLoginBox(msg);
                        else showToast(msg, this, true);
                        mSQlite.updateLicenses(null);
                        return false;
                    }
                }
                // The expiry is midnight of the parsed day in milliseconds, compared with the
                // start-up time.
                if (cs.getPackageExpiryDate() < mTicksNow) {
                    String x = "Package validity has expired.";
                    x = String.format(Locale.ENGLISH, "%s Package: %s.", x, currentVideoFile.get_package());
                    if (fromServer) m_cvf.showOnlineLoginBox(x);
                    else showToast(x, this, true);
                    mSQlite.updateLicenses(null);
                    return false;
                }
                if (cs.getShowPopup()) {
                    currentVideoFile.set_tokenID(cs.getViewerID());
                    // Forces the alpha byte to opaque, so 0x00FF00 becomes 0xFF00FF00.
                    currentVideoFile.set_popUpColor(0xff000000 | cs.PopupTextColor);

                }
                currentVideoFile.set_showExpiry(cs.getShowDaysLeft());
                currentVideoFile.set_packageExpiry(Math.max(0, TimeUnit.DAYS.convert((cs.getPackageExpiryDate() - mTicksNow), TimeUnit.MILLISECONDS)));
                currentVideoFile.set_showInterstitial(cs.getShowPopup());
                // Any non-zero speed value sets the flag.
                currentVideoFile.set_isSystemTimerFast(cs.getSystemTimerSpeed() != 0);
                m_cvf.ShowFileBrowser();
                // The text "null" from the server counts as empty, and if either the name or the
                // notice is empty the default notice is shown.
                String comName = cs.CompanyName.trim();
                if ("null".equals(comName)) comName = "";
                String copyright = cs.CopyrightNotice;
                if (copyright == null || "null".equals(copyright)) copyright = "";
                if (comName.isEmpty() || copyright.isEmpty()) setDefaultCopyright();
                else
                    ((TextView) findViewById(R.id.txtOwner)).setText(String.format(Locale.ENGLISH, "%s. %s", cs.CompanyName, cs.CopyrightNotice));
                return true;
            }
        }
        // Reached when no subscription matches the package and client.
        String x = "Ask your administrator to configure access to this content. Package: " + currentVideoFile.get_package();
        showToast(x, this, true);
        mSQlite.updateLicenses(null);
        return false;
    }


    /**
     * Follows up to 10 redirects by hand and caches in TOKENVERIFICATIONSERVICE_REDIRECTED the URL
     * that finally answers HTTP 200. Once cached, later calls return true without any network
     * access. Only 301, 302 and 303 are followed. Any other status, a malformed URL, an I/O error,
     * or running out of ten hops returns false.
     */
    boolean obtainRedirectLocation(String theURL) {
        if (TOKENVERIFICATIONSERVICE_REDIRECTED != null) return true;
        for (int redirectCount = 0; redirectCount < 10; redirectCount++) {
            URL base, next;
            try {
                base = new URL(theURL);
            } catch (Exception e) {
                return false;
            }
            HttpURLConnection http;
            try {
                http = (HttpURLConnection) base.openConnection();
            } catch (Exception e) {
                return false;
            }
            // Automatic redirects are off so each hop's Location is visible and the final URL can
            // be recorded.
            http.setInstanceFollowRedirects(false);
            http.setReadTimeout(READ_TO /* milliseconds */);
            http.setConnectTimeout(CONNECT_TO /* milliseconds */);
            http.setRequestProperty("User-Agent", USER_AGENT);
            http.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
            try {
                http.connect();
            } catch (Exception e) {
                return false;
            }
            int recCode;
            try {
                recCode = http.getResponseCode();
            } catch (Exception e) {
                return false;
            }
            switch (recCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    try {
                        // The Location header is URL-decoded and then resolved against the current
                        // URL, so relative locations work.
                        next = new URL(base, URLDecoder.decode(http.getHeaderField("Location"), "UTF-8"));
                        theURL = next.toExternalForm();
                        Log.d(TAG, "Redirect to " + theURL);
                        continue;
                    } catch (Exception e) {
                        return false;
                    }
                case HttpURLConnection.HTTP_OK:
                    TOKENVERIFICATIONSERVICE_REDIRECTED = theURL;
                    Log.d(TAG, "Redirect location finally = " + TOKENVERIFICATIONSERVICE_REDIRECTED);
                    return true;
                default:
                    Log.d(TAG, "Redirect failed rescode = " + recCode);
                    return false;
            }
        }
        return false;
    }

    /**
     * An empty data field tells onPostExecute that the step failed. The exception field collects
     * diagnostic text, which some paths show to the user.
     */
    class CDownloadTaskResponse {
        String data;
        String exception;
    }

    /**
     * Does the network work for each hit type on the task's worker thread. LINKCHECK resolves the
     * server host, INTERNETCHECK resolves redirects for myurl, and POSTDATA posts uploadData as
     * JSON and returns the reply body. Errors are never thrown: they leave data empty and describe
     * the failure in exception.
     */
    private CDownloadTaskResponse downloadUrl(String myurl, hitType h, String uploadData) {
        Log.d(TAG, String.format("---downloadUrl sent = %s, hitType = %s", myurl, h.name()));
        CDownloadTaskResponse ret = new CDownloadTaskResponse();
        ret.data = "";
        ret.exception = "";
        // The two list sources are tried in order, and the first one that yields a reachable host
        // wins.
        String[] linkListUrls = {String.format("http://links.example/%s", "links.html"), String.format("https://links-mirror.example/%s", "links.html")};

        switch (h) {
            case LINKCHECK:
                // A host stored by an earlier success is reused with no request; the lists are
                // fetched only when none is stored.
                ret.data = mProfileManager.getLinkLock();
                if (ret.data.isEmpty())
                    for (String linkListUrl : linkListUrls) {
                        Log.d(TAG, String.format("link check verification %s... ", linkListUrl));
                        URL url1, url2 = null;
                        try {
                            url1 = new URL(linkListUrl);
                        } catch (Exception e) {
                            continue;
                        }
                        HttpURLConnection http;
                        try {
                            http = (HttpURLConnection) url1.openConnection();
                        } catch (Exception e) {
                            Log.d(TAG, "checkURL bbb failed");
                            continue;
                        }
                        http.setInstanceFollowRedirects(false);
                        http.setReadTimeout(READ_TO /* milliseconds */);
                        http.setConnectTimeout(CONNECT_TO /* milliseconds */);
                        http.setRequestProperty("User-Agent", USER_AGENT);
                        http.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                        try {
                            http.connect();
                        } catch (Exception e) {
                            Log.d(TAG, "checkURL ccc failed");
                            ret.exception += "checkURL ccc failed";
                            continue;
                        }
                        try (InputStream is = http.getInputStream(); BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                            // The list must hold exactly one line that is neither empty nor a comment
                            String line, str = "";
                            int validLines = 0;
                            while ((line = reader.readLine()) != null)
                                if (!line.isEmpty() && !line.startsWith("#") && (1 == ++validLines))
                                    str = line;
                            if (validLines != 1) {
                                continue;
                            }
                            if (!str.startsWith("$")) {
                                Log.d(TAG, "checkURL url invalid. failed at zero step. should start with $");
                                continue;
                            }
                            str = str.substring(1);
                            try {
                                // The host is probed before it is accepted, and only an HTTP 200
                                // reply counts.
                                url2 = new URL("http://" + str);
                            } catch (Exception e) {
                                Log.d(TAG, "checkURL xxx failed");
                                ret.exception += "checkURL xxx failed" + e.getMessage();
                                continue;
                            }
                            try {
                                http = (HttpURLConnection) url2.openConnection();
                            } catch (Exception e) {
                                Log.d(TAG, "checkURL yyy failed");
                                ret.exception += "checkURL yyy failed" + e.getMessage();
                                continue;
                            }
                            http.setInstanceFollowRedirects(false);
                            http.setReadTimeout(READ_TO /* milliseconds */);
                            http.setConnectTimeout(CONNECT_TO /* milliseconds */);
                            http.setRequestProperty("User-Agent", USER_AGENT);
                            http.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                            try {
                                http.connect();
                            } catch (Exception e) {
                                Log.d(TAG, "checkURL zzz failed" + e.getMessage());
                                ret.exception += "checkURL zzz failed" + e.getMessage();
                                continue;
                            }
                            try {
                                int recCode = http.getResponseCode();
                                Log.d(TAG, "recCode lnkLoc obtained ... " + recCode);
                                ret.exception += "recCode lnkLoc obtained ... " + recCode;
                                if (recCode != HttpURLConnection.HTTP_OK) continue;
                            } catch (Exception e) {
                                Log.d(TAG, "checkURL ppp failed");
                                ret.exception += "checkURL ppp failed";
                                continue;
                            }
                            // Stored so that later starts skip the list fetch.
                            mProfileManager.setLinkLock(str);
                            ret.data = str;
                            Log.d(TAG, "lnkLoc obtained successfully ... " + str);
                            return ret;
                        } catch (Exception e) {
                            ret.exception += "X3" + e.getMessage();
                        }
                    }
                // When every source fails, data is empty and beginOnlineInit falls back to the
                // default host.
                Log.d(TAG, "ret.data not empty = " + ret.data);
                return ret;
            case INTERNETCHECK:
                // On success, data carries the redirected base URL that getAppType3URL builds on.
                if (obtainRedirectLocation(myurl)) ret.data = TOKENVERIFICATIONSERVICE_REDIRECTED;
                else
                    ret.exception += "Server not reachable. Could be an internet problem, or a server problem. Retry after a while.";
                return ret;
            case POSTDATA:
                InputStream is;
                URL url;
                try {
                    url = new URL(myurl);
                } catch (MalformedURLException e) {
                    ret.exception = "MalformedURLException";
                    return ret;
                }
                HttpURLConnection conn;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    ret.exception = "IOException openConnection failed. Retry later.";
                    return ret;
                }
                try {
                    conn.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    ret.exception = "ProtocolException setRequest POST failed. Retry later.";
                    return ret;
                }
                conn.setReadTimeout(READ_TO /* milliseconds */);
                conn.setConnectTimeout(CONNECT_TO /* milliseconds */);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body is the JSON text from getJSONForNewRecords, written as UTF-8.
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", USER_AGENT);
                conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                Log.d(TAG, "inJson = " + uploadData);
                OutputStream os;
                try {
                    os = conn.getOutputStream();
                } catch (IOException e) {
                    ret.exception = "getOutputStream failed. Retry later.";
                    return ret;
                }
                try {
                    os.write(uploadData.getBytes("UTF-8"));
                } catch (IOException e) {
                    ret.exception = "os.write failed. Retry later.";
                    return ret;
                } finally {
                    try {
                        os.flush();
                    } catch (IOException e) {
                    }
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    is = conn.getInputStream();
                } catch (IOException e) {
                    ret.exception = "getInputStream failed. Retry later.";
                    return ret;
                }
                // Reads in 4096-byte chunks until read returns -1 at end of stream, or until an
                // error forces -1.
                byte[] buffer = new byte[4096];
                boolean exceptionOnRead = false;
                int numToWrite;

                while (true) {
                    try {
                        numToWrite = is.read(buffer);
                    } catch (IOException e) {
                        exceptionOnRead = true;
                        ret.exception = "while is.read failed. Retry later.";
                        numToWrite = -1;
                    }
                    if (numToWrite <= 0) break;
                    baos.write(buffer, 0, numToWrite);
                }
                try {
                    // A read error throws away the partial body, so the caller sees empty data and
                    // treats the step as failed.
                    ret.data = (exceptionOnRead) ? "" : baos.toString("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ret.data = "";
                    ret.exception = "baostoString failed. Retry later.";
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                return ret;
        }
        // Reached only if the switch has no case for h.
        ret.exception = "Bad enum value?";
        return ret;
    }

    /**
     * Runs downloadUrl on a worker thread, then on the main thread continues the start-up or login
     * chain for its hit type. _secret makes the task silent: errors are not shown, and after
     * POSTDATA it always goes on to scan files. _loginID is sent with the sync and saved after a
     * visible login succeeds.
     */
    private static class DownloadWebpageTask extends AsyncTask<String, Void, CDownloadTaskResponse> {
        hitType _hit;
        String _uploadData;
        String _loginID;
        boolean _secret;
        private WeakReference<MainActivity> activityReference;

        // only retain a weak reference to the activity
        DownloadWebpageTask(hitType h, String uploadData, String lgid, boolean isSec, MainActivity context) {
            _hit = h;
            _uploadData = uploadData;
            _loginID = lgid;
            _secret = isSec;
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected CDownloadTaskResponse doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            return activityReference.get().downloadUrl(urls[0], _hit, _uploadData);
        }


        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(CDownloadTaskResponse result) {
            Log.d(TAG, String.format("---downloadUrl postExecute result = %s", result.data));
            final MainActivity ma = activityReference.get();
            switch (_hit) {
                case LINKCHECK:
                    // An empty result lets beginOnlineInit restore the default host.
                    ma.TOKENVERIFICATIONSERVICE = result.data;
                    ma.beginOnlineInit();
                    break;
                case INTERNETCHECK:
                    // With no saved login the cache is skipped, and the scan only needs the server
                    // to be reachable.
                    boolean useLocalData = ma.mProfileManager.getLoginID().isEmpty();
                    if (!useLocalData) {
                        List<CSubscriptionResponse> subs = mSQlite.getAllSubscriptions();
                        //If a log has already happened but today's time is lesser, then we first delete the subscriptions.
                        if (ma.mProfileManager.getLastRun() > ma.mTicksNow) {
                            //Delete
                            subs.clear();
                            // The stored last run is the previous start minus one day, so this
                            // fires only when the clock reads more than a day before the previous
                            // start; all cached subscriptions are then wiped.
                            mSQlite.updateLicenses(null);
                        }
                        // Store the run time, backdated by one day
                        ma.mProfileManager.setLastRun(ma.mTicksNow - TimeUnit.DAYS.toMillis(1));
                        // useLocalData ends false only when the cache is non-empty and every
                        // subscription has a SyncDate not after now and a NextLogon not before
                        // now.
                        useLocalData = (subs.size() == 0);
                        if (!useLocalData) {
                            for (CSubscriptionResponse cs : subs) {
                                if (cs.SyncDate > ma.mTicksNow || cs.NextLogon < ma.mTicksNow) {
                                    useLocalData = true;
                                    break;
                                }
                            }

                        }
                        // Cached subscriptions become active right away, before any sync reply
                        // arrives.
                        if (!useLocalData) ma.mAllSubscriptions = subs;
                    }
                    // There are four outcomes. Cache not used and server unreachable: stop with a
                    // message. Cache not used and server reachable: go straight to scanning, and
                    // clicks then ask for a login. Cache used and server reachable: start a silent
                    // POSTDATA sync that scans afterwards. Cache used and server unreachable: scan
                    // with the cached subscriptions.
                    if (useLocalData) {
                        if (result.data.isEmpty()) {
                            ma.m_cvf.ShowMessage("Server contact is required for a millisecond. Please exit and retry. " + result.exception);
                            break;
                        }
                    } else if (!result.data.isEmpty()) {
                        DownloadWebpageTask dwt2 = new DownloadWebpageTask(hitType.POSTDATA, mSQlite.getJSONForNewRecords(), _loginID, true, ma);
                        dwt2.execute(ma.getAppType3URL(_loginID, false));
                        break;
                    }
                    ma.beginReadingFilesAsync();
                    break;
                case POSTDATA:
                    if (result.data.isEmpty()) {
                        if (!_secret)
                            ma.m_cvf.ShowMessage(ma.getString(R.string.lbl_SORRY_YOU_FAILED) + result.exception);
                    } else {
                        CServerResponse sr = null;
                        try {
                            // A missing key or wrong type in the reply throws JSONException, which
                            // clears the subscriptions.
                            sr = ma.jsonToServerResponse(result.data);
                        } catch (JSONException e) {
                            ma.mAllSubscriptions = null;
                            if (!_secret)
                                ma.m_cvf.ShowMessage("Server response error has occurred. Please exit and retry, or contact supplier.");
                        }
                        if (sr != null) {
                            // A reply with zero subscriptions means the login was refused.
                            if (sr.subscriptionResponses.size() == 0) {
                                ma.mAllSubscriptions = null;
                                if (!_secret)
                                    ma.m_cvf.showOnlineLoginBox(ma.getString(R.string.lbl_invalid_login));
                            } else {
                                ma.mAllSubscriptions = sr.subscriptionResponses;
                                // Replaces the stored licenses and imports the server's watch
                                // data. A visible login then saves the ID and re-runs the check
                                // with login-box errors, launching the tapped file on success, and
                                // skips the scan.
                                mSQlite.updateLicenses(ma.mAllSubscriptions);
                                mSQlite.importAllRecords(sr.watchDatas);
                                if (!_secret) {
                                    ma.mProfileManager.setLoginID(_loginID);
                                    if (ma.verifyLicenseAppType3(true)) ma.launchVideo();
                                    break;
                                }
                            }
                        }
                    }
                    // A silent sync always goes on to the scan, even after a failure, so start-up
                    // never stalls at this point.
                    if (_secret) ma.beginReadingFilesAsync();
                    break;
                default:
                    throw new UnsupportedOperationException("enum?");
            }

        }
    }

    private class CServerResponse {
        List<CWatchData> watchDatas;
        List<CSubscriptionResponse> subscriptionResponses;

        CServerResponse() {
            watchDatas = new ArrayList<>();
            subscriptionResponses = new ArrayList<>();
        }
    }

    /**
     * Parses a yyyy-MM-dd date into epoch milliseconds at midnight in the device's default time
     * zone. Unparseable text gives 0, which puts an expiry already in the past and a NextLogon
     * before now.
     */
    private long stringToDate(String s) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            return simpleDateFormat.parse(s).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Maps the server JSON into subscriptions from the Response array and watch records from the
     * VideoViewData array. Every field uses a throwing getter, so one missing key or wrong type in
     * any element stops the whole parse with JSONException.
     */
    CServerResponse jsonToServerResponse(String strResponse) throws JSONException {
        CServerResponse msr = new CServerResponse();

        JSONObject mainObject = new JSONObject(strResponse);
        JSONArray respArray = mainObject.getJSONArray("Response");
        for (int i = 0; i < respArray.length(); i++) {
            JSONObject obj = respArray.getJSONObject(i);

            CSubscriptionResponse cs = new CSubscriptionResponse();
            cs.setPCCode(obj.getString("PCCode"));
            cs.setViewerID(obj.getString("ViewerID"));
            cs.setPackage(obj.getString("Package"));
            cs.setMessage(obj.getString("Message"));
            cs.setClientID(obj.getString("ClientID"));
            cs.setCopyrightNotice(obj.getString("CopyrightNotice"));
            cs.setCompanyName(obj.getString("CompanyName"));
            cs.setPlayerName(obj.getString("PlayerName"));

            cs.setBindToPC(obj.getBoolean("BindToPC"));
            cs.setUnlimitedPlays(obj.getBoolean("UnlimitedPlays"));
            cs.setShowPopup(obj.getBoolean("ShowPopup"));
            cs.setShowDaysLeft(obj.getBoolean("ShowDaysLeft"));

            cs.setPackageExpiryDate(stringToDate(obj.getString("PackageExpiryDate")));
            cs.setNextLogon(stringToDate(obj.getString("NextLogon")));
            cs.setSyncDate(stringToDate(obj.getString("SyncDate")));

            cs.setPackagePlayQuota(obj.getInt("PackagePlayQuota"));
            cs.setPerVideoPlayQuota(obj.getInt("PerVideoPlayQuota"));
            // This is a plain int colour; verifyLicenseAppType3 adds the opaque alpha byte before
            // use.
            cs.setPopupTextColor(obj.getInt("PopupTextColor"));
            cs.setSystemTimerSpeed(obj.getInt("SystemTimerSpeed"));
            msr.subscriptionResponses.add(cs);
        }

        JSONArray viewArray = mainObject.getJSONArray("VideoViewData");
        for (int i = 0; i < viewArray.length(); i++) {
            JSONObject obj = viewArray.getJSONObject(i);
            CWatchData cs = new CWatchData();
            cs.set_guid(obj.getString("guid"));
            cs.set_package(obj.getString("package"));
            cs.set_title(obj.getString("title"));
            cs.set_views(obj.getInt("viewCount"));
            cs.set_watchTime(obj.getInt("secondsWatched"));
            cs.setNewViewCount(obj.getInt("newViewCount"));
            cs.setNewSecondsWatched(obj.getInt("newSecondsWatched"));
            cs.setIdAtServer(obj.getInt("idAtServer"));
            cs.setIdFKSubscription(obj.getInt("idFKSubscription"));
            cs.setVideoDurationSeconds(obj.getInt("videoDurationSeconds"));
            cs.setViewBoost(obj.getInt("viewBoost"));
            Log.d(TAG, cs.toString());
            msr.watchDatas.add(cs);
        }

        return msr;
    }
}
