/*
 * Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2), which no registry here serves: only
 * the members that the player calls, in the real API's names and forms.
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener {

    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
