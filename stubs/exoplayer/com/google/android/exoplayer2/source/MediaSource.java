/*
 * Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2), which no registry here serves: only
 * the members that the player calls, in the real API's names and forms.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Stand-in's own member: pulls the whole media through a DataSource, as the player's loader
     * does, and returns the number of bytes read.
     */
    long loadMedia() throws IOException;
}
