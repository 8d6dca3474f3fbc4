/*
 * Holds one video's viewing statistics and server identifiers as mutable fields, and offers a
 * helper that turns an email address into an upper-case string made of letters, digits and
 * underscores.
 */
package in.gartatix.vidlist;

import java.util.Locale;

public class CWatchData {
	private String _package;
	private String _guid;
	/**
	 * These counters and ids start at 0 until a setter assigns them.
	 */
	private int _views = 0;
	private String _title;
	private int _watchTime = 0;
	private int _lastPlayPos = 0;// position to continue playback from

	private int idAtServer = 0;
	private int idFKSubscription = 0;
	private int videoDurationSeconds = 0;
	private int newSecondsWatched = 0;
	private int newViewCount = 0;
	private int viewBoost = 0;
	
	public String toString() {
		// Locale.ENGLISH keeps the number formatting fixed regardless of device settings.
		return String.format(Locale.ENGLISH, "Guid = %s, Pack = %s, Title = %s, Views = %d, WatchTime = %d, lastPlayPos = %d, idAtServer = %d, idFKSubscription = %d, newSecondsWatched = %d, newViewCount = %d, viewBoost = %d, videoDurationSeconds = %d",
				_guid, _package, _title, _views, _watchTime, _lastPlayPos, idAtServer, idFKSubscription, newSecondsWatched, newViewCount, viewBoost, videoDurationSeconds);
	}
	
	String get_guid() {
		return _guid;
	}
	public void set_guid(String _guid) {
		this._guid = _guid;
	}
	public int get_views() {
		return _views;
	}
	public void set_views(int _views) {
		this._views = _views;
	}
	public int get_watchTime() {
		return _watchTime;
	}
	public void set_watchTime(int _watchTime) {
		this._watchTime = _watchTime;
	}
	public int get_lastPlayPos() {
		return _lastPlayPos;
	}
	void set_lastPlayPos(int lastPlayPos) {
		this._lastPlayPos = lastPlayPos;
	}
	final static public String EMailToUnderscoredSafe( String email ) {
		
		final StringBuilder sb = new StringBuilder();		
		for( int i = 0; i < email.length(); i++ ) {
			final char c = email.charAt( i );
			// Each half of a surrogate pair is tested on its own and is not a letter, so a
			// character outside the Basic Multilingual Plane becomes two underscores.
			if ( Character.isLetterOrDigit( c ) || '_' == c) {
				sb.append( c );
			} else {
				sb.append( '_' );
			}
		}		
		return sb.toString().toUpperCase(Locale.ENGLISH);
	}
	int getIdAtServer() {
		return idAtServer;
	}
	public void setIdAtServer(int idAtServer) {
		this.idAtServer = idAtServer;
	}
	int getIdFKSubscription() {
		return idFKSubscription;
	}
	public void setIdFKSubscription(int idFKSubscription) {
		this.idFKSubscription = idFKSubscription;
	}
	public int getVideoDurationSeconds() {
		return videoDurationSeconds;
	}
	public void setVideoDurationSeconds(int videoDurationSeconds) {
		this.videoDurationSeconds = videoDurationSeconds;
	}
	public void setNewSecondsWatched(int newSecondsWatched) {
		this.newSecondsWatched = newSecondsWatched;
	}
	public int getNewViewCount() {
		return newViewCount;
	}
	public void setNewViewCount(int newViewCount) {
		this.newViewCount = newViewCount;
	}
	public int getViewBoost() {
		return viewBoost;
	}
	public void setViewBoost(int viewBoost) {
		this.viewBoost = viewBoost;
	}
	String get_package() {
		return _package;
	}
	public void set_package(String _package) {
		this._package = _package;
	}
	String get_title() {
		return _title;
	}
	public void set_title(String _title) {
		this._title = _title;
	}
}
