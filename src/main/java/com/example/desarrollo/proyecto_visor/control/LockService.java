package com.example.desarrollo.proyecto_visor.control;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Servicio que registra ScreenReceiver para los eventos de arranque y de encendido de pantalla.<br>
 * */
public class LockService extends Service {

    private final String TAG = "LockService";

    final BroadcastReceiver mReceiver = new ScreenReceiver();

    public LockService() {
    }


    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Desregistra el receptor al destruir el servicio.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: El servicio ya está detenido");
        }
        super.onDestroy();

    }

    /**
     * Binder local que da acceso a la instancia del servicio.
     */

    public class LocalBinder extends Binder {
        LockService getService() {
            return LockService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
