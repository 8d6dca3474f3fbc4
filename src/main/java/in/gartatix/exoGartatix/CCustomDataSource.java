/*
 * Serves a locally stored encrypted video to ExoPlayer. open skips a leading 1024-byte block and
 * reads the next 100 blocks into a buffer. It XORs them with a 32-byte key built from the MD5 hash
 * of the current video file's package value, then moves both the file and the decrypted buffer to
 * the requested offset. read takes raw bytes from the file and, while decrypted bytes remain,
 * overwrites them with the matching decrypted bytes, so only those 100 blocks are transformed and
 * later bytes pass through unchanged. close releases the file and reports the end of the transfer.
 */
package in.gartatix.exoGartatix;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import in.gartatix.app.GartatixAppController;
import in.gartatix.cryptography.CHasher;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CCustomDataSource extends BaseDataSource {


    public static class CCustomDataSourceException extends IOException {
        CCustomDataSourceException(IOException e) {
            super(e);
        }
    }

    private static int ENCRYPTIONDEPTH = 100;
    private static int SLATESIZE = 1024;

    /**
     * Holds ENCRYPTIONDEPTH blocks of SLATESIZE bytes, 102400 in all, which is the region that
     * open decrypts.
     */
    private byte[] bDecrypted = new byte[SLATESIZE*ENCRYPTIONDEPTH];
    @Nullable
    private Uri uri;
    @Nullable private RandomAccessFile mFile = null;
    private ByteArrayInputStream mDecryptedStream;
    private long bytesRemaining;
    private boolean opened;
    CCustomDataSource()
    {
        super(false);
        
    }

    @Deprecated
    public CCustomDataSource(@Nullable TransferListener listener)
    {
        this();
        if (null != listener)
        {
            addTransferListener(listener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws CCustomDataSourceException {
        try {
            uri = dataSpec.uri;
            mFile = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            mFile.seek(SLATESIZE);
            mFile.read(bDecrypted, 0, bDecrypted.length);


            // Needs the application singleton's current video file to be set before playback opens
            // this source.
            String videoKey = CHasher.GetMD5Hash(GartatixAppController.getInstance().getCurrentVideoFile().get_package());
            Byte[] key = new Byte[32];
            //Currently 32 char long
            for(int i = 0; i < 32; i++)
            {
                key[i] = (byte)videoKey.charAt(i);
            }

            //XOR starts
            for(int iSlate = 0; iSlate < ENCRYPTIONDEPTH; iSlate++) {

                // j cycles through the key and restarts every 32 bytes; for example, byte 40 of a
                // block is XORed with key byte 8.
                for (int k = 0, j = 0; k < SLATESIZE; j++, k++)
                {
                    if (32 == j) {
                        j = 0;
                    }
                    bDecrypted[iSlate*SLATESIZE + k] = (byte)(bDecrypted[iSlate*SLATESIZE + k] ^ key[j]);
                }
            }

            mDecryptedStream = new ByteArrayInputStream(bDecrypted);

            // The file offset is shifted by SLATESIZE because media position 0 starts after the
            // header block; the decrypted stream needs no shift, since its index 0 is already that
            // first media byte.
            mFile.seek(dataSpec.position + SLATESIZE);
            mDecryptedStream.skip(dataSpec.position);
            // With no requested length, the remainder is the file size minus the header and the
            // start offset; for example, a 5000-byte file opened at 1000 gives 5000 - 1000 - 1024
            // = 2976.
            bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? mFile.length() - dataSpec.position - SLATESIZE : dataSpec.length;
            if (bytesRemaining < 0) {
                throw new EOFException();
            }
        } catch (IOException e) {
            throw new CCustomDataSourceException(e);
        }
        opened = true;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws CCustomDataSourceException {
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        } else {
            int bytesRead = 0;
            try {
                bytesRead = mFile.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
            } catch (IOException e) {
                throw new CCustomDataSourceException(e);
            }
            if (bytesRead > 0) {
                bytesRemaining -= bytesRead;
            }

            if(mDecryptedStream.available() > 0)
            {
                // Copies the same span from the decrypted buffer over the raw bytes just read, so
                // the two cursors advance together.
                mDecryptedStream.read(buffer, offset, bytesRead);
            }
            return bytesRead;
        }
    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws CCustomDataSourceException {
        uri = null;
        try {
            if (mFile != null) {
                mFile.close();
            }
        } catch (IOException e) {
            throw new CCustomDataSourceException(e);
        } finally {
            mFile = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
