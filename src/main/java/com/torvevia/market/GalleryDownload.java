/*
 * Downloads one image over HTTP and stores it as a row in the device's MediaStore image
 * collection. save opens the connection, sends the cookie and user agent, and rejects any non-2xx
 * status or non-image content type before anything is stored. It then picks a display name and
 * passes the open response stream to write. write inserts the row, copies the bytes into it, and
 * on API 29 and above clears the pending flag last. The connection is disconnected in every
 * outcome, and a row whose copy fails is deleted again.
 */
package com.torvevia.market;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches an image with the page's cookie and user agent and writes it into the device gallery,
 * album Parallel (Pictures/Parallel). Every failure throws; a failed fetch writes nothing there.
 */
final class GalleryDownload {
    private static final String ALBUM = "Parallel";

    static void save(Context context, String imageUrl, String imageName, String cookie,
                     String userAgent) throws IOException {
        // A malformed address throws MalformedURLException here, which is an IOException, so it
        // reaches the caller like any other failure.
        HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", userAgent);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new IOException("HTTP " + status);
            String mimeType = connection.getContentType();
            // Parameters and case are dropped before the image check, so "Image/PNG; charset=x"
            // becomes "image/png".
            if (mimeType != null) mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (mimeType == null || !mimeType.startsWith("image/")) {
                throw new IOException("Not an image: " + mimeType);
            }
            String name = imageName != null && !imageName.isEmpty()
                    ? imageName : Uri.parse(imageUrl).getLastPathSegment();
            try (InputStream input = connection.getInputStream()) {
                write(context.getContentResolver(), input, name, mimeType);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void write(ContentResolver resolver, InputStream input, String name,
                              String mimeType) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + ALBUM);
            // The row stays pending, and so hidden from other apps, until the copy has succeeded;
            // it is cleared further below.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        } else {
            // Below API 29 the gallery row names the file itself; the activity has asked for
            // WRITE_EXTERNAL_STORAGE before this runs.
            File album = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), ALBUM);
            if (!album.isDirectory() && !album.mkdirs()) throw new IOException("No album " + album);
            // DATA takes the full file path inside Pictures/Parallel, which the mkdirs check above
            // has made sure exists.
            values.put(MediaStore.Images.Media.DATA, new File(album, name).getAbsolutePath());
        }
        Uri item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (item == null) throw new IOException("The gallery refused " + name);
        try (OutputStream output = resolver.openOutputStream(item)) {
            if (output == null) throw new IOException("No stream for " + item);
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
        } catch (IOException | RuntimeException error) {
            // A half-written image is removed, so a failed save leaves nothing in the gallery.
            resolver.delete(item, null, null);
            throw error;
        }
        // This is reached only after a complete copy, because the failure branch deletes the row
        // and rethrows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(item, values, null, null);
        }
    }
}
