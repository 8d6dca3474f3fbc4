/*
 * Serves one encrypted video over HTTP. setFileToPlay records the file, its size and a one-time
 * code, decrypts the first 100 blocks after the header with a key from the MD5 of the given key
 * string, publishes them to the static buffer the file streams read, and unpauses. serve returns
 * the file only when unpaused and some request parameter equals the code; otherwise it serves an
 * empty name with size 0. stopServer pauses, clears the file and stops the underlying server.
 */
package in.gartatix.httpserv;

import in.gartatix.cryptography.CHasher;
import in.gartatix.vidlist.CVidFileReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class CGartatixServer extends NanoHTTPD {
    private boolean serverPaused = true;
    private int _videoSize = 0;
    private String _fileToPlay = "";
    private String secretCode;

    public static int SLATESIZE = 1024;
    private static int ENCRYPTIONDEPTH = 100;

    /**
     * Declared volatile so a newly assigned array is visible to streams created on request
     * threads.
     */
    static volatile byte[] bDecrypted = new byte[SLATESIZE*ENCRYPTIONDEPTH];


    public CGartatixServer( int _port) throws IOException {
        super(_port);
    }

    public void startServingFiles()
    {
        serverPaused = false;
    }
    public void stopServingFiles()
    {
        serverPaused = true;
    }

    public void setFileToPlay( String fileToPlay, int oneTimeCode, String _key, int videoSize)
    {
        _videoSize = videoSize;
        _fileToPlay = fileToPlay;
        secretCode = String.valueOf(oneTimeCode);
        CVidFileReader vidFile = new CVidFileReader(fileToPlay);
        // Filled apart and then handed on, so streams already serving keep their bytes.
        byte[] decrypted = new byte[SLATESIZE*ENCRYPTIONDEPTH];
        vidFile.fillByteArray(decrypted, SLATESIZE, decrypted.length);

        String videoKey = CHasher.GetMD5Hash(_key);

        Byte[] key = new Byte[32];
        //Currently 32 char long
        for(int i = 0; i < 32; i++)
        {
            key[i] = (byte)videoKey.charAt(i);
        }

        //XOR starts
        for(int iSlate = 0; iSlate < ENCRYPTIONDEPTH; iSlate++) {

            // Uses the same key cycling as the player data source: k restarts at 32, so byte 33 of
            // each block uses key byte 1.
            for (int j = 0, k = 0; j < SLATESIZE; j++, k++)
            {
                if (32 == k) {
                    k = 0;
                }
                decrypted[iSlate*SLATESIZE + j] = (byte)(decrypted[iSlate*SLATESIZE + j] ^ key[k]);
            }
        }
        bDecrypted = decrypted;

        serverPaused = false;
    }

    @Override
    public Response serve( String uri, String method, Properties header, Properties parms, Properties files )
    {

        if(!serverPaused)
        {
            for (final Enumeration e = parms.propertyNames(); e.hasMoreElements();)
            {
                String key = (String) e.nextElement();
                String value = parms.getProperty(key);
                // Only values are compared, under any parameter name; before setFileToPlay the
                // code is null and no value matches.
                if(value.equals(secretCode))
                {
                    return serveFile( _fileToPlay , header, _videoSize );
                }
            }
        }

        return serveFile( "" , header, 0 );
    }

    public void stopServer()
    {
        serverPaused = true;
        _fileToPlay = "";
        this.stop();
    }

}
