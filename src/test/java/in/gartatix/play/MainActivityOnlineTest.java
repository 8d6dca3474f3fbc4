/*
 * Robolectric tests of MainActivity's online flow against a licensing service started as a
 * separate Java process once for the whole class. Before each test, the JVM's HTTP proxy
 * properties point at that process, so requests to the configured service host reach it, and two
 * content files of different packages are written. The tests cover opening a video through the
 * ExoPlayer data source, following a redirect, the message shown when no service answers, and the
 * key-entry screen's refusals.
 */
package in.gartatix.play;

import android.net.Uri;
import android.widget.EditText;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import in.gartatix.ContentFiles;
import in.gartatix.exoGartatix.CCustomDataSourceFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The online player (profile online), beside the licensing service's stand-in, reached through
 * the JVM's proxy settings.
 */
public class MainActivityOnlineTest extends PlayerTestBase {

    private static Process service;
    private static int port;
    private final byte[] plain = ContentFiles.plainVideo(120000);

    @BeforeClass
    public static void startLicensingService() throws Exception {
        // Binds port 0 to learn a free port, then closes the socket so the service can bind that
        // port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the service's source file directly with the current JVM's java launcher and writes
        // its output to target/licensing-service.log.
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/licensing/LicensingService.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/licensing-service.log")).start();
        // Tries to connect every 100 ms until the service accepts, and fails the class setup after
        // about 60 seconds.
        for (int waited = 0; ; waited += 100) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue("the licensing service did not start", waited < 60000);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopLicensingService() {
        // Ends the service process so it does not outlive the test run.
        service.destroy();
    }

    @Before
    public void pointAtTheService() throws Exception {
        // HTTP connections that honour these properties send requests for any host to the
        // service's port, so licensing.example needs no DNS entry.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // The service host and the cached redirect target are static, so both are reset and one
        // test's result does not carry into the next.
        MainActivity.TOKENVERIFICATIONSERVICE = "licensing.example";
        MainActivity.TOKENVERIFICATIONSERVICE_REDIRECTED = null;
        // The same video is written under two packages: the tests expect Intro to open without a
        // key and Locked to ask for one.
        ContentFiles.write(content("CONTENT/Intro.ISH"), "ABCDE", ContentFiles.VIDEO, plain, null, null);
        ContentFiles.write(content("CONTENT/Locked.ISH"), "LOCKD", ContentFiles.VIDEO, plain, null, null);
    }

    @Test
    public void startsThroughTheLinkAndServiceChecksAndOpensAFreeVideo() throws Exception {
        MainActivity ma = startList();
        assertEquals(FILEBROWSER, shown(ma));
        // Starting the list stores the service host as the link lock and records the address the
        // service check ended at.
        assertEquals("licensing.example", new CProfileManager(ma).getLinkLock());
        assertEquals("http://licensing.example", MainActivity.TOKENVERIFICATIONSERVICE_REDIRECTED);
        tap(ma, "➤ Intro");

        VideoViewActivity2 player = startNext(ma, VideoViewActivity2.class);
        DataSource source = new CCustomDataSourceFactory().createDataSource();
        // The whole file, read through the custom data source, must come back as the original
        // unmasked bytes. The second read starts at 100000, so it crosses offset 102400, where the
        // masking stops.
        assertArrayEquals(plain, read(source, new DataSpec(Uri.fromFile(content("CONTENT/Intro.ISH")))));
        assertArrayEquals(Arrays.copyOfRange(plain, 100000, plain.length),
                read(source, new DataSpec(Uri.fromFile(content("CONTENT/Intro.ISH")), 100000, C.LENGTH_UNSET, null)));
        player.finish();
        // Finishing the player saves the watch record, which is read back through
        // VideoViewActivityTest's helper.
        assertEquals("1 0 0", VideoViewActivityTest.watchRow());
    }

    @Test
    public void serviceCheckFollowsRedirectsToTheServiceThatAnswers() throws Exception {
        // A loopback server on a free port: every path except /service/ answers 302 pointing to
        // /service/, which answers 200, so a single redirect leads to the final answer.
        HttpServer moved = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        moved.createContext("/", exchange -> {
            boolean atService = exchange.getRequestURI().getPath().equals("/service/");
            if (!atService) exchange.getResponseHeaders().set("Location", "/service/");
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(atService ? 200 : 302, -1);
            exchange.close();
        });
        moved.start();
        try {
            MainActivity ma = startList();
            // Cleared after startList, so only this call's redirect result is checked.
            MainActivity.TOKENVERIFICATIONSERVICE_REDIRECTED = null;
            String base = "http://127.0.0.1:" + moved.getAddress().getPort();
            // The expected value shows that the relative Location header is resolved against the
            // request's base address.
            assertTrue(ma.obtainRedirectLocation(base + "/"));
            assertEquals(base + "/service/", MainActivity.TOKENVERIFICATIONSERVICE_REDIRECTED);
        } finally {
            moved.stop(0);
        }
    }

    @Test
    public void noServiceAnsweringShowsTheServerContactMessage() throws Exception {
        // The socket closes when the block ends, so the proxy points at a port with nothing
        // listening and every request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        MainActivity ma = startList();
        assertEquals(MESSAGE, shown(ma));
        assertTrue(text(ma, R.id.txtMessage).startsWith("Server contact is required"));
    }

    @Test
    public void loginRefusesAnEmptyKeyAndShowsTheServiceRefusal() throws Exception {
        MainActivity ma = startList();
        tap(ma, "➤ Locked");
        assertEquals(ONLINELOGIN, shown(ma));
        // An empty key is refused with a toast, and the login screen stays up.
        ma.findViewById(R.id.btnEnterKey).performClick();
        assertEquals("Please enter a valid Product Key.", ShadowToast.getTextOfLatestToast());
        assertEquals(ONLINELOGIN, shown(ma));

        ((EditText) ma.findViewById(R.id.txtKey)).setText("KEY-1234");
        ma.findViewById(R.id.btnEnterKey).performClick();
        // Right after the click the please-wait screen shows, before the service answers.
        assertEquals("Contacting internet, please wait.", text(ma, R.id.txtStatus));
        // Polls until the service's answer moves the flipper off the please-wait screen.
        waitFor(() -> shown(ma) != PLEASEWAIT);
        assertEquals(ONLINELOGIN, shown(ma));
        assertEquals(ma.getString(R.string.lbl_invalid_login), text(ma, R.id.lblKeyIns2));
        // A refused key leaves no login ID saved.
        assertEquals("", new CProfileManager(ma).getLoginID());
    }

    private static byte[] read(DataSource source, DataSpec spec) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        source.open(spec);
        // The 7000-byte buffer is much smaller than the 120000-byte file, so the read loops many
        // times and crosses the masking boundary mid-buffer.
        byte[] buffer = new byte[7000];
        // Keeps reading until the source returns RESULT_END_OF_INPUT.
        for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) out.write(buffer, 0, n);
        source.close();
        return out.toByteArray();
    }
}
