/*
 * Downloads one uri for each queued request on the service's worker thread, writing to a .part
 * file beside the target and renaming it on success. Each step is reported as a local broadcast,
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, carrying the request's uri, path and
 * cache file name. Cancels bypass the queue: onStartCommand, on the main thread, records the
 * cancel time per uri in a concurrent map. The worker checks that map before starting and after
 * each chunk.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} that downloads FROM_URI to TO_PATH and reports through local
 * broadcasts. A CANCEL, caught in onStartCommand, stops the running or queued download of its
 * FROM_URI that was asked for before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.";
    private static final String ACTION_CANCEL = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.broadcast.";

    /** uri to the time of the latest cancel asked for it */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the current time, so it covers every request for
                // the uri already made.
                cancels.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued, but onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancels.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // A request counts as cancelled when its TIMESTAMP is at or before the latest cancel; with
        // no TIMESTAMP it is 0, so any cancel matches. Example: a request at 1000 with a cancel at
        // 1500 is cancelled, but a new request at 2000 is not.
        return cancelTime != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0L) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(intent)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        // An existing target is reported as downloaded without any network access unless OVERWRITE
        // is set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendDownloaded(intent);
            return;
        }
        send(result(intent, "DOWNLOADING"));
        File partial = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error; the finally block still disconnects after
            // this return.
            if (code < 200 || code > 299) {
                sendError(intent, "HTTP status " + code + " for " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                sendError(intent, "Unacceptable content type " + type + " for " + fromUri);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that value is sent as
            // TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at end of stream; a cancel seen mid-transfer leaves the loop,
                // and both streams are closed before the outcome is checked.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    send(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // Checked again so that a cancel arriving after the last chunk still discards the
            // download.
            if (isCancelled(intent)) {
                partial.delete();
                send(result(intent, "CANCELLED"));
            } else if (partial.renameTo(file)) {
                sendDownloaded(intent);
            } else {
                partial.delete();
                sendError(intent, "Unable to write " + file);
            }
        } catch (IOException e) {
            partial.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast naming the download: its uri, its path and its cache file. */
    private static Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void sendDownloaded(Intent request) {
        Intent intent = result(request, "DOWNLOADED");
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        if (request.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        send(intent);
    }

    private void sendError(Intent request, String message) {
        send(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
