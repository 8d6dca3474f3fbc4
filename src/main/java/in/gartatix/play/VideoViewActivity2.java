/*
 * Keeps VideoViewActivity's lifecycle, watch records and notices, and replaces only the player
 * methods with a SimpleExoPlayer. The file comes from the app controller rather than from the
 * intent. Media is read through the controller's MediaSource, so no local HTTP server is started
 * here.
 */
package in.gartatix.play;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import in.gartatix.app.GartatixAppController;
import in.gartatix.vidlist.CContentFile;

/**
 * Plays the app controller's video through ExoPlayer and its data source, with the same watch
 * records and notices as VideoViewActivity.
 */
public class VideoViewActivity2 extends VideoViewActivity {

    private SimpleExoPlayer mPlayer;

    @Override
    CContentFile getVideoFile() {
        return GartatixAppController.getInstance().getCurrentVideoFile();
    }

    @Override
    void startPlayer(int resumeMillis) {
        setContentView(R.layout.activity_video2);
        mPlayer = ExoPlayerFactory.newSimpleInstance(this);
        ((PlayerView) findViewById(R.id.pvMain)).setPlayer(mPlayer);
        // The player is prepared and seeked but not started; playback begins only when onResume
        // sets play-when-ready.
        mPlayer.prepare(GartatixAppController.getInstance().getMediaSource());
        mPlayer.seekTo(resumeMillis);
    }

    @Override
    void resumePlayer() {
        mPlayer.setPlayWhenReady(true);
    }

    @Override
    void pausePlayer() {
        mPlayer.setPlayWhenReady(false);
    }

    @Override
    int getPlayPosition() {
        // ExoPlayer gives the position in milliseconds as a long; the cast to int holds for
        // positions up to about 24 days.
        return (int) mPlayer.getCurrentPosition();
    }

    @Override
    void releasePlayer() {
        // Only the player is released, because this class started no server.
        mPlayer.release();
    }
}
