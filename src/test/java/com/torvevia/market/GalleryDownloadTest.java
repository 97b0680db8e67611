/*
 * Runs GalleryDownload.save against a JDK HttpServer on loopback, using a free port. The server
 * records the Cookie and User-Agent it receives and serves fixed bytes as image/png for /cards/
 * paths, with 404 for everything else. Robolectric's shadow content resolver acts as the gallery.
 * The test registers an output stream for the expected row URI, then reads the bytes back together
 * with the recorded insert statements. Each test starts a fresh server and stops it afterwards.
 */
package com.torvevia.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** GalleryDownload against an image server of the test's own on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GalleryDownloadTest {
    /**
     * Served for every found image and compared byte for byte with what the registered stream
     * received.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private final Map<String, String> received = new HashMap<>();
    private HttpServer server;
    private String base;
    private Context context;
    private ShadowContentResolver gallery;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; the base address reads the port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.put("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            received.put("User-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            boolean found = exchange.getRequestURI().getPath().startsWith("/cards/");
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // A length of -1 sends the 404 with no body, so save fails on the status alone.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? IMAGE.length : -1);
            if (found) exchange.getResponseBody().write(IMAGE);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
        gallery = shadowOf(context.getContentResolver());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void imageLandsInTheParallelAlbum() throws IOException {
        // Sets the insert ids so that the first inserted row lands on the URI registered just
        // below.
        gallery.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        gallery.registerOutputStream(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(),
                stored);

        // A non-ASCII display name must pass through unchanged.
        GalleryDownload.save(context, base + "/cards/cat.png", "猫.png", "session=abc", "Agent/1");

        assertArrayEquals(IMAGE, stored.toByteArray());
        ContentValues row = gallery.getInsertStatements().get(0).getContentValues();
        assertEquals("猫.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // This value exists only when the test runs at API 29 or above, where write sets
        // RELATIVE_PATH.
        assertEquals("Pictures/Parallel", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("session=abc", received.get("Cookie"));
        assertEquals("Agent/1", received.get("User-Agent"));

        // A null name falls back to "dog.png" from the URL, and a null cookie sends no Cookie
        // header.
        GalleryDownload.save(context, base + "/cards/dog.png", null, null, "Agent/1");
        row = gallery.getInsertStatements().get(1).getContentValues();
        assertEquals("dog.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void failingAnswerThrowsAndWritesNothing() {
        try {
            GalleryDownload.save(context, base + "/missing.png", "a.png", null, "Agent/1");
            fail("A 404 answer must fail the save");
        } catch (IOException expected) {
            // The 404 throws before write runs, so not a single insert is recorded.
            assertTrue(gallery.getInsertStatements().isEmpty());
        }
    }
}
