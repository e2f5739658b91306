package com.example.desarrollo.proyecto_visor.control;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Pantalla de pago: muestra el total, lo entregado y el cambio durante TIME_PAY ms y devuelve RESULT_OK.
 * Si llega un artículo nuevo se cierra antes con el resultado 2 y los artículos en "ADD".
 */
public class ControlActivityPay extends AppCompatActivity {

    private final String TAG = "CONTROLACTIVITYPAY";
    private ReceptorServer receptorServer;
    private Handler handler;
    private Runnable myRunnable;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Creada");
        setContentView(R.layout.activity_pago);
        getWindow().getDecorView().setSystemUiVisibility(6054);
        Bundle extra = getIntent().getExtras();
        double total = Double.parseDouble(extra.getString("TOTAL"));
        double cash = Double.parseDouble(extra.getString("CHANGE"));

        preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        findViewById(R.id.layoutPago).setBackgroundColor(Color.parseColor(preferences.getString(MainActivity.COLOR_BACKGROUND_PAY, "#2bba68")));
        setText(R.id.tvTotal, preferences.getString("TEXTO_TOTAL", "TOTAL:"));
        setText(R.id.tvEntregado, preferences.getString("TEXTO_ENTREGADO", "ENTREGADO:"));
        setText(R.id.tvCambio, preferences.getString("TEXTO_CAMBIO", "CAMBIO:"));
        setText(R.id.tvPie, preferences.getString("TEXTO_PIE", ""));
        setText(R.id.tvMoneyTotal, formatMoney(total));
        setText(R.id.tvMoneyEntregado, formatMoney(cash));
        setText(R.id.tvMoneyCambio, formatMoney(cash - total));

        handler = new Handler();
        myRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Finaliza pagar por tiempo");
                setResult(RESULT_OK, new Intent());
                finish();
            }
        };
        handler.postDelayed(myRunnable, Long.parseLong(extra.getString("TIME_PAY")));
        initializeServer();
    }

    private void setText(int id, String text) {
        TextView textView = findViewById(id);
        textView.setText(text);
        textView.setTextColor(Color.parseColor(preferences.getString(MainActivity.COLOR_TEXT_PAY, "#ffffff")));
        textView.setTextSize(Float.parseFloat(preferences.getString(MainActivity.TEXT_SIZE_PAY, "58")));
    }

    private String formatMoney(double amount) {
        if (amount <= 1000)
            return Utilities.format2Decimales(amount).concat("€");
        return Utilities.formateaMiles(Utilities.format2Decimales(amount)).concat("€");
    }

    /**
     * Devuelve los artículos añadidos para empezar el pedido nuevo.
     */
    private void finalizeLayout(Serializable items) {
        Intent intent = new Intent();
        intent.putExtra("ADD", items);
        setResult(2, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(myRunnable);
        unregisterReceiver(receptorServer);
        Log.d(TAG, "Destruida");
        super.onDestroy();
    }

    private void initializeServer() {
        receptorServer = new ReceptorServer() {
            @Override
            protected void add(Item item) {
                finalizeLayout(item);
            }

            @Override
            protected void add(ArrayList<Item> items) {
                finalizeLayout(items);
            }

            @Override
            protected void addAll(ArrayList<Item> items) {
                finalizeLayout(items);
            }

            @Override
            protected void cancel(String line) {
            }

            @Override
            protected void changeText() {
            }

            @Override
            protected void del() {
            }

            @Override
            protected void modify(String line) {
            }

            @Override
            protected void exit() {
            }

            @Override
            protected void imageURL(String url) {
            }

            @Override
            protected void textSize() {
            }

            @Override
            protected void colorText() {
            }

            @Override
            protected void colorBackground() {
            }

            @Override
            protected void deliverMoney(String cash, String total) {
            }

            @Override
            protected void noCash() {
            }

            @Override
            protected void changeActivity(String option) {
            }

            @Override
            protected void changeTime(String timeImages, String timePay) {
            }

            @Override
            protected void setAnimation(String option) {
            }

            @Override
            protected void pay(String total) {
            }

            @Override
            protected void peso(String peso) {
            }
        };
        IntentFilter filter = new IntentFilter("SEND");
        filter.setPriority(999);
        registerReceiver(receptorServer, filter, ReceptorServer.PERMISSION, null);
    }
}
