/*
 * Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2), which no registry here serves: only
 * the members that the player calls, in the real API's names and forms.
 */
package com.google.android.exoplayer2.upstream;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSource implements DataSource {

    private final boolean isNetwork;
    private final List<TransferListener> listeners = new ArrayList<>();

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        listeners.add(transferListener);
    }

    protected final void transferEnded() {
        for (TransferListener listener : listeners) {
            listener.onTransferEnd(this, null, isNetwork);
        }
    }
}
