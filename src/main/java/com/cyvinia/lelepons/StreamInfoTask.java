package com.cyvinia.lelepons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a Shoutcast stream's status from the /7.html page of the stream's server. The callback
 * gets the metadata, or the stream's uri with an error code: -1 for a reply that can't be read,
 * -3 for an HTTP error status, -2 for a failed connection.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    private static final int ERROR_UNREADABLE = -1;
    private static final int ERROR_CONNECTION = -2;
    private static final int ERROR_HTTP = -3;

    public interface Callback {
        void onMetadata(StreamMetadata metadata);

        void onError(String uri, int code);
    }

    private final Callback callback;
    private String uri;
    private int errorCode;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        // Kept in a field because onPostExecute reports it to onError when no metadata comes back.
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Shoutcast servers answer the page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // This call opens the connection. When the server can't be reached it throws, which
            // the catch reports as -2, not -3.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the reply names.
            StreamMetadata metadata = StreamMetadata.parse(out.toString("UTF-8"));
            if (metadata == null) {
                errorCode = ERROR_UNREADABLE;
            }
            return metadata;
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a uri that isn't a URL also ends here as
            // -2.
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A null result always has errorCode set before it, so onError never gets the field's
        // initial 0.
        if (metadata != null) {
            callback.onMetadata(metadata);
        } else {
            callback.onError(uri, errorCode);
        }
    }
}
