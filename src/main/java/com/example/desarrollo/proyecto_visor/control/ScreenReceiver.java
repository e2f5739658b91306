package com.example.desarrollo.proyecto_visor.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.desarrollo.proyecto_visor.MainActivity;

/**
 * Al arrancar el equipo o encenderse la pantalla vuelve a mostrar el visor.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent display = new Intent(context, MainActivity.class);
        display.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(display);
    }
}
