/*
 * Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2), which no registry here serves: only
 * the members that the player calls, in the real API's names and forms.
 */
package com.google.android.exoplayer2;

public final class C {
    public static final int LENGTH_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;

    private C() {
    }
}
