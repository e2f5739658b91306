/*
 * Runs a local HTTP server on the loopback address that serves generated solid-colour PNGs, a
 * short fixed byte array for .mp4 paths, a small HTML page, or a 404 for anything else. Each test
 * starts a Display with a layout code, sends a slide time and an IMAGE list of these addresses
 * through SettingsTest.send, and polls the image view's centre colour with waitFor. The downloads
 * counter is shared between the server handler and the tests, so a test can tell a picture read
 * from storage apart from a fresh fetch. tearDown closes the display and stops the server after
 * every test, so each test must assign display.
 */
package com.example.desarrollo.proyecto_visor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** IMAGE sent to ServerTCP's socket with addresses served from this machine; the slideshow shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowTest {

    /**
     * Opaque ARGB values, because a pixel read back from an opaque RGB image carries alpha 0xff
     * even though png() is given the colours without alpha.
     */
    static final int RED = 0xffff0000;
    static final int BLUE = 0xff0000ff;

    private Display display;
    private HttpServer server;
    /**
     * Atomic because the handler runs on the server's thread while the tests read the count on
     * their own thread.
     */
    private final AtomicInteger downloads = new AtomicInteger();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads back the real one; a backlog of
        // 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The suffix picks the body, so "/clip.mp4" gets the eight-byte array and
            // "/missing.png" gets null.
            byte[] body = path.endsWith("red.png") ? png(0xff0000) : path.endsWith("blue.png") ? png(0x0000ff)
                    : path.endsWith(".mp4") ? new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}
                    : path.endsWith(".html") ? "<html></html>".getBytes() : null;
            // Only answered requests are counted, so 404s never change the download totals that
            // the restart tests compare.
            if (body != null) downloads.incrementAndGet();
            // Length -1 sends headers with no body; the response stream is still closed below so
            // that the exchange completes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        display.close();
        server.stop(0);
    }

    /**
     * Every pixel of the 40×30 picture is set, so whatever point centerColor samples reads the
     * given colour.
     */
    private static byte[] png(int rgb) throws java.io.IOException {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 30; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String url(String name) {
        return "\"http://localhost:" + server.getAddress().getPort() + "/" + name + "\"";
    }

    private void sendImages(String... names) throws Exception {
        String[] urls = new String[names.length];
        for (int i = 0; i < names.length; i++) urls[i] = url(names[i]);
        SettingsTest.send("{\"TIME\":{\"TIME_IMAGE_SLIDE\":\"150\",\"TIME_PAY\":\"5000\"}}",
                "{\"IMAGE\":[" + String.join(",", urls) + "]}");
    }

    private boolean shows(int color) {
        ImageView image = display.view(R.id.imageView);
        // The null check comes first because nothing is drawn until a download finishes.
        return image.getDrawable() != null && Display.centerColor(image.getDrawable()) == color;
    }

    @Test
    public void imageDownloadsThePicturesAndShowsThemInTurn() throws Exception {
        display = new Display("0").start();
        sendImages("red.png", "blue.png");

        assertTrue(display.waitFor(() -> shows(RED), 10000));
        assertTrue(display.waitFor(() -> shows(BLUE), 10000));
        // Seeing red again after blue proves the slideshow wraps back to the start of the list.
        assertTrue(display.waitFor(() -> shows(RED), 10000));
    }

    @Test
    public void aNewListReplacesTheOldOne() throws Exception {
        display = new Display("4").start();
        sendImages("red.png", "blue.png");
        assertTrue(display.waitFor(() -> shows(RED), 10000));
        sendImages("blue.png");

        assertTrue(display.waitFor(() -> shows(BLUE), 10000));
        // Ten steps of run(100), each checked, show that red never comes back once the one-item
        // list has replaced the old one.
        for (int i = 0; i < 10; i++) {
            display.run(100);
            assertTrue(shows(BLUE));
        }
    }

    @Test
    public void savedPicturesShowAfterARestartWithoutADownload() throws Exception {
        display = new Display("0").start();
        sendImages("red.png");
        assertTrue(display.waitFor(() -> shows(RED), 10000));
        // Taken after the first fetch; the restart must leave it unchanged, so red has to come
        // from the saved file.
        int before = downloads.get();

        display.restart();
        assertTrue(display.waitFor(() -> shows(RED), 10000));
        assertEquals(before, downloads.get());
    }

    @Test
    public void picturesGoneAfterARestartAreDownloadedAgain() throws Exception {
        display = new Display("0").start();
        sendImages("blue.png");
        assertTrue(display.waitFor(() -> shows(BLUE), 10000));
        // Deletes every file saved under ImagenesPIC so that the restart finds nothing stored and
        // must fetch blue exactly once more.
        for (File file : new File(Environment.getExternalStorageDirectory(), "ImagenesPIC").listFiles())
            assertTrue(file.delete());
        int before = downloads.get();

        display.restart();
        assertTrue(display.waitFor(() -> shows(BLUE), 10000));
        assertEquals(before + 1, downloads.get());
    }

    @Test
    public void aVideoInTheListPlaysOnTheFullScreenLayout() throws Exception {
        display = new Display("1").start();
        sendImages("red.png", "clip.mp4");

        assertTrue(display.waitFor(() -> ((View) display.view(R.id.videoView2)).getVisibility() == View.VISIBLE, 10000));
        VideoView video = display.view(R.id.videoView2);
        // The clip is the second list entry, and the asserted URI shows it stored as 2.mp4.
        assertTrue(shadowOf(video).getVideoURIString().contains("/ImagenesPIC/2.mp4"));
    }

    @Test
    public void anAddressOfAnotherTypeIsSkippedWithoutClosingTheApp() throws Exception {
        display = new Display("0").start();
        // The HTML address comes first, so red can only appear if that entry was passed over.
        sendImages("index.html", "red.png");

        assertTrue(display.waitFor(() -> shows(RED), 10000));
        assertFalse(display.closed);
    }

    @Test
    public void aLoneVideoLeavesTheImageLayoutsRunning() throws Exception {
        // Runs against layouts "0" and "4", closing each display before the next starts.
        for (String layout : new String[]{"0", "4"}) {
            display = new Display(layout).start();
            sendImages("clip.mp4");
            // A gallery of one item shows the clip was accepted; the order sent afterwards must
            // still update the amount, proving the screen keeps responding.
            assertTrue(display.waitFor(() -> Utilities.galleryUri.size() == 1, 10000));
            display.run(500);
            Display.sendUdp(OrdersTest.add(1, "Pizza", 10, 1, ""));
            assertTrue(display.waitFor(() -> display.text(R.id.tvAmount).equals("10€"), 5000));
            display.close();
        }
    }

    @Test
    public void timeOnTheImagesScreenKeepsTheSlidesTurning() throws Exception {
        display = new Display("1").start();
        SettingsTest.send("{\"TIME\":{\"TIME_IMAGE_SLIDE\":\"1000\",\"TIME_PAY\":\"5000\"}}",
                "{\"IMAGE\":[" + url("red.png") + "," + url("blue.png") + "]}");
        assertTrue(display.waitFor(() -> shows(BLUE), 10000));
        // This message carries only a new slide time and no IMAGE list, yet red and then blue must
        // still follow.
        SettingsTest.send("{\"TIME\":{\"TIME_IMAGE_SLIDE\":\"800\",\"TIME_PAY\":\"5000\"}}");
        display.run(1000);

        assertTrue(display.waitFor(() -> shows(RED), 10000));
        assertTrue(display.waitFor(() -> shows(BLUE), 10000));
    }

    @Test
    public void anAddressThatCannotBeFetchedShowsNoPicture() throws Exception {
        display = new Display("0").start();
        sendImages("missing.png", "blue.png");

        assertTrue(display.waitFor(() -> shows(BLUE), 10000));
        Display.sendUdp(OrdersTest.add(1, "Pizza", 10, 1, ""));
        assertTrue(display.waitFor(() -> display.text(R.id.tvAmount).equals("10€"), 5000));
        // The 404 address adds nothing to the gallery, leaving only blue.
        assertEquals(1, Utilities.galleryUri.size());
    }
}
