// Stand-in for ExoPlayer 2.10, which no registry here serves: only the members that this app calls,
// spelt as the library spells them, so that the library can replace it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.FileDataSourceFactory;

public final class ProgressiveMediaSource implements MediaSource {
    public final Uri uri;

    private ProgressiveMediaSource(Uri uri) {
        this.uri = uri;
    }

    public static final class Factory {
        /**
         * The factory is ignored here, while the library reads the media through it.
         */
        public Factory(FileDataSourceFactory dataSourceFactory) {
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri);
        }
    }
}
