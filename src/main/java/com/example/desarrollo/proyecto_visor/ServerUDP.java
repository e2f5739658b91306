package com.example.desarrollo.proyecto_visor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recibe los pedidos del TPV: cada datagrama es un objeto JSON cuyas claves son los extras que lee
 * ReceptorServer (ACTION, LINE, CASH, TOTAL, VALOR). Mientras está en pausa guarda los pedidos y los
 * envía al llamar a setReady().
 */
public class ServerUDP extends IntentService {

    private static final String TAG = "SERVER_UDP";

    private static String MACHINE;   //dirección IP del servidor
    private static final int PORT = 10301;       //puerto por el que se reciben los datos

    private static final String SEND = "SEND";
    private static final String ACTION = "ACTION";
    private static final String LINE = "LINE";

    private DatagramSocket serverSocket;
    private Boolean finish = false;
    private static Context context;
    private static ServerUDP instance = null;

    private static boolean paused = false;
    private static final ArrayList<Intent> pendingOrders = new ArrayList<>();

    public ServerUDP() {
        super("servidorUDP");}

    private ServerUDP(Context context, String ip) {
        super("servidorUDP");
        ServerUDP.context = context;
        MACHINE = ip;
    }

    public static ServerUDP getInstance(Context context, String ip) {
        if(instance == null) {
            instance = new ServerUDP(context,ip);
        }
        return instance;
    }

    public void setIP(String ip){
        MACHINE = ip;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        try {
            serverSocket = new DatagramSocket(new InetSocketAddress(MACHINE, PORT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        byte[] buffer = new byte[65535];
        try {
            while (!finish) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                serverSocket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                Log.i(TAG, "onHandleIntent: " + message);
                try {
                    orderSelector(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            serverSocket.close();
        }
    }

    private void orderSelector(String message) throws JSONException {
        JSONObject order = new JSONObject(message);
        String action = order.getString(ACTION);
        Intent intent = new Intent(SEND);
        Iterator<String> keys = order.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals(LINE)) {
                intent.putExtra(key, order.getString(key));
            } else if (action.equals("ADD")) {
                intent.putExtra(LINE, new Item(order.getJSONObject(LINE)));
            } else if (action.equals("ADDA") || action.equals("ADDALL")) {
                JSONArray lines = order.getJSONArray(LINE);
                ArrayList<Item> items = new ArrayList<>();
                for (int i = 0; i < lines.length(); i++) {
                    items.add(new Item(lines.getJSONObject(i)));
                }
                intent.putExtra(LINE, items);
            } else {
                intent.putExtra(LINE, order.getString(LINE));
            }
        }
        send(intent);
    }

    private static synchronized void send(Intent intent) {
        if (paused) {
            pendingOrders.add(intent);
        } else {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Guarda los pedidos que lleguen hasta que se llame a setReady().
     */
    public static synchronized void setPaused() {
        paused = true;
    }

    /**
     * Envía los pedidos guardados durante la pausa y sigue enviando los que lleguen.
     */
    public static synchronized void setReady() {
        paused = false;
        for (Intent intent : pendingOrders) {
            context.sendBroadcast(intent);
        }
        pendingOrders.clear();
    }
}
