/*
 * Drives MainActivity through the PlayerTestBase helpers. Each test writes content or licence
 * files into the temporary storage with ContentFiles, starts the activity with the permission
 * prompt answered, then checks which ViewFlipper child shows, the list entries, the toasts and the
 * intents the activity starts. List entries carry a mark for their kind: ➤ for a video, ➔ for
 * pages and • for a quiz. Where the screen is not enough, the tests read state through
 * CProfileManager and the app controller singleton.
 */
package in.gartatix.play;

import android.content.Intent;

import in.gartatix.ContentFiles;
import in.gartatix.app.GartatixAppController;
import in.gartatix.pdfdoc.ScreenSlidePagerActivity;
import in.gartatix.quizdoc.CMyQuizActivity;
import in.gartatix.vidlist.CContentFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static in.gartatix.ContentFiles.PAGES;
import static in.gartatix.ContentFiles.QUIZ;
import static in.gartatix.ContentFiles.VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends PlayerTestBase {

    /**
     * One page of nine bytes, enough for a file to count as holding pages in the list tests; no
     * test in this class renders it.
     */
    private final byte[][] pages = {{1, 2, 3, 4, 5, 6, 7, 8, 9}};

    @Test
    public void denyingStorageClosesWithToast() {
        // Answering the storage prompt with Deny must show the toast and finish the activity.
        MainActivity ma = startMain(false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app cannot proceed further"));
        assertTrue(ma.isFinishing());
    }

    @Test
    public void allowingStorageListsFoldersAndLooseFilesMarkedByKind() throws Exception {
        // The six files spread over nested folders, the storage root, Download and the root again.
        // Other.ISH holds an empty video and is absent from the expected list below.
        ContentFiles.write(content("CONTENT/Lessons/Intro.ISH"), "ABCDE", VIDEO, ContentFiles.plainVideo(10), null, null);
        // Both.ISH holds a video and pages, so it is expected twice below, as ➔ Both and ➤ Both.
        ContentFiles.write(content("CONTENT/Lessons/Both.ISH"), "ABCDE", PAGES, ContentFiles.plainVideo(10), pages, null);
        ContentFiles.write(content("CONTENT/Loose.ISHQ"), "ABCDE", QUIZ, new byte[0], null, ContentFiles.quizXml("a"));
        ContentFiles.write(content("Root.ISHX"), "ABCDE", PAGES, new byte[0], pages, null);
        ContentFiles.write(content("Download/Fetched.ISH"), "ABCDE", VIDEO, ContentFiles.plainVideo(10), null, null);
        ContentFiles.write(content("Other.ISH"), "ABCDE", VIDEO, new byte[0], null, null);
        MainActivity ma = startMain(true);
        // The status text is read right after the permission answer, before waitFor idles the
        // looper, so the file scan has not yet switched the screen.
        assertEquals("Reading files...", text(ma, R.id.txtStatus));
        waitFor(() -> shown(ma) == FILEBROWSER);

        // Each group comes first, followed by its children, as listed() flattens them. The loose
        // files from CONTENT, the root and Download all fall under the CONTENT group in this
        // order, and Lessons holds the two entries of Both and the one of Intro.
        assertEquals(Arrays.asList("CONTENT", "• Loose", "➔ Root", "➤ Fetched", "Lessons", "➔ Both", "➤ Both", "➤ Intro"), listed(ma));
        assertTrue(text(ma, R.id.txtOwner).startsWith("Example Media Ltd. All rights reserved."));
    }

    @Test
    public void noContentShowsTheMessage() throws Exception {
        // With no files at all, the first screen after the wait is the message child.
        MainActivity ma = startList();
        assertEquals(MESSAGE, shown(ma));
        assertTrue(text(ma, R.id.txtMessage).startsWith("No video files found."));
    }

    @Test
    public void unlicensedPackageShowsTokenAndBackReturns() throws Exception {
        // No licence file exists for product code LOCKD, so tapping this video must lead to the
        // licence screen.
        ContentFiles.write(content("CONTENT/Locked.ISH"), "LOCKD", VIDEO, ContentFiles.plainVideo(10), null, null);
        MainActivity ma = startList();
        tap(ma, "➤ Locked");
        CProfileManager profile = new CProfileManager(ma);
        assertEquals(LICENSEREQUIRED, shown(ma));
        // The token joins this device's four-digit code and the package's four-digit key, then a
        // line separator and the product code. Reading both from CProfileManager keeps the test
        // free of their values.
        assertEquals("Token = " + profile.get4DigitPCCode() + profile.get4DigitXKey("LOCKD") + System.lineSeparator() + "Product Code = LOCKD", text(ma, R.id.lblAuthCode));
        assertTrue(text(ma, R.id.lblInstruction).startsWith("Send us the above details"));
        // Both the back link and the system back must return from the licence screen to the file
        // browser.
        ma.findViewById(R.id.lnkBackToVideos).performClick();
        assertEquals(FILEBROWSER, shown(ma));
        tap(ma, "➤ Locked");
        ma.onBackPressed();
        assertEquals(FILEBROWSER, shown(ma));
    }

    @Test
    public void licenceOfAnotherDeviceOrPastExpiryIsRefused() throws Exception {
        // Built on the application context before MainActivity starts, so the licence files can
        // carry this device's own code and keys.
        CProfileManager profile = new CProfileManager(app);
        // The first licence has the right key but the device code ABCD instead of this device's.
        // The second has the right codes but an expiry already past, in ddMMyyyy form.
        ContentFiles.licence(content("other.SNKX"), "LOCKD", "ABCD", profile.get4DigitXKey("LOCKD"), "01012099");
        ContentFiles.licence(content("expired.SNKX"), "LOCKE", profile.get4DigitPCCode(), profile.get4DigitXKey("LOCKE"), "01012020");
        ContentFiles.write(content("CONTENT/Locked.ISH"), "LOCKD", VIDEO, ContentFiles.plainVideo(10), null, null);
        ContentFiles.write(content("CONTENT/Expired.ISH"), "LOCKE", VIDEO, ContentFiles.plainVideo(10), null, null);
        MainActivity ma = startList();
        // Both licence files are still read into two entries, yet neither unlocks its package.
        assertEquals(2, ma.m_cvs.GetLicenses().size());
        for (String name : new String[]{"➤ Locked", "➤ Expired"}) {
            // Back before each tap returns from the licence screen of the previous round.
            ma.onBackPressed();
            tap(ma, name);
            assertEquals(name, LICENSEREQUIRED, shown(ma));
        }
    }

    @Test
    public void freePackageOpensVideoPagesAndQuiz() throws Exception {
        ContentFiles.write(content("CONTENT/Both.ISH"), "ABCDE", PAGES, ContentFiles.plainVideo(10), pages, null);
        ContentFiles.write(content("CONTENT/Quiz.ISHQ"), "ABCDE", QUIZ, new byte[0], null, ContentFiles.quizXml("a"));
        MainActivity ma = startList();

        tap(ma, "➤ Both");
        // Tapping the video entry starts VideoViewActivity with the CContentFile as a serializable
        // extra. It also records the file as the controller's current file and counts one play for
        // the package.
        Intent video = shadowOf(ma).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        CContentFile file = (CContentFile) video.getSerializableExtra(MainActivity.VIDEOFILEEXTRA);
        assertEquals(content("CONTENT/Both.ISH").getAbsolutePath(), file.get_absolutePath());
        assertEquals(file.get_absolutePath(), GartatixAppController.getInstance().getCurrentVideoFile().get_absolutePath());
        assertEquals(1, new CProfileManager(ma).getPackagePlays("ABCDE"));

        tap(ma, "➔ Both");
        assertEquals(ScreenSlidePagerActivity.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
        tap(ma, "• Quiz");
        assertEquals(CMyQuizActivity.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
        // The count is still one: opening the pages and the quiz adds no play to the package.
        assertEquals(1, new CProfileManager(ma).getPackagePlays("ABCDE"));
    }

    @Test
    public void linksOpenTheBrowserAndCloseEnds() throws Exception {
        MainActivity ma = startList();
        int[] links = {R.id.lnkAboutUs, R.id.lnkPoweredBy};
        // Addresses in the same order as the link ids; each click must start an ACTION_VIEW intent
        // whose data is its address.
        String[] addresses = {"http://www.company.example", "http://help.example"};
        for (int i = 0; i < links.length; i++) {
            ma.findViewById(links[i]).performClick();
            Intent browser = shadowOf(ma).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(addresses[i], browser.getDataString());
        }
        // The close link must finish the activity.
        ma.findViewById(R.id.lnkClose).performClick();
        assertTrue(ma.isFinishing());
    }

    /**
     * Reads the adapter rather than the views, so groups need not be expanded. Each group name is
     * followed by its children's names, the order the list test compares against.
     */
    static List<String> listed(MainActivity ma) {
        List<String> names = new ArrayList<>();
        android.widget.ExpandableListAdapter list = ((android.widget.ExpandableListView) ma.findViewById(R.id.elvFiles)).getExpandableListAdapter();
        for (int g = 0; g < list.getGroupCount(); g++) {
            names.add(list.getGroup(g).toString());
            for (int c = 0; c < list.getChildrenCount(g); c++) names.add(list.getChild(g, c).toString());
        }
        return names;
    }
}
