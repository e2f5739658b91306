/*
 * Sends settings to the display over TCP and checks how the showing screen reacts: titles and
 * texts, background and text colours, text sizes, the layout, timings, the animation and the
 * decimals of weighed units. Each message is one JSON object whose DATA array holds commands such
 * as GENERAL or COLOR_TEXT, built by send. Handling is asynchronous, so each test first waits for
 * one visible effect and only then asserts the rest. Several tests restart the display to check
 * that a setting is kept, not only applied to the screen showing.
 */
package com.example.desarrollo.proyecto_visor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.control.ControlActivityOption1;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption2;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption3;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption6;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings sent to ServerTCP's socket, as the sale system sends them, and what the showing screen does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Complete GENERAL with title, pay text, footer and MOSTRAR_PAGO 1; OrdersTest sends its own
     * GENERAL with MOSTRAR_PAGO 0.
     */
    static final String GENERAL = "{\"GENERAL\":{\"TEXTO_TITULO\":\"HOLA\",\"TEXTO_PAGO\":\"A PAGAR\",\"TEXTO_PIE\":\"GRACIAS\",\"MOSTRAR_PAGO\":\"1\"}}";

    private Display display;

    @After
    public void tearDown() {
        display.close();
    }

    /**
     * Wraps the commands in one {"DATA":[...]} message; OrdersTest also uses it.
     */
    static void send(String... commands) throws Exception {
        Display.sendTcp("{\"DATA\":[" + String.join(",", commands) + "]}");
    }

    private int background(int id) {
        // Expects a plain ColorDrawable background; the colour read includes the alpha byte.
        return ((ColorDrawable) display.view(id).getBackground()).getColor();
    }

    @Test
    public void generalRetitlesTheShowingScreenAndIsKept() throws Exception {
        display = new Display("0").start();
        send(GENERAL);

        assertTrue(display.waitFor(() -> display.text(R.id.tvTitle).equals("HOLA"), 5000));
        assertEquals("A PAGAR", display.text(R.id.tvMainPay));
        // The title must survive a restart, so the setting has to be stored and not only applied.
        display.restart();
        assertEquals("HOLA", display.text(R.id.tvTitle));
    }

    @Test
    public void colorBackgroundPaintsThePanels() throws Exception {
        display = new Display("0").start();
        // Each six-digit colour comes back opaque: "#000002" reads as 0xff000002. SWITCHER paints
        // panelPhotos and LIST paints constList.
        send("{\"COLOR_BACKGROUND\":{\"SWITCHER\":\"#000001\",\"TITLE\":\"#000002\",\"LIST\":\"#000003\",\"PAY\":\"#000004\"}}");

        assertTrue(display.waitFor(() -> background(R.id.constTitle) == 0xff000002, 5000));
        assertEquals(0xff000001, background(R.id.panelPhotos));
        assertEquals(0xff000003, background(R.id.constList));
        assertEquals(0xff000004, background(R.id.constPay));
    }

    @Test
    public void colorTextColoursTheTextsAndTheListRows() throws Exception {
        display = new Display("3").start();
        // A line is added first so that a list row exists to check the LIST colour on.
        Display.sendUdp(OrdersTest.add(1, "Pizza", 10, 2, ""));
        assertTrue(display.waitFor(() -> ((ListView) display.view(R.id.lvOrder)).getCount() == 1, 5000));
        send("{\"COLOR_TEXT\":{\"TITLE\":\"#ff0000\",\"ITEM\":\"#00ff00\",\"PAY\":\"#0000ff\",\"LIST\":\"#123456\"}}");

        assertTrue(display.waitFor(() -> ((TextView) display.view(R.id.tvTitle)).getCurrentTextColor() == Color.RED, 5000));
        assertEquals(Color.GREEN, ((TextView) display.view(R.id.constInfo).findViewById(R.id.tvProduct)).getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) display.view(R.id.tvAmount)).getCurrentTextColor());
        ListView list = display.view(R.id.lvOrder);
        // A row built fresh by the adapter shows the colour that newly drawn rows get.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(0xff123456, ((TextView) row.findViewById(R.id.tvProduct)).getCurrentTextColor());
    }

    @Test
    public void textSizeResizesTheTexts() throws Exception {
        display = new Display("2").start();
        // Sizes compare exactly with the numbers sent; on this layout LIST applies to tvPrice.
        send("{\"TEXT_SIZE\":{\"TITLE\":\"21\",\"ITEM\":\"22\",\"PAY\":\"23\",\"LIST\":\"24\"}}");

        assertTrue(display.waitFor(() -> ((TextView) display.view(R.id.tvTitle)).getTextSize() == 21f, 5000));
        assertEquals(22f, ((TextView) display.view(R.id.constInfo).findViewById(R.id.tvProduct)).getTextSize(), 0);
        assertEquals(23f, ((TextView) display.view(R.id.tvAmount)).getTextSize(), 0);
        assertEquals(24f, ((TextView) display.view(R.id.tvPrice)).getTextSize(), 0);
    }

    @Test
    public void activitySwitchesTheLayoutAndARestartOpensIt() throws Exception {
        display = new Display("0").start();
        // OPTION 2 opens ControlActivityOption3, and after a restart that layout still opens.
        send("{\"ACTIVITY\":{\"OPTION\":\"2\"}}");

        assertTrue(display.waitFor(() -> display.top() instanceof ControlActivityOption3, 5000));
        display.restart();
        assertEquals(ControlActivityOption3.class, display.top().getClass());
    }

    @Test
    public void activityOverTheImagesScreenOpensTheNewLayout() throws Exception {
        display = new Display("0").start();
        Display.sendUdp("{\"ACTION\":\"DEL\"}");
        assertTrue(display.waitFor(() -> display.top() instanceof ControlActivityOption2, 5000));
        // OPTION 5 sent over the images screen opens ControlActivityOption6 and the app stays
        // open.
        send("{\"ACTIVITY\":{\"OPTION\":\"5\"}}");

        assertTrue(display.waitFor(() -> display.top() instanceof ControlActivityOption6, 5000));
        assertFalse(display.closed);
    }

    @Test
    public void timeSetsHowLongThePaymentScreenStays() throws Exception {
        display = new Display("0").start();
        // TIME_PAY 300 must end the payment screen within the later 2 s wait; both times land in
        // static fields of ControlActivityOption1, so they outlast this test.
        send("{\"TIME\":{\"TIME_IMAGE_SLIDE\":\"1500\",\"TIME_PAY\":\"300\"}}");
        assertTrue(display.waitFor(() -> ControlActivityOption1.TIME_PAY == 300, 5000));
        Display.sendUdp("{\"ACTION\":\"CASH\",\"CASH\":\"20\",\"TOTAL\":\"12.5\"}");

        assertTrue(display.waitFor(() -> display.top().getClass().getSimpleName().equals("ControlActivityPay"), 5000));
        assertTrue(display.waitFor(() -> display.top() instanceof ControlActivityOption2, 2000));
        assertEquals(1500, ControlActivityOption1.TIME_SLIDE);
    }

    @Test
    public void animationIsKeptAndTakenByTheSlideshow() throws Exception {
        display = new Display("0").start();
        send("{\"ANIMATION\":{\"OPTION\":\"1\"}}");

        assertTrue(display.waitFor(() -> ControlActivityOption1.anim == 1, 5000));
        // Zeroing anim before the restart proves the restart reads the kept 1 back.
        ControlActivityOption1.anim = 0;
        display.restart();
        assertEquals(1, ControlActivityOption1.anim);
    }

    @Test
    public void pesoSetsTheDecimalsOfTheUnitsInTheList() throws Exception {
        display = new Display("0").start();
        // DECIMALES goes with the switch to OPTION 3 in one message; the view tvX existing marks
        // that the new layout is showing.
        send("{\"PESO\":{\"DECIMALES\":\"3\"}}", "{\"ACTIVITY\":{\"OPTION\":\"3\"}}");
        assertTrue(display.waitFor(() -> display.view(R.id.tvX) != null, 5000));
        // QUANTITY 1.25 shows as "1,250": three decimals with a decimal comma.
        Display.sendUdp(OrdersTest.add(1, "Queso", 8, 1.25, ""));

        assertTrue(display.waitFor(() -> ((ListView) display.view(R.id.lvOrder)).getCount() == 1, 5000));
        ListView list = display.view(R.id.lvOrder);
        assertEquals("1,250", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvUds)).getText().toString());
    }

    @Test
    public void threeBackgroundColoursAreTitleItemAndPay() throws Exception {
        display = new Display("2").start();
        // With three colours the keys are TITLE, ITEM and PAY; TITLE paints constTitle and PAY
        // paints constPay.
        send("{\"COLOR_BACKGROUND\":{\"TITLE\":\"#000005\",\"ITEM\":\"#000006\",\"PAY\":\"#000007\"}}");

        assertTrue(display.waitFor(() -> background(R.id.constTitle) == 0xff000005, 5000));
        assertEquals(0xff000007, background(R.id.constPay));
    }

    @Test
    public void generalWithoutATitleKeepsTheTitle() throws Exception {
        display = new Display("0").start();
        send(GENERAL);
        assertTrue(display.waitFor(() -> display.text(R.id.tvTitle).equals("HOLA"), 5000));
        // This GENERAL has no TEXTO_TITULO; the pay text changes while the title keeps "HOLA".
        send("{\"GENERAL\":{\"TEXTO_PAGO\":\"IMPORTE\",\"TEXTO_PIE\":\"ADIOS\",\"MOSTRAR_PAGO\":\"1\"}}");

        assertTrue(display.waitFor(() -> display.text(R.id.tvMainPay).equals("IMPORTE"), 5000));
        assertEquals("HOLA", display.text(R.id.tvTitle));
    }

    @Test
    public void eachConnectionIsClosedAndABadMessageOrSizeLeavesTheServerListening() throws Exception {
        display = new Display("0").start();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Display.TCP_PORT)) {
            // shutdownOutput ends the message; read returning -1 shows the server closed the
            // connection, and the 5 s timeout turns a hang into a failure.
            socket.getOutputStream().write("no es JSON".getBytes(StandardCharsets.UTF_8));
            socket.shutdownOutput();
            socket.setSoTimeout(5000);
            assertEquals(-1, socket.getInputStream().read());
        }
        // The bad size "grande" in the first command must not stop GENERAL in the same message
        // from applying.
        send("{\"TEXT_SIZE\":{\"TITLE\":\"grande\",\"ITEM\":\"22\",\"PAY\":\"23\",\"LIST\":\"24\"}}", GENERAL);

        assertTrue(display.waitFor(() -> display.text(R.id.tvTitle).equals("HOLA"), 5000));
    }

    @Test
    public void oneMessageCarriesSeveralCommands() throws Exception {
        display = new Display("0").start();
        // Both commands must apply: the wait checks the second, the title text checks the first.
        send(GENERAL, "{\"COLOR_TEXT\":{\"TITLE\":\"#ff0000\",\"ITEM\":\"#00ff00\",\"PAY\":\"#0000ff\",\"LIST\":\"#123456\"}}");

        assertTrue(display.waitFor(() -> ((TextView) display.view(R.id.tvTitle)).getCurrentTextColor() == Color.RED, 5000));
        assertEquals("HOLA", display.text(R.id.tvTitle));
    }
}
