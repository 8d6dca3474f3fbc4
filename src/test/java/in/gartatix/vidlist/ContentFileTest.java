/*
 * Checks CContentFile and CLicenseFile against files that ContentFiles writes into a temporary
 * folder for package ABCDE. The video test overwrites single bytes to show which ones make
 * ReadData refuse a file and which only change the duration. The other tests read back page
 * images, quiz XML and licence fields, and check that a file with both video and pages yields a
 * second entry for its pages.
 */
package in.gartatix.vidlist;

import in.gartatix.ContentFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the content and licence files that the player rests on. */
@RunWith(RobolectricTestRunner.class)
public class ContentFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each file here is written for package ABCDE under the given name in the temporary folder.
     */
    private File write(String name, int type, byte[] video, byte[][] pages, String quiz) throws Exception {
        return ContentFiles.write(folder.newFile(name), "ABCDE", type, video, pages, quiz);
    }

    @Test
    public void headerNeedsTheMagicAndThisClientAndGivesDuration() throws Exception {
        File file = write("Intro.ISH", ContentFiles.VIDEO, ContentFiles.plainVideo(10), null, null);
        CContentFile cf = new CContentFile();
        assertTrue(cf.ReadData(file));
        assertEquals(120, cf.get_videoDuration());
        assertEquals(10, cf.get_videoSize());
        assertEquals("ABCDE", cf.get_package());
        // The listed name drops the extension and takes the ➤ mark of a video.
        assertEquals("➤ Intro", cf.get_videoName());

        // An x written at offset 0 or at offset 700 makes ReadData return false.
        for (int at : new int[]{0, 700}) {
            try (RandomAccessFile raw = new RandomAccessFile(write("Other" + at + ".ISH", ContentFiles.VIDEO, new byte[10], null, null), "rw")) {
                raw.seek(at);
                raw.write('x');
            }
            assertFalse(new CContentFile().ReadData(new File(folder.getRoot(), "Other" + at + ".ISH")));
        }
        // A changed byte at offset 6 still reads, but the duration becomes 0.
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            raw.seek(6);
            raw.write('X');
        }
        assertTrue(cf.ReadData(file));
        assertEquals(0, cf.get_videoDuration());
    }

    @Test
    public void pagesComeBackWithTheirSignatureAndAVideoGivesTwoEntries() throws Exception {
        byte[][] pages = {ContentFiles.png(3, 3, 0xFF0000), ContentFiles.png(5, 4, 0x00FF00), ContentFiles.png(7, 2, 0x0000FF)};
        CContentFile cf = new CContentFile();
        // Type 89 with video and pages opens as video; CreatePDFCopy gives the separate pages
        // entry marked ➔.
        assertTrue(cf.ReadData(write("Both.ISH", 89, ContentFiles.plainVideo(333), pages, null)));
        assertTrue(cf.containsVideo() && cf.containsPDF() && !cf.get_openAsPDF());
        CContentFile pdf = cf.CreatePDFCopy();
        assertTrue(pdf.get_openAsPDF());
        assertEquals("➔ Both", pdf.get_videoName());
        assertEquals(3, pdf.getCountOfPDFPages());
        // Each page comes back byte for byte at its index, 0 to 2.
        for (int i = 0; i < pages.length; i++) assertArrayEquals(pages[i], pdf.getPDFPage(i));

        CContentFile only = new CContentFile();
        // With no video bytes, the entry opens as pages from the start.
        assertTrue(only.ReadData(write("Only.ISHX", 89, new byte[0], pages, null)));
        assertTrue(only.get_openAsPDF() && !only.containsVideo());
    }

    @Test
    public void quizXmlIsDecodedWithTheClientId() throws Exception {
        String xml = ContentFiles.quizXml("a", "bc");
        CContentFile cf = new CContentFile();
        // Type 90 with quiz XML and no video; readQuizXML must return exactly the text written.
        assertTrue(cf.ReadData(write("Quiz.ISHQ", 90, new byte[0], null, xml)));
        assertTrue(cf.get_openAsQuiz());
        assertEquals("• Quiz", cf.get_videoName());
        assertEquals(xml, cf.readQuizXML());
    }

    @Test
    public void licenceFieldsAreReadAndABrokenFileIsNone() throws Exception {
        LicenseData ld = CLicenseFile.readLicense(ContentFiles.licence(folder.newFile("a.SNKX"), "LOCKD", "1234", "5678", "31122030"));
        assertEquals("LOCKD", ld.PackageID);
        assertEquals("1234", ld.PCIdentifier);
        assertEquals("5678", ld.XKey);
        assertEquals("gartatix", ld.ClientID);
        // The client id, play quota, flags and colour are not arguments to ContentFiles.licence,
        // so these values come from what it writes into every licence.
        assertEquals(100, ld.PlayQuota);
        // The expiry is compared with the same ddMMyyyy pattern in the English locale.
        assertEquals(new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH).parse("31122030"), ld.Expiry);
        assertFalse(ld.IsEvergreen);
        assertTrue(ld.ShowPopup && ld.IsSystemTimerFast && ld.ShowDaysLeft);
        assertEquals("#FF0000", ld.PopupTextColor);

        // Plain text instead of licence data: readLicense returns null for it rather than
        // throwing.
        File broken = folder.newFile("b.SNKX");
        try (RandomAccessFile raw = new RandomAccessFile(broken, "rw")) {
            raw.write("not a licence".getBytes());
        }
        assertNull(CLicenseFile.readLicense(broken));
    }
}
