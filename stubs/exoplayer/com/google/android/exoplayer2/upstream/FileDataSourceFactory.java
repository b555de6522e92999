// Stand-in for ExoPlayer 2.10, which no registry here serves: only the members that this app calls,
// spelt as the library spells them, so that the library can replace it.
package com.google.android.exoplayer2.upstream;

public final class FileDataSourceFactory {
}
