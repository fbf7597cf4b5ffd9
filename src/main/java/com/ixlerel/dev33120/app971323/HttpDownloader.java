/*
 * Fetches a URL over HTTP and saves the response body to a file. A caller first calls
 * openConnection, which sends the GET and rejects any non-2xx answer. It may then test the content
 * type with hasUnacceptableContentType, and finally hands the connection to download, which always
 * disconnects it. download writes into a ".part" file beside the target and reports through a
 * ProgressListener, which can also stop the transfer. The part file is renamed onto the target
 * only when the body is complete, as far as its announced length shows.
 */
package com.ixlerel.dev33120.app971323;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP(S) downloads for FileDownloader.
 */
public class HttpDownloader
{

    /**
     * Told the size of a download and its progress; its buffer size is how many bytes pass between
     * two progress reports.
     */
    public interface ProgressListener
    {
        /**
         * download treats values below 1 as 1, which reports after every read.
         */
        int getBufferSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long bytesSoFar);

        /**
         * Called once before any byte is read, with 0 when the server sent no length.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens a GET connection that follows redirects. A response other than 2xx is thrown as an
     * IOException with its status line as the message.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
        {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null)
        {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode() sends the request and waits for the status line, so both timeouts
        // already apply here.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300)
        {
            String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
            // The connection is disconnected before throwing, because the caller gets no
            // connection to close.
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /**
     * True when the response's content type (without parameters) is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes)
    {
        String type = connection.getContentType();
        // A response without a content type never matches.
        if (type == null) { return false; }
        // Parameters are cut off and the case is ignored, so "Text/HTML; charset=UTF-8" is
        // compared as "Text/HTML" against each entry.
        int semicolon = type.indexOf(';');
        type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim();
        for (String mimeType : mimeTypes)
        {
            if (type.equalsIgnoreCase(mimeType)) { return true; }
        }
        return false;
    }

    /**
     * Writes the response body to the target file, through a ".part" file that is renamed once the
     * body is complete. When the listener asks to stop, the partial file is removed and the target
     * is not written.
     */
    public static void download(HttpURLConnection connection, File target, ProgressListener listener) throws IOException
    {
        // The part file sits in the target's own directory, so the final rename does not move
        // between directories.
        File part = new File(target.getPath() + ".part");
        File dir = target.getParentFile();
        if (dir != null && !dir.exists())
        {
            dir.mkdirs();
        }
        boolean complete = false;
        try
        {
            // getContentLengthLong() gives -1 when the length is unknown; the listener is then
            // told 0, and the completeness check below is skipped.
            long total = connection.getContentLengthLong();
            listener.setTotalBytes(total > 0 ? total : 0);
            int reportEvery = Math.max(1, listener.getBufferSize());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                    done += n;
                    // A report comes once at least reportEvery bytes have passed since the last
                    // one; with a buffer size of 65536 and full 8192-byte reads, that is every
                    // eighth read.
                    if (done - lastReport >= reportEvery)
                    {
                        lastReport = done;
                        // Returning here skips the rename: the finally blocks close both streams,
                        // disconnect, and delete the part file.
                        if (listener.onProgress(done)) { return; }
                    }
                }
                // A last report with the full count, so the listener sees the end even when the
                // final stretch was shorter than reportEvery; it can still stop the download here.
                if (listener.onProgress(done)) { return; }
            }
            finally
            {
                // The output is closed before its length is checked and before it is renamed.
                out.close();
                in.close();
            }
            // A body shorter than the announced length fails, for example 900 of 1000 bytes; a
            // longer body passes.
            if (total > 0 && part.length() < total)
            {
                throw new IOException("Download incomplete: " + part.length() + " of " + total + " bytes");
            }
            // renameTo reports failure by returning false rather than by throwing.
            if (!part.renameTo(target))
            {
                throw new IOException("Unable to write " + target.getPath());
            }
            complete = true;
        }
        finally
        {
            connection.disconnect();
            // complete becomes true only after the rename, so every exception or stop leaves no
            // part file behind.
            if (!complete)
            {
                part.delete();
            }
        }
    }
}
