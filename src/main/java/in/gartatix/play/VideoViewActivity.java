/*
 * Plays one content file in a VideoView, fed from a CGartatixServer on a free loopback port; a
 * random code is passed to the server and also placed in the URL. onCreate loads the file's watch
 * record and seeks to its last position. onResume starts playback, the shared StopWatch and a
 * once-a-second check; onPause stops all three and saves the watched seconds and position. The
 * check ends playback once the watch quota is used up, and from time to time shows the file's
 * token text as a coloured overlay, timed by the shared CCustomTimer ticks. A subclass can change
 * the player by overriding the package-private player methods.
 */
package in.gartatix.play;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import in.gartatix.app.GartatixAppController;
import in.gartatix.httpserv.CGartatixServer;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CSQLite;
import in.gartatix.vidlist.CWatchData;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Plays a video through the local stream server, and keeps its watch records and notices.
 */
public class VideoViewActivity extends Activity {

    private static final long CHECK_MILLIS = 1000;
    /**
     * Overlay timing in CCustomTimer ticks: an overlay every 60 ticks, or every 15 for files
     * flagged with a fast system timer, each shown for 5 ticks.
     */
    private static final long POPUP_EVERY_TICKS = 60, POPUP_EVERY_TICKS_FAST = 15, POPUP_SHOW_TICKS = 5;

    CContentFile mVideoFile;
    private CSQLite mSQlite;
    private CWatchData mWatchData;
    private StopWatch mStopWatch;
    private CCustomTimer mTimer;
    private TextView mPopup;
    private long mNextPopupTick, mHidePopupTick;
    /**
     * Set when the video completes, so the saved position becomes 0.
     */
    private boolean mCompleted = false;
    private final Handler mHandler = new Handler();

    private CGartatixServer mServer;
    private VideoView mVideoView;

    /**
     * Posts itself again after each run until onPause removes it.
     */
    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            checkNotices();
            mHandler.postDelayed(this, CHECK_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GartatixAppController app = GartatixAppController.getInstance();
        mVideoFile = getVideoFile();
        if (null == mVideoFile) {
            finish();
            return;
        }
        // The database is created the first time it is needed and then shared through the app
        // controller.
        if (app.getSqlite() == null) app.setSqlite(new CSQLite(this));
        mSQlite = app.getSqlite();
        mStopWatch = app.getStopWatch();
        // Clears seconds left on the shared stopwatch, so this video's record counts only this
        // session.
        mStopWatch.reset();
        mTimer = app.getTimer();
        // The record is looked up by the video's GUID and package; it supplies the resume position
        // and the seconds already watched.
        mWatchData = mSQlite.getWatchData(mVideoFile.get_videoGUID(), mVideoFile.get_package(), mVideoFile.get_videoName(), mVideoFile.get_videoDuration());
        try {
            startPlayer(mWatchData.get_lastPlayPos());
        } catch (IOException e) {
            // A null record marks the activity as not set up, so onPause and onDestroy skip saving
            // and releasing.
            mWatchData = null;
            MainActivity.showToast("The video could not be opened. " + e.getMessage(), this, true);
            finish();
            return;
        }
        mPopup = findViewById(R.id.txtPopup);
        // The first overlay is due one interval after the current tick: at tick 100, a normal file
        // shows it at tick 160.
        mNextPopupTick = mTimer.getTicks() + popupInterval();
        if (mVideoFile.is_showExpiry()) {
            MainActivity.showToast(String.format(Locale.ENGLISH, "%d days left.", mVideoFile.get_packageExpiry()), this, true);
        }
    }

    CContentFile getVideoFile() {
        return (CContentFile) getIntent().getSerializableExtra(MainActivity.VIDEOFILEEXTRA);
    }

    void startPlayer(int resumeMillis) throws IOException {
        setContentView(R.layout.activity_video);
        // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646. The same code goes to the server and
        // into the URL's v parameter.
        int oneTimeCode = new SecureRandom().nextInt(Integer.MAX_VALUE);
        // Port 0 lets the server take any free port. The NanoHTTPD base starts listening in its
        // constructor, so getListeningPort below already has the real port.
        mServer = new CGartatixServer(0);
        mServer.setFileToPlay(mVideoFile.get_absolutePath(), oneTimeCode, mVideoFile.get_package(), mVideoFile.get_videoSize());
        mVideoView = findViewById(R.id.vvMain);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion is marked before finish, so the onPause that follows saves position
                // 0.
                mCompleted = true;
                finish();
            }
        });
        mVideoView.setVideoURI(Uri.parse(String.format(Locale.ENGLISH, "http://127.0.0.1:%d/?v=%d", mServer.getListeningPort(), oneTimeCode)));
        // The resume position is set here, before onResume starts playback.
        mVideoView.seekTo(resumeMillis);
    }

    void resumePlayer() {
        mVideoView.start();
    }

    void pausePlayer() {
        mVideoView.pause();
    }

    int getPlayPosition() {
        return mVideoView.getCurrentPosition();
    }

    void releasePlayer() {
        mVideoView.stopPlayback();
        mServer.stopServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate may already have called finish; in that case no playback, stopwatch or check is
        // started.
        if (isFinishing()) return;
        resumePlayer();
        mStopWatch.start();
        mHandler.postDelayed(mCheck, CHECK_MILLIS);
    }

    @Override
    protected void onPause() {
        // mWatchData is null when onCreate ended early, and then there is no player to pause and
        // no record to save.
        if (null != mWatchData) {
            // The check is removed first, so it cannot run against a paused player.
            mHandler.removeCallbacks(mCheck);
            pausePlayer();
            saveWatchRecord();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Same guard as onPause: the player and server are released only when onCreate got as far
        // as starting them.
        if (null != mWatchData) releasePlayer();
        super.onDestroy();
    }

    private void saveWatchRecord() {
        // The watch is stopped before it is read and then reset, so the next onResume counts from
        // zero and no seconds are saved twice.
        mStopWatch.stop();
        int seconds = mStopWatch.getElapsedSeconds();
        mStopWatch.reset();
        // The seconds go to the database and are also added to the in-memory total that
        // checkNotices reads.
        mSQlite.savePlaySeconds(seconds, mVideoFile.get_videoGUID(), mVideoFile.get_package());
        mWatchData.set_watchTime(mWatchData.get_watchTime() + seconds);
        // A finished video saves position 0, so it plays from the beginning next time.
        mSQlite.savePlayPos(mCompleted ? 0 : getPlayPosition(), mVideoFile.get_videoGUID());
    }

    private long popupInterval() {
        return mVideoFile.is_isSystemTimerFast() ? POPUP_EVERY_TICKS_FAST : POPUP_EVERY_TICKS;
    }

    private void checkNotices() {
        int quota = mVideoFile.get_watchTimeQuotaSeconds();
        // The check counts saved seconds plus the seconds on the running stopwatch, and a quota of
        // 0 or less means no limit. With a quota of 600, 590 seconds saved and 10 running,
        // playback ends.
        if (quota > 0 && mWatchData.get_watchTime() + mStopWatch.getElapsedSeconds() >= quota) {
            MainActivity.showToast("The watch time for this video is over.", this, true);
            finish();
            return;
        }
        if (!mVideoFile.is_showInterstitial()) return;
        long ticks = mTimer.getTicks();
        // When an overlay is due it is shown, and both the hide tick and the next due tick move
        // on; otherwise the overlay is hidden once its 5 ticks have passed. With an interval of 60
        // starting at tick 160: shown at 160, hidden from 165, shown again at 220.
        if (ticks >= mNextPopupTick) {
            mPopup.setText(mVideoFile.get_tokenID());
            mPopup.setTextColor(mVideoFile.get_popUpColor());
            mPopup.setVisibility(View.VISIBLE);
            mHidePopupTick = ticks + POPUP_SHOW_TICKS;
            mNextPopupTick = ticks + popupInterval();
        } else if (ticks >= mHidePopupTick) {
            mPopup.setVisibility(View.GONE);
        }
    }
}
