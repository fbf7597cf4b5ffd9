/*
 * read builds an instance from one open HTTP connection, taking the status and listener counts
 * from icy-* headers. If the server sets icy-metaint, it also pulls the first metadata block from
 * the stream and parses StreamTitle out of it. skipFully and headerInt turn short streams and bad
 * headers into defaults rather than errors.
 */
package com.ixlerel.dev33120.app971323;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a live stream's server tells about it: whether it is up, its bitrate, its listener counts
 * and the title of the song it plays now (from the ICY headers and the first in-stream metadata).
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();
    /**
     * The lazy match stops at the first "';", e.g. "StreamTitle='Song';StreamUrl='';" gives
     * "Song".
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    /** Non-zero while the stream is online. */
    public int status;
    public int bitrate;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    private String songTitle = "";

    /** The one "no metadata" value; callers compare with it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads the metadata from a connection opened with the request header "Icy-MetaData: 1". */
    static StreamMetadata read(HttpURLConnection connection) throws IOException {
        StreamMetadata metadata = new StreamMetadata();
        // Any response other than 200 marks the stream offline, and the check below then skips the
        // body.
        metadata.status = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? 1 : 0;
        metadata.bitrate = headerInt(connection, "icy-br");
        metadata.currentListeners = headerInt(connection, "icy-listeners");
        metadata.uniqueListeners = headerInt(connection, "icy-unique-listeners");
        metadata.peakListeners = headerInt(connection, "icy-peak-listeners");
        metadata.maxListeners = headerInt(connection, "icy-max-listeners");
        int metaInterval = headerInt(connection, "icy-metaint");
        if (metadata.status != 0 && metaInterval > 0) {
            InputStream in = connection.getInputStream();
            if (skipFully(in, metaInterval)) {
                // The length byte counts 16-byte units: 2 gives 32 bytes, while end of stream
                // gives -1 × 16 = -16, which is clamped to an empty block below.
                int length = in.read() * 16;
                byte[] block = new byte[Math.max(length, 0)];
                int read = 0;
                // read may return fewer bytes than asked for, so it loops; an early end keeps only
                // the bytes read so far.
                while (read < block.length) {
                    int n = in.read(block, read, block.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                Matcher m = STREAM_TITLE.matcher(new String(block, 0, read, StandardCharsets.UTF_8));
                if (m.find()) {
                    metadata.songTitle = m.group(1);
                }
            }
        }
        return metadata;
    }

    /**
     * Returns true once count bytes are passed. Because skip may return 0 before the end, one byte
     * is read instead, to tell a stall from end of stream.
     */
    private static boolean skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return false;
                }
                skipped = 1;
            }
            count -= skipped;
        }
        return true;
    }

    private static int headerInt(HttpURLConnection connection, String name) {
        try {
            String value = connection.getHeaderField(name);
            // A missing or non-numeric header gives 0, so a missing icy-metaint means the body is
            // never read.
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
