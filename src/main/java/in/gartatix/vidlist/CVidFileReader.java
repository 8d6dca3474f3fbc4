/*
 * Reads raw bytes, and a table of offsets, from one file whose path is fixed at construction. Each
 * call opens its own stream, skips to a position and closes the stream through closeQuietly, so
 * calls share nothing beyond the path.
 */
package in.gartatix.vidlist;

import in.gartatix.httpserv.CGartatixServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CVidFileReader {

    private String _fileName;

    public CVidFileReader(String filename)
    {
        _fileName=filename;
    }

    // fill byte array message from position offset
    public void fillByteArray(byte[] data, long offset, int length)
    {
        File path = new File(_fileName);

        FileInputStream fileinputstream = null;
        try {
            fileinputstream = new FileInputStream(path );
            // skip and read may move over or fill fewer bytes than asked, and any exception is
            // caught. On failure, the unread part of data keeps its old contents and the caller
            // gets no signal.
            fileinputstream.skip(offset);
            fileinputstream.read(data, 0,length);
        }
        catch (Exception e)
        {
        }
        finally {
            closeQuietly(fileinputstream);
        }
    }


    // get PDF real slate position
    int[] getPDFPages(int videoSize)
    {
        File path = new File(_fileName);
        byte[] data=new byte[8];
        int[] arr=null;

        FileInputStream fileinputstream = null;
        try {
            fileinputstream = new FileInputStream(path );
            // Layout at SLATESIZE plus videoSize: an 8-byte big-endian count, then that many
            // 8-byte big-endian entries.
            fileinputstream.skip(CGartatixServer.SLATESIZE+videoSize);
            fileinputstream.read(data, 0,8);
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.BIG_ENDIAN);
            long count=bb.getLong();
            // Bytes left after the count field; capping count at remaining/8 keeps the array no
            // larger than the file can fill. Example: 24 bytes remaining allows a count of at most
            // 3.
            long remaining=path.length()-CGartatixServer.SLATESIZE-videoSize-8;
            if (count<0 || count>remaining/8)
            {
                return null;
            }
            int pagecount=(int)count;
            // Entry 0 is fixed at 0 and the read offsets follow, so a count of 2 with entries 100
            // and 250 gives {0, 100, 250}.
            arr=new int[pagecount+1];
            arr[0]=0;
            for (int i=0; i<pagecount;i++)
            {
                fileinputstream.read(data, 0,8);
                bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.BIG_ENDIAN);
                // The cast keeps only the low 32 bits of each 64-bit entry.
                arr[i+1]=(int)bb.getLong();
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a missing file, yields null.
            return null;
        }
        finally {
            closeQuietly(fileinputstream);
        }
        return arr;


    }


    /**
     * Used in finally blocks: a null stream that never opened is skipped, and a failure to close
     * is ignored.
     */
    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                //swallow
            }
        }
    }

}
