/*
 * Checks what starting the app opens: the activity matching a saved layout code, or
 * ControlActivityOption1 when no code is saved, and that the TCP server already accepts a
 * connection.
 */
package com.example.desarrollo.proyecto_visor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.desarrollo.proyecto_visor.control.ControlActivityOption1;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption4;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Display display;

    @After
    public void tearDown() {
        display.close();
    }

    @Test
    public void opensTheSavedLayoutWithTheServersListening() throws Exception {
        display = new Display("3").start();

        // Layout code "3" opens ControlActivityOption4.
        assertEquals(ControlActivityOption4.class, display.top().getClass());
        // The Socket constructor throws if nothing listens on TCP_PORT, so reaching the assert
        // already shows the server is up.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Display.TCP_PORT)) {
            assertTrue(socket.isConnected());
        }
    }

    @Test
    public void opensTheFirstLayoutWhenNoneIsSaved() {
        display = new Display(null).start();

        assertEquals(ControlActivityOption1.class, display.top().getClass());
    }
}
