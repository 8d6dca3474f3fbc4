/*
 * Supplies a fresh CCustomDataSource to ExoPlayer each time one is needed, and attaches the stored
 * transfer listener when one is set.
 */
package in.gartatix.exoGartatix;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * {@link DataSource.Factory} for {@link CCustomDataSource} instances.
 */
public final class CCustomDataSourceFactory implements DataSource.Factory {

    @Nullable private final TransferListener listener;
    /** Creates an instance. */
    public CCustomDataSourceFactory() {
        // The public constructor passes null, so sources built through it get no listener.
        this(null);
    }

    /**
     * Creates an instance.
     *
     * @param listener An optional listener.
     */
    private CCustomDataSourceFactory(@Nullable TransferListener listener) {
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        // A new instance per call keeps each source's file handle and decrypted buffer separate.
        CCustomDataSource dataSource = new CCustomDataSource();
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }

}
