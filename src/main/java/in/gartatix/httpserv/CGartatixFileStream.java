/*
 * Reads an encrypted video file for the HTTP server. It skips the header block on construction and
 * overlays each read with the server's shared decrypted bytes until that buffer is used up. skip
 * advances both streams together so they stay aligned.
 */
package in.gartatix.httpserv;

import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CGartatixFileStream extends FileInputStream {

    private ByteArrayInputStream mDecryptedStream;

    @Override
    public int available() throws IOException {
        return super.available();
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        int nRead = super.read(b, off, len);
        if(nRead > 0 && mDecryptedStream.available() > 0)
        {
            mDecryptedStream.read(b, off, nRead);
        }


        return nRead;
    }

    @Override
    public long skip(long n) throws IOException {
        mDecryptedStream.skip(n);
        return super.skip(n);
    }

    CGartatixFileStream(File file) throws IOException {
        super(file);
        super.skip(CGartatixServer.SLATESIZE);
        // Captures the array that is current at construction, so a later setFileToPlay leaves this
        // stream's bytes unchanged.
        mDecryptedStream = new ByteArrayInputStream(CGartatixServer.bDecrypted);
    }

}
