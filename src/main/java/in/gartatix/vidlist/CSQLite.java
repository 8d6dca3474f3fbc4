/*
 * Stores per-video watch counters and a list of license records in an on-device SQLite database,
 * and converts between rows and CWatchData or CSubscriptionResponse objects. getWatchData counts
 * one more view of a video and inserts its row the first time that video is seen. savePlayPos and
 * savePlaySeconds then update that row by guid. Views and seconds gathered locally build up in
 * newViewCount and newSecondsWatched. getJSONForNewRecords reports them, and importAllRecords
 * resets them to 0 when it replaces the whole table with supplied records. updateLicenses likewise
 * replaces all license rows at once, and getAllSubscriptions reads them back.
 */
package in.gartatix.vidlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CSQLite extends SQLiteOpenHelper {



    /**
     * Changing the file name makes the helper open a new, empty database instead of the existing
     * one.
     */
    private static final String DATABASE_NAME = "mycfiles.db";
    /**
     * Any change to this number, up or down, runs onUpgrade or onDowngrade. Both drop and recreate
     * both tables, so all stored counters and licenses are lost.
     */
    private static final int DATABASE_VERSION = 1; // The database version
    private static final String TABLE_CFILES = "tblCFiles"; // Table Name
    private static final String TABLE_TBLLICENSEDATA = "tbllicensedata"; // Table Name

    // column names
    private static final String COL_ID = "ID";
    /**
     * These names are spliced into SQL by String.format, so they must stay plain identifiers. In
     * onCreate each column's type comes from its position in the template, so the argument order
     * there must match the placeholders.
     */
    private static final String COL_GUID = "guid";
    private static final String COL_VIDEOTITLE = "videoTitle";
    private static final String COL_PACKAGE = "package";
    private static final String COL_VIEWS = "views";
    private static final String COL_WATCHTIME = "watchTime";
    private static final String COL_IDATSERVER = "idAtServer";
    private static final String COL_IDFKSUBSCRIPTION = "idFKSubscription";
    private static final String COL_LASTPLAYPOS = "lastPlayPos";
    private static final String COL_VIDEODURATIONSECONDS = "videoDurationSeconds";
    private static final String COL_NEWSECONDSWATCHED = "newSecondsWatched";
    private static final String COL_NEWVIEWCOUNT = "newViewCount";
    private static final String COL_VIEWBOOST = "viewBoost";

    // License data column names
    private static final String COL_TLD_PACKAGE = "Package";
    private static final String COL_TLD_MESSAGE = "Message";
    private static final String COL_TLD_PACKAGEPLAYQUOTA = "PackagePlayQuota";
    private static final String COL_TLD_UNLIMITEDPLAYS = "UnlimitedPlays";
    private static final String COL_TLD_PERVIDEOPLAYQUOTA = "PerVideoPlayQuota";
    private static final String COL_TLD_SHOWPOPUP = "ShowPopup";
    private static final String COL_TLD_POPUPTEXTCOLOR = "PopupTextColor";
    private static final String COL_TLD_SYSTEMTIMERSPEED = "SystemTimerSpeed";
    private static final String COL_TLD_SHOWDAYSLEFT = "ShowDaysLeft";
    private static final String COL_TLD_PCCODE = "PCCode";
    private static final String COL_TLD_CLIENTID = "ClientID";
    private static final String COL_TLD_BINDTOPC = "BindToPC";
    private static final String COL_TLD_VIEWERID = "ViewerID";
    /**
     * Declared DATETIME but written and read as a long; toString in CSubscriptionResponse treats
     * it as milliseconds since the epoch.
     */
    private static final String COL_TLD_PACKAGEEXPIRYDATE = "PackageExpiryDate";
    private static final String COL_TLD_NEXTLOGON = "NextLogon";
    private static final String COL_TLD_COMPANYNAME = "CompanyName";
    private static final String COL_TLD_PLAYERNAME = "PlayerName";
    private static final String COL_TLD_COPYRIGHTNOTICE = "CopyrightNotice";
    private static final String COL_TLD_SYNCDATE = "SyncDate";


    /**
     * No database is opened here. SQLiteOpenHelper opens or creates the file, calling onCreate on
     * first use, when getReadableDatabase or getWritableDatabase is first called.
     */
    public CSQLite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file is created, and again from onUpgrade after both tables are
     * dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;

        // Thirteen typed placeholders after the table name take the thirteen column arguments in
        // order, so each column's type is set by where its name falls in the list. Columns that
        // land on INTEGER DEFAULT 0, such as newSecondsWatched and viewBoost, read as 0 when an
        // insert leaves them out.
        sql = String.format(
                "CREATE TABLE %s(%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0," +
                        " %s TEXT, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0," +
                        " %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s TEXT)", TABLE_CFILES,
                COL_ID, COL_GUID, COL_VIEWS, COL_WATCHTIME, COL_LASTPLAYPOS, COL_PACKAGE, COL_IDATSERVER, COL_IDFKSUBSCRIPTION,
                COL_VIDEODURATIONSECONDS, COL_NEWSECONDSWATCHED, COL_NEWVIEWCOUNT, COL_VIEWBOOST, COL_VIDEOTITLE
        );
        db.execSQL(sql);

        // The same positional rule holds: twenty typed placeholders take ID and the nineteen
        // license columns in order. The three DATETIME columns default to 0 but hold whatever long
        // value updateLicenses puts.
        sql = String.format(
                "CREATE TABLE %s(%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0," +
                        " %s INTEGER DEFAULT 0,  %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0," +
                        "%s INTEGER DEFAULT 0, %s TEXT, %s TEXT, %s INTEGER DEFAULT 0, %s TEXT, %s DATETIME  DEFAULT 0, " +
                        "%s DATETIME  DEFAULT 0,  %s TEXT, %s TEXT, %s TEXT, %s DATETIME DEFAULT 0)",
                TABLE_TBLLICENSEDATA,
                COL_ID, COL_TLD_PACKAGE, COL_TLD_MESSAGE, COL_TLD_PACKAGEPLAYQUOTA, COL_TLD_UNLIMITEDPLAYS,
                COL_TLD_PERVIDEOPLAYQUOTA, COL_TLD_SHOWPOPUP, COL_TLD_POPUPTEXTCOLOR, COL_TLD_SYSTEMTIMERSPEED,
                COL_TLD_SHOWDAYSLEFT, COL_TLD_PCCODE, COL_TLD_CLIENTID, COL_TLD_BINDTOPC, COL_TLD_VIEWERID,
                COL_TLD_PACKAGEEXPIRYDATE, COL_TLD_NEXTLOGON, COL_TLD_COMPANYNAME, COL_TLD_PLAYERNAME,
                COL_TLD_COPYRIGHTNOTICE, COL_TLD_SYNCDATE
        );
        db.execSQL(sql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are dropped rather than migrated: a version change discards all watch history and
        // license rows, and onCreate rebuilds both tables empty.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_CFILES));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_TBLLICENSEDATA));
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws; routing to onUpgrade lets a lower
        // DATABASE_VERSION open the file by rebuilding it empty.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Counts one more view of the video with this guid and returns its counters. If a row exists,
     * views and newViewCount each grow by 1, and watchTime and lastPlayPos are read back. If no
     * row exists, one is inserted with views and newViewCount of 1. Example: stored views 4,
     * newViewCount 2 and duration 300, called with 310, returns views 5 and newViewCount 3 and
     * rewrites the duration to 310. Lookup is by guid alone; the package is stored only on insert.
     */
    public CWatchData getWatchData(String guid, String gartatix_content, String videoTitle, int videoDurationSeconds) {

        SQLiteDatabase db = getWritableDatabase();
        // Query one row of table
        Cursor c = db.query(TABLE_CFILES,
                new String[]{COL_ID, COL_VIEWS, COL_WATCHTIME, COL_LASTPLAYPOS, COL_NEWVIEWCOUNT, COL_VIDEODURATIONSECONDS},
                String.format(Locale.ENGLISH, "%s = ?", COL_GUID), new String[]{String.valueOf(guid)},
                null, null, null, null);
        // Prepare initial video watch data
        CWatchData watchData = new CWatchData();
        watchData.set_views(1);
        watchData.setNewViewCount(1);
        watchData.set_watchTime(0);
        watchData.set_lastPlayPos(0);
        watchData.set_guid(guid);
        watchData.set_package(gartatix_content);
        watchData.set_title(videoTitle);
        // These defaults describe a new row. The returned object carries the passed duration even
        // when the stored one is larger.
        watchData.setVideoDurationSeconds(videoDurationSeconds);

        // Stays 0 for a new row, so any positive duration passes the duration check below and is
        // written again.
        int videoDurationSeconds_DB = 0;

        // Only the first row with this guid is read, while the update below changes every row that
        // has it.
        if (c.moveToNext()) {
            // Row exists, increment views and get watch time and last play position
            watchData.set_views(c.getInt(c.getColumnIndex(COL_VIEWS)) + 1);
            watchData.setNewViewCount(c.getInt(c.getColumnIndex(COL_NEWVIEWCOUNT)) + 1);
            watchData.set_watchTime(c.getInt(c.getColumnIndex(COL_WATCHTIME)));
            watchData.set_lastPlayPos(c.getInt(c.getColumnIndex(COL_LASTPLAYPOS)));
            videoDurationSeconds_DB = c.getInt(c.getColumnIndex(COL_VIDEODURATIONSECONDS)); // this will be used to update duration if new duration is greater
        } else {
            // Row doesn't exist, create
            ContentValues row = new ContentValues();

            row.put(COL_GUID, watchData.get_guid());
            row.put(COL_VIEWS, watchData.get_views());
            row.put(COL_NEWVIEWCOUNT, watchData.getNewViewCount());
            row.put(COL_WATCHTIME, watchData.get_watchTime());
            row.put(COL_LASTPLAYPOS, watchData.get_lastPlayPos());
            row.put(COL_PACKAGE, watchData.get_package());
            row.put(COL_VIDEOTITLE, watchData.get_title());
            row.put(COL_VIDEODURATIONSECONDS, watchData.getVideoDurationSeconds());

            db.insert(TABLE_CFILES, null, row);
        }
        c.close();

        // Update values
        ContentValues dataToUpdate = new ContentValues();
        // For a new row this rewrites the values just inserted; for an existing row it stores the
        // incremented counts.
        dataToUpdate.put(COL_VIEWS, watchData.get_views());
        dataToUpdate.put(COL_NEWVIEWCOUNT, watchData.getNewViewCount());
        // Duration only grows: a value not above the stored one is ignored, so the largest
        // duration ever reported is kept.
        if (videoDurationSeconds > videoDurationSeconds_DB) {
            dataToUpdate.put(COL_VIDEODURATIONSECONDS, watchData.getVideoDurationSeconds());
        }
        db.update(TABLE_CFILES, dataToUpdate, String.format(Locale.ENGLISH, "%s = ?", COL_GUID), new String[]{String.valueOf(guid)});

        return watchData;
    }

    /**
     * Returns a CWatchData whose newViewCount holds the sum of views over all rows of the package,
     * not the newViewCount column. Views, viewBoost, duration and watchTime come from the row
     * matching both guid and package. If no row matches, they keep whatever values a new
     * CWatchData has.
     */
    public CWatchData getWatchStatistics(String guid, String gartatix_content) {

        CWatchData watchData = new CWatchData();
        SQLiteDatabase db = getReadableDatabase();
        // Get new view count
        String sql = String.format(Locale.ENGLISH, "SELECT SUM(%s) FROM %s WHERE %s = ? ", COL_VIEWS, TABLE_CFILES, COL_PACKAGE);
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(gartatix_content)});
        if (c.moveToNext()) {
            watchData.setNewViewCount(c.getInt(0));
            c.close();
            // Get other values
            c = db.query(TABLE_CFILES, new String[]{COL_VIEWS, COL_VIEWBOOST, COL_VIDEODURATIONSECONDS, COL_WATCHTIME},
                    String.format(Locale.ENGLISH, "%s = ? AND %s = ?", COL_GUID, COL_PACKAGE),
                    new String[]{String.valueOf(guid), String.valueOf(gartatix_content)},
                    null, null, null, null);
            if (c.moveToNext()) {
                watchData.set_views(c.getInt(c.getColumnIndexOrThrow(COL_VIEWS)));
                watchData.setViewBoost(c.getInt(c.getColumnIndexOrThrow(COL_VIEWBOOST)));
                watchData.setVideoDurationSeconds(c.getInt(c.getColumnIndexOrThrow(COL_VIDEODURATIONSECONDS)));
                watchData.set_watchTime(c.getInt(c.getColumnIndexOrThrow(COL_WATCHTIME)));
            }
            c.close();
            return watchData;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Overwrites lastPlayPos on every row with this guid, whatever its package; if there is no
     * such row, nothing changes.
     */
    public void savePlayPos(int playPos, String guid) {
        ContentValues data = new ContentValues();
        SQLiteDatabase db = getWritableDatabase();
        data.put(COL_LASTPLAYPOS, playPos);
        db.update(TABLE_CFILES, data, String.format(Locale.ENGLISH, "%s = ?", COL_GUID), new String[]{String.valueOf(guid)});
    }

    /**
     * Adds playSeconds to both the total watchTime and the unsent newSecondsWatched in one UPDATE,
     * so the current values are read inside SQLite rather than in Java. Example: watchTime 120 and
     * newSecondsWatched 30 with playSeconds 15 become 135 and 45. Only rows matching both guid and
     * package change.
     */
    public void savePlaySeconds(int playSeconds, String guid, String gartatix_content) {
        SQLiteDatabase db = getWritableDatabase();
        // %d writes the integer straight into the SQL text, while guid and package go through the
        // bound ? arguments.
        String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s = %s + %d, %s = %s + %d " +
                        "WHERE (%s = ?) AND (%s = ?)", TABLE_CFILES,
                COL_WATCHTIME, COL_WATCHTIME, playSeconds,
                COL_NEWSECONDSWATCHED, COL_NEWSECONDSWATCHED, playSeconds,
                COL_GUID,
                COL_PACKAGE
        );
        db.execSQL(sql, new Object[]{String.valueOf(guid), String.valueOf(gartatix_content)});
    }

    /**
     * Reads every license row into a new list, which is empty when the table is. Integer flag
     * columns become true for any nonzero value, and date columns are read as longs.
     */
    public List<CSubscriptionResponse> getAllSubscriptions() {

        SQLiteDatabase db = getReadableDatabase();
        // Query rows of table
        Cursor c = db.query(TABLE_TBLLICENSEDATA,
                new String[]{
                        COL_ID, COL_TLD_PACKAGE, COL_TLD_MESSAGE, COL_TLD_PACKAGEPLAYQUOTA,
                        COL_TLD_UNLIMITEDPLAYS, COL_TLD_PERVIDEOPLAYQUOTA, COL_TLD_SHOWPOPUP,
                        COL_TLD_POPUPTEXTCOLOR, COL_TLD_SYSTEMTIMERSPEED, COL_TLD_SHOWDAYSLEFT,
                        COL_TLD_PCCODE, COL_TLD_CLIENTID, COL_TLD_BINDTOPC, COL_TLD_VIEWERID,
                        COL_TLD_PACKAGEEXPIRYDATE, COL_TLD_NEXTLOGON, COL_TLD_COMPANYNAME,
                        COL_TLD_PLAYERNAME, COL_TLD_COPYRIGHTNOTICE, COL_TLD_SYNCDATE
                },
                null, null, null, null, null);

        //this will store all of the subscriptions kept in the license table
        List<CSubscriptionResponse> responses = new ArrayList<>();
        while (c.moveToNext()) {
            CSubscriptionResponse subscriptionResponse = new CSubscriptionResponse();
            // The row ID goes on the public field. updateLicenses never puts it, so SQLite assigns
            // IDs afresh each time it inserts.
            subscriptionResponse.id = c.getInt(c.getColumnIndexOrThrow(COL_ID));
            subscriptionResponse.setPackage(c.getString(c.getColumnIndexOrThrow(COL_TLD_PACKAGE)));
            subscriptionResponse.setMessage(c.getString(c.getColumnIndexOrThrow(COL_TLD_MESSAGE)));
            subscriptionResponse.setPackagePlayQuota(c.getInt(c.getColumnIndexOrThrow(COL_TLD_PACKAGEPLAYQUOTA)));
            subscriptionResponse.setUnlimitedPlays((c.getInt(c.getColumnIndexOrThrow(COL_TLD_UNLIMITEDPLAYS)) != 0));
            subscriptionResponse.setPerVideoPlayQuota(c.getInt(c.getColumnIndexOrThrow(COL_TLD_PERVIDEOPLAYQUOTA)));
            subscriptionResponse.setShowPopup((c.getInt(c.getColumnIndexOrThrow(COL_TLD_SHOWPOPUP)) != 0));
            subscriptionResponse.setPopupTextColor(c.getInt(c.getColumnIndexOrThrow(COL_TLD_POPUPTEXTCOLOR)));
            subscriptionResponse.setSystemTimerSpeed(c.getInt(c.getColumnIndexOrThrow(COL_TLD_SYSTEMTIMERSPEED)));
            subscriptionResponse.setShowDaysLeft((c.getInt(c.getColumnIndexOrThrow(COL_TLD_SHOWDAYSLEFT)) != 0));
            subscriptionResponse.setPCCode(c.getString(c.getColumnIndexOrThrow(COL_TLD_PCCODE)));
            subscriptionResponse.setClientID(c.getString(c.getColumnIndexOrThrow(COL_TLD_CLIENTID)));
            subscriptionResponse.setBindToPC((c.getInt(c.getColumnIndexOrThrow(COL_TLD_BINDTOPC)) != 0));
            subscriptionResponse.setViewerID(c.getString(c.getColumnIndexOrThrow(COL_TLD_VIEWERID)));
            subscriptionResponse.setPackageExpiryDate(c.getLong(c.getColumnIndexOrThrow(COL_TLD_PACKAGEEXPIRYDATE)));
            subscriptionResponse.setNextLogon(c.getLong(c.getColumnIndexOrThrow(COL_TLD_NEXTLOGON)));
            subscriptionResponse.setCompanyName(c.getString(c.getColumnIndexOrThrow(COL_TLD_COMPANYNAME)));
            subscriptionResponse.setPlayerName(c.getString(c.getColumnIndexOrThrow(COL_TLD_PLAYERNAME)));
            subscriptionResponse.setCopyrightNotice(c.getString(c.getColumnIndexOrThrow(COL_TLD_COPYRIGHTNOTICE)));
            subscriptionResponse.setSyncDate(c.getLong(c.getColumnIndexOrThrow(COL_TLD_SYNCDATE)));

            responses.add(subscriptionResponse);
        }
        c.close();
        return responses;
    }

    /**
     * Replaces the whole license table: every row is deleted first, then one row per list entry is
     * inserted. A null or empty list therefore leaves the table empty.
     */
    public void updateLicenses(List<CSubscriptionResponse> licenses) {
        SQLiteDatabase db = getWritableDatabase();
        // Delete all rows of the table
        db.delete(TABLE_TBLLICENSEDATA, null, null);

        if (licenses != null) {
            // Add the updated information
            for (CSubscriptionResponse iSub :
                    licenses) {
                ContentValues row = new ContentValues();

                row.put(COL_TLD_PACKAGE, iSub.getPackage());
                row.put(COL_TLD_MESSAGE, iSub.getMessage());
                row.put(COL_TLD_PACKAGEPLAYQUOTA, iSub.getPackagePlayQuota());
                // Android stores a Boolean as 1 or 0, which getAllSubscriptions turns back into a
                // flag with != 0; a null Boolean is stored as NULL.
                row.put(COL_TLD_UNLIMITEDPLAYS, iSub.getUnlimitedPlays());
                row.put(COL_TLD_PERVIDEOPLAYQUOTA, iSub.getPerVideoPlayQuota());
                row.put(COL_TLD_SHOWPOPUP, iSub.getShowPopup());
                row.put(COL_TLD_POPUPTEXTCOLOR, iSub.getPopupTextColor());
                row.put(COL_TLD_SYSTEMTIMERSPEED, iSub.getSystemTimerSpeed());
                row.put(COL_TLD_SHOWDAYSLEFT, iSub.getShowDaysLeft());
                row.put(COL_TLD_PCCODE, iSub.getPCCode());
                row.put(COL_TLD_CLIENTID, iSub.getClientID());
                row.put(COL_TLD_BINDTOPC, iSub.getBindToPC());
                row.put(COL_TLD_VIEWERID, iSub.getViewerID());
                row.put(COL_TLD_PACKAGEEXPIRYDATE, iSub.getPackageExpiryDate());
                row.put(COL_TLD_NEXTLOGON, iSub.getNextLogon());
                row.put(COL_TLD_COMPANYNAME, iSub.getCompanyName());
                row.put(COL_TLD_PLAYERNAME, iSub.getPlayerName());
                row.put(COL_TLD_COPYRIGHTNOTICE, iSub.getCopyrightNotice());
                row.put(COL_TLD_SYNCDATE, iSub.getSyncDate());

                // ID is not put, so SQLite assigns one for each inserted row.
                db.insert(TABLE_TBLLICENSEDATA, null, row);
            }
        }
    }

    /**
     * Builds a JSON-style array from rows with newSecondsWatched above 0. If there are none, the
     * result is "[]". Every value, numbers included, is written inside quotes; the title is escaped.
     */
    public String getJSONForNewRecords() {
        // Prepare json
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        // Prepare cursor
        SQLiteDatabase db = getReadableDatabase();
        // There is no filter or ordering, so every watch row is scanned and the output follows the
        // order SQLite returns.
        Cursor c = db.query(TABLE_CFILES,
                new String[]{
                        COL_GUID, COL_NEWSECONDSWATCHED, COL_VIDEODURATIONSECONDS, COL_NEWVIEWCOUNT,
                        COL_VIDEOTITLE, COL_PACKAGE
                },
                null, null,
                null, null, null);

        int newSecondsWatched;
        // Iterate over rows
        while (c.moveToNext()) {
            // Rows are chosen by newSecondsWatched alone, so a row with new views but no new
            // seconds is left out.
            newSecondsWatched = c.getInt(c.getColumnIndexOrThrow(COL_NEWSECONDSWATCHED));
            if (newSecondsWatched > 0) {
                // JSONObject.quote adds the surrounding quotes itself, which is why the title
                // placeholder has none; guid and package are inserted as stored.
                sb.append(
                        String.format(Locale.ENGLISH, "{\"guid\":\"%s\",\"newSecondsWatched\":\"%s\",\"videoDurationSeconds\":\"%s\",\"newViewCount\":\"%s\",\"title\":%s,\"package\":\"%s\"},",
                                c.getString(c.getColumnIndexOrThrow(COL_GUID)), newSecondsWatched, c.getInt(c.getColumnIndexOrThrow(COL_VIDEODURATIONSECONDS)),
                                c.getInt(c.getColumnIndexOrThrow(COL_NEWVIEWCOUNT)), JSONObject.quote(c.getString(c.getColumnIndexOrThrow(COL_VIDEOTITLE))), c.getString(c.getColumnIndexOrThrow(COL_PACKAGE))
                        )
                );
            }
        }
        c.close();

        sb.append("]");

        return sb.toString();
    }

    /**
     * Snapshots guid and lastPlayPos of every watch row so that importAllRecords can restore
     * positions after clearing the table.
     */
    private List<CWatchData> getPlayPosWatchDataRecords() {
        List<CWatchData> records = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // Query all rows of table
        Cursor c = db.query(TABLE_CFILES, new String[]{COL_GUID, COL_LASTPLAYPOS}, null, null, null, null, null);

        while (c.moveToNext()) {
            CWatchData wd = new CWatchData();
            wd.set_guid(c.getString(c.getColumnIndexOrThrow(COL_GUID)));
            wd.set_lastPlayPos(c.getInt(c.getColumnIndexOrThrow(COL_LASTPLAYPOS)));
            records.add(wd);
        }

        c.close();

        return records;
    }

    /**
     * Replaces every watch row with the supplied records, which must not be null. Each row takes
     * its counters from its record, while newSecondsWatched and newViewCount restart at 0. Until
     * new play is saved, getJSONForNewRecords therefore reports nothing. lastPlayPos is carried
     * over from the old row with the same guid.
     */
    public void importAllRecords(List<CWatchData> records) {
        SQLiteDatabase db = getWritableDatabase();
        // Must run before the delete below, which would otherwise remove the positions it reads.
        List<CWatchData> existingLastPlayPos = getPlayPosWatchDataRecords();

        // Clear records
        db.delete(TABLE_CFILES, null, null);

        // Insert records
        ContentValues row;
        for (CWatchData iWatchData :
                records) {

            row = new ContentValues();

            row.put(COL_GUID, iWatchData.get_guid());
            row.put(COL_VIEWS, iWatchData.get_views());
            row.put(COL_WATCHTIME, iWatchData.get_watchTime());
            row.put(COL_PACKAGE, iWatchData.get_package());
            row.put(COL_IDATSERVER, iWatchData.getIdAtServer());
            row.put(COL_IDFKSUBSCRIPTION, iWatchData.getIdFKSubscription());
            row.put(COL_VIDEODURATIONSECONDS, iWatchData.getVideoDurationSeconds());
            row.put(COL_NEWSECONDSWATCHED, 0);
            row.put(COL_NEWVIEWCOUNT, 0);
            row.put(COL_VIEWBOOST, iWatchData.getViewBoost());
            row.put(COL_VIDEOTITLE, iWatchData.get_title());

            // Keep the previously stored lastPlayPos for this guid
            for (CWatchData iOldRecord :
                    existingLastPlayPos) {
                // A linear search over the snapshot in which the first matching guid wins.
                // Example: old rows A at 95 and B at 40; importing A and C gives A 95 and C 0, and
                // B is gone.
                if (iOldRecord.get_guid().equals(iWatchData.get_guid())) {
                    row.put(COL_LASTPLAYPOS, iOldRecord.get_lastPlayPos());
                    break;
                }
            }

            // Without a match lastPlayPos is not put, so the column default of 0 applies.
            db.insert(TABLE_CFILES, null, row);
        }

    }
}
