package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Prepares a player for a track, and reads a local file's tags off the main thread.
 */
final class TrackLoader {
    /** the track's source cannot be opened */
    static final int STATUS_CANNOT_OPEN = -1;
    /** the player cannot prepare the track */
    static final int STATUS_CANNOT_PREPARE = -3;

    interface TrackLoadListener {
        void onTrackLoaded(TrackResult result);

        void onTrackLoadError(String error, int statusCode);
    }

    private TrackLoader() {
    }

    /** Prepares a player for the source; the listener hears the prepared player or the error. */
    static void load(String source, TrackLoadListener listener) {
        // A new player per call. It is released here on either error path and handed to the
        // listener on success.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(source);
        } catch (IOException | RuntimeException e) {
            player.release();
            listener.onTrackLoadError(e.toString(), STATUS_CANNOT_OPEN);
            return;
        }
        // Both listeners are set before prepareAsync, so neither event can come first.
        player.setOnPreparedListener(prepared -> listener.onTrackLoaded(new TrackResult(prepared)));
        player.setOnErrorListener((failed, what, extra) -> {
            failed.release();
            listener.onTrackLoadError("Unable to prepare " + source + " (" + what + ", " + extra + ")",
                    STATUS_CANNOT_PREPARE);
            // Returning true marks the error handled, so the player does not go on to report
            // completion.
            return true;
        });
        player.prepareAsync();
    }

    /** Reads the tags of a local file; the listener hears them, or onError runs. */
    static void readInfo(String path, TrackInfoListener listener, Runnable onError) {
        // AsyncTask must be started on the main thread; the listener or onError then runs there
        // too.
        new InfoTask(listener, onError).execute(path);
    }

    private static final class InfoTask extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoListener listener;
        private final Runnable onError;

        InfoTask(TrackInfoListener listener, Runnable onError) {
            this.listener = listener;
            this.onError = onError;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(paths[0]);
                return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            } catch (RuntimeException e) {
                // An unreadable file gives null, which onPostExecute turns into onError.
                return null;
            } finally {
                try {
                    // Runs whether or not the read succeeded, so the retriever is always released.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (info != null) {
                listener.onTrackInfo(info);
            } else {
                onError.run();
            }
        }
    }
}
