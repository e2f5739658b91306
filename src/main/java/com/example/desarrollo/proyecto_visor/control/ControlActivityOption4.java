package com.example.desarrollo.proyecto_visor.control;

import android.app.Activity;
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

public class ControlActivityOption4 extends AppCompatActivity {

    private ArrayList<Item> currentOrder;
    private TextView tvTitle, tvMainPay, tvAmount, tvTitleProduct, tvDescription,
            tvPrice, tvUds,tvX;
    private double totalMoney;
    private ListView lvListOrder;
    private ItemCustomAdapter adapter;
    private boolean mostrarPago = true;
    private Timer timer = null;
    private ReceptorServer receptorServer;
    private final String TAG = "CONTROLACTIVITYOPTION4";
    private int TIME_PAY;
    private static final int REQUEST_OVERLAY_PERMISSION = 2010;

    @Override
    protected void onDestroy() {
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
        Log.d(TAG,"Destruida");
        super.onDestroy();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"Creada");
        this.totalMoney = 0;
        this.currentOrder = new ArrayList<>();
        setUI();
        initializeServer();
    }

    public void requestPermission_ManageOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
        } else {
            setUI();
            startCheckPay();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                onBackPressed();
        }
    }


    @Override
    protected void onPause() {
        Log.d(TAG,"PAUSADA");
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
        unregisterReceiver(receptorServer);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG,"AÑADIENDO CONTENIDO");
        setUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Activa actualmente");
        fullScreen();

        if(timer==null) {
            startCheckPay();
        }

        if(currentOrder.size()>0) {
            totalMoney = 0;
            for (Item i : currentOrder) {
                totalMoney += i.getPartialTotal();
            }
            showInfoItem(currentOrder.get(currentOrder.size() - 1));
        }
        IntentFilter filtro = new IntentFilter("SEND");
        filtro.setPriority(999);
        registerReceiver(receptorServer, filtro, ReceptorServer.PERMISSION, null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(timer==null) {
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
     * Método responsable de la creación del aspecto gráfico de la activity.
     */
    private void setUI() {
        setContentView(R.layout.activity_opcion_4);
        tvAmount = findViewById(R.id.tvAmount);
        tvTitleProduct = findViewById(R.id.tvProduct);
        tvUds = findViewById(R.id.tvCantidad);
        tvPrice = findViewById(R.id.tvPrice);
        tvDescription = findViewById(R.id.tvDescription);
        tvMainPay = findViewById(R.id.tvMainPay);
        tvTitle = findViewById(R.id.tvTitle);
        tvX = findViewById(R.id.tvX);
        initializeList();

        Button salir = findViewById(R.id.buttonSalir);
        salir.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivityOption4.this);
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
                AlertDialog dialog = builder.show();
                return true;
            }
        });

        setDefaultPreferences();
    }

    /**
     * Método que desactiva las barras superior e inferior.
     */
    public void addOverlay() {
        Utilities.disableBar(getApplicationContext(), "top");
        Utilities.disableBar(getApplicationContext(), "bottom");
    }
    /**
     * Método que ejecuta el modo full screen, eliminando la barra superior e inferior.
     */
    private void fullScreen() {
        View decor_view = getWindow().getDecorView();
        // Combinación de flags de pantalla completa inmersiva.
        decor_view.setSystemUiVisibility(6054);
    }
    /**
     * Método que borra el item mostrado actualmente. Idealmente, se usará cuando la lista de pedidos se
     * quede vacía.
     */
    public void cleanViewData() {
        if(tvX.getVisibility()==View.VISIBLE){
            tvX.setVisibility(View.INVISIBLE);
        }
        tvTitleProduct.setText("");
        tvPrice.setText("");
        tvUds.setText("");
        tvDescription.setText("");
        this.totalMoney = 0;
        refreshTotalAmount();
        currentOrder.clear();

        adapter.notifyDataSetChanged();
    }
    /**
     * Método que inicializa la lista de artículos del pedido
     */
    private void initializeList() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        this.lvListOrder = findViewById(R.id.lvOrder);
        this.adapter = new ItemCustomAdapter(this, currentOrder, Integer.parseInt(prefs.getString("DECIMAL", "2")));
        lvListOrder.setAdapter(adapter);
    }

/********************************************METODOS DE AÑADIR*********************************************************************/

    /**
     * Método que prepara los artículos para ser añadidos. Se ocupa de añadirles al precio un descuento
     * si tienen en el atributo DTO especificado uno.
     * @param items Lista de artículos a añadir al pedido.
     */
    private void addItem(ArrayList<Item> items) {
        for(Item i: items){
            if(!i.isDtoApplied() && i.getDto()!=0.0){
                i.setDescription(i.getDescription().concat(" - ").concat(String.valueOf(i.getDto())).concat("%"));
                i.setDtoApplied();
            }
            addRowAdapter(i);
            showInfoItem(i);
        }
    }

    /**
     * Método que prepara un artículo para ser añadido. Se ocupa de añadirle al precio un descuento
     * si tiene en el atributo DTO especificado uno.
     * @param item Artículo a añadir al pedido.
     */
    private void addItem(Item item){
        if(!item.isDtoApplied() && item.getDto()!=0.0){
            item.setDescription(item.getDescription().concat(" - ").concat(String.valueOf(item.getDto())).concat("%"));
            item.setDtoApplied();
        }
        addRowAdapter(item);
        showInfoItem(item);
    }

    /**
     * Método que prepara un artículo para ser añadido. Se ocupa de añadirle al precio un descuento
     * si tiene en el atributo DTO especificado uno.
     * @param data Datos del artículo a añadir. Se tiene que pasar los datos dentro de un String, en la creación
     *             o modificación suelen enviarse así. Tras esto, hay que separar los datos con el método
     *             "Utilities.getDataLine()".
     */
    private void addItem(String data) {
        Item newItem = Utilities.createItemFromData(Utilities.getDataLine(data,","));

        if(!newItem.isDtoApplied() && newItem.getDto()!=0.0){
            newItem.setDescription(newItem.getDescription().concat(" - ").concat(String.valueOf(newItem.getDto())).concat("%"));
            newItem.setDtoApplied();
        }

        addRowAdapter(newItem);
        showInfoItem(newItem);
    }
    /**
     * Método que añade, uno a uno, una lista de artículos a la lista del Main Interface mediante
     * {@link ControlActivityOption4#addRowAdapter(Item)}.
     * @param items Lista de artículos a añadir
     */
    private void addRowAdapter(ArrayList<Item> items){
        for(Item i : items) {
            addRowAdapter(i);
        }
    }

    /**
     * Método que obtiene la posición de un objeto Item, a partir de su identificador.
     * @param intIdParent id del objeto
     * @return Posición del objeto en el pedido, o 0 si no se encuentra.
     */
    private int getParentPos(int intIdParent) {
        for(int i = 0; i <= currentOrder.size(); i++){
            if(currentOrder.get(i).getIDLine() == intIdParent){
                return i;
            }
        }
        return 0;
    }

    /**
     * Método que añade un artículo a la lista del pedido si no existe ya. Si es un artículo asociado/extra,
     * se inserta justo después de su artículo base. Es un método de apoyo para
     * {@link ControlActivityOption4#addItem(Item)},
     * {@link ControlActivityOption4#addItem(String)} y
     * {@link ControlActivityOption4#addItem(ArrayList)}.
     * @param item Artículo a añadir
     */
    private void addRowAdapter(Item item){
        if(!itemExist(item.getIDLine())) {
            if (item.hasParent()) {
                Item parent = adapter.obtainItem(Integer.valueOf(item.getParentID()));
                if (parent == null) {
                    return;
                }
                parent.setExtra(item);
                currentOrder.add(getParentPos(parent.getIDLine()) + 1, item);
                Log.i(TAG, "Es un artículo asociado/extra");
                showInfoItem(parent);
            } else {
                currentOrder.add(item);
                Log.i(TAG, "Es un artículo base");
                showInfoItem(item);
            }
            adapter.notifyDataSetChanged();
            this.totalMoney += item.getPartialTotal();
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(currentOrder.size());
        } else {
            Log.i("ControlAct4","El item ya existe | id:" + item.getIDLine() + "|Nombre:" + item.getName());
        }
    }
/******************************************************************************************************************/

    /**
     * Método que elimina un artículo o un artículo base con todos sus asociados.
     * @param pos Posición del artículo a eliminar.
     */
    private void cancelItem(int pos) {
        if (pos >= 0 && pos < currentOrder.size()) {
            Item currentItem = (Item) lvListOrder.getItemAtPosition(pos);

            if (currentItem.hasExtras()) {
                Item toDelete;
                // Itera en orden inverso a todos los artículos extra del artículo que se ha seleccionado para
                // eliminar.
                do{
                    toDelete = currentItem.getExtraPos(currentItem.numExtras() - 1);
                    currentOrder.remove(toDelete);
                    totalMoney -= toDelete.getPartialTotal();
                    currentItem.removeExtra(currentItem.numExtras() - 1);
                } while(currentItem.hasExtras());
            }

            this.totalMoney -= currentItem.getPartialTotal();
            currentOrder.remove(currentItem);
            if (currentItem.hasParent()) {
                buscaParentLista(currentItem.getParentID()).getExtras().remove(currentItem);
            }
            adapter.notifyDataSetChanged();
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(currentOrder.size());
            if(currentOrder.isEmpty()){
                cleanViewData();
            }
        }
        // Si es distinto a 0 es porque, tras eliminar, quedan artículos en la lista.
        if(currentOrder.size()!=0) {
            Item a = currentOrder.get(currentOrder.size() - 1);
            if (a.hasParent()) {
                Item itemParent = buscaParentLista(a.getParentID());
                showInfoItem(itemParent);
            } else {
                showInfoItem(a);
            }
        } else {
            cleanViewData();
        }
    }
    /**
     * Método que devuelve el padre del objeto Item, utilizando el identificador del objeto pasado por parámetros.
     * @param parentID ID del padre.
     */
    private Item buscaParentLista(String parentID){
        Item returnedParent = null;
        for(Item i: currentOrder){
            if(String.valueOf(i.getIDLine()).equals(String.valueOf(Integer.parseInt(parentID)))){
                returnedParent = i;
                break;
            }
        }
        return returnedParent;
    }


    /**
     * Método que elimina todos los artículos del pedido
     */
    public void deleteItems() {
        this.currentOrder.clear();
        cleanViewData();
        adapter.notifyDataSetChanged();
    }



    public void modifyRow(String data) {
        try {
            String[] modifyItems = Utilities.getDataLine(data, ",");

            int pos = Integer.parseInt(modifyItems[0]);

            if (pos >= 0 && pos < currentOrder.size()) {
                Item necessaryItem = currentOrder.get(pos);
                this.totalMoney -= necessaryItem.getPartialTotal();
                necessaryItem.modifyItem(Double.parseDouble(modifyItems[1]), Double.parseDouble(modifyItems[2]), Double.parseDouble(modifyItems[3]));

                // Para limpiar el valor del DTO.
                modifyItems[4] = modifyItems[4].substring(1);
                // Se comprueba si el artículo tiene ya aplicado el DTO, necesario
                // para mostrar adecuadamente el precio.
                if (!necessaryItem.isDtoApplied()) {
                    if (!modifyItems[4].equals("0") && !modifyItems[4].equals("0.0") && !modifyItems[4].equals("0.00")) {
                        necessaryItem.modifyDto(modifyItems[4]);
                    }
                } else {
                    if (!modifyItems[4].equals("0") && !modifyItems[4].equals("0.0") && !modifyItems[4].equals("0.00")) {
                        necessaryItem.modifyDto(modifyItems[4]);
                    } else {
                        necessaryItem.setDescription(necessaryItem.getDescription().split("-")[0]);
                    }
                }

                adapter.notifyDataSetChanged();
                this.totalMoney += necessaryItem.getPartialTotal();
                refreshTotalAmount();
                showInfoItem(necessaryItem);
                lvListOrder.smoothScrollToPosition(pos);
            }
        } catch (Exception e) {
            Log.d(TAG, "modifyRow: Error: " + e.getMessage());
        }
    }

    /**
     * * Método que actualiza el importe con la suma de todos los artículos del pedido.
     */
    public void refreshTotalAmount() {
        if (totalMoney!=0){
            BigDecimal result = new BigDecimal(totalMoney);
            tvAmount.setText(Utilities.formatCorrectDecimals(result.doubleValue()).concat("€"));
        }else {
            tvAmount.setText("0€");
        }
    }

    /**
     * Método que comprueba si el objeto con el identificado buscado ya existe en la lista de artículos del pedido.
     * Su función es comprobar si el artículo a añadir ya existe, para evitar que se añadan duplicados, o si se trata
     * de uno nuevo.
     * @param id Identificado del artículo que se quiere buscar.
     * @return TRUE  en caso de que exista, FALSE en caso contrario.
     */
    private boolean itemExist(int id){
        for(Item i : currentOrder){
            if(id == i.getIDLine()){
                return true;
            }
        }
        return false;
    }

    /**
     * Método que elimina todos los extras que se encuentren asociados a un artículo en el caso
     * de que se añada un artículo de forma manual seleccionando extras.
     * @param items Lista de artículos que se quieren añadir.
     */
    private void eliminaExtrasAsociados(ArrayList<Item>items) {
        // Se comprueba que haya al menos un elemento en la lista.
        if (adapter.getCount() > 0) {
            // ¿Nos han pasado un Item en la lista?
            if(items.size()>0) {
                if(!items.get(0).getParentID().equalsIgnoreCase("")){
                    Item itemBase = adapter.obtainItem(Integer.valueOf(items.get(0).getParentID()));
                    if(itemBase != null && itemBase.hasExtras()) {
                        for (Item i : itemBase.getExtras()) {
                            this.totalMoney -= i.getPartialTotal();
                        }
                        itemBase.removeExtras();
                        adapter.removeExtras(String.valueOf(itemBase.getIDLine()));
                        adapter.notifyDataSetChanged();
                        refreshTotalAmount();
                    }
                }
            }
        }
    }

    /**
     * Método que muestra la información del artículo indicado.
     * @param item Artículo a mostrar.
     */
    private void showInfoItem(Item item){
        if(tvX.getVisibility()==View.INVISIBLE){
            tvX.setVisibility(View.VISIBLE);
        }
        tvTitleProduct.setText(item.getName());
        Double aux = item.getUds();
        if (Utilities.countDecimals(aux) == 0) {
            tvUds.setText(String.valueOf(Utilities.parseDoubleInt(aux)));
        } else {
            tvUds.setText(Utilities.formatCorrectDecimals(aux));
        }

        tvPrice.setText(Utilities.formatCorrectDecimals(item.getPrice()).concat("€"));
        tvDescription.setText(item.getDescription());
        refreshTotalAmount();
        muestraEstadoLista();

    }
    private void muestraEstadoLista(){
        for(Item i : currentOrder){
            Log.i("Estado tabla",i.getIDLine() + " - " + i.getName());
        }
    }

    public void setTextSize() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        tvTitleProduct.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_ITEM, "48")));
        tvTitle.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_TITLE, "50")));
        tvMainPay.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_TITLE, "50")));
        tvAmount.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvX.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvPrice.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvUds.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvDescription.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        adapter.setSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_LIST, "40")));
        adapter.notifyDataSetChanged();
    }

    public void setActivityBackgroundColor() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        ConstraintLayout vertical = findViewById(R.id.constTitle);
        vertical.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_TITLE, "#2bba68")));
        ConstraintLayout switcher = findViewById(R.id.constInfo);
        switcher.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#000000")));
        ConstraintLayout all = findViewById(R.id.constGeneral);
        all.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#000000")));
        ConstraintLayout pay = findViewById(R.id.constPay);
        pay.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_PAY, "#2bba68")));
        ConstraintLayout list = findViewById(R.id.constListData);
        list.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_LIST,"#ffffff")));

    }


    public void setTextColor() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        tvTitleProduct.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_ITEM,"#2b2b2b")));
        tvMainPay.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_TITLE,"#ffffff")));
        tvTitle.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_TITLE,"#ffffff")));

        tvX.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_LIST,"#2b2b2b")));
        tvPrice.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_LIST,"#2b2b2b")));
        tvUds.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_LIST,"#2b2b2b")));
        tvDescription.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_LIST,"#2b2b2b")));
        tvAmount.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_PAY,"#ffffff")));
        adapter.setColor(prefs.getString(MainActivity.COLOR_TEXT_LIST,"#2b2b2b"));
        adapter.notifyDataSetChanged();
    }

    public void startPaymentActivity(String cambio, String total) {
        Intent pantallaPago = new Intent(this.getBaseContext(), ControlActivityPay.class);
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", String.valueOf(total));
        bundle.putString("CHANGE", String.valueOf(cambio));
        bundle.putString("TIME_PAY",String.valueOf(TIME_PAY));
        pantallaPago.putExtras(bundle);
        pantallaPago.putExtra("ACTIVITY", 3);
        startActivityForResult(pantallaPago, 1);
    }


    public void startPaymentActivity(String cambio) {
        Intent pantallaPago = new Intent(this.getBaseContext(), ControlActivityPay.class);
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", String.valueOf(totalMoney));
        bundle.putString("CHANGE", String.valueOf(cambio));
        bundle.putString("TIME_PAY",String.valueOf(TIME_PAY));
        pantallaPago.putExtras(bundle);
        pantallaPago.putExtra("TIME", TIME_PAY);
        pantallaPago.putExtra(MainActivity.ACTIVITY, 3);
        startActivityForResult(pantallaPago, 1);
    }

    private void startResumePaymentActivity(String total) {
        Intent pantallaPago = new Intent(this.getBaseContext(), ControlActivityResume.class);
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", total);
        pantallaPago.putExtras(bundle);
        pantallaPago.putExtra(MainActivity.ACTIVITY, 3);
        startActivityForResult(pantallaPago, 3);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //overlay
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (resultCode == Activity.RESULT_CANCELED) {
                setUI();
            }
        }
        /////CASO ResumePayment
        if (requestCode == 3) {
            // Se ha cerrado resumen para pagar sin salir de la aplicación, se debe resolver la cuenta.
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG,"Se ha cerrado para pagar");
                String change = data.getStringExtra("change");
                String total = data.getStringExtra("total");
                deleteItems();
                startPaymentActivity(change, total);
            }
            // Se ha cerrado resumen por volver para cancelar el cobro
            if (resultCode == 2) {

                Log.d(TAG,"onActivityResult: Se ha cerrado para cancelar el cobro");
                Log.d(TAG,"Lanza activity imagenes");
                ServerUDP.setPaused();
                Intent firstIntent = new Intent(getApplicationContext(), ControlActivityOption2.class);
                firstIntent.putExtra("ACTIVITY", 0);
                deleteItems();
                startActivityForResult(firstIntent, 2);
            }
            // Se ha cerrado resumen para añadir artículo/s sin salir de la aplicación
            if (resultCode == 3) {
                try{
                    Log.d(TAG,"Se ha cerrado resumen por añadir, añadiendo item");
                    addRowAdapter((Item) data.getSerializableExtra("ADD"));
                } catch(Exception e){
                    addRowAdapter((ArrayList<Item>) data.getSerializableExtra("ADD"));
                }
            }
            if (resultCode == 4) {
                cancelItem(Integer.parseInt((String) data.getSerializableExtra("CANCEL")));
            }
        }

        /////CASO PAGAR
        if (requestCode == 1) {
            // Se ha completado el pago, se vuelve a la activity de imágenes.
            if (resultCode == Activity.RESULT_OK) {
                ServerUDP.setPaused();
                deleteItems();
                Intent firstIntent = new Intent(this, ControlActivityOption2.class);
                Log.d(TAG,"Lanza activity imagenes");
                firstIntent.putExtra("ACTIVITY", 3);
                startActivityForResult(firstIntent, 2);
            }
            // Se ha cerrado pagar por añadir artículo/s sin salir de la aplicación
            if (resultCode == 2) {
                try {
                    Log.d(TAG,"Se ha cerrado pagar por añadir, añadiendo item");
                    cleanViewData();
                    addRowAdapter((Item) data.getSerializableExtra("ADD"));
                } catch(Exception e) {
                    cleanViewData();
                    addRowAdapter((ArrayList<Item>) data.getSerializableExtra("ADD"));
                }
            }
        }

        /////CASO IMAGENES
        if (requestCode == 2) {
            // Se ha cerrado imágenes por añadir artículo/s sin salir de la aplicación
            if (resultCode == 2) {
                try{
                    Log.d(TAG,"Se ha cerrado imagenes por add");
                    deleteItems();
                    addItem((Item) data.getSerializableExtra("ADD"));
                } catch(Exception e){
                    deleteItems();
                    addItem((ArrayList<Item>) data.getSerializableExtra("ADD"));
                }
            }
            // CUANDO SE CIERRA
            if(resultCode == 3){
                Log.d(TAG,"Se ha cerrado imagenes para cerrar la aplicación");
                finish();
                System.exit(0);
            }
            if(resultCode == 4){
                Log.d(TAG,"Se ha cerrado imagenes para cambiar de activity");
                int activity = data.getIntExtra("ACTIVITY",3);
                startActivitySwitch(activity);
            }
            if(resultCode == 5){
                Log.d(TAG,"Se ha cerrado imagenes para pagar");
                String change = data.getStringExtra("change");
                String total = data.getStringExtra("total");
                startPaymentActivity(change,total);
            }
        }
    }

    public void initializeServer(){
        receptorServer = new ReceptorServer() {
            @Override
            protected void changeText() {
                actualizaTexto();
            }

            @Override
            protected void peso(String peso) {

            }

            @Override
            protected void noCash() {

            }

            @Override
            protected void setAnimation(String animation) {
                return;
            }

            @Override
            protected void changeActivity(String nextActivity) {
                startActivitySwitch(Integer.parseInt(nextActivity));
            }

            @Override
            protected void exit() {
                System.exit(0);
            }

            @Override
            protected void deliverMoney(String cambio, String total) {
                if(mostrarPago) {
                    if(total!=null && !total.isEmpty()) {
                        startPaymentActivity(cambio, total);
                    } else {
                        startPaymentActivity(cambio);
                    }

                } else {
                    deleteItems();
                    Intent firstIntent = new Intent(getBaseContext(), ControlActivityOption2.class);
                    firstIntent.putExtra("ACTIVITY",3);
                    startActivityForResult(firstIntent, 2);
                }
            }

            @Override
            protected void pay(String totalMoney) {

                if(mostrarPago) { // Se está mostrando el total a pagar, se muestran los datos
                    startResumePaymentActivity(totalMoney);
                } else { // Sino iniciamos la activit de las imagenes
                    Intent firstIntent = new Intent(getBaseContext(), ControlActivityOption2.class);
                    firstIntent.putExtra("ACTIVITY",3);
                    startActivityForResult(firstIntent, 2);
                }
            }

            @Override
            protected void add(Item newItem) {
                Log.d(TAG,"Recibido en receptor añadir");
                addItem(newItem);
            }

            @Override
            protected void add(ArrayList<Item> listItems) {
                eliminaExtrasAsociados(listItems);
                addRowAdapter(listItems);
            }

            @Override
            protected void cancel(String posCancel) {

                cancelItem(Integer.parseInt(posCancel));
            }

            @Override
            protected void del() {
                deleteItems();
                Intent firstIntent = new Intent(getBaseContext(), ControlActivityOption2.class);
                firstIntent.putExtra("ACTIVITY",3);
                startActivityForResult(firstIntent, 2);
            }
            @Override
            protected void modify(String data){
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
            protected void colorText() {
                setTextColor();
            }


            @Override
            protected void imageURL(String url) {
                checkDownload();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context,intent);
            }

            @Override
            protected void addAll(ArrayList<Item> listItems) {
                deleteItems();
                addItem(listItems);
            }

            @Override
            protected void changeTime(String slideTime, String payTime) {
                TIME_PAY=Integer.parseInt(payTime);
            }

        };

    }

    /**
     * Método responsable de salir de la aplicación. Se muestra un último aviso y, confirmando,
     * se cierra la app. En caso de arrepentirse, se cerrará la alerta únicamente.
     */
    public void accept(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Instanciamos un Alert Dialog y configuramos su título y mensaje.
        builder.setTitle("Confirmación");
        builder.setMessage("¿Está seguro que quiere salir de la aplicación?");
        builder.setCancelable(false);
        // Posibilidad de confirmar la acción a realizar.
        builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
                try {
                    finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });

        // Posibilidad de no confirmar la acción a realizar.
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.show();
    }

    public void startActivitySwitch(int activity){
        switch(activity){
            case 0:
                startActivity(new Intent(this,ControlActivityOption1.class));
                finish();
                break;
            case 1:
                startActivity(new Intent(this, ControlActivityOption2.class));
                finish();
                break;
            case 2:
                startActivity(new Intent(this,ControlActivityOption3.class));
                finish();
                break;
            case 4:
                startActivity(new Intent(this,ControlActivityOption5.class));
                finish();
                break;
            case 5:
                startActivity(new Intent(this,ControlActivityOption6.class));
                finish();
                break;
            default:
                break;
        }
    }

    public void setDefaultPreferences(){
        SharedPreferences prefs = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        TIME_PAY = Integer.parseInt(prefs.getString("TIME_PAY","3000"));
        setTextColor();
        setTextSize();
        setActivityBackgroundColor();
        if(prefs.getString("MOSTRAR_PAGO","-1").equals("0")) {
            mostrarPago=false;
        } else{
            mostrarPago=true;
        }
        actualizaTexto();
        return;
    }

    public void startCheckPay(){
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences prefs = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
                        if(prefs.getString("MOSTRAR_PAGO","-1").equals("0")){
                            mostrarPago=false;
                        } else{
                            mostrarPago=true;
                        }
                    }
                });
            }
        }, 0, 10000);
    }

    public void actualizaTexto(){
        SharedPreferences prefs = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        tvTitle.setText(prefs.getString("TEXTO_TITULO","SU PEDIDO:"));
        tvMainPay.setText(prefs.getString("TEXTO_PAGO","TOTAL:"));
    }

    public void checkDownload(){
        Bundle prefImages = new Bundle();
        SharedPreferences prefs = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        int i=1;
        String url="";
        do{
            url =  prefs.getString(MainActivity.URL.concat(String.valueOf(i)),null);
            if(url!=null){
                prefImages.putString(MainActivity.URL.concat(String.valueOf(i)),url);
            }
            i++;
        } while (url!=null);
    }
}
