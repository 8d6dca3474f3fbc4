/*
 * Runs the app once, outside the assertions, to show its first screen. Storage points at the
 * folder named by the content system property, the launcher activity is found from the package's
 * launch intent and set up, and the storage request is granted. After the flipper leaves its first
 * child, it prints the visible texts and the file list. It then draws the window into a bitmap and
 * writes a PNG to the path given by the png property.
 */
package in.gartatix.play;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, on a content folder as the device's storage (-Dcontent=DIR),
 * answers the storage prompt with Allow, prints what the screen shows and saves it (-Dpng=FILE).
 * Left out of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Defaults to a folder named content under the working directory.
        File content = new File(System.getProperty("content", "content")).getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(content.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(content.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launch intent rather than being named here,
        // and must be an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // Unlike PlayerTestBase, the request code is read back from the recorded request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        ViewFlipper flipper = activity.findViewById(R.id.vf);
        // Waits up to 60000 ms in 50 ms steps while child 0 shows. Unlike waitFor it never fails;
        // it prints whatever screen is showing when the wait ends.
        for (int waited = 0; waited < 60000 && flipper.getDisplayedChild() == 0; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        printTexts(flipper.getCurrentView());
        ExpandableListAdapter list = ((ExpandableListView) activity.findViewById(R.id.elvFiles)).getExpandableListAdapter();
        // The null check covers a list view that was never given an adapter; the loop then prints
        // no folders.
        for (int g = 0; list != null && g < list.getGroupCount(); g++) {
            System.out.println("[folder] " + list.getGroup(g));
            for (int c = 0; c < list.getChildrenCount(g); c++) System.out.println("    " + list.getChild(g, c));
        }

        View root = activity.getWindow().getDecorView();
        // ARGB_8888 at the decor view's laid-out size; native graphics mode makes the draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen to " + png);
    }

    /**
     * Walks the visible view tree depth first and prints each non-empty text. Hidden subtrees are
     * cut off, and the file list is skipped because its entries are printed from the adapter.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup && !(view instanceof ExpandableListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
