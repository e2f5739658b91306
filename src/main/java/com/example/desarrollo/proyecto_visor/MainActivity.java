package com.example.desarrollo.proyecto_visor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.desarrollo.proyecto_visor.control.ControlActivityOption1;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption2;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption3;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption4;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption5;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption6;
import com.example.desarrollo.proyecto_visor.control.LockService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Arranca los servidores TCP y UDP y el servicio de pantalla, abre la pantalla guardada en ACTIVITY y termina.
 */
public class MainActivity extends AppCompatActivity {

    private static final String MyPREFERENCES = "MyPreferences";

    // Claves de las preferencias que escribe ServerTCP
    public static final String ACTIVITY = "ACTIVITY";
    public static final String URL = "URL";
    public static final String COLOR_BACKGROUND_SWITCHER = "COLOR_BACKGROUND_SWITCHER";
    public static final String COLOR_BACKGROUND_TITLE = "COLOR_BACKGROUND_TITLE";
    public static final String COLOR_BACKGROUND_LIST = "COLOR_BACKGROUND_LIST";
    public static final String COLOR_BACKGROUND_PAY = "COLOR_BACKGROUND_PAY";
    public static final String COLOR_TEXT_TITLE = "COLOR_TEXT_TITLE";
    public static final String COLOR_TEXT_ITEM = "COLOR_TEXT_ITEM";
    public static final String COLOR_TEXT_PAY = "COLOR_TEXT_PAY";
    public static final String COLOR_TEXT_LIST = "COLOR_TEXT_LIST";
    public static final String TEXT_SIZE_TITLE = "TEXT_SIZE_TITLE";
    public static final String TEXT_SIZE_ITEM = "TEXT_SIZE_ITEM";
    public static final String TEXT_SIZE_PAY = "TEXT_SIZE_PAY";
    public static final String TEXT_SIZE_LIST = "TEXT_SIZE_LIST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        // "local" lo escribe ControlActivityOption1: true escucha en este equipo, false en la dirección de red del visor
        String ip = prefs.getBoolean("local", false) ? "127.0.0.1" : getDeviceAddress();

        ServerTCP.getInstance(getApplicationContext(), ip).setIP(ip);
        ServerUDP.getInstance(getApplicationContext(), ip).setIP(ip);
        startService(new Intent(this, ServerTCP.class));
        startService(new Intent(this, ServerUDP.class));
        startService(new Intent(this, LockService.class));

        startActivitySwitch(Integer.parseInt(prefs.getString(ACTIVITY, "0")));
        finish();
    }

    private String getDeviceAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }

    public void startActivitySwitch(int numActivity) {
        switch (numActivity) {
            case 1:
                startActivity(new Intent(this, ControlActivityOption2.class));
                break;
            case 2:
                startActivity(new Intent(this, ControlActivityOption3.class));
                break;
            case 3:
                startActivity(new Intent(this, ControlActivityOption4.class));
                break;
            case 4:
                startActivity(new Intent(this, ControlActivityOption5.class));
                break;
            case 5:
                startActivity(new Intent(this, ControlActivityOption6.class));
                break;
            default:
                startActivity(new Intent(this, ControlActivityOption1.class));
                break;
        }
    }
}
