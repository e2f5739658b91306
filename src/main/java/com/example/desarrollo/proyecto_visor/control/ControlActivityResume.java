/*
 * Shows the payment summary screen. On creation it reads the total from the launching intent and
 * shows it, applies the stored colour and label preferences, goes full screen and registers a
 * broadcast receiver. Commands from that receiver either redraw the shown amount or end the
 * activity, handing the caller a result code and extras. The screen stays up until one of the
 * ending commands arrives. The receiver is registered during onCreate and unregistered in
 * onDestroy.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.util.ArrayList;

/**
 * Esta activity es el contolador de resumen_cobro, es la última pantalla que se muestra antes de cerrar el visor y cuando se debe cerrar, cierra y devuelve el resultado a MainActivity
 * */
public class ControlActivityResume extends AppCompatActivity {

    private final String TAG = "CONTROLACTIVITYRESUME";
    private Utilities utilities;
    private Runnable myRunnable;
    private int DURATION_SPLASH;
    private ReceptorServer receptorServer;
    /**
     * Parsed once from the "TOTAL" extra in setUI and read only by the no-argument refreshTotal,
     * so amounts pushed later by the receiver never overwrite it.
     */
    private double totalAmount;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"Creada");
        // setUI must run first, because setDefaultPreferences looks up views that exist only after
        // setContentView has inflated resumen_cobro.
        setUI();
        setDefaultPreferences();

    }



    /**
     * Setea las preferencias por defecto ajustadas de momento
     * */

    private void setDefaultPreferences(){
        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        ConstraintLayout lay = findViewById(R.id.contsLinea);
        // Both preference lookups fall back to the given defaults when the key is absent, but a
        // stored colour string that Color.parseColor cannot read throws IllegalArgumentException.
        lay.setBackgroundColor(Color.parseColor(preferences.getString(MainActivity.COLOR_BACKGROUND_TITLE,"#2bba68")));
        Log.d(TAG, "setDefaultPreferences: Cambia el texto del total");
        TextView textView = findViewById(R.id.tvTotal);
        textView.setText(preferences.getString("TEXTO_TOTAL","TOTAL:     "));
    }

    /**
     * Carga el layout, lee el total recibido, lo muestra, pone la pantalla completa e inicia el receptor
     * */

    private void setUI() {
        setContentView(R.layout.resumen_cobro);
        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        // The launching intent must carry "TOTAL" as a numeric string; with no extras or a
        // non-numeric value this line throws and onCreate fails.
        totalAmount=Double.parseDouble(extra.getString("TOTAL"));
        Log.d(TAG, "setUI: Dinero total: "+totalAmount);
        utilities = (Utilities) getIntent().getSerializableExtra("util");
        refreshTotal();
        fullScreen();
        initializeServer();
    }

    /**
     * Devuelve el resultado a mainactivity para finalizar el pago
     * @param cambio cambio a devolver
     * @param total importe total
     * */
    public void finalizeLayout(String cambio,String total){
        Intent intent=new Intent();
        intent.putExtra("change",cambio);
        intent.putExtra("total",total);
        // The result is set before finish so that the caller's onActivityResult receives RESULT_OK
        // together with the change and total strings.
        setResult(RESULT_OK,intent);
        Log.i(TAG,"Finaliza pagar por tiempo");
        finish();
    }

    /**
     * Devuelve a MainActivity la lista de productos añadidos
     * */
    private void finalizeLayout(ArrayList<Item> listItem){
        Intent intent=new Intent();
        intent.putExtra("ADD",listItem);
        // Both add overloads return result code 3, so the caller can tell a single Item from a
        // list only by the type of the "ADD" extra.
        setResult(3,intent);
        finish();
    }
    /**
     * Devuelve a MainActivity el producto añadido
     * */
    private void finalizeLayout(Item listItem){
        Intent intent=new Intent();
        intent.putExtra("ADD",listItem);
        setResult(3,intent);
        finish();
    }
    /**
     * Finaliza la barra sin pagar porque se ha cancelado el cobro
     */
    private void finalizeLayoutCancel(String cancel){
        Intent intent=new Intent();
        intent.putExtra("CANCEL",cancel);
        // Code 4 carries the cancel message, while the no-argument variant below returns code 5
        // with an empty intent and finalizeLayoutDel returns code 2.
        setResult(4,intent);
        finish();
    }
    private void finalizeLayoutCancel(){
        Log.d(TAG, "finalizeLayoutCancel: Finaliza por cancel");
        Intent intent=new Intent();
        setResult(5,intent);
        finish();
    }

    public void finalizeLayoutDel(){
        Intent i=new Intent();
        setResult(2,i);
        Log.i(TAG,"Finaliza pagar por tiempo");
        finish();
    }

    /**
     *Refresh total.
     * */

    public void refreshTotal() {
        TextView textView = findViewById(R.id.tvMoneyTotal);
        // An exact zero prints "0€" with no decimals, and amounts up to and including 1000 get
        // only the two-decimal format. For example, 1000 stays in the first branch, while 1000.01
        // is also passed through formateaMiles.
        if (totalAmount != 0.0) {
            if (totalAmount <= 1000) {
                textView.setText(Utilities.format2Decimales(totalAmount).concat("€"));
            } else textView.setText(Utilities.formateaMiles(Utilities.format2Decimales(totalAmount)).concat("€"));
        } else textView.setText("0".concat("€"));
    }

    /**
     * Uses the same formatting as refreshTotal(), but for an amount pushed by the receiver;
     * because of auto-unboxing, a null argument throws NullPointerException.
     */
    public void refreshTotal(Double acumulado) {
        TextView textView = findViewById(R.id.tvMoneyTotal);
        if (acumulado != 0.0) {
            if (acumulado <= 1000) {
                textView.setText(Utilities.format2Decimales(acumulado).concat("€"));
            } else textView.setText(Utilities.formateaMiles(Utilities.format2Decimales(acumulado)).concat("€"));
        } else textView.setText("0".concat("€"));
    }



    @Override
    protected void onDestroy() {
        // Unregistering only a receiver that was actually created avoids the
        // IllegalArgumentException Android throws for a receiver that was never registered.
        if (receptorServer!= null) this.unregisterReceiver(receptorServer);
        Log.d(TAG,"Destruida");
        myRunnable = null;
        super.onDestroy();
    }

    private void fullScreen() {
        // Pantalla completa inmersiva, ocultando las barras del sistema
        getWindow().getDecorView().setSystemUiVisibility(6054);

    }

    private void initializeServer(){
        // Only pay, del, deliverMoney, both add variants, cancel and noCash act on this screen;
        // pay redraws the amount and each of the others ends the activity with its own result,
        // while the remaining callbacks do nothing.
        receptorServer = new ReceptorServer() {
            @Override
            protected void addAll(ArrayList<Item> listItem) {

            }
            @Override
            protected void pay(String acumulado) {
                // The received string must parse as a double, otherwise this callback throws.
                refreshTotal(Double.parseDouble(acumulado));
            }

            @Override
            protected void del() {
                finalizeLayoutDel();
            }

            @Override
            protected void deliverMoney(String cambio, String total) {
              finalizeLayout(cambio,total);
            }

            @Override
            protected void add(Item item) {
                finalizeLayout(item);
            }

            @Override
            protected void add(ArrayList<Item> listItem) {
                finalizeLayout(listItem);
            }
            @Override
             protected void changeActivity(String activity) {

            }

            @Override
            protected void modify(String data) {

            }

            @Override
            protected void changeText() {

            }

            @Override
            protected void textSize() {

            }

            @Override
            protected void peso(String peso) {

            }

            @Override
            protected void colorText() {

            }

            @Override
            protected void colorBackground() {

            }

            @Override
            protected void changeTime(String slideTime, String payTime) {

            }

            @Override
            protected void setAnimation(String animation) {

            }

            @Override
            protected void cancel(String message) {
                Log.d("SERVER_UDP", "cancel: recibido: "+message);
                finalizeLayoutCancel(message);
            }

            @Override
            protected void imageURL(String url) {

            }

            @Override
            protected void exit() {

            }

            @Override
            protected void noCash() {
                Log.d(TAG, "noCash: Orden recibida");
                finalizeLayoutCancel();
            }
        };
        IntentFilter filterServer = new IntentFilter("SEND");
        // Priority 999 puts this receiver ahead of lower-priority receivers of ordered "SEND"
        // broadcasts, and the permission argument accepts only broadcasts from senders holding
        // ReceptorServer.PERMISSION.
        filterServer.setPriority(999);
        registerReceiver(receptorServer, filterServer, ReceptorServer.PERMISSION, null);
    }
}
