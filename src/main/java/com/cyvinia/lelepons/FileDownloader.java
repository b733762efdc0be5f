package com.cyvinia.lelepons;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time, and tells AudioCacheService
 * how it goes with local broadcasts that carry the request's extras: DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR. A partial file is left for the cache map to delete.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.cyvinia.lelepons.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.cyvinia.lelepons.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.cyvinia.lelepons.extra.TIMESTAMP";

    /**
     * Cancel requests by uri, with the time each was made: a download of the uri started before
     * that time stops. A request is dropped when the worker reaches it, as every download queued
     * before it has been handled by then.
     */
    private static final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Recorded here on the main thread, as the worker is busy with the download to cancel.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequests.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0L));
        }
        // A cancel is still queued for the worker. It reaches onHandleIntent after the downloads
        // queued before it, and the worker then drops the request.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Removes the entry only while it still holds this request's time. A later cancel of
            // the same uri, recorded meanwhile, stays in force.
            cancelRequests.remove(uri, intent.getLongExtra(EXTRA_TIMESTAMP, 0L));
            return;
        }
        // The request's own time. A cancel with the same or a later time stops this download.
        long started = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        // A download cancelled while it waited in the queue is reported without any connection
        // being made.
        if (isCancelled(uri, started)) {
            reply(intent, "CANCELLED");
            return;
        }
        reply(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.cyvinia.lelepons.extra.ACCEPT_HEADER");
            // The Accept header is set only when the request gives one.
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status but 200 is an error, other 2xx codes and any 3xx the connection did not
            // follow included.
            if (code != HttpURLConnection.HTTP_OK) {
                replyError(intent, uri, code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cyvinia.lelepons.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mime : unacceptable) {
                    // Prefix match on the lowercased type, so an entry text/html also rejects
                    // "text/html; charset=utf-8". Entries match only when written in lowercase.
                    if (type.toLowerCase(Locale.ROOT).startsWith(mime)) {
                        replyError(intent, uri, type);
                        return;
                    }
                }
            }
            // This is -1 when the server sends no length. Progress then carries a total of -1, and
            // the length check below is skipped.
            long total = connection.getContentLengthLong();
            long current = 0L;
            long lastProgress = 0L;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(intent.getStringExtra("com.cyvinia.lelepons.extra.TO_PATH"))) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per buffer, so a cancel stops the copy within one 8192-byte
                    // read. The partial file stays on disk.
                    if (isCancelled(uri, started)) {
                        reply(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    long now = SystemClock.uptimeMillis();
                    // Progress goes out at most every 500 ms. The first buffer reports at once, as
                    // lastProgress starts at 0.
                    if (now - lastProgress >= 500L) {
                        lastProgress = now;
                        replyProgress(intent, current, total);
                    }
                }
            }
            // A connection that closes early is an error, not a shorter file.
            if (total >= 0 && current < total) {
                replyError(intent, uri, getString(R.string.download_incomplete, current, total));
                return;
            }
            // One last PROGRESS with the full count, as the throttle may have skipped the final
            // buffers.
            replyProgress(intent, current, total);
            reply(intent, "DOWNLOADED");
        }
        catch (IOException e) {
            // Connection, read and write failures all end as ERROR carrying the exception text.
            replyError(intent, uri, e.toString());
        }
        finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static boolean isCancelled(String uri, long started)
    {
        Long requested = cancelRequests.get(uri);
        // A cancel made at or after this download's time stops it. One made earlier, for a
        // previous download of the same uri, does not.
        return requested != null && requested >= started;
    }

    private Intent message(Intent request, String event)
    {
        // The action is this prefix plus the event, for example ending in broadcast.PROGRESS.
        Intent msg = new Intent("com.cyvinia.lelepons.FileDownloader.broadcast." + event);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so a receiver can match each reply to its request.
        msg.putExtras(request);
        return msg;
    }

    private void reply(Intent request, String event)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(message(request, event));
    }

    private void replyProgress(Intent request, long current, long total)
    {
        Intent msg = message(request, "PROGRESS");
        msg.putExtra("com.cyvinia.lelepons.extra.PROGRESS_BYTES", current);
        msg.putExtra("com.cyvinia.lelepons.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }

    private void replyError(Intent request, String uri, String reason)
    {
        Intent msg = message(request, "ERROR");
        msg.putExtra("com.cyvinia.lelepons.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, uri, reason));
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
