package com.cyvinia.lelepons;

/**
 * The status of a Shoutcast stream, parsed from its /7.html reply. The reply's body holds seven
 * comma-separated fields: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title (which may itself contain commas).
 */
public class StreamMetadata {
    /**
     * All numbers are zero and the title is "", as for any instance before parse fills it.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one shared placeholder for "no metadata"; callers compare against it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a /7.html reply, or returns null when it does not hold the seven fields.
     */
    public static StreamMetadata parse(String html) {
        if (html == null) {
            return null;
        }
        // Tags are stripped before splitting, so only the body text counts. The limit of 7 puts
        // any later commas into the title: "12,1,40,100,9,128,Artist - Song, Part 2" gives the
        // title "Artist - Song, Part 2".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A split that gives fewer than seven pieces, such as a reply with no commas, means the
        // reply isn't a status line.
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
