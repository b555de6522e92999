// Stand-in for ExoPlayer 2.10, which no registry here serves: only the members that this app calls,
// spelt as the library spells them, so that the library can replace it.
package com.google.android.exoplayer2;

public final class C {
    public static final int INDEX_UNSET = -1;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
