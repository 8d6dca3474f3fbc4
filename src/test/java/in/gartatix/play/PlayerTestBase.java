/*
 * Shared setup and helpers for the player's Robolectric tests. Before each test, external storage
 * points at a fresh temporary folder marked as mounted, so files written at content() paths are
 * what the app scans. startMain answers the permission request, and startList then idles the
 * looper until the please-wait screen is gone. shown, text and tap read and drive the ViewFlipper,
 * the text views and the file list by their ids.
 */
package in.gartatix.play;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does: a storage of content files, MainActivity started, the storage
 * permission answered, files tapped in the list.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {

    /**
     * Indexes of the children of the ViewFlipper vf, the values shown() returns.
     */
    static final int PLEASEWAIT = 0, MESSAGE = 1, FILEBROWSER = 2, LICENSEREQUIRED = 3, ONLINELOGIN = 4;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    Application app;

    @Before
    public void mountStorage() {
        // The storage directory and the public directory both map to the same folder, so a file is
        // found under either lookup.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Kept for tests that need a context before MainActivity exists, such as CProfileManager
        // in the licence test.
        app = RuntimeEnvironment.getApplication();
    }

    File content(String path) {
        return new File(storage.getRoot(), path);
    }

    MainActivity startMain(boolean allow) {
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Grants exactly the permissions the activity requested during setup, so the app's granted
        // state matches the answer delivered below.
        String[] asked = shadowOf(ma).getLastRequestedPermission().requestedPermissions;
        if (allow) shadowOf(app).grantPermissions(asked);
        // One result entry carries the answer; the request code here is fixed rather than read
        // back from the request.
        ma.onRequestPermissionsResult(9, asked, new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return ma;
    }

    /** Starts the app, allows the storage permission and waits for the first screen after it. */
    MainActivity startList() throws InterruptedException {
        final MainActivity ma = startMain(true);
        // Waits only while the please-wait child (0) shows, so the caller gets whichever screen
        // the scan ends on, the message or the file browser.
        waitFor(() -> shown(ma) != PLEASEWAIT);
        return ma;
    }

    /**
     * Polls the condition, idling the main looper and sleeping 20 ms between checks so background
     * work can post its results. It fails with "timed out" once 30000 ms of sleeps have added up,
     * which is 1500 rounds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int waited = 0; !done.getAsBoolean(); waited += 20) {
            assertTrue("timed out", waited < 30000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static int shown(Activity ma) {
        return ((ViewFlipper) ma.findViewById(R.id.vf)).getDisplayedChild();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(MainActivity ma, String name) {
        ExpandableListView elv = ma.findViewById(R.id.elvFiles);
        ExpandableListAdapter list = elv.getExpandableListAdapter();
        for (int g = 0; g < list.getGroupCount(); g++) {
            for (int c = 0; c < list.getChildrenCount(g); c++) {
                // name.equals only matches a child that is itself a String with the same text; if
                // no child matches, the test fails below.
                if (name.equals(list.getChild(g, c))) {
                    elv.expandGroup(g);
                    // getFlatListPosition counts children only in expanded groups, hence the
                    // expandGroup above.
                    elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    return;
                }
            }
        }
        fail("not listed: " + name);
    }

    /** Starts the activity that the app asked for last, as Android would. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails early if the next started intent names another class, before the activity is built
        // and set up from it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
