/*
 * Shows an order that is built remotely, with a detail panel for the item last touched and a
 * running total. Commands arrive as broadcasts handled by the ReceptorServer built in
 * initializeServer; they add, change, cancel or clear entries in currentOrder, which backs the
 * list adapter, and each change also adjusts totalMoney. Payment commands open a summary or
 * payment screen, or jump straight to ControlActivityOption2, depending on mostrarPago, which a
 * timer re-reads from preferences. Child screens report back through onActivityResult using
 * request codes 1 (payment), 2 (ControlActivityOption2) and 3 (summary), each with its own set of
 * result codes. The receiver is registered in onResume and unregistered in onPause, so those two
 * calls stay paired.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.widget.ListView;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.ItemCustomAdapter;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.ServerUDP;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ControlActivityOption6 extends AppCompatActivity {

    private TextView tvAmount;
    private TextView tvTitleProduct;
    private ItemCustomAdapter adapter;
    private TextView tvUds;
    private TextView tvPrice;
    private TextView tvDescription;
    private TextView tvMainPay;
    private TextView tvTitle;
    private TextView tvX;
    private TextView tvPeso;

    /**
     * When false, payment commands skip the summary and payment screens and clear the order
     * instead; it is refreshed from the "MOSTRAR_PAGO" preference.
     */
    private boolean mostrarPago = true;

    private ListView lvListOrder;

    /**
     * Request code that tells the overlay-settings result apart from the request codes 1, 2 and 3
     * used for child screens.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 2010;

    private ReceptorServer receptorServer;
    /**
     * Ordered list shared with the adapter, so every change must be followed by
     * adapter.notifyDataSetChanged(). Extras sit directly after their parent row.
     */
    private ArrayList<Item> currentOrder;
    /**
     * Running sum of getPartialTotal() over currentOrder, updated incrementally on each add,
     * cancel and modify; onResume rebuilds it from scratch.
     */
    private double totalMoney;
    /**
     * Payment screen delay, passed to ControlActivityPay as a string extra; loaded from
     * preferences (default 3000) and replaced by changeTime.
     */
    private int TIME_PAY;
    /**
     * Null whenever no polling is active; the lifecycle methods test for null so that only one
     * timer runs at a time.
     */
    private Timer timer = null;

    private final String TAG = "CONTROLACTIVITYOPTION6";
    @Override
    protected void onDestroy() {
        // Cancelling here stops any further ticks that would post work to a destroyed activity.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Log.d(TAG, "Destruida");
        super.onDestroy();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "Creada");
        // The order starts empty on each creation, so nothing is restored from the saved state.
        totalMoney = 0.0;
        currentOrder = new ArrayList<>();
        setUI();
        // The receiver must exist before onResume registers it, which is why it is created here
        // rather than on resume.
        initializeServer();
    }

    public void requestPermission_ManageOverlay() {
        // From API 23 the overlay permission has to be granted in system settings, and the answer
        // comes back through onActivityResult with REQUEST_OVERLAY_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
            }else{
                setUI();
                startCheckPay();
            }
        } else {
            // Para APIs menores a 23.
            setUI();
            startCheckPay();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            // Only a single granted result counts; an empty or denied array leaves the screen as
            // it is.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                onBackPressed();
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "PAUSADA");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Matches the registerReceiver in onResume, so no commands are handled while another
        // screen is in front.
        unregisterReceiver(receptorServer);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "AÑADIENDO CONTENIDO");
        // setUI inflates the layout again and rebinds every view, but the adapter still wraps the
        // same currentOrder, so the list contents survive the change.
        setUI();
    }

    @Override
    protected void onResume() {

        super.onResume();
        Log.i(TAG, "Activa actualmente");
        fullScreen();

        // The timer is cancelled in onPause, so it is restarted here; the null test avoids
        // stacking a second timer after onRestart.
        if (timer == null) {
            startCheckPay();
        }
        // The total is recomputed from the items rather than trusted. For example, rows of 2.5 and
        // 1.0 give totalMoney 3.5, and the detail panel shows the last row.
        if (currentOrder.size() > 0) {
            totalMoney = 0;

            for (Item i : currentOrder)
                totalMoney += i.getPartialTotal();

            showInfoItem(currentOrder.get(currentOrder.size() -1));
        }

        // Only broadcasts with action "SEND" whose sender holds ReceptorServer.PERMISSION are
        // delivered, at priority 999.
        IntentFilter filter = new IntentFilter("SEND");
        filter.setPriority(999);
        registerReceiver(receptorServer, filter, ReceptorServer.PERMISSION, null);

    }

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
     * Inflates the layout, binds every view, builds a fresh adapter over currentOrder, wires the
     * exit button and applies stored styling. It runs on create and on every configuration change.
     */
    private void setUI() {
        setContentView(R.layout.activity_opcion_6);
        tvAmount = findViewById(R.id.tvAmount);
        tvTitleProduct = findViewById(R.id.tvProduct);
        tvUds = findViewById(R.id.tvCantidad);
        tvPrice = findViewById(R.id.tvPrice);
        tvDescription = findViewById(R.id.tvDescription);
        tvMainPay = findViewById(R.id.tvMainPay);
        tvTitle = findViewById(R.id.tvTitle);
        tvX = findViewById(R.id.tvX);
        tvPeso = findViewById(R.id.tvPeso);

        initializeList();

        Button btnSalir = findViewById(R.id.buttonSalir);
        // Exiting needs a long press followed by two dialogs: this one, then the confirmation in
        // accept().
        btnSalir.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivityOption6.this);
                builder.setTitle("Salir");
                builder.setMessage("¿Quiere salir de la aplicación?");
                builder.setCancelable(false);
                // The positive button is the one labelled "Cancelar"; it only closes the dialog
                // and restores immersive mode, which showing the dialog can drop.
                builder.setPositiveButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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
        // Must run after the views are bound, because it sets their colours, sizes and texts.
        setDefaultPreferences();
    }

    public void addOverlay() {
        Utilities.disableBar(getApplicationContext(), "top");
        Utilities.disableBar(getApplicationContext(), "bottom");
    }

    private void fullScreen() {
        // Modo inmersivo a pantalla completa
        final int FLAG_FULL_SCREEN = 6054;
        // The decor view receives the flag value as its system UI visibility.
        getWindow().getDecorView().setSystemUiVisibility(FLAG_FULL_SCREEN);
    }

    /**
     * Empties the detail panel, the total and the list, and hides tvX until showInfoItem makes it
     * visible again.
     */
    public void cleanViewData() {
        if (tvX.getVisibility() == View.VISIBLE)
            tvX.setVisibility(View.INVISIBLE);
        tvTitleProduct.setText("");
        tvPrice.setText("");
        tvUds.setText("");
        tvDescription.setText("");
        // The total is zeroed before the refresh so the amount view shows "0€".
        totalMoney = 0;
        refreshTotalAmount();

        currentOrder.clear();
        adapter.notifyDataSetChanged();
    }

    private void initializeList() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        lvListOrder = findViewById(R.id.lvOrder);
        // The "DECIMAL" preference, default "2", is parsed as an int and sets the number of
        // decimals the adapter uses; a non-numeric value makes Integer.parseInt throw.
        adapter = new ItemCustomAdapter(ControlActivityOption6.this, currentOrder, Integer.parseInt(pref.getString("DECIMAL", "2")));
        lvListOrder.setAdapter(adapter);
    }


    /**
     * Same steps as the single-item overload, applied to each item in order, so the detail panel
     * ends on the last item of the batch.
     */
    private void addItem(ArrayList<Item> items) {
        for (Item i : items) {
            // The discount suffix is added once only; the isDtoApplied flag stops a second " - X%"
            // when the same Item object is added again. A zero discount adds nothing.
            if (!i.isDtoApplied() && i.getDto().doubleValue() != 0.0) {
                // For example, a description "Pan" with a discount that prints as 10 becomes "Pan
                // - 10%".
                i.setDescription(i.getDescription().concat(" - ").concat(String.valueOf(i.getDto())).concat("%"));
                i.setDtoApplied();
            }
            addRowAdapter(i);
            showInfoItem(i);
        }
    }

    private void addItem(Item item) {
        if (!item.isDtoApplied() && item.getDto().doubleValue() != 0.0) {
            item.setDescription(item.getDescription().concat(" - ").concat(String.valueOf(item.getDto())).concat("%"));
            item.setDtoApplied();
        }
        addRowAdapter(item);
        showInfoItem(item);
    }

    /**
     * Builds an Item from a comma-separated line through Utilities, then follows the same path as
     * the other overloads.
     */
    private void addItem(String data) {
        Item item = Utilities.createItemFromData(Utilities.getDataLine(data, ","));
        if (!item.isDtoApplied() && item.getDto().doubleValue() != 0.0) {
            item.setDescription(item.getDescription().concat(" - ").concat(String.valueOf(item.getDto())).concat("%"));
            item.setDtoApplied();
        }
        addRowAdapter(item);
        showInfoItem(item);
    }

    private void cancelItem(int row) {
        // An out-of-range row removes nothing but still refreshes the detail panel from the last
        // row below.
        if (row >= 0 && row < currentOrder.size()) {
            Item i = (Item) lvListOrder.getItemAtPosition(row);

            // Extras are removed last-first, and each one is taken out of the order and out of the
            // parent's extras while its amount is subtracted from the total.
            if (i.hasExtras()) {
                // Eliminados extras, si tiene
                do {
                    Item extra = i.getExtraPos(i.numExtras() - 1);
                    currentOrder.remove(extra);
                    totalMoney -= extra.getPartialTotal();
                    i.removeExtra(i.numExtras() - 1);

                } while (i.hasExtras());
            }

            totalMoney -= i.getPartialTotal();
            currentOrder.remove(i);
            // A cancelled extra is also removed from its parent's extras list, so a later cancel
            // of the parent does not subtract it a second time.
            if (i.hasParent())
                buscaParentLista(i.getParentID()).getExtras().remove(i);
            adapter.notifyDataSetChanged();

            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(currentOrder.size());

            if (currentOrder.isEmpty())
                cleanViewData();
        }
        // Mostrará los datos de la última fila.
        if(currentOrder.size() != 0) {
            Item lastItem = currentOrder.get(currentOrder.size() - 1);
            if (lastItem.hasParent())
                showInfoItem(buscaParentLista(lastItem.getParentID()));
            else
                showInfoItem(lastItem);
        }else
            cleanViewData();
    }

    private Item buscaParentLista(String id) {
        for (Item i : currentOrder) {
            if (String.valueOf(i.getIDLine()).equals(String.valueOf(Integer.parseInt(id))))
                return i;
        }
        return null;
    }

    /**
     * Clears both the list and the panel; cleanViewData also resets totalMoney.
     */
    public void deleteItems() {
        currentOrder.clear();
        cleanViewData();
        adapter.notifyDataSetChanged();
    }

    /**
     * Expects a comma-separated line: the row index, three numbers passed to modifyItem, then the
     * discount field. Any parse or index error is caught and only logged.
     */
    public void modifyRow(String data) {
        try {
            String[] temp = Utilities.getDataLine(data, ",");
            int row = Integer.parseInt(temp[0]);
            if (row >= 0 && row < currentOrder.size()) {
                Item modItem = currentOrder.get(row);
                // The old partial total is subtracted before the change and the new one added
                // afterwards, which keeps totalMoney equal to the sum of the rows.
                totalMoney -= modItem.getPartialTotal();

                modItem.modifyItem(Double.parseDouble(temp[1]), Double.parseDouble(temp[2]), Double.parseDouble(temp[3]));

                // The first character of the discount field is dropped before it is compared or
                // applied.
                temp[4] = temp[4].substring(1);

                if (!modItem.isDtoApplied()) {
                    // The values "0", "0.0" and "0.00" all mean no discount; any other spelling of
                    // zero is passed on to modifyDto.
                    if (!temp[4].equals("0") && !temp[4].equals("0.0") && !temp[4].equals("0.00"))
                        modItem.modifyDto(temp[4]);
                } else {
                    if (temp[4].equals("0") || temp[4].equals("0.0") || temp[4].equals("0.00")) {
                        //Quitar el descuento si no tiene y si ya tenia.
                        modItem.setDescription(modItem.getDescription().split("-")[0]);
                    } else
                        modItem.modifyDto(temp[4]);
                }
                adapter.notifyDataSetChanged();
                totalMoney += modItem.getPartialTotal();
                refreshTotalAmount();
                showInfoItem(modItem);
                lvListOrder.smoothScrollToPosition(row);

            }
        } catch (Exception e) {
            Log.d(TAG, ("modifyRow: Error: " + e.getMessage()));
        }
    }

    public void refreshTotalAmount() {
        // An exact zero is shown as "0€"; any other value goes through
        // Utilities.formatCorrectDecimals with "€" appended.
        if (totalMoney != 0) {
            BigDecimal bdTotal = new BigDecimal(totalMoney);
            tvAmount.setText(Utilities.formatCorrectDecimals(bdTotal.doubleValue()).concat("€"));
        } else {
            tvAmount.setText("0€");
        }
    }

    /**
     * Duplicates are detected by line ID only, not by name or content.
     */
    private boolean itemExist(int id) {
        for (Item l : currentOrder) {
            if (id == l.getIDLine())
                return true;
        }
        return false;
    }

    /**
     * When an incoming batch starts with an extra, all existing extras of that item's parent are
     * removed and subtracted first, so the batch replaces them instead of adding to them. Only the
     * first item's parent is looked at.
     */
    private void eliminaExtrasAsociados(ArrayList<Item> items) {
        if (adapter.getCount() > 0) {
            // An empty parent ID marks a base item, and base items trigger no removal.
            if (items.size() > 0 && !items.get(0).getParentID().equalsIgnoreCase("")) {
                Item baseItem = adapter.obtainItem(Integer.valueOf(items.get(0).getParentID()));

                if (baseItem != null && baseItem.hasExtras()) {

                    for (Item i : baseItem.getExtras()) {
                        totalMoney -= i.getPartialTotal();
                    }

                    baseItem.removeExtras();
                    adapter.removeExtras(String.valueOf(baseItem.getIDLine()));
                    adapter.notifyDataSetChanged();
                    refreshTotalAmount();

                }
            }
        }
    }

    private void addRowAdapter(ArrayList<Item> items) {
        for (Item i : items) {
            addRowAdapter(i);
        }
    }

    /**
     * Returns the index of the row with this line ID, or 0 when none exists, in which case the
     * caller inserts at index 1.
     */
    private int getParentPos(int id) {
        for (int i = 0; i < currentOrder.size(); i++)
            if (currentOrder.get(i).getIDLine() == id)
                return i;
        return 0;
    }

    private void addRowAdapter(Item item) {
        // A line ID already in the order is logged and ignored, so repeated broadcasts do not
        // double-count the total.
        if (itemExist(item.getIDLine())) {
            Log.i("ControlAct6", "El item ya existe | id:" + item.getIDLine() + "|Nombre:" + item.getName());
        } else {
            if (item.hasParent()) {
                Item parent = adapter.obtainItem(Integer.valueOf(item.getParentID()));
                // An extra whose parent is not in the adapter is dropped silently, with no change
                // to the list or the total.
                if (parent == null)
                    return;
                parent.setExtra(item);
                // Each new extra is inserted directly after its parent, so several extras end up
                // in reverse order of arrival, all ahead of the next base item.
                currentOrder.add(getParentPos(parent.getIDLine()) + 1, item);
                Log.i(TAG, "Es un artículo asociado/extra");
                // For an extra the panel shows the parent, keeping the focus on the base product.
                showInfoItem(parent);

            } else {
                currentOrder.add(item);
                Log.i(TAG, "Es un artículo base");
                showInfoItem(item);
            }
            adapter.notifyDataSetChanged();
            // The total is updated only on this path, after a successful insert, never for
            // duplicates or orphaned extras.
            totalMoney += item.getPartialTotal();
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(currentOrder.size());
        }
    }


    private void showInfoItem(Item i) {
        if (tvX.getVisibility() == View.INVISIBLE)
            tvX.setVisibility(View.VISIBLE);
        tvTitleProduct.setText(i.getName());

        Double uds = i.getUds();
        // Whole quantities are shown without decimals, so 2.0 displays as "2"; fractional ones
        // such as 0.75 go through formatCorrectDecimals.
        if (Utilities.countDecimals(uds) == 0) {
            tvUds.setText(String.valueOf(Utilities.parseDoubleInt(uds)));
        } else {
            tvUds.setText(Utilities.formatCorrectDecimals(uds.doubleValue()));
        }
        tvPrice.setText(Utilities.formatCorrectDecimals(i.getPrice().doubleValue()).concat("€"));
        tvDescription.setText(i.getDescription());

        refreshTotalAmount();
        muestraEstadoLista();
    }

    private void muestraPeso(String peso) {
        // The weight from the receiver is shown with a decimal comma, so "1.250" appears as
        // "1,250".
        tvPeso.setText(peso.replace('.', ','));
    }

    private void muestraEstadoLista() {
        for (Item i : currentOrder) {
            Log.i("Estado tabla", i.getIDLine() + " - " + i.getName());
        }
    }

    /**
     * Each size is a preference string parsed as a float; the title and payment labels share the
     * title size, the payment size covers the amount and detail fields, and a non-numeric value
     * throws NumberFormatException.
     */
    public void setTextSize() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        tvTitleProduct.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_ITEM, "48")));
        tvTitle.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_TITLE, "50")));
        tvMainPay.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_TITLE, "50")));
        tvAmount.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvX.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvPrice.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvUds.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvDescription.setTextSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        adapter.setSize(Float.parseFloat(pref.getString(MainActivity.TEXT_SIZE_LIST, "40")));
        adapter.notifyDataSetChanged();
    }

    /**
     * Colours come from preference strings read by Color.parseColor, which throws
     * IllegalArgumentException for an unparseable value. The info and general panels share the
     * switcher colour.
     */
    public void setActivityBackgroundColor() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        ConstraintLayout head = findViewById(R.id.constTitle);
        head.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_TITLE, "#2bba68")));
        head = findViewById(R.id.constInfo);
        head.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#000000")));
        head = findViewById(R.id.constGeneral);
        head.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#000000")));
        head = findViewById(R.id.constPay);
        head.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_PAY, "#2bba68")));
        head = findViewById(R.id.constListData);
        head.setBackgroundColor(Color.parseColor(pref.getString(MainActivity.COLOR_BACKGROUND_LIST, "#ffffff")));

    }

    /**
     * The list colour covers the list rows through the adapter and also the detail fields tvX,
     * price, units and description.
     */
    public void setTextColor() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        tvTitleProduct.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_ITEM, "#2b2b2b")));
        tvMainPay.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvTitle.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvX.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b")));
        tvPrice.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b")));
        tvUds.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b")));
        tvDescription.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b")));
        tvAmount.setTextColor(Color.parseColor(pref.getString(MainActivity.COLOR_TEXT_PAY, "#ffffff")));
        adapter.setColor(pref.getString(MainActivity.COLOR_TEXT_LIST, "#2b2b2b"));
        adapter.notifyDataSetChanged();
    }

    /**
     * Used when the sender supplies the total explicitly; every value travels as a string extra,
     * and the result comes back with request code 1.
     */
    public void startPaymentActivity(String cambio, String total) {
        Intent i = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle b = new Bundle();
        b.putString("TOTAL", String.valueOf(total));
        b.putString("CHANGE", String.valueOf(cambio));
        b.putString("TIME_PAY", String.valueOf(TIME_PAY));
        i.putExtras(b);
        i.putExtra("ACTIVITY", 3);
        startActivityForResult(i, 1);
    }

    /**
     * Falls back to the local running total, turned into text with String.valueOf, so 3.5 is sent
     * as "3.5".
     */
    public void startPaymentActivity(String cambio) {
        Intent i = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle b = new Bundle();
        b.putString("TOTAL", String.valueOf(totalMoney));
        b.putString("CHANGE", String.valueOf(cambio));
        b.putString("TIME_PAY", String.valueOf(TIME_PAY));
        i.putExtras(b);
        i.putExtra("TIME", TIME_PAY);
        i.putExtra(MainActivity.ACTIVITY, 3);
        startActivityForResult(i, 1);
    }

    /**
     * Opens the summary screen with request code 3; its result codes 1 (RESULT_OK) to 4 are
     * handled in onActivityResult.
     */
    private void startResumePaymentActivity(String precio) {
        Intent i = new Intent(getBaseContext(), ControlActivityResume.class);
        Bundle b = new Bundle();
        b.putString("TOTAL", precio);
        i.putExtras(b);
        i.putExtra(MainActivity.ACTIVITY, 3);
        startActivityForResult(i, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the overlay settings screen rebuilds the UI.
        if (requestCode == REQUEST_OVERLAY_PERMISSION && resultCode == RESULT_CANCELED) {
            setUI();
        }
        // From the summary: OK clears the order and moves on to payment with the returned change
        // and total, 2 clears it and shows ControlActivityOption2, 3 adds returned items, and 4
        // cancels a row.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Se ha cerrado para pagar");

                String change = data.getStringExtra("change");
                String total = data.getStringExtra("total");
                deleteItems();

                startPaymentActivity(change, total);

            }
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
                try {
                    Log.d(TAG, "Se ha cerrado resumen por añadir, añadiendo item");
                    // The "ADD" extra may hold a single Item or a list of them; a failed cast to
                    // Item falls back to the list overload.
                    addRowAdapter((Item) data.getSerializableExtra("ADD"));
                } catch (Exception e) {
                    addRowAdapter((ArrayList<Item>) data.getSerializableExtra("ADD"));
                }
            }
            if (resultCode == 4) {
                String pos = (String) data.getSerializableExtra("CANCEL");
                cancelItem(Integer.parseInt(pos));
            }

        }
        // From the payment screen: OK pauses ServerUDP, clears the order and opens
        // ControlActivityOption2, while 2 clears the panel and adds the returned items.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                ServerUDP.setPaused();
                deleteItems();
                Intent i = new Intent(this, ControlActivityOption2.class);
                Log.d(TAG, "Lanza activity imagenes");
                i.putExtra("ACTIVITY", 3);
                startActivityForResult(i, 2);
            }
            if (resultCode == 2) {
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    cleanViewData();
                    addRowAdapter((Item) data.getSerializableExtra("ADD"));
                } catch (Exception e) {
                    cleanViewData();
                    addRowAdapter((ArrayList<Item>) data.getSerializableExtra("ADD"));
                }
            }
        }
        // From ControlActivityOption2: 2 replaces the order with returned items, 3 exits the
        // process, 4 switches screens (default 3), 5 opens payment, and 6 clears the panel.
        if (requestCode == 2) {
            if (resultCode == 2) {
                try {
                    Log.d(TAG, "Se ha cerrado imagenes por add");
                    deleteItems();
                    addItem((Item) data.getSerializableExtra("ADD"));
                } catch (Exception e) {
                    deleteItems();
                    addItem((ArrayList<Item>) data.getSerializableExtra("ADD"));
                }
            }
            if (resultCode == 3) {
                Log.d(TAG, "Se ha cerrado imagenes para cerrar la aplicación");
                finish();
                System.exit(0);
            }
            if (resultCode == 4) {
                Log.d(TAG, "Se ha cerrado imagenes para cambiar de activity");
                startActivitySwitch(data.getIntExtra("ACTIVITY", 3));
            }
            if (resultCode == 5) {
                Log.d(TAG, "Se ha cerrado imagenes para pagar");
                startPaymentActivity(data.getStringExtra("change"), data.getStringExtra("total"));

            }
            if (resultCode == 6) {
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo peso");
                    cleanViewData();
                } catch (Exception e) {
                    cleanViewData();
                }
            }
        }

    }

    /**
     * Maps each receiver callback to a method of this activity. The noCash and setAnimation
     * callbacks do nothing, and the process exits on the exit command.
     */
    public void initializeServer() {
        receptorServer = new ReceptorServer() {
            @Override
            protected void noCash() {
            }

            @Override
            protected void changeText() {
                actualizaTexto();
            }

            @Override
            protected void setAnimation(String animation) {
            }

            @Override
            protected void changeActivity(String activity) {
                startActivitySwitch(Integer.parseInt(activity));
            }

            @Override
            protected void peso(String peso) {
                muestraPeso(peso);
            }

            @Override
            protected void exit() {
                System.exit(0);
            }

            @Override
            protected void deliverMoney(String cambio, String total) {
                // A non-empty total from the sender takes priority; otherwise the local running
                // total is sent to the payment screen.
                if (mostrarPago) {
                    if(total != null && !total.isEmpty())
                        startPaymentActivity(cambio, total);
                    else
                        startPaymentActivity(cambio);
                } else {
                    deleteItems();
                    Intent i = new Intent(getBaseContext(), ControlActivityOption2.class);
                    i.putExtra("ACTIVITY", 3);
                    startActivityForResult(i, 2);
                }
            }

            @Override
            protected void pay(String total) {
                if (mostrarPago) {
                    startResumePaymentActivity(total);
                } else {
                    Intent i = new Intent(getBaseContext(), ControlActivityOption2.class);
                    i.putExtra("ACTIVITY", 3);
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
                // Existing extras of the batch's parent are removed before the new rows are added,
                // which avoids a mix of old and new extras.
                eliminaExtrasAsociados(items);
                addRowAdapter(items);
            }

            @Override
            protected void cancel(String position) {
                cancelItem(Integer.parseInt(position));
            }

            @Override
            protected void del() {
                deleteItems();
                Intent i = new Intent(getBaseContext(), ControlActivityOption2.class);
                i.putExtra("ACTIVITY", 3);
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
            protected void colorText() {
                setTextColor();
            }

            @Override
            protected void colorBackground() {
                setActivityBackgroundColor();
            }

            @Override
            protected void imageURL(String url) {
                // The URL argument is not used; checkDownload reads the URLs from preferences
                // instead.
                checkDownload();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
            }

            @Override
            protected void addAll(ArrayList<Item> items) {
                // Replaces the whole order, applying discount suffixes, rather than merging with
                // the current rows.
                deleteItems();
                addItem(items);
            }

            @Override
            protected void changeTime(String slideTime, String payTime) {
                // Only the payment time is kept, and a non-numeric value makes parseInt throw
                // inside the receiver.
                TIME_PAY = Integer.parseInt(payTime);
            }
        };
    }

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
            }
        });
        builder.show();
    }

    /**
     * Codes 0 to 4 open ControlActivityOption1 to ControlActivityOption5 and close this screen;
     * any other value does nothing.
     */
    public void startActivitySwitch(int activity) {
        switch (activity) {
            case 0:
                startActivity(new Intent(this, ControlActivityOption1.class));
                finish();
                break;
            case 1:
                startActivity(new Intent(this, ControlActivityOption2.class));
                finish();
                break;
            case 2:
                startActivity(new Intent(this, ControlActivityOption3.class));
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
        }
    }

    /**
     * Loads the payment delay, colours, sizes, payment mode and header texts, so it needs the
     * views already bound by setUI.
     */
    public void setDefaultPreferences() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        TIME_PAY = Integer.parseInt(pref.getString("TIME_PAY", "3000"));
        setTextColor();
        setTextSize();
        setActivityBackgroundColor();
        // Only the value "0" turns the payment screens off; a missing key (default "-1") or any
        // other value keeps them on.
        if (pref.getString("MOSTRAR_PAGO", "-1").equals("0")) {
            mostrarPago = false;
        } else
            mostrarPago = true;

        actualizaTexto();
    }

    /**
     * Re-reads "MOSTRAR_PAGO" immediately and then every 10000 ms on the UI thread, so a change to
     * the preference takes effect within ten seconds. Callers are expected to cancel any previous
     * timer first, since the field is overwritten.
     */
    public void startCheckPay() {
        timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);

                        if (pref.getString("MOSTRAR_PAGO", "-1").equals("0")) {
                            mostrarPago = false;
                        } else
                            mostrarPago = true;
                    }
                });
            }
        };
        timer.scheduleAtFixedRate(tt, 0, 10000);
    }

    /**
     * Header and payment label texts come from preferences, with the defaults "SU PEDIDO:" and
     * "TOTAL:".
     */
    public void actualizaTexto() {
        SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        tvTitle.setText(pref.getString("TEXTO_TITULO", "SU PEDIDO:"));
        tvMainPay.setText(pref.getString("TEXTO_PAGO", "TOTAL:"));
    }

    /**
     * Reads the keys URL1, URL2 and so on from preferences, stopping at the first missing number,
     * so a gap hides every later entry.
     */
    public void checkDownload() {
        Bundle imagenes = new Bundle();
        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        int cont = 1;
        String url;
        do {
            url = prefs.getString(MainActivity.URL.concat(String.valueOf(cont)), null);
            if (url != null)
                imagenes.putString(MainActivity.URL.concat(String.valueOf(cont)), url);
            cont++;

        } while (url != null);
    }
}
