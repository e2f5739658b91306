/*
 * Customer-facing order display that shows the most recently added line, the running total, and
 * texts, colors and sizes read from the preferences file "MyPreferences". Commands arrive through
 * an anonymous ReceptorServer broadcast receiver. It is created in onCreate, registered for the
 * "SEND" action in onResume and unregistered in onPause. Its callbacks add, modify, cancel or
 * clear lines in currentOrder and keep totalMoney in step with them. Payment, resume and image
 * screens are started for result, and onActivityResult sends their result codes back into the same
 * add, cancel and clear methods. A Timer re-reads the MOSTRAR_PAGO preference every ten seconds to
 * decide whether payment screens are shown at all.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.ServerUDP;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ControlActivityOption3 extends AppCompatActivity {
    /**
     * Passed to the payment screen as the TIME_PAY extra. It is loaded from preferences in
     * setDefaultPreferences (default 3000) and overwritten by the receiver's changeTime.
     */
    private int TIME_PAY;        /* Tiempo que tarda nuestra imagen de PAGO */
    /**
     * When false, deliverMoney and pay skip the payment screens: they clear the order and open the
     * image activity instead. Only the preference value "0" turns it off.
     */
    private boolean mostrarPago = true;
    /**
     * Null whenever no polling timer runs. onPause and onDestroy cancel it and set it to null, so
     * onResume and onRestart know to start a new one.
     */
    private Timer timer = null;

    /**
     * Bound in setUI and null until then, so any method that writes to these views needs setUI to
     * have run first.
     */
    private TextView tvTitle, tvU, tvP, tvD, tvA, tvPA, tvProduct, tvS;
    private ReceptorServer receptorServer;
    /**
     * Running sum of getPartialTotal over the rows of currentOrder. The add, cancel and modify
     * paths adjust it step by step instead of summing again.
     */
    private double totalMoney;
    /**
     * Rows in insertion order. Extras sit here as their own rows and also in their parent's extras
     * list. Cancel and modify commands address rows by their index in this list.
     */
    private ArrayList<Item> currentOrder;
    private final String TAG = "CONTROLACTIVITYOPTION3";

    /**
     * Used for the overlay settings screen and checked in both onActivityResult and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 2010;


    /**
     * Sets up an empty order, the receiver and polling. No layout is set here: setUI runs later,
     * from requestPermission_ManageOverlay or from onActivityResult.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        totalMoney = 0.00;
        currentOrder = new ArrayList<>();
        initializeServer();
        startCheckPay();
    }

    /**
     * Reads the numbered keys MainActivity.URL+1, +2 and so on from preferences until the first
     * missing one, copying each value into a local Bundle. With keys 1 and 2 stored, it reads 1
     * and 2 and stops at 3.
     */
    public void checkDownload() {

        Bundle arguments = new Bundle();
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String urlImagen;
        int i;
        int cont = 1;
        // i keeps the index that was just read, because cont is advanced before the put.
        do {
            i = cont;
            urlImagen = sharedPreferences.getString(MainActivity.URL.concat(String.valueOf(cont)), null);
            cont++;
            if (urlImagen != null) {
                arguments.putString(MainActivity.URL.concat(String.valueOf(i)), urlImagen);
            }
        } while (urlImagen != null);

    }

    /**
     * Runs each time the activity comes forward: full screen, the overlay check, polling if
     * stopped, the last row on screen and the receiver registration.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Activa actualmente");
        fullScreen();
        // Below Android M, or with the permission already granted, this calls setUI before the
        // rows are shown below.
        requestPermission_ManageOverlay();
        if (timer == null) {
            startCheckPay();
        }

        // Each row's partial total is added onto the current totalMoney, then the last row in the
        // list is shown.
        if (currentOrder.size() > 0) {
            for (Item i : currentOrder) {
                totalMoney = totalMoney + i.getPartialTotal();
            }
            showInfoItem(currentOrder.get(currentOrder.size() - 1));
        }
        // Priority 999 places this receiver ahead of lower-priority ones for ordered broadcasts,
        // and only senders holding ReceptorServer.PERMISSION are delivered.
        IntentFilter filterBottom = new IntentFilter("SEND");
        filterBottom.setPriority(999);
        registerReceiver(receptorServer, filterBottom, ReceptorServer.PERMISSION, null);
    }

    /**
     * Opens the system screen for drawing over other apps when needed. Its outcome returns to
     * onActivityResult, where RESULT_CANCELED leads to setUI.
     */
    public void requestPermission_ManageOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
        } else {
            setUI();
            checkDownload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a single granted result under the overlay request code triggers onBackPressed.
        if (requestCode == REQUEST_OVERLAY_PERMISSION && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onBackPressed();
        }
    }

    /**
     * Stops polling and unregisters the receiver, matching the registration made in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        unregisterReceiver(receptorServer);
    }

    /**
     * onResume runs next and also checks timer == null, so this path creates only one Timer.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (timer == null) {
            startCheckPay();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Utilities to disable the top and bottom bars through the application context.
     */
    public void addOverlay() {
        Utilities.disableBar(getApplicationContext(), "top");
        Utilities.disableBar(getApplicationContext(), "bottom");
    }

    /**
     * Inflates the layout, binds the views and adds the exit dialog, then applies the preferences
     * and blanks the display.
     */
    private void setUI() {
        setContentView(R.layout.activity_opcion_3);
        tvTitle = findViewById(R.id.tvTitle);
        tvU = findViewById(R.id.tvCantidad);
        tvP = findViewById(R.id.tvPrice);
        tvD = findViewById(R.id.tvDescription);
        tvA = findViewById(R.id.tvAmount);
        tvPA = findViewById(R.id.tvMainPay);
        tvS = findViewById(R.id.tvX);
        tvProduct = findViewById(R.id.tvProduct);
        Button btnNo = findViewById(R.id.buttonSalir);
        // Only a long click opens the dialog. Its positive button, labelled Cancelar, restores
        // full screen; the negative Confirmar button opens the second confirmation in accept.
        btnNo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivityOption3.this);
                builder.setTitle("Salir");
                builder.setMessage("¿Quiere salir de la aplicación?");
                builder.setCancelable(false);
                builder.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fullScreen();
                    }
                });

                builder.setNegativeButton("Confirmar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accept();
                    }
                });
                builder.show();
                return true;

            }
        });
        setDefaultPreferences();
        cleanViewData();
    }

    /**
     * Blanks the product fields, hides tvS, resets totalMoney to zero and shows "0€". It does not
     * touch currentOrder, so callers that need an empty order clear the list themselves.
     */
    public void cleanViewData() {
        if (tvS.getVisibility() == View.VISIBLE) {
            tvS.setVisibility(View.INVISIBLE);
        }
        tvProduct.setText("");
        tvP.setText("");
        tvU.setText("");
        tvD.setText("");
        totalMoney = Double.parseDouble("0.00");
        refreshTotalAmount();
    }

    /**
     * Called from onResume and after each exit dialog closes, so the window's UI visibility flags
     * are set again.
     */
    private void fullScreen() {
        View decorView = getWindow().getDecorView();
        int uiOption = 6054;    // Pantalla completa inmersiva
        decorView.setSystemUiVisibility(uiOption);
    }

    /**
     * Linear search by IDLine. addItem(Item) uses it to skip a row already present.
     */
    private boolean itemExist(int IDLine) {
        for (Item i : currentOrder) {
            if (IDLine == i.getIDLine()) {
                return true;
            }

        }
        return false;
    }

    /**
     * Adds a batch in list order. Unlike the single-item overload, it does not check for a
     * duplicate IDLine and does not add the discount to the description.
     */
    private void addItem(final ArrayList<Item> lstItems) {
        for (Item i : lstItems) {
            if (i.hasParent() && buscaParentLista(i.getParentID()) == null) {
                continue;
            }
            if (i.hasParent()) {
                // The extra is linked to its parent and also stored as its own row, and the
                // display then shows the parent line.
                buscaParentLista(i.getParentID()).setExtra(i);
                currentOrder.add(i);
                Log.i(TAG, "Es un artículo asociado/extra");
                totalMoney = totalMoney + i.getPartialTotal();
                showInfoItem(buscaParentLista(i.getParentID()));
            } else {
                currentOrder.add(i);
                totalMoney = totalMoney + i.getPartialTotal();
                showInfoItem(i);
                Log.i(TAG, "Es un artículo base");
            }
        }


    }

    /**
     * Adds one row unless its parent is missing or a row with the same IDLine already exists.
     */
    private void addItem(Item item) {
        if (item.hasParent() && buscaParentLista(item.getParentID()) == null) {
            return;
        }
        if (itemExist(item.getIDLine())) {
            Log.i("ControlAct3", "El item ya existe | id:" + item.getIDLine() + "|Nombre:" + item.getName());
        } else {
            // A discount that is not yet applied and is non-zero is added to the description:
            // "Cafe" with a dto printing as 10 becomes "Cafe - 10%".
            if (!item.isDtoApplied() && item.getDto().doubleValue() != 0.0) {
                item.setDescription(item.getDescription().concat(" - ").concat(String.valueOf(item.getDto())).concat("%"));
            }
            if (item.hasParent()) {
                buscaParentLista(item.getParentID()).setExtra(item);
                currentOrder.add(item);
                Log.i(TAG, "Es un artículo asociado/extra");
                totalMoney = totalMoney + item.getPartialTotal();
                showInfoItem(buscaParentLista(item.getParentID()));
            } else {
                currentOrder.add(item);
                totalMoney = totalMoney + item.getPartialTotal();
                showInfoItem(item);
                Log.i(TAG, "Es un artículo base");
            }
        }
    }

    private Item buscaParentLista(String parentID) {
        for (Item i : currentOrder) {

            if (String.valueOf(i.getIDLine()).equals(String.valueOf(Integer.parseInt(parentID)))) {
                return i;
            }
        }
        return null;
    }

    /**
     * Removes the row at list index pPosicion with all its extras and subtracts their totals, then
     * shows whichever row is now last. An out-of-range index removes nothing but still updates the
     * shown row.
     */
    public void cancelItem(int pPosicion) {
        if ((pPosicion >= 0) && (pPosicion < currentOrder.size())) {
            Item i = currentOrder.get(pPosicion);
            if (i.hasExtras()) {
                // Takes extras off the end of the parent's list one at a time, removing each from
                // currentOrder too, until none remain.
                do {
                    Item e = i.getExtraPos(i.numExtras() - 1);
                    totalMoney = totalMoney - e.getPartialTotal();
                    currentOrder.remove(e);
                    i.removeExtra(i.numExtras() - 1);
                } while (i.hasExtras());

            }

            totalMoney = totalMoney - i.getPartialTotal();
            currentOrder.remove(i);
            // A cancelled extra is also detached from its parent, so the parent's extras match
            // currentOrder.
            if (i.hasParent()) {
                buscaParentLista(i.getParentID()).getExtras().remove(i);
            }
            refreshTotalAmount();
            if (currentOrder.isEmpty()) {
                cleanViewData();
            }
        }
        // If the last remaining row is an extra, its parent is shown instead, as addItem does.
        if (currentOrder.size() != 0) {
            Item item = currentOrder.get(currentOrder.size() - 1);
            if (item.hasParent()) {
                showInfoItem(buscaParentLista(item.getParentID()));
            } else {
                showInfoItem(item);
            }
        } else {
            showItemClean();

        }
    }

    /**
     * Blanks the product fields like cleanViewData but leaves totalMoney and the total view
     * unchanged.
     */
    private void showItemClean() {
        if (tvS.getVisibility() == View.VISIBLE) {
            tvS.setVisibility(View.INVISIBLE);
        }
        tvProduct.setText("");
        tvU.setText("");
        tvP.setText("");
        tvD.setText("");
    }

    /**
     * totalMoney is reset through cleanViewData, so the total reads 0€ afterwards.
     */
    public void deleteItems() {             /* Metodo que limpia toda la informacion que tenemos en pedido actual para dejarlo como en un principio. */

        currentOrder.clear();
        cleanViewData();
        refreshTotalAmount();
    }

    /**
     * Parses a comma-separated command. The fields are a list index, three numbers for
     * Item.modifyItem, and a discount whose first character is dropped. The row's old partial
     * total is subtracted and the new one added back, so totalMoney follows the change.
     */
    public void modifyRow(String pData) {
        try {
            String data[] = Utilities.getDataLine(pData, ",");          // obtiene los datos del item separados por coma

            int idLine = Integer.parseInt(data[0]);

            // The first field is a position in currentOrder, not an IDLine. Indexes out of range
            // are ignored.
            if ((idLine >= 0) && (idLine < currentOrder.size())) {
                Log.d(TAG, "modifyRow: Current Order : " + currentOrder.size());
                Item i = currentOrder.get(idLine);
                totalMoney = totalMoney - i.getPartialTotal();
                i.modifyItem(Double.parseDouble(data[1]), Double.parseDouble(data[2]), Double.parseDouble(data[3]));
                data[4] = data[4].substring(1);
                if (!i.isDtoApplied()) {                                    // Sin Dto previo: solo se aplica si no es 0
                    // Only the exact strings "0", "0.0" and "0.00" count as zero, so "0.000" would
                    // go to modifyDto.
                    if (!((data[4].equals("0")) || (data[4].equals("0.0")) || (data[4].equals("0.00")))) {
                        i.modifyDto(data[4]);
                    }

                } else {                                                // Con Dto previo: un Dto 0 lo quita de la descripcion
                    if ((data[4].equals("0")) || (data[4].equals("0.0")) || (data[4].equals("0.00"))) {
                        // Keeps the text before the first hyphen, which drops the suffix added by
                        // addItem: "Cafe - 10%" becomes "Cafe " with a trailing space. A
                        // description that has its own hyphen is cut there as well.
                        i.setDescription(i.getDescription().split("-")[0]);
                    } else {
                        i.modifyDto(data[4]);
                    }
                }
                totalMoney = totalMoney + i.getPartialTotal();
                showInfoItem(i);
                refreshTotalAmount();
            }
        } catch (Exception e) {
            Log.d(TAG, "modifyRow: Error modificando Linea: " + e.getMessage());
        }
    }

    private void addItemsToList(Item item) {    //Metodo que añade el nuevo Item al array de nuestro pedido "currentOrder"
        currentOrder.add(item);
        totalMoney = totalMoney + item.getPartialTotal();
    }

    /**
     * Shows name, units, price with a euro sign and description, then refreshes the total and logs
     * the list. Units with no decimals show as an integer, so 2.0 shows as "2".
     */
    private void showInfoItem(Item item) {
        if (tvS.getVisibility() == View.INVISIBLE) {
            tvS.setVisibility(View.VISIBLE);
        }
        tvProduct.setText(item.getName());      //Muestra el artículo por pantalla
        Double uds = item.getUds();         //Muestra las unidades de nuestro artículo por pantalla, con formateo de decimales si el número de los mismos
        //es distinto a 0, y facilitando enteros en caso contrario
        if (Utilities.countDecimals(uds) == 0) {
            tvU.setText(String.valueOf(Utilities.parseDoubleInt(uds)));
        } else {
            tvU.setText(Utilities.formatCorrectDecimals(uds.doubleValue()));
        }
        tvP.setText((Utilities.formatCorrectDecimals(item.getPrice().doubleValue())).concat("€")); //Muestra el precio con formateo de decimales.
        tvD.setText(item.getDescription());     //Muestra la descripcion de nuestro pedido
        refreshTotalAmount();

        muestraEstadoLista();
    }

    private void muestraEstadoLista() {
        for (Item i : currentOrder) {
            Log.i("Estado tabla", i.getIDLine() + " - " + i.getName());
        }
    }

    /**
     * Rounds half-up to two decimals before formatting. A sum stored as 0.30000000000000004
     * becomes 0.30, and exactly zero shows "0€".
     */
    public void refreshTotalAmount() {
        if (totalMoney != 0) {
            BigDecimal bd = new BigDecimal(totalMoney);
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            tvA.setText((Utilities.formatCorrectDecimals(bd.doubleValue())).concat("€"));
        } else {
            tvA.setText("0€");
        }
    }

    /**
     * Each view takes its color from one of four keys: white by default for title and pay, black
     * for list and item. Color.parseColor throws IllegalArgumentException for a stored string it
     * cannot parse.
     */
    public void setTextColor() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        tvTitle.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvPA.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvS.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#000000")));
        tvP.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#000000")));
        tvU.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#000000")));
        tvD.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#000000")));
        tvA.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_PAY, "#ffffff")));
        tvProduct.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_ITEM, "#000000")));
    }

    /**
     * Sizes are stored as strings, parsed as floats and applied in scaled pixels. A non-numeric
     * value throws NumberFormatException.
     */
    public void setTextSize() {             // Metodo que cambia el tamaño de los textos.
        SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        tvTitle.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_TITLE, "50")));
        tvPA.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_TITLE, "50")));
        tvA.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvU.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_LIST, "40")));
        tvS.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_LIST, "40")));
        tvD.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_LIST, "40")));
        tvP.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_LIST, "40")));
        tvProduct.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_ITEM, "48")));
    }

    /**
     * Colors the title, info and pay sections, with the same default for title and pay.
     */
    public void setActivityBackgroundColor() {     //Metodo que cambia el color de fondo de la activity.
        SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        ConstraintLayout constraintLayout = findViewById(R.id.constTitle);     //TITULO.
        constraintLayout.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_TITLE, "#2bba68")));
        constraintLayout = findViewById(R.id.constInfo);      //DESCRIPCION.
        constraintLayout.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_LIST, "#ffffff")));
        constraintLayout = findViewById(R.id.constPay);          //PAGAR.
        constraintLayout.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_PAY, "#2bba68")));
    }

    /**
     * Sends total, change and TIME_PAY to ControlActivityPay with ACTIVITY set to 2. The result
     * returns under request code 1. String.valueOf turns a null argument into the text "null".
     */
    public void startPaymentActivity(String cambio, String total) {

        Intent i = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", String.valueOf(total));
        bundle.putString("CHANGE", String.valueOf(cambio));
        bundle.putString("TIME_PAY", String.valueOf(TIME_PAY));
        i.putExtras(bundle);
        i.putExtra("ACTIVITY", 2);
        startActivityForResult(i, 1);
    }

    /**
     * Used when no total was received: it sends totalMoney unrounded, for example
     * 0.30000000000000004, and sets no ACTIVITY extra.
     */
    public void startPaymentActivity(String cambio) {
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", String.valueOf(totalMoney));
        bundle.putString("CHANGE", String.valueOf(cambio));
        bundle.putString("TIME_PAY", String.valueOf(TIME_PAY));

        Intent i = new Intent(getBaseContext(), ControlActivityPay.class);
        i.putExtras(bundle);
        startActivityForResult(i, 1);
    }

    /**
     * Request code 3 lets onActivityResult go on to payment, cancel the charge, add a row or
     * remove a row.
     */
    private void startResumePaymentActivity(String resume) {
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", resume);

        Intent i = new Intent(getBaseContext(), ControlActivityResume.class);
        i.putExtras(bundle);
        startActivityForResult(i, 3);
    }

    /**
     * Cancels the timer so its task does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Log.d(TAG, "Destruida");
        super.onDestroy();
    }

    /**
     * Dispatches on request code: overlay screen, resume screen (3), payment screen (1) and image
     * activity (2). Within each, the result code chooses the action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled overlay request still calls setUI, so the views exist without the
        // permission.
        if ((requestCode == REQUEST_OVERLAY_PERMISSION) && (resultCode == RESULT_CANCELED)) {
            setUI();
        }

        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Se ha cerrado para pagar");
                startPaymentActivity(data.getStringExtra("change"), data.getStringExtra("total"));
            }
            // Pauses ServerUDP and clears the order before opening the image activity, whose
            // result returns under request code 2.
            if (resultCode == 2) {
                Log.d(TAG, "onActivityResult: Se ha cerrado para cancelar el cobro");
                Log.d(TAG, "Lanza activity imagenes");
                ServerUDP.setPaused();
                Intent i = new Intent(getApplicationContext(), ControlActivityOption2.class);
                i.putExtra("ACTIVITY", 0);
                deleteItems();
                startActivityForResult(i, 2);
            }
            if (resultCode == 3) {
                // "ADD" holds either one Item or a list. The cast to Item throws
                // ClassCastException for a list, and the catch reads it again as an ArrayList.
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    Item item = (Item) data.getSerializableExtra("ADD");
                    addItem(item);
                } catch (Exception e) {
                    ArrayList<Item> arrayList = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    addItem(arrayList);
                }

            }
            if (resultCode == 4) {
                // "CANCEL" is a String holding the list index of the row to remove.
                int position = Integer.parseInt((String) data.getSerializableExtra("CANCEL"));
                cancelItem(position);
            }
        }
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                ServerUDP.setPaused();
                deleteItems();
                Intent i = new Intent(getApplicationContext(), ControlActivityOption2.class);
                Log.d(TAG, "Lanza activity imagenes");
                i.putExtra("ACTIVITY", 2);
                startActivityForResult(i, 2);
            }
            // Returning from payment to add clears the order first, so the sent rows replace it.
            if (resultCode == 2) {
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    cleanViewData();
                    deleteItems();
                    Item item = (Item) data.getSerializableExtra("ADD");
                    addItem(item);

                } catch (Exception e) {
                    cleanViewData();
                    deleteItems();
                    ArrayList<Item> arrayList = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    addItem(arrayList);
                }

            }
        }
        if (requestCode == 2) {


            if (resultCode == 2) {

                try {
                    // Rows added from the image activity, with the display blanked first by
                    // cleanViewData.
                    Log.d(TAG, "Se ha cerrado imagenes por add");
                    cleanViewData();
                    Item item = (Item) data.getSerializableExtra("ADD");
                    addItem(item);
                } catch (Exception e) {
                    cleanViewData();
                    ArrayList<Item> arrayList = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    addItem(arrayList);
                }
            }

            if (resultCode == 3) {
                Log.d(TAG, "Se ha cerrado imagenes para cerrar la aplicación");
                finish();
                // System.exit ends the whole process right after finish.
                System.exit(0);
            }
            if (resultCode == 4) {
                Log.d(TAG, "Se ha cerrado imagenes para cambiar de activity");
                // Defaults to 2 when absent. startActivitySwitch has no case for 2, so nothing
                // starts.
                int activity = data.getIntExtra("ACTIVITY", 2);
                startActivitySwitch(activity);
            }
            if (resultCode == 5) {
                Log.d(TAG, "Se ha cerrado imagenes para pagar");
                startPaymentActivity(data.getStringExtra("change"), data.getStringExtra("total"));
            }
        }
    }

    /**
     * Before a batch of extras is added, removes the current extras of the parent named by the
     * first item's parentID, both from the parent and from currentOrder. Example: parent 4 has
     * extras A and B, and the batch [C, D] arrives under parent 4. A and B are removed with their
     * totals, then addItem adds C and D. An empty parentID means a base line and changes nothing.
     */
    private void eliminaExtrasAsociados(ArrayList<Item> lstItem) {
        if ((currentOrder.size() > 0) && (lstItem.size() > 0)) {
            if (!(lstItem.get(0).getParentID().equalsIgnoreCase(""))) {
                Item i = buscaParentLista(lstItem.get(0).getParentID());
                if (i != null && i.hasExtras()) {
                    for (Item t : i.getExtras()) {
                        totalMoney = totalMoney - t.getPartialTotal();
                    }
                    i.removeExtras();
                    ArrayList<Item> lst = new ArrayList<>();
                    // Collects the rows first and removes them after the loop, because removing
                    // while iterating currentOrder would throw ConcurrentModificationException.
                    for (Item t : currentOrder) {
                        if (t.getParentID().equalsIgnoreCase(String.valueOf(i.getIDLine()))) {
                            lst.add(t);
                        }
                    }
                    currentOrder.removeAll(lst);
                    refreshTotalAmount();
                }
            }
        }
    }


    /**
     * Creates the receiver whose callbacks map each server command onto this activity's methods.
     * It is registered only while the activity is resumed.
     */
    public void initializeServer() {
        receptorServer = new ReceptorServer() {

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
            }

            @Override
            protected void changeText() {
                actualizaTexto();
            }

            @Override
            protected void changeActivity(String id) {
                // A non-numeric id throws NumberFormatException. Numbers other than 0, 1, 3, 4 and
                // 5 start nothing.
                int activity_number = Integer.parseInt(id);
                startActivitySwitch(activity_number);
            }

            @Override
            protected void exit() {
                System.exit(0);
            }

            @Override
            protected void changeTime(String slideTime, String payTime) {
                // Replaces the value read from preferences until setDefaultPreferences runs again.
                // A non-numeric payTime throws NumberFormatException.
                TIME_PAY = Integer.parseInt(payTime);
            }

            @Override
            protected void colorText() {
                setTextColor();
            }

            @Override
            protected void noCash() {
            }

            @Override
            protected void deliverMoney(String change, String total) {
                // A null or empty total uses the totalMoney variant. With payment screens off, the
                // order is cleared and the image activity opened instead.
                if (mostrarPago) {
                    if ((total == null) || (total.isEmpty())) {
                        startPaymentActivity(change);
                    } else {
                        startPaymentActivity(change, total);
                    }
                } else {
                    deleteItems();
                    Intent i = new Intent(getApplicationContext(), ControlActivityOption2.class);
                    i.putExtra("ACTIVITY", 2);
                    startActivityForResult(i, 2);
                }


            }

            @Override
            protected void pay(String resume) {

                if (mostrarPago) {
                    startResumePaymentActivity(resume);
                } else {
                    deleteItems();
                    Intent i = new Intent(getApplicationContext(), ControlActivityOption2.class);
                    i.putExtra("ACTIVITY", 2);
                    startActivityForResult(i, 2);
                }

            }

            @Override
            protected void add(Item item) {
                Log.d(TAG, "Recibido en receptor añadir");
                addItem(item);
            }

            @Override
            protected void add(ArrayList<Item> items) {
                // Existing extras of the same parent are removed first, so the incoming list
                // replaces them.
                eliminaExtrasAsociados(items);
                addItem(items);
            }

            @Override
            protected void addAll(ArrayList<Item> items) {
                // Clears the order first, so the batch replaces it, while add appends.
                deleteItems();
                addItem(items);
            }

            @Override
            protected void cancel(String position) {
                // A list index, as cancelItem expects.
                int i = Integer.parseInt(position);
                cancelItem(i);
            }

            @Override
            protected void del() {
                deleteItems();
                Intent i = new Intent(getApplicationContext(), ControlActivityOption2.class);
                i.putExtra("ACTIVITY", 2);
                startActivityForResult(i, 2);
            }

            @Override
            protected void modify(String data) {
                modifyRow(data);
            }


            @Override
            protected void textSize() {
                setTextSize();
            }

            @Override
            protected void colorBackground() {
                setActivityBackgroundColor();
            }

            @Override
            protected void imageURL(String url) {
                // Reads the numbered image URLs from preferences again.
                checkDownload();
            }

            @Override
            protected void setAnimation(String animation) {

            }

            @Override
            protected void peso(String peso) {

            }
        };


    }


    /**
     * Second confirmation after the exit button's long click. SI ends the process with
     * System.exit, and NO restores full screen.
     */
    public void accept() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmación");
        builder.setMessage("¿Está seguro que quiere salir de la aplicación?");
        builder.setCancelable(false);
        builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
                try {
                    finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                fullScreen();

            }
        });
        builder.show();
    }

    /**
     * Starts the chosen option activity and finishes this one. 0, 1, 3, 4 and 5 open Option1, 2,
     * 4, 5 and 6. Any other value, including 2, does nothing.
     */
    public void startActivitySwitch(int activity_number) {

        switch (activity_number) {
            case 0:
                startActivity(new Intent(this, ControlActivityOption1.class));

                finish();
                break;

            case 1:
                startActivity(new Intent(this, ControlActivityOption2.class));

                finish();
                break;

            case 3:
                startActivity(new Intent(this, ControlActivityOption4.class));

                finish();
                break;

            case 4:
                startActivity(new Intent(this, ControlActivityOption5.class));

                finish();
                break;

            case 5:
                startActivity(new Intent(this, ControlActivityOption6.class));

                finish();
                break;

        }
    }

    /**
     * Called from setUI once the views are bound. MOSTRAR_PAGO must be exactly "0" to hide
     * payment, so the default "-1" keeps it shown. A non-numeric TIME_PAY throws
     * NumberFormatException.
     */
    public void setDefaultPreferences() {

        SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        TIME_PAY = Integer.parseInt(pref.getString("TIME_PAY", "3000"));

        setTextColor();
        setTextSize();
        setActivityBackgroundColor();
        if (pref.getString("MOSTRAR_PAGO", "-1").equals("0")) {
            mostrarPago = false;
        } else {
            mostrarPago = true;
        }
        actualizaTexto();
    }

    /**
     * Falls back to "SU PEDIDO:" and "TOTAL:" when the texts are not set.
     */
    public void actualizaTexto() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        tvTitle.setText(pref.getString("TEXTO_TITULO", "SU PEDIDO:"));
        tvPA.setText(pref.getString("TEXTO_PAGO", "TOTAL:"));
    }

    /**
     * Polls MOSTRAR_PAGO every 10000 ms, starting at once. The Timer thread only posts to the UI
     * thread, so mostrarPago is written on the same main thread where the receiver callbacks read
     * it.
     */
    public void startCheckPay() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        if (pref.getString("MOSTRAR_PAGO", "-1").equals("0")) {
                            mostrarPago = false;
                        } else {
                            mostrarPago = true;
                        }
                    }
                });
            }
        }, 0, 10000);
    }

}
