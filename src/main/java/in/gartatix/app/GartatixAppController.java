/*
 * Holds app-wide playback state as a process singleton: onCreate stores the instance, builds the
 * data source factory, timer and stopwatch, and starts the timer. Other code reaches the shared
 * objects through getInstance. Setting the current video file also builds the media source from
 * its path, and the encrypted data source later reads that file's package value through this same
 * instance to derive its key. cleanOff closes the database and stops the timer when they exist.
 */
package in.gartatix.app;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import in.gartatix.exoGartatix.CCustomDataSourceFactory;
import in.gartatix.play.CCustomTimer;
import in.gartatix.play.StopWatch;
import in.gartatix.quizdoc.CQuestionData;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CSQLite;

import java.util.ArrayList;

public class GartatixAppController extends Application
{
    /**
     * Set only in onCreate, so getInstance returns null if it is called before the application is
     * created.
     */
    private static GartatixAppController _appCtrl;
    CCustomDataSourceFactory dataSourceFactory;
    CSQLite sqlite;
    MediaSource mediaSource;
    CContentFile currentVideoFile;
    CCustomTimer timer;

    ArrayList<CQuestionData> allQuestions;

    StopWatch mStopWatch;


    public static GartatixAppController getInstance()
    {
        return _appCtrl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _appCtrl = this;

        dataSourceFactory = new CCustomDataSourceFactory();
        timer = new CCustomTimer();
        mStopWatch = new StopWatch();
        timer.start();
    }

    public void cleanOff()
    {
        if (null != sqlite)
        {
            sqlite.close();
        }
        if (null != timer)
        {
            timer.stop();
        }
    }

    public CContentFile getCurrentVideoFile() {
        return currentVideoFile;
    }

    /**
     * The media source is rebuilt on every call, so setting the file before calling getMediaSource
     * keeps the two in step; a null file throws when its path is read.
     */
    public void setCurrentVideoFile(CContentFile currentVideoFile) {
        this.currentVideoFile = currentVideoFile;

        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).
                createMediaSource(Uri.parse(currentVideoFile.get_absolutePath()));


    }

    public CSQLite getSqlite() {
        return sqlite;
    }

    public void setSqlite(CSQLite sqlite) {
        this.sqlite = sqlite;
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public CCustomTimer getTimer() {
        return timer;
    }

    public StopWatch getStopWatch() {
        return mStopWatch;
    }

    public ArrayList<CQuestionData> getAllQuestions() {
        return allQuestions;
    }

    public void setAllQuestions(ArrayList<CQuestionData> allQuestions) {
        this.allQuestions = allQuestions;
    }
}
