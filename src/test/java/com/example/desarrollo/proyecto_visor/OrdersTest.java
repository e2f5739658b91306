package com.example.desarrollo.proyecto_visor;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Orders sent to ServerUDP's socket, as the sale system sends them, on the layouts that show them. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    static String item(int id, String product, double price, double quantity, String parent) {
        return String.format(java.util.Locale.US, "{\"ID\":\"%d\",\"PRODUCT\":\"%s\",\"PRICE\":\"%s\",\"DESCRIPTION\":\"%s\","
                        + "\"QUANTITY\":\"%s\",\"PARENT_ID\":\"%s\",\"DTO\":\"0\",\"TOTALPARTIAL\":\"%s\"}",
                id, product, price, "de " + product, quantity, parent, price * quantity);
    }

    static String add(int id, String product, double price, double quantity, String parent) {
        return "{\"ACTION\":\"ADD\",\"LINE\":" + item(id, product, price, quantity, parent) + "}";
    }
}
