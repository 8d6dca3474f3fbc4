package in.gartatix.play;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import in.gartatix.ContentFiles;
import in.gartatix.app.GartatixAppController;
import in.gartatix.vidlist.CContentFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoViewActivityTest extends PlayerTestBase {

    /**
     * 150000 bytes, large enough for a range request in the middle (102000-102999).
     */
    private final byte[] plain = ContentFiles.plainVideo(150000);

    private Intent openFromList() throws Exception {
        // The quotes in the name check that the title passes intact through the list, the intent
        // and the JSON record.
        ContentFiles.write(content("CONTENT/Intro \"One\".ISH"), "ABCDE", ContentFiles.VIDEO, plain, null, null);
        MainActivity ma = startList();
        tap(ma, "➤ Intro \"One\"");
        return shadowOf(ma).getNextStartedActivity();
    }

    @Test
    public void streamsTheDecryptedVideoAndKeepsTheWatchRecord() throws Exception {
        Intent intent = openFromList();
        ActivityController<VideoViewActivity> player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
        VideoView video = (VideoView) player.get().findViewById(R.id.vvMain);
        String address = shadowOf(video).getVideoURIString();
        assertTrue(address, address.startsWith("http://127.0.0.1:"));

        assertArrayEquals(plain, fetch(address, null, 200));
        // The Range header is inclusive: bytes=102000-102999 is 1000 bytes, matching copyOfRange
        // from 102000 to 103000 exclusive, with status 206.
        assertArrayEquals(Arrays.copyOfRange(plain, 102000, 103000), fetch(address, "bytes=102000-102999", 206));
        // Replaces the first =digits in the address with =1, and the server must then answer 404
        // with the body Not found.
        assertEquals("Not found", new String(fetch(address.replaceFirst("=\\d+", "=1"), null, 404)));

        // Seven seconds of looper time are counted as watch time; the seek then sets the position
        // saved on stop to 42000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        video.seekTo(42000);
        player.pause().stop().destroy();
        // The row holds views, watchTime in seconds and lastPlayPos in ms: after one play, 1, 7
        // and 42000.
        assertEquals("1 7 42000", watchRow());
        JSONObject sent = new JSONArray(GartatixAppController.getInstance().getSqlite().getJSONForNewRecords()).getJSONObject(0);
        assertEquals("➤ Intro \"One\" 7", sent.getString("title") + " " + sent.getString("newSecondsWatched"));

        // A new player for the same intent resumes at the saved 42000 ms. Pausing it counts a
        // second view without adding time, so the row reads 2 7 42000.
        player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
        assertEquals(42000, ((VideoView) player.get().findViewById(R.id.vvMain)).getCurrentPosition());
        player.pause();
        assertEquals("2 7 42000", watchRow());
    }

    @Test
    public void showsDaysLeftTheTokenAtIntervalsAndStopsAtTheWatchQuota() throws Exception {
        Intent intent = openFromList();
        CContentFile file = (CContentFile) intent.getSerializableExtra(MainActivity.VIDEOFILEEXTRA);
        // Every option is set on the extra's CContentFile, which is then put back into the intent
        // so the activity receives them.
        file.set_showExpiry(true);
        file.set_packageExpiry(9);
        file.set_showInterstitial(true);
        file.set_tokenID("12345678");
        file.set_popUpColor(Color.RED);
        file.set_isSystemTimerFast(true);
        // With a quota of 20 s, the player must still be running at 16 s and be finishing by 21 s.
        file.set_watchTimeQuotaSeconds(20);
        intent.putExtra(MainActivity.VIDEOFILEEXTRA, file);
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        assertEquals("9 days left.", ShadowToast.getTextOfLatestToast());
        TextView popup = player.findViewById(R.id.txtPopup);

        // At 10 s the token popup is still hidden; by 16 s it shows the token in red.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, popup.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("12345678", popup.getText().toString());
        assertEquals(Color.RED, popup.getCurrentTextColor());
        assertFalse(player.isFinishing());
        // At 21 s in all, past the 20-second quota, the activity is finishing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(player.isFinishing());
    }

    /**
     * Sends one plain HTTP GET, adding a Range header when one is given, and asserts the status.
     * Statuses of 400 and up are read from the error stream, because getInputStream throws for
     * them.
     */
    static byte[] fetch(String address, String range, int status) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
        if (range != null) http.setRequestProperty("Range", range);
        assertEquals(status, http.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
            in.transferTo(body);
        }
        return body.toByteArray();
    }

    /**
     * Returns the first row of tblCFiles as "views watchTime lastPlayPos". Each test here writes a
     * single video, so that row is its record.
     */
    static String watchRow() {
        try (Cursor c = GartatixAppController.getInstance().getSqlite().getReadableDatabase()
                .rawQuery("SELECT views, watchTime, lastPlayPos FROM tblCFiles", null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2);
        }
    }
}
