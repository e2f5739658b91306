package com.example.desarrollo.proyecto_visor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the display and runs it until it closes or -Dseconds (default 60) have passed. Each time what
 * shows changes, prints the screen's class and visible texts and writes target/screen.png.
 * Not part of the normal test run: mvn -q test -Dtest=DisplayStart -Dseconds=120
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class DisplayStart {

    @Test
    public void run() throws Exception {
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "60"));
        File png = new File("target/screen.png");
        String shown = "";
        try (Display display = new Display(null)) {
            display.start();
            System.out.println("Listening: TCP " + Display.TCP_PORT + ", UDP " + Display.UDP_PORT + " on 127.0.0.1");
            while (!display.closed && System.currentTimeMillis() < end) {
                display.run(100);
                String now = display.describe();
                if (!now.equals(shown)) {
                    shown = now;
                    System.out.println(now);
                    if (display.top() != null) display.writePng(png);
                }
            }
            System.out.println(display.closed ? "The app closed" : "Time is up");
        }
    }
}
