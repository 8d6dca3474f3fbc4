/*
 * Parses one content file whose fixed-size header (CGartatixServer.SLATESIZE bytes) holds ASCII
 * fields at fixed offsets, and exposes what follows it: a video payload, PDF pages stored as PNG
 * images, or quiz XML. ReadData must run first on a new instance, since it fills the path, name,
 * size and page table that getPDFPage, readQuizXML and CreatePDFCopy use. The display name gets a
 * leading symbol chosen by content type. The token, expiry, popup and watch-time fields are set by
 * callers through setters, and CreatePDFCopy carries over only the token and watch-time ones.
 */
package in.gartatix.vidlist;

import android.util.Log;

import in.gartatix.httpserv.CGartatixServer;
import in.gartatix.play.MainActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CContentFile implements Serializable{

    private static final long serialVersionUID = -5167619411447885060L;
    private int _videoDuration;
    /**
     * Page table from CVidFileReader.getPDFPages: entry 0 is a leading offset and entry k+1 is the
     * byte length of page k, so it holds one more entry than there are pages.
     */
    private int[] _arrPDFPages;
    private boolean _openAsPDF;
    private boolean _openAsQuiz;

    public int get_videoDuration() {
        return _videoDuration;
    }

    boolean containsVideo(){
        return _videoSize > 0;
    }
    boolean containsPDF(){
        return getCountOfPDFPages() > 0;
    }

    public int getCountOfPDFPages(){
        // A null table counts as zero pages, which makes containsPDF false.
        return _arrPDFPages != null ? _arrPDFPages.length - 1 : 0;
    }

    public boolean get_openAsPDF() {
        return _openAsPDF;
    }

    public int get_videoSize() {
        return _videoSize;
    }

    public String get_videoName() {
        return _videoName;
    }

    public String get_package() {
        return _package;
    }

    public String get_videoGUID() {
        return _videoGUID;
    }
    public String get_absolutePath() {
        return _absolutePath;
    }

    private String _videoNameUnderscored;
    private String _videoName;
    private int _videoSize;
    private String _package;
    private String _videoGUID;
    private String _absolutePath;

    /**
     * Each byte becomes one char by a plain cast, so only ASCII fields read as expected; trim
     * drops padding spaces and control characters at both ends.
     */
    private String GetStringFromArray(byte []cb, int startPos, int length){
        StringBuilder sb = new StringBuilder(length);

        for(int ctr = 0; ctr < length; ++ctr){
            sb.append((char)cb[startPos + ctr]);
        }
        return sb.toString().trim();
    }

    /**
     * Returns false unless the header starts with the magic text and carries this client's id at
     * offset 700. Otherwise it reads the package (50..54), underscored name (100..249), GUID
     * (600..631), type byte (1009) and 8-byte size (1012..1019).
     */
    boolean ReadData(File file)
    {
        _absolutePath = file.getAbsolutePath();
        final CVidFileReader rdr = new CVidFileReader(_absolutePath);
        byte[] data = new byte[CGartatixServer.SLATESIZE];
        rdr.fillByteArray(data, 0, data.length);

        //Is the file a gartatix file and does it belong to this PC?
        if(!(GetStringFromArray(data, 0, 5).equals("garta") &&
                GetStringFromArray(data, 700, 10).equals(MainActivity.HOVENCLIENTID))){
            return false;
        }

        _videoDuration = 0;
        if ("YUAN".equals(GetStringFromArray(data, 6, 4))){
            // Duration is read only when the four-char tag at offset 6 matches; its six chars must
            // be digits after trimming, or NumberFormatException leaves this method.
            _videoDuration = Integer.valueOf(GetStringFromArray(data, 10, 6));
        }
        else{
            _videoDuration = 0;
        }
        _package = GetStringFromArray(data, 50, 5);
        _videoNameUnderscored = GetStringFromArray(data, 100, 150);
        _videoGUID = GetStringFromArray(data, 600, 32);

        String fname = file.getName();
        // The file name must contain a dot; the display name is everything before the last one,
        // e.g. "Lesson 1.vid" gives "Lesson 1".
        _videoName = fname.substring(0, fname.lastIndexOf("."));
        byte [] vidSize = new byte[8];
        System.arraycopy(data, 1012, vidSize, 0, 8);

        ByteBuffer wrapped = ByteBuffer.wrap(vidSize); // big-endian by default
        wrapped.order(ByteOrder.BIG_ENDIAN);
        // Narrowing the long to int keeps only its low 32 bits.
        _videoSize =(int)wrapped.getLong();

        // Type byte 90 marks a quiz: the name gets a bullet prefix and neither the video nor the
        // PDF marker is applied.
        if(90 == data[1009]){
            _videoName = "\u2022 " + _videoName;
            _openAsQuiz = true;
        }
        else {
            // Type byte 89 means page images follow the video payload, so the table is read from
            // the position given by the video size. With a size of 0 the entry is PDF-only.
            if (89 == data[1009]) {
                _arrPDFPages = rdr.getPDFPages(_videoSize);
                if(_videoSize == 0 ){
                    CContentFile.setAsPDFFile(this);
                }
            }
            // A file with both a video and pages is marked only as video and _openAsPDF stays
            // false; CreatePDFCopy gives the separate PDF entry.
            if (_videoSize > 0) {
                CContentFile.setAsVideoFile(this);
            }
        }
        return true;
    }

    private static void setAsPDFFile(CContentFile cf)
    {
        // Strips the video marker plus its space (two chars) so a copy of a video entry shows only
        // the PDF marker, e.g. "➤ Lesson" becomes "➔ Lesson".
        if(cf._videoName.startsWith("\u27A4")){
            cf._videoName = cf._videoName.substring(2);
        }
        cf._videoName = "\u2794" + " " + cf._videoName;
        cf._openAsPDF = true;
    }
    private static void setAsVideoFile(CContentFile cf)
    {
        cf._videoName = "\u27A4" + " " + cf._videoName;
    }

    CContentFile CreatePDFCopy(){
        // The copy shares the same page array object; duration, quiz flag, popup color, expiry and
        // interstitial settings keep their defaults.
        CContentFile cf = new CContentFile();
        cf._arrPDFPages = this._arrPDFPages;
        cf._package = this._package;
        cf._videoGUID = this._videoGUID;
        cf._videoNameUnderscored = this._videoNameUnderscored;
        cf._videoSize = this._videoSize;
        cf._absolutePath = this._absolutePath;
        cf._videoName = this._videoName;
        cf._watchTimeMultiplier = _watchTimeMultiplier;
        cf._watchTimeQuotaSeconds = _watchTimeQuotaSeconds;
        cf._tokenID  = this._tokenID;
        setAsPDFFile(cf);
        return cf;
    }

    public byte [] getPDFPage(int index){
        CVidFileReader rdr = new CVidFileReader(_absolutePath);
        // Pages start after the header, the video payload, 8 more bytes and an 8-byte table entry
        // per page. Example: video size 1000 and 3 pages with table {t0, s0, s1, s2}: page 1
        // starts at SLATESIZE + 1000 + 8 + 24 + t0 + s0 and is s1 bytes long.
        long offset = CGartatixServer.SLATESIZE + _videoSize + 8;
        offset += getCountOfPDFPages() * 8;//Size of the offset table on disk
        for(int ctr = 0; ctr <= index; ++ ctr)
            offset += _arrPDFPages[ctr];

        byte [] data = new byte[_arrPDFPages[index + 1]];
        rdr.fillByteArray(data, offset, data.length);
        // Restore the PNG signature
        data[0] = (byte)0x89;
        data[1] = 0x50;
        data[2] = 0x4e;
        data[3] = 0x47;
        data[4] = 0x0d;
        data[5] = 0x0a;
        data[6] = 0x1a;
        data[7] = 0x0a;

        return data;
    }

    private int _popUpColor;
    private boolean _isSystemTimerFast;
    private boolean _showInterstitial;
    private String _tokenID;
    private boolean _showExpiry;
    private long _packageExpiry;
    private int _watchTimeMultiplier;
    private int _watchTimeQuotaSeconds;

    public int get_popUpColor() {
        return _popUpColor;
    }

    public void set_popUpColor(int _popUpColor) {
        this._popUpColor = _popUpColor;
    }

    public boolean is_isSystemTimerFast() {
        return _isSystemTimerFast;
    }

    public void set_isSystemTimerFast(boolean _isSystemTimerFast) {
        this._isSystemTimerFast = _isSystemTimerFast;
    }

    public boolean is_showInterstitial() {
        return _showInterstitial;
    }

    public void set_showInterstitial(boolean _showInterstitial) {
        this._showInterstitial = _showInterstitial;
    }

    public String get_tokenID() {
        return _tokenID;
    }

    public void set_tokenID(String _tokenID) {
        this._tokenID = _tokenID;
    }

    public boolean is_showExpiry() {
        return _showExpiry;
    }

    public void set_showExpiry(boolean _showExpiry) {
        this._showExpiry = _showExpiry;
    }

    public long get_packageExpiry() {
        return _packageExpiry;
    }

    public void set_packageExpiry(long _packageExpiry) {
        this._packageExpiry = _packageExpiry;
    }

    public int get_watchTimeMultiplier() {
        return _watchTimeMultiplier;
    }

    public void set_watchTimeMultiplier(int _watchTimeMultiplier) {
        this._watchTimeMultiplier = _watchTimeMultiplier;
    }

    public int get_watchTimeQuotaSeconds() {
        return _watchTimeQuotaSeconds;
    }

    public void set_watchTimeQuotaSeconds(int _watchTimeQuotaSeconds) {
        this._watchTimeQuotaSeconds = _watchTimeQuotaSeconds;
    }

    public boolean get_openAsQuiz() {
        return _openAsQuiz;
    }

    /**
     * Returns null when the file can't be opened, the header can't be skipped, a read fails or
     * decoding fails; otherwise the rest of the file after the header, decoded as UTF-8 and then
     * XOR-ed char by char with the client id.
     */
    public String readQuizXML(){
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(_absolutePath);
        } catch (FileNotFoundException e) {
            return null;
        }

        try {
            fileInputStream.skip(CGartatixServer.SLATESIZE);
        } catch (IOException e) {
            return null;
        }

        InputStream is = new BufferedInputStream(fileInputStream);

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        boolean done = false;
        String ret = null;
        while (true) {
            int count;
            try {
                count = is.read(buffer, 0, buffer.length);
                if (count > 0) {
                    byteBuffer.write(buffer, 0, count);
                } else {
                    done = true;
                    break;
                }
            } catch (IOException e) {
                    break;
            }
        }

        // done is set only when the loop hit end of stream, so a read error leaves ret null.
        if(done){
            try {
                ret = byteBuffer.toString("UTF-8");
            } catch (UnsupportedEncodingException e) {
                ret = null;
            }
        }

        try {
            byteBuffer.close();
        } catch (IOException e) {
        }

        try {
            is.close();
        } catch (IOException e) {
        }

        if(!done || ret == null) return null;

        // The quiz XML is XOR-ed with the client id
        final String key = MainActivity.HOVENCLIENTID;
        final int len = key.length();
        StringBuilder sb = new StringBuilder();
        Log.d("MyTAG", "ret.charAt(0) = " + (int)ret.charAt(0));

        // The key index wraps around: with a 10-char id, char 12 is XOR-ed with key char 2.
        for (int i = 0; i < ret.length(); ++i) {
            sb.append((char)(ret.charAt(i) ^ key.charAt(i % len)));
        }
        return sb.toString();
    }
}
