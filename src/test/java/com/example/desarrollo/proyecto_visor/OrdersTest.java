/*
 * Drives a started Display with JSON datagrams over UDP and checks what it then shows: the order
 * list rows, the one-line info panel, the total in tvAmount and which control activity is on top.
 * Each test builds its messages with item, add and order, sends them with Display.sendUdp and
 * polls with display.waitFor, because the datagrams are handled asynchronously and an immediate
 * assert would race them. Totals show with a decimal comma and drop the decimals when whole, so 10
 * × 2 + 1.5 reads "21,50€" while 13 reads "13€".
 */
package com.example.desarrollo.proyecto_visor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.control.ControlActivityOption1;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption2;
import com.example.desarrollo.proyecto_visor.control.ControlActivityPay;
import com.example.desarrollo.proyecto_visor.control.ControlActivityResume;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Orders sent to ServerUDP's socket, as the sale system sends them, on the layouts that show them. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Set by each test; the loop tests replace it once per layout.
     */
    private Display display;

    @After
    public void tearDown() {
        // The loop tests close each display themselves, so for them this closes the last one a
        // second time.
        display.close();
    }

    /**
     * Builds one line's JSON with every value as a string; doubles go through %s, so item(1,
     * "Pizza", 10, 2, "") gives PRICE "10.0", QUANTITY "2.0", DESCRIPTION "de Pizza" and
     * TOTALPARTIAL "20.0". An empty parent makes a base line, and a parent id ties an extra to the
     * line with that ID.
     */
    static String item(int id, String product, double price, double quantity, String parent) {
        return String.format(java.util.Locale.US, "{\"ID\":\"%d\",\"PRODUCT\":\"%s\",\"PRICE\":\"%s\",\"DESCRIPTION\":\"%s\","
                        + "\"QUANTITY\":\"%s\",\"PARENT_ID\":\"%s\",\"DTO\":\"0\",\"TOTALPARTIAL\":\"%s\"}",
                id, product, price, "de " + product, quantity, parent, price * quantity);
    }

    static String add(int id, String product, double price, double quantity, String parent) {
        // ADD carries a single line object under LINE, unlike order, which wraps its lines in an
        // array.
        return "{\"ACTION\":\"ADD\",\"LINE\":" + item(id, product, price, quantity, parent) + "}";
    }

    static String order(String action, String... lines) {
        // Used for ADDA and ADDALL, whose LINE is a JSON array of item objects; with no lines it
        // sends an empty array.
        return "{\"ACTION\":\"" + action + "\",\"LINE\":[" + String.join(",", lines) + "]}";
    }

    /** Sends the datagrams and waits until the total shows {@code total}. */
    private void sendUntilTotal(String total, String... datagrams) throws Exception {
        for (String datagram : datagrams) Display.sendUdp(datagram);
        // Fails unless the total shows within 5 s; the match is on exact text, so the expected
        // value must carry the euro sign and the decimal comma.
        assertTrue(display.waitFor(() -> display.text(R.id.tvAmount).equals(total), 5000));
    }

    private boolean showing(Class<?> screen) {
        // Compares the exact class, so a subclass on top would not count.
        return display.top() != null && display.top().getClass() == screen;
    }

    private List<String> rows() {
        // Reads the rows from the adapter rather than the drawn children, so rows off screen still
        // count; each entry must be an Item.
        Adapter adapter = ((ListView) display.view(R.id.lvOrder)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((Item) adapter.getItem(i)).getName());
        return names;
    }

    private String panel(int id) {
        // Looks the id up inside constInfo, the panel for one line, since ids such as tvProduct
        // also occur in the list rows.
        return ((TextView) display.view(R.id.constInfo).findViewById(id)).getText().toString();
    }

    @Test
    public void addShowsTheLineAndItsExtraAndTheTotal() throws Exception {
        display = new Display("0").start();
        // 10 × 2 + 1.5 × 1 = 21.5, shown as "21,50€"; the extra is listed as a row of its own.
        sendUntilTotal("21,50€", add(1, "Pizza", 10, 2, ""), add(2, "Queso", 1.5, 1, "1"));

        assertEquals(List.of("PIZZA", "QUESO"), rows());
    }

    @Test
    public void addaReplacesTheExtrasOfABaseLine() throws Exception {
        display = new Display("5").start();
        // 10 + 1.5 × 2 = 13; the ADDA for parent 1 then swaps Queso for Olivas, leaving 10 + 1 =
        // 11.
        sendUntilTotal("13€", add(1, "Pizza", 10, 1, ""), add(2, "Queso", 1.5, 2, "1"));
        sendUntilTotal("11€", order("ADDA", item(3, "Olivas", 1, 1, "1")));

        assertEquals(List.of("PIZZA", "OLIVAS"), rows());
    }

    @Test
    public void addallReplacesTheWholeOrder() throws Exception {
        display = new Display("2").start();
        sendUntilTotal("12€", add(1, "Pizza", 10, 1, ""), add(2, "Cola", 2, 1, ""));
        // ADDALL drops both lines, so the total is 1.5 × 3 = 4.5 and the panel shows the new only
        // line with quantity "3".
        sendUntilTotal("4,50€", order("ADDALL", item(5, "Agua", 1.5, 3, "")));

        assertEquals("AGUA", panel(R.id.tvProduct));
        assertEquals("3", panel(R.id.tvCantidad));
    }

    @Test
    public void cancelRemovesTheLineWithItsExtras() throws Exception {
        display = new Display("3").start();
        sendUntilTotal("14€", add(1, "Pizza", 10, 1, ""), add(2, "Cola", 2, 1, ""), add(3, "Queso", 2, 1, "1"));
        // The extra Queso is listed right after its base line Pizza, not in the order it arrived.
        assertEquals(List.of("PIZZA", "QUESO", "COLA"), rows());
        // LINE "0" is Pizza's row index; its extra goes with it, leaving Cola at 2.
        sendUntilTotal("2€", "{\"ACTION\":\"CANCEL\",\"LINE\":\"0\"}");

        assertEquals(List.of("COLA"), rows());
        assertEquals("COLA", panel(R.id.tvProduct));
    }

    @Test
    public void cancellingAnExtraThenItsBaseLineLeavesTheRestOnEveryLayout() throws Exception {
        // Same steps on each layout: with rows Pizza, Queso, Cola, cancelling row 1 removes only
        // the extra (13.5 − 1.5 = 12), then row 0 leaves Cola.
        for (String layout : new String[]{"0", "2", "3", "4", "5"}) {
            display = new Display(layout).start();
            sendUntilTotal("13,50€", add(1, "Pizza", 10, 1, ""), add(2, "Queso", 1.5, 1, "1"), add(3, "Cola", 2, 1, ""));
            sendUntilTotal("12€", "{\"ACTION\":\"CANCEL\",\"LINE\":\"1\"}");
            sendUntilTotal("2€", "{\"ACTION\":\"CANCEL\",\"LINE\":\"0\"}");
            display.close();
        }
    }

    @Test
    public void anExtraWithoutItsBaseLineIsLeftOutOnEveryLayout() throws Exception {
        for (String layout : new String[]{"0", "2", "3", "4", "5"}) {
            display = new Display(layout).start();
            // Both extras point to parent 9, which never arrives, so only Pizza's 10 is counted.
            Display.sendUdp(add(2, "Queso", 1.5, 1, "9"));
            Display.sendUdp(order("ADDA", item(3, "Olivas", 1, 1, "9")));
            sendUntilTotal("10€", add(1, "Pizza", 10, 1, ""));
            display.close();
        }
    }

    @Test
    public void modifyChangesUnitsPriceTotalAndDiscount() throws Exception {
        display = new Display("4").start();
        sendUntilTotal("20€", add(1, "Pizza", 10, 2, ""));
        // After MODIFY the line shows 3 units and a total of 27; the +10 value shows as "- 10%"
        // after the description, and a later +0 removes it.
        sendUntilTotal("27€", "{\"ACTION\":\"MODIFY\",\"LINE\":\"0,3,10.0,27.0,+10,1\"}");
        assertEquals("3", panel(R.id.tvCantidad));
        assertEquals("de Pizza- 10%", panel(R.id.tvDescription));

        sendUntilTotal("30€", "{\"ACTION\":\"MODIFY\",\"LINE\":\"0,3,10.0,30.0,+0,1\"}");
        assertEquals("de Pizza", panel(R.id.tvDescription));
    }

    @Test
    public void delClearsTheOrderAndShowsTheImages() throws Exception {
        display = new Display("0").start();
        sendUntilTotal("10€", add(1, "Pizza", 10, 1, ""));
        // DEL empties the order and brings up the images screen; the next ADD goes back to the
        // order screen holding only the new line.
        Display.sendUdp("{\"ACTION\":\"DEL\"}");

        assertTrue(display.waitFor(() -> showing(ControlActivityOption2.class), 5000));
        Display.sendUdp(add(2, "Cola", 2, 1, ""));
        assertTrue(display.waitFor(() -> showing(ControlActivityOption1.class), 5000));
        assertEquals(List.of("COLA"), rows());
    }

    @Test
    public void payingShowsTheSummaryWithTheTotal() throws Exception {
        display = new Display("0").start();
        sendUntilTotal("1250€", add(1, "Mesa", 1250, 1, ""));
        Display.sendUdp("{\"ACTION\":\"PAYING\",\"TOTAL\":\"1250\"}");

        assertTrue(display.waitFor(() -> showing(ControlActivityResume.class), 5000));
        // The summary writes the total with a thousands dot and two decimals, "1.250,00€", unlike
        // tvAmount's "1250€".
        assertEquals("1.250,00€", display.text(R.id.tvMoneyTotal));
    }

    @Test
    public void cashShowsThePaymentThenTheImages() throws Exception {
        display = new Display("3").start();
        sendUntilTotal("21,50€", add(1, "Pizza", 10, 2, ""), add(2, "Queso", 1.5, 1, "1"));
        // The change is CASH − TOTAL: 50 − 21.5 = 28.5, shown as "28,50€".
        Display.sendUdp("{\"ACTION\":\"CASH\",\"CASH\":\"50\",\"TOTAL\":\"21.5\"}");

        assertTrue(display.waitFor(() -> showing(ControlActivityPay.class), 5000));
        assertEquals("21,50€", display.text(R.id.tvMoneyTotal));
        assertEquals("50,00€", display.text(R.id.tvMoneyEntregado));
        assertEquals("28,50€", display.text(R.id.tvMoneyCambio));
        // The payment screen gives way to the images by itself after a while, hence the longer 10
        // s wait.
        assertTrue(display.waitFor(() -> showing(ControlActivityOption2.class), 10000));
    }

    @Test
    public void nocashClosesTheSummaryBackToTheOrder() throws Exception {
        display = new Display("0").start();
        sendUntilTotal("10€", add(1, "Pizza", 10, 1, ""));
        Display.sendUdp("{\"ACTION\":\"PAYING\",\"TOTAL\":\"10\"}");
        assertTrue(display.waitFor(() -> showing(ControlActivityResume.class), 5000));
        // NOCASH returns to the order screen with its line and total kept.
        Display.sendUdp("{\"ACTION\":\"NOCASH\",\"VALOR\":\"0.00\"}");

        assertTrue(display.waitFor(() -> showing(ControlActivityOption1.class), 5000));
        assertEquals(List.of("PIZZA"), rows());
        assertEquals("10€", display.text(R.id.tvAmount));
    }

    @Test
    public void pesoShowsTheWeight() throws Exception {
        display = new Display("5").start();
        // VALOR "1.250" shows with a decimal comma and three decimals as "1,250".
        Display.sendUdp("{\"ACTION\":\"PESO\",\"VALOR\":\"1.250\"}");

        assertTrue(display.waitFor(() -> display.text(R.id.tvPeso).equals("1,250"), 5000));
    }

    @Test
    public void exitClosesTheApp() throws Exception {
        display = new Display("2").start();
        Display.sendUdp("{\"ACTION\":\"EXIT\"}");

        assertTrue(display.waitFor(() -> display.closed, 5000));
    }

    @Test
    public void exitOverTheImagesScreenClosesTheApp() throws Exception {
        display = new Display("0").start();
        Display.sendUdp("{\"ACTION\":\"DEL\"}");
        assertTrue(display.waitFor(() -> showing(ControlActivityOption2.class), 5000));
        Display.sendUdp("{\"ACTION\":\"EXIT\"}");

        assertTrue(display.waitFor(() -> display.closed, 5000));
    }

    @Test
    public void aBadQuantityCountsOneUnitAndABadDatagramIsDropped() throws Exception {
        display = new Display("2").start();
        // A line holding only an ID is dropped, and a QUANTITY that is not a number, here "dos",
        // counts as one unit; the replace depends on item writing 1 as "1.0".
        Display.sendUdp("{\"ACTION\":\"ADD\",\"LINE\":{\"ID\":\"1\"}}");
        Display.sendUdp(add(1, "Pizza", 10, 1, "").replace("\"QUANTITY\":\"1.0\"", "\"QUANTITY\":\"dos\""));

        assertTrue(display.waitFor(() -> panel(R.id.tvProduct).equals("PIZZA"), 5000));
        assertEquals("1", panel(R.id.tvCantidad));
    }

    @Test
    public void ordersHeldWhilePausedShowWhenReady() throws Exception {
        display = new Display("0").start();
        // The paused state is static on ServerUDP, so the test ends by setting it ready again for
        // the following tests.
        ServerUDP.setPaused();
        Display.sendUdp(add(1, "Pizza", 10, 1, ""));
        // Runs the display 300 ms; a total still at "0€" shows the datagram was held.
        display.run(300);
        assertEquals("0€", display.text(R.id.tvAmount));

        ServerUDP.setReady();
        assertTrue(display.waitFor(() -> display.text(R.id.tvAmount).equals("10€"), 5000));
    }

    @Test
    public void anAddWhileThePaymentShowsStartsTheNewOrder() throws Exception {
        display = new Display("0").start();
        sendUntilTotal("10€", add(1, "Pizza", 10, 1, ""));
        // CASH 10 of 10 brings the payment screen; an ADD while it shows starts a new order
        // holding only Cola.
        Display.sendUdp("{\"ACTION\":\"CASH\",\"CASH\":\"10\",\"TOTAL\":\"10\"}");
        assertTrue(display.waitFor(() -> showing(ControlActivityPay.class), 5000));
        Display.sendUdp(add(2, "Cola", 2, 1, ""));

        assertTrue(display.waitFor(() -> showing(ControlActivityOption1.class), 5000));
        assertEquals(List.of("COLA"), rows());
        assertEquals("2€", display.text(R.id.tvAmount));
    }

    @Test
    public void mostrarPagoZeroSkipsThePaymentScreens() throws Exception {
        display = new Display("0").start();
        // Sent over TCP; waitFor with a condition that never holds just runs the display 300 ms so
        // the setting is handled, then the restart begins from a fresh screen with it.
        SettingsTest.send("{\"GENERAL\":{\"TEXTO_PIE\":\"\",\"MOSTRAR_PAGO\":\"0\"}}");
        display.waitFor(() -> false, 300);
        display.restart();
        sendUntilTotal("10€", add(1, "Pizza", 10, 1, ""));
        Display.sendUdp("{\"ACTION\":\"PAYING\",\"TOTAL\":\"10\"}");

        // With MOSTRAR_PAGO 0, PAYING brings the images instead of the summary, and a later CASH
        // leaves them showing.
        assertTrue(display.waitFor(() -> showing(ControlActivityOption2.class), 5000));
        Display.sendUdp("{\"ACTION\":\"CASH\",\"CASH\":\"10\",\"TOTAL\":\"10\"}");
        display.run(300);
        assertTrue(showing(ControlActivityOption2.class));
    }
}
