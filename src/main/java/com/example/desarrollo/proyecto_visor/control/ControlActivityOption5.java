/*
 * Runs a customer-facing order display: a panel for the current item, a running total and an image
 * slideshow. Commands arrive through a ReceptorServer receiver, which is registered in onResume
 * and unregistered in onPause. Its callbacks add, modify, cancel or clear items in currentOrder
 * and keep totalMoney in step incrementally. They can also launch payment, summary or image
 * screens, whose results return to onActivityResult by request code: 1 for payment, 2 for images,
 * 3 for summary. The views exist only after setUI runs, and it runs only once the overlay
 * permission is granted or its settings screen returns.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.desarrollo.proyecto_visor.DownloadImagesTask;
import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.ServerUDP;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ControlActivityOption5 extends AppCompatActivity {


    /**
     * Selects the slider animation in setAnimationSlider: 0 is fade, 1 is slide, and any other
     * value applies none. It is set from the "ANIMATION" preference or by the setAnimation
     * command.
     */
    private int anim;
    /**
     * Request code for the overlay-permission settings screen; onActivityResult matches on it to
     * decide whether to build the UI.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 2010;

    //Elementos de la clase
    private Timer timerImage = null;
    /**
     * Flat list holding base items and their extras in arrival order. cancelItem and modifyRow
     * index straight into it, and after a cancel its last element decides what is shown.
     */
    private ArrayList<Item> currentOrder;
    /**
     * Running sum of getPartialTotal over currentOrder, adjusted by add, modify and cancel;
     * onResume rebuilds it from scratch.
     */
    private double totalMoney;
    /**
     * Index into Utilities.galleryUri of the next image to show; startImageSlider resets it to 0
     * each time it runs.
     */
    private int position;
    /**
     * Slider period in milliseconds, parsed from a string; startImageSlider replaces 0 with 2000.
     */
    private int TIME_IMAGE_SLIDE;
    private ImageView sw;
    private ReceptorServer receptorServer;
    /**
     * False when the preference MOSTRAR_PAGO is "0"; payment commands then clear the order and
     * open the image screen instead of a payment screen.
     */
    private boolean mostrarPago=true;
    /**
     * Set once saved images are loaded or a download is started, so onResume and checkDownload do
     * not repeat that work; onDestroy resets it.
     */
    private boolean loaded=false;
    /**
     * Payment screen timeout in milliseconds, passed on as a string in the "TIME_PAY" extra.
     */
    private int TIME_PAY;
    /**
     * Read only to choose which log line the slider writes; redimensionaImagenes sets it true and
     * onResume sets it back to false.
     */
    private boolean redimension;
    /**
     * Drawables taken from Utilities; the slider checks only that this is non-null and reads the
     * images through Utilities.galleryUri.
     */
    private ArrayList<Drawable> galleryDrawable;
    //Elementos a actualizar
    private TextView tvMainPay, tvProduct, tvPrice,tvDescription, tvAmount,tvUDs,tvTitle,tvX;

    private final String TAG = "CONTROLACTIVITYOPTION5";


    public ControlActivityOption5() {
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        totalMoney = 0;
        currentOrder = new ArrayList<Item>();
        // The receiver is built once per instance here, so that onResume can register it and
        // onPause can unregister it.
        initializeServer();
        redimension = false;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // tvAmount stays null until setUI has run, for example while the overlay settings screen
        // is open, so the refresh is skipped then.
        if (tvAmount != null) refreshTotalAmount();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(timerImage!=null){
            timerImage.cancel();
            timerImage = null;
        }
        // Pairs with the registration in onResume, so each resume and pause cycle registers the
        // receiver once and unregisters it once.
        unregisterReceiver(receptorServer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // "limpiar" defaults to true. When it is set and the list exists, the gallery is emptied
        // and the flag is stored as false, so the clear happens once per setting. If
        // galleryDrawable is null, the flag stays true.
        if (getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getBoolean("limpiar", true)){
            if (galleryDrawable!=null){
                galleryDrawable.clear();
                getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putBoolean("limpiar",false).commit();
            }
        }
        Log.i(TAG, "Activa actualmente");
        // Either builds the UI at once or opens the system settings screen, in which case setUI
        // runs later from onActivityResult.
        requestPermission_ManageOverlay();
        fullScreen();

        // Rebuilds totalMoney from the list rather than trusting the stored sum; for example,
        // partial totals of 2.50 and 1.20 give 3.70. The last item is then shown again.
        if (currentOrder.size()>0){
            totalMoney=0;
            for (Item item:currentOrder){
               totalMoney = totalMoney + item.getPartialTotal();
            }
            showInfoItem(currentOrder.get(currentOrder.size()-1));
        }
        // The filter listens for the "SEND" action at priority 999, and only senders that hold
        // ReceptorServer.PERMISSION can reach the receiver.
        IntentFilter intentFilter = new IntentFilter("SEND");
        intentFilter.setPriority(999);
        registerReceiver(receptorServer, intentFilter, ReceptorServer.PERMISSION, null);
        // With no stored images, checkDownload fetches them from the URL preferences; otherwise
        // the saved images are decoded once, guarded by loaded.
        if (!Utilities.checkIfAreImages()) {
            checkDownload();
        } else {
            Log.d(TAG, "onResume: Hay imagenes para cargar");
            if (!loaded) {
                Utilities.cargaImagenesGuardadas(getResources());
                Log.d(TAG, "onResume: se han cargado");
                loaded = true;
            }
            redimension = false;
            galleryDrawable = Utilities.getGalleryDrawableBase();
            Log.d(TAG, "onResume: tamaño imagenes" + galleryDrawable.size());
            if (galleryDrawable == null) {
                galleryDrawable = new ArrayList<>();
            }
        }
        initializeImageSwitcher();
        // Any running timer is cancelled before the slider starts again, because startImageSlider
        // always creates a fresh Timer.
        if(timerImage!=null){
            timerImage.cancel();
            Log.d(TAG, "onResume: iniciado slider");
            startImageSlider();
        }else{
            startImageSlider();
        }

    }
    /**
     * On API 23 and above without overlay permission, this opens the settings page for this
     * package, and the result comes back under REQUEST_OVERLAY_PERMISSION. Below API 23, or when
     * the permission is already held, it calls setUI directly.
     */
    public void requestPermission_ManageOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(ControlActivityOption5.this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
        }else{
            setUI();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The overlay result is handled in onActivityResult instead, so this branch has no body.
        if (requestCode == REQUEST_OVERLAY_PERMISSION && grantResults.length == 1) {
            // El resultado del permiso no se procesa
        }
    }
    @Override
    protected void onDestroy() {
        if (timerImage!=null){
            timerImage.cancel();
            timerImage = null;
        }
        Log.d(TAG, "Destruida");
        super.onDestroy();
        loaded=false;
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
     * Turns off the top and bottom system bars through Utilities.disableBar, using the application
     * context.
     */
    public void addOverlay(){
        Utilities.disableBar(getApplicationContext(), "top");
        Utilities.disableBar(getApplicationContext(), "bottom");
    }


    /**
     * Inflates the layout, binds every TextView and the image view, and blanks the detail fields.
     * It wires the exit button, then loads the preferences last, because setDefaultPreferences
     * writes into the views bound here.
     */
    private void setUI(){
        setContentView(R.layout.activity_opcion_5);
        tvMainPay = findViewById(R.id.tvMainPay);

        tvAmount = findViewById(R.id.tvAmount);
        tvAmount.setText("0€");
        tvTitle = findViewById(R.id.tvTitle);

        tvUDs = findViewById(R.id.tvCantidad);
        tvUDs.setText("");
        tvPrice = findViewById(R.id.tvPrice);
        tvPrice.setText("");
        tvDescription = findViewById(R.id.tvDescription);
        tvDescription.setText("");
        tvProduct = findViewById(R.id.tvProduct);
        tvProduct.setText("");
        tvX = findViewById(R.id.tvX);
        sw = findViewById(R.id.imageView);
        Button salir = findViewById(R.id.buttonSalir);
        // Exiting needs a long press followed by two confirmations: this dialog, then the one in
        // accept().
        salir.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ControlActivityOption5.this);
                alertDialog.setTitle("Salir");
                alertDialog.setMessage("¿Quiere salir de la aplicación?");
                alertDialog.setCancelable(false);
                // The button labelled "Cancelar" only dismisses the dialog and restores full
                // screen, which showing the dialog may have broken. "Confirmar" leads to the
                // second dialog.
                alertDialog.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fullScreen();
                    }
                });
                alertDialog.setNegativeButton("Confirmar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        accept();
                    }
                });
                alertDialog.show();
                return true;
            }
        });
        initializeImageSwitcher();
        setDefaultPreferences();

    }

    /**
     * Clears the detail fields and resets the total to zero, but leaves currentOrder untouched;
     * deleteItems clears the list before calling this.
     */
    public void cleanViewData(){

        if(tvX.getVisibility()==View.VISIBLE){
            tvX.setVisibility(View.INVISIBLE);
        }
        tvProduct.setText("");
        tvPrice.setText("");
        tvUDs.setText("");
        tvDescription.setText("");
        totalMoney = 0;
        refreshTotalAmount();
    }


    private void fullScreen(){

        //SCREEN FULL: modo inmersivo con barras ocultas y layout estable
        getWindow().getDecorView().setSystemUiVisibility(6054);

    }

    /**
     * Reads the keys MainActivity.URL+1, +2 and onward from the bundle and stops at the first
     * missing key. For example, URL1 and URL2 present means cont reaches 3 and the loop ends. Each
     * URL containing .jpg, .png, .gif or .mp4 starts its own download task, and each callback
     * refreshes galleryDrawable.
     */
    private void imageTaskLoader(Bundle data){
        String url;
        int cont=1;
        do {
            url = data.getString(MainActivity.URL.concat(String.valueOf(cont)));
            if (url!=null){
                if (url.contains(".jpg") || url.contains(".png") || url.contains(".gif") || url.contains(".mp4")) {
                    Utilities.resetGalleryUri();
                    DownloadImagesTask asyncTask = new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {

                        @Override
                        public void processFinish(ArrayList<Uri> uris) {
                            galleryDrawable= Utilities.getGalleryDrawableBase();
                        }
                    },getApplicationContext(),getResources());
                    asyncTask.execute(url);
                }
            }
            cont++;
        } while (url!=null);
    }

    /**
     * Looks up the image view again and then applies the animation chosen by anim.
     */
    public void initializeImageSwitcher() {
        sw = findViewById(R.id.imageView);
        setAnimationSlider();
    }

    /**
     * anim 0 loads the fade pair, 1 loads the slide pair, and any other value does nothing.
     */
    private void setAnimationSlider() {

        switch (anim) {
            case 0:
                swPutFadeAnimation();
                break;
            case 1:
                swPutSlideAnimation();
                break;
            default:
                break;
        }
    }

    private void swPutFadeAnimation() {
        AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in);
        AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out);
    }
    private void swPutSlideAnimation() {
        AnimationUtils.loadAnimation(this,
                android.R.anim.slide_in_left);
        AnimationUtils.loadAnimation(this,
                android.R.anim.slide_out_right);

    }

    /**
     * Schedules a fixed-rate task on a new Timer, starting at once, with each tick posted to the
     * UI thread because Glide and the view must be touched there. Callers must cancel any previous
     * timer first, as onResume, checkDownload and imageURL do, or two sliders would run.
     */
    public void startImageSlider() {
        position = 0;
        timerImage = new Timer();
        if (TIME_IMAGE_SLIDE == 0) {
            TIME_IMAGE_SLIDE = 2000;
        }
        timerImage.scheduleAtFixedRate(new TimerTask() {

                                           @Override
                                           public void run() {
                                               runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {

                                                       if(!redimension){
                                                           if (galleryDrawable!=null){
                                                               Log.d(TAG, "run: Se redimensiona en Slider: Tamaño de la lista: "+galleryDrawable.size());
                                                           }else{
                                                               Log.d(TAG, "run: La lista es null: No se redimensiona en Slider");
                                                           }
                                                       }

                                                       // MOSTRAR_PAGO is read again on every tick, so a
                                                       // changed preference takes effect within one slide
                                                       // period.
                                                       if (getSharedPreferences("MyPreferences", MODE_PRIVATE).getString("MOSTRAR_PAGO", "-1").equals("0")) {
                                                           mostrarPago=false;
                                                       } else {
                                                           mostrarPago=true;
                                                       }
                                                       // A slide is shown only when galleryUri has an entry
                                                       // at position, so an empty gallery leaves the view
                                                       // unchanged.
                                                       if (galleryDrawable != null && Utilities.galleryUri.size()>position) {
                                                           // posVideo is rebuilt on every tick: it is cleared,
                                                           // then comprobarVideo is called for each consecutive
                                                           // index from "1" for which checkIfImageExists holds,
                                                           // stopping at the first gap.
                                                           Utilities.posVideo.clear();
                                                           int i=1;
                                                           while (Utilities.checkIfImageExists(String.valueOf(i))){
                                                               Utilities.comprobarVideo(String.valueOf(i));
                                                               i++;
                                                           }
                                                           if (Utilities.posVideo.isEmpty()){
                                                               Glide.with(ControlActivityOption5.this).load(Utilities.galleryUri.get(position)).into(sw);
                                                           }else{
                                                               // Skips the slot whose 1-based number equals the
                                                               // first posVideo entry. For example, with posVideo
                                                               // [2] and position 1, position+1 equals 2, so
                                                               // position becomes 2 and the next pass loads index
                                                               // 2. This runs only when there is more than one URI,
                                                               // and position wraps to 0 when it passes the end.
                                                               while (Utilities.posVideo.size()>0 && Utilities.galleryUri.size()>1){
                                                                   if (position>Utilities.galleryUri.size()-1){
                                                                       position=0;
                                                                  }
                                                                   if (position + 1 == Utilities.posVideo.get(0)) {
                                                                       position++;
                                                                   }else{
                                                                       Glide.with(ControlActivityOption5.this).load(Utilities.galleryUri.get(position)).into(sw);
                                                                       break;
                                                                   }
                                                               }
                                                           }
                                                           // Advances and wraps; with 3 URIs and position 2,
                                                           // position goes to 3 and then back to 0.
                                                           position++;
                                                           if (position >= Utilities.galleryUri.size()) {
                                                               position = 0;
                                                           }
                                                       }

                                                   }
                                               });
                                           }
                                       },
                0, TIME_IMAGE_SLIDE);
    }

    /**
     * Appends the discount to the description once, guarded by isDtoApplied; "Cafe" with a dto of
     * 10.0 becomes "Cafe - 10.0%". An extra whose parent is not yet in currentOrder is dropped
     * without touching the total. Unlike addRowAdapter, this does not check for a duplicate
     * IDLine.
     */
    private void addItem(Item newItem){
        if (!newItem.isDtoApplied()){
            if (newItem.getDto() != 0.0){
                newItem.setDescription(newItem.getDescription().concat(" - ").concat(String.valueOf(newItem.getDto())).concat("%"));
                newItem.setDtoApplied();
            }
        }
        if (newItem.hasParent()){ // El item añadido es un elemento asociado a otro

            Item temp = buscaParentLista(newItem.getParentID());
            if (temp == null){
                return;
            }
            temp.setExtra(newItem);
            currentOrder.add(newItem);
            totalMoney = totalMoney + newItem.getPartialTotal();
            // For an extra, the parent is shown, so the panel keeps displaying the base product
            // with its updated data.
            showInfoItem(buscaParentLista(newItem.getParentID()));
            Log.i(TAG, "Es un artículo asociado/extra");

        }else{ // El item añadido es independiente, sin padre, no tiene padre
            currentOrder.add(newItem);
            totalMoney = totalMoney + newItem.getPartialTotal();
            showInfoItem(newItem);
            Log.i(TAG, "Es un artículo base");
        }
    }
    /**
     * List order matters: a parent must come before its extras, because an extra whose parent is
     * not yet in currentOrder is dropped.
     */
    private void addItem(ArrayList<Item> newItems){
        for (Item i: newItems ) {
            addItem(i);
        }
    }

    /**
     * Parses a comma-separated row into an Item and adds it through addRowAdapter, so a row whose
     * IDLine already exists is ignored.
     */
    private void addItem(String row){
        String temp[] = Utilities.getDataLine(row,",");
        Item newItem = Utilities.createItemFromData(temp);
        if (!newItem.isDtoApplied()){
            if (newItem.getDto() != 0.0){
                newItem.setDescription(newItem.getDescription().concat(" - ").concat(String.valueOf(newItem.getDto())).concat("%"));
                newItem.setDtoApplied();
            }
        }
        addRowAdapter(newItem);
        showInfoItem(newItem);
    }

    /**
     * Indexes outside 0..size-1 are ignored. Extras are removed last-first and subtracted from the
     * total, then the item itself is removed. For example, a base of 5.00 with two extras of 1.00
     * each takes a total of 7.00 down to 0.00. An item that is itself an extra is also removed
     * from its parent's extras list.
     */
    public void cancelItem(int i){
        if(i >= 0 && i <currentOrder.size()){
            Item item = currentOrder.get(i);
            if (item.hasExtras()){
                do{
                    Item tempExtra = item.getExtraPos(item.numExtras()-1);
                    totalMoney = totalMoney - tempExtra.getPartialTotal();
                    // remove(Object) removes the first element equal to tempExtra, not by index.
                    currentOrder.remove(tempExtra);
                    item.removeExtra(item.numExtras()-1);
                }while(item.hasExtras());
            }
            totalMoney = totalMoney - item.getPartialTotal();
            currentOrder.remove(item);
            if (item.hasParent()){
                buscaParentLista(item.getParentID()).getExtras().remove(item);
            }
            refreshTotalAmount();
            // Afterwards the last remaining entry is shown, or its parent when that entry is an
            // extra; an empty list blanks the fields.
            if (currentOrder.size() != 0){ //SI HAY MAS ELEMENTOS
                Item temp = currentOrder.get(currentOrder.size()-1);
                if (temp.hasParent()){
                    showInfoItem(buscaParentLista(temp.getParentID()));
                }else{
                    showInfoItem(temp);
                }
            }else{
                showItemClean();
            }
        }
    }

    /**
     * Blanks the detail fields and hides tvX, but unlike cleanViewData it leaves totalMoney and
     * the amount label alone.
     */
    private void showItemClean(){

        if(tvX.getVisibility()==View.VISIBLE){
            tvX.setVisibility(View.INVISIBLE);
        }
        tvProduct.setText("");
        tvUDs.setText("");
        tvPrice.setText("");
        tvDescription.setText("");
    }

    /**
     * Expects the field order index,a,b,c,dto. Fields 1 to 3 go to modifyItem, and field 4 loses
     * its first character before being read as the discount. The old partial total is subtracted
     * and the new one added: 10 minus 4 plus 6 gives 12. Any exception, such as a bad number or a
     * short row, is caught and logged.
     */
    public void modifyRow( String data){

        try {
            String temp[] = Utilities.getDataLine(data, ",");
            int i = Integer.parseInt(temp[0]);
            if (i >= 0 && i < currentOrder.size()) {
                Item modifyItem = currentOrder.get(i);
                totalMoney = totalMoney - modifyItem.getPartialTotal();
                modifyItem.modifyItem(Double.parseDouble(temp[1]),Double.parseDouble(temp[2]),Double.parseDouble(temp[3]));
                temp[4] = temp[4].substring(1);
                if (!modifyItem.isDtoApplied()) { //Si no tiene el descuento aplicado
                    // "0", "0.0" and "0.00" all mean no discount; any other text, even "0.000", is
                    // passed to modifyDto.
                    if (!temp[4].equals("0") && !temp[4].equals("0.0") && !temp[4].equals("0.00")) {
                        modifyItem.modifyDto(temp[4]);
                    }
                } else {                        //Si tiene el descuento aplicado
                    if(!temp[4].equals("0") && !temp[4].equals("0.0") && !temp[4].equals("0.00")){
                        modifyItem.modifyDto(temp[4]);
                    }
                    else{
                        // Removing a discount keeps the text before the first "-", so "Cafe -
                        // 10.0%" becomes "Cafe " with its trailing space.
                        modifyItem.setDescription(modifyItem.getDescription().split("-")[0]);
                    }
                }
                totalMoney = totalMoney + modifyItem.getPartialTotal();
                refreshTotalAmount();
                showInfoItem(modifyItem);
            }
        }
        catch (Exception e){
            Log.d(TAG, "modifyRow: Error: "+e.getMessage());
        }



    }

    /**
     * Clears the list, then cleanViewData zeroes totalMoney and redraws the amount as "0€".
     */
    public void deleteItems(){
        currentOrder.clear();
        cleanViewData();
        refreshTotalAmount();
    }


    /**
     * Linear scan over currentOrder matching IDLine, which the list treats as unique.
     */
    private boolean itemExist(int IDLine){
        for (Item c: currentOrder) { // Los IDLine son únicos

            if (IDLine == c.getIDLine()) {
                return true;
            }
        }
        return false;
    }

    private void addRowAdapter(ArrayList<Item> items){
        for (Item item: items) {
            addRowAdapter(item);
        }
    }

    /**
     * Ignores an item whose IDLine is already present, and drops an extra whose parent is missing.
     * It updates totalMoney but never refreshes the display, so callers must show the result
     * themselves.
     */
    private void addRowAdapter(Item item){
        if (itemExist(item.getIDLine())){
            Log.i("ControlAct5","El item ya existe | id:"+item.getIDLine()+"|Nombre:"+item.getName());
        }else{
            if (item.hasParent()){
                Item temp = buscaParentLista(item.getParentID());
                if (temp == null){
                    return;
                }
                temp.setExtra(item);
                currentOrder.add(item);
            }else{                                                  //Elemento Independiente
                currentOrder.add(item);
            }
            totalMoney = totalMoney + item.getPartialTotal();
        }
    }

    /**
     * parentID is parsed to an int and turned back into a string before comparison, so "007"
     * matches IDLine 7. The parse happens inside the loop, so a non-numeric parentID throws only
     * when the list is non-empty, and an empty list returns null.
     */
    private Item buscaParentLista(String parentID){

        for (Item item:currentOrder ) {
            String idLineString = String.valueOf(item.getIDLine());
            String comparable = String.valueOf(Integer.parseInt(parentID));
            if (idLineString.equals(comparable)){                 // El parent es el realizado al item en cuestion
                return item;
            }
        }
        return null;
    }

    /**
     * Shows the name, the units, the price with "€" and the description. Whole units print without
     * decimals, so 2.0 becomes "2", while 1.5 goes through formatCorrectDecimals. It also
     * refreshes the total and logs the list.
     */
    private void showInfoItem(Item item){
        if(tvX.getVisibility()==View.INVISIBLE){
                tvX.setVisibility(View.VISIBLE);
        }
        String nombre = item.getName();
        tvProduct.setText(nombre);
        Double uds = item.getUds();
        if (Utilities.countDecimals(uds) == 0){
            int ud = Utilities.parseDoubleInt(uds);
            tvUDs.setText(String.valueOf(ud));
        }
        else {
            tvUDs.setText(Utilities.formatCorrectDecimals(uds));
        }
        Double price = item.getPrice();
        tvPrice.setText(Utilities.formatCorrectDecimals(price).concat("€"));
        tvDescription.setText(item.getDescription());
        refreshTotalAmount();
        muestraEstadoListaLog();
    }

    public void muestraEstadoListaLog(){
        for (Item i:currentOrder ) {
            Log.i("Estado mesa",i.getIDLine()+" - "+i.getName());
        }
    }

    /**
     * Rounds HALF_UP to two decimals before formatting, so 7.456 shows as "7.46€"; exactly 0.0
     * shows "0€".
     */
    public void refreshTotalAmount(){

        if (totalMoney != 0.0) {
            BigDecimal total = new BigDecimal(totalMoney).setScale(2, RoundingMode.HALF_UP);
            tvAmount.setText(Utilities.formatCorrectDecimals(total.doubleValue()).concat("€"));
        }
        else {
            tvAmount.setText("0€");

        }
    }
    /**
     * Sizes are stored as strings and parsed as floats in sp, the unit setTextSize(float) uses.
     * The title and the total label share TEXT_SIZE_TITLE, and the four detail fields share
     * TEXT_SIZE_LIST. A non-numeric value throws NumberFormatException.
     */
    public void setTextSize() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        tvTitle.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_TITLE, "50")));
        tvMainPay.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_TITLE, "50")));
        tvAmount.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY, "58")));
        tvX.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_LIST, "58")));
        tvPrice.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_LIST, "58")));
        tvUDs.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_LIST, "58")));
        tvDescription.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_LIST, "58")));
        tvProduct.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_ITEM, "48")));
    }

    /**
     * Each stored colour string goes through Color.parseColor, which throws
     * IllegalArgumentException on text it cannot parse; the defaults are black, green, white and
     * green.
     */
    public void setActivityBackgroundColor()
    {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        ConstraintLayout linearPhotos=findViewById(R.id.linearPhotos);
        linearPhotos.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#000000")));
        ConstraintLayout linearTitle=findViewById(R.id.constTitle);
        linearTitle.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_TITLE, "#2bba68")));
        ConstraintLayout constInfo=findViewById(R.id.constInfo);
        constInfo.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_LIST, "#ffffff")));
        ConstraintLayout linearPay=findViewById(R.id.constPay);
        linearPay.setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_PAY, "#2bba68")));

    }
    /**
     * Text colours follow the same groups as the sizes: detail fields, title and label, amount,
     * and product name.
     */
    public void setTextColor() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        tvPrice.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_LIST, "#ffffff")));
        tvUDs.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_LIST, "#ffffff")));
        tvDescription.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_LIST, "#ffffff")));
        tvX.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_LIST, "#ffffff")));
        tvMainPay.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvTitle.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvAmount.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_PAY, "#ffffff")));
        tvProduct.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_ITEM, "#000000")));
    }
    /**
     * Copies the preferences URL1, URL2 and onward into a bundle, stopping at the first missing
     * key, so URL1 and URL3 without URL2 yields only URL1. It then starts the downloads, marks
     * loaded and restarts the slider.
     */
    public void checkDownload(){
        if (!loaded) {
            Bundle bundle = new Bundle();
            String aux = "";
            int i = 1;

            SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            do {
                aux = prefs.getString(MainActivity.URL.concat(String.valueOf(i)), null);
                if (aux != null) {
                    bundle.putString(MainActivity.URL.concat(String.valueOf(i)), aux);
                }
                i++;
            } while (aux != null);
            initializeImageSwitcher();
            imageTaskLoader(bundle);
            loaded = true;
            if (timerImage==null){
                Log.d(TAG, "checkDownload: sliiiderrr");
                startImageSlider();
            }else{
                Log.d(TAG, "checkDownload: sliiiderrr");
                timerImage.cancel();
                startImageSlider();
            }
        } else {
            Log.d(TAG, "checkDownload: "+loaded);
        }
    }
    // METODOS SERVER
    public void initializeServer(){
        // Each command the receiver decodes maps to an activity method. Because registerReceiver
        // is given no handler, these callbacks run on the main thread and can touch views
        // directly.
        receptorServer = new ReceptorServer() {
            @Override
            protected void noCash() {

            }

            @Override
            protected void changeText() {
                actualizaTexto();
            }

            @Override
            protected void changeActivity(String activity) {
                // The activity index arrives as text, and a non-numeric value throws
                // NumberFormatException.
                startActivitySwitch(Integer.parseInt(activity));
            }

            @Override
            protected void exit() {
                System.exit(0);
            }

            @Override
            protected void deliverMoney(String cambio,String total) {

                // With payment display on, a null or empty total falls back to the local
                // totalMoney. With it off, the order is cleared and the image screen opens with
                // ACTIVITY 4 under request code 2.
                if(mostrarPago) {
                    if (total == null||total.isEmpty()) {
                        startPaymentActivity(cambio);
                    }else{
                        startPaymentActivity(cambio, total);
                    }
                } else {
                    deleteItems();
                    Intent intent = new Intent(getApplicationContext(), ControlActivityOption2.class);
                    intent.putExtra("ACTIVITY", 4);
                    startActivityForResult(intent, 2);
                }
            }

            @Override
            protected void pay(String total) {
                Log.d(TAG, "Recibido en receptor resumen pago");
                if(mostrarPago) {
                    startResumePaymentActivity(total);
                } else {
                    deleteItems();
                    Intent intent = new Intent(getApplicationContext(), ControlActivityOption2.class);
                    intent.putExtra("ACTIVITY", 0);
                    startActivityForResult(intent, 2);
                }
            }

            @Override
            protected void add(Item newItem) {
                Log.d(TAG, "Recibido en receptor añadir");
                addItem(newItem);
            }

            @Override
            protected void add(ArrayList<Item> newItems) {

                // Before a batch is added, the existing extras of the parent named by the first
                // item are removed, so a resent extras list replaces the old one instead of
                // doubling it.
                eliminaExtrasAsociados(newItems);
                addItem(newItems);
            }

            @Override
            protected void cancel(String position) {

                cancelItem(Integer.parseInt(position));
            }

            @Override
            protected void del() {
                deleteItems();
                cleanViewData();
                Intent intent = new Intent(getApplicationContext(), ControlActivityOption2.class);
                intent.putExtra("ACTIVITY", 4);
                startActivityForResult(intent, 2);
            }

            @Override
            protected void modify(String received) {

                modifyRow(received);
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
                Utilities.resetGalleryUri();
                DownloadImagesTask asyncTask = new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {

                    @Override
                    public void processFinish(ArrayList<Uri> uris) {
                        galleryDrawable= Utilities.getGalleryDrawableBase();
                        Log.d(TAG, "processFinish: numero de imagenes:"+galleryDrawable.size());
                    }
                },getApplicationContext(),getResources());
                asyncTask.execute(url);
                if (timerImage!=null){
                    timerImage.cancel();
                }
                startImageSlider();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context,intent);
            }

            @Override
            protected void addAll(ArrayList<Item> newItems) {
                deleteItems();
                addItem(newItems);
            }

            @Override
            protected void peso(String data) {

            }

            @Override
            protected void setAnimation(String data) {
                setAnimationValue(Integer.parseInt(data));
                initializeImageSwitcher();
            }

            @Override
            protected void changeTime(String imageTime,String timePay) {
                changeImageTimeSlide(imageTime);
                TIME_PAY = Integer.parseInt(timePay);
            }

            @Override
            protected void colorText() {
                setTextColor();
            }
        };
    }

    /**
     * Only the first new item's parentID is checked, and an empty parentID does nothing. The
     * parent's extras are subtracted from the total and cleared. Then every item in currentOrder
     * whose parentID string equals the parent's IDLine string is collected and removed in one
     * step, which avoids changing the list while it is being iterated.
     */
    private void eliminaExtrasAsociados(ArrayList<Item> newItems){
        if(currentOrder.size()>0) {
            if (newItems.size() > 0) {
                if (!newItems.get(0).getParentID().equalsIgnoreCase("")) {
                    Item parent = buscaParentLista(newItems.get(0).getParentID());
                    if (parent != null && parent.hasExtras()) {
                        for (Item i : parent.getExtras()) {
                            totalMoney = totalMoney - i.getPartialTotal();
                        }
                        parent.removeExtras();

                        List<Item> temp = new ArrayList<>();
                        for (Item i : currentOrder) {
                            if (i.getParentID().equalsIgnoreCase(String.valueOf(parent.getIDLine()))) {
                                temp.add(i);
                            }
                        }
                        currentOrder.removeAll(temp);
                        refreshTotalAmount();
                    }
                }
            }
        }
    }
    /**
     * Passes the given total and change through unchanged, along with TIME_PAY, under request code
     * 1.
     */
    public void startPaymentActivity(String cambio, String total){
        Intent j = new Intent(getBaseContext(),ControlActivityPay.class);
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", String.valueOf(total));
        bundle.putString("CHANGE", String.valueOf(cambio));
        bundle.putString("TIME_PAY", String.valueOf(TIME_PAY));
        j.putExtras(bundle);
        j.putExtra("ACTIVITY",4);
        startActivityForResult(j,1);
    }
    /**
     * Uses the unrounded local total, so 3.7 is sent as "3.7".
     */
    public void startPaymentActivity(String cambio){
        Intent j = new Intent(getBaseContext(),ControlActivityPay.class);
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", String.valueOf(totalMoney));
        bundle.putString("CHANGE", String.valueOf(cambio));
        bundle.putString("TIME_PAY", String.valueOf(TIME_PAY));
        j.putExtras(bundle);
        j.putExtra("ACTIVITY",4);
        startActivityForResult(j,1);
    }
    /**
     * Opens the summary screen under request code 3; its result codes are handled in
     * onActivityResult.
     */
    public void startResumePaymentActivity(String total) {
        Intent j = new Intent(getBaseContext(), ControlActivityResume.class);
        Bundle bundle = new Bundle();
        bundle.putString("TOTAL", total);
        j.putExtras(bundle);
        j.putExtra(MainActivity.ACTIVITY,4);
        startActivityForResult(j,3);
    }

    /**
     * Dispatches on the request code first, then on the result code. Several result codes reuse
     * small numbers with different meanings per request, so each branch must stay inside its
     * request check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OVERLAY_PERMISSION){
            // The UI is built when the settings screen comes back with RESULT_CANCELED.
            if (resultCode == RESULT_CANCELED){
                setUI();
            }
        }
        if(requestCode ==3){
            if(resultCode ==RESULT_OK){
                Log.d(TAG, "Se ha cerrado para pagar");
                startPaymentActivity(data.getStringExtra("change"),data.getStringExtra("total"));
            }
            if(resultCode ==2){
                Log.d(TAG, "onActivityResult: Se ha cerrado para cancelar el cobro");
                Intent temp;
                Log.d(TAG, "Lanza activity imagenes");
                ServerUDP.setPaused();
                temp =new Intent(getApplicationContext(), ControlActivityOption2.class);
                temp.putExtra("ACTIVITY",0);
                startActivityForResult(temp,2);
            }
            if (resultCode == 3){
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    // "ADD" carries either a single Item or an ArrayList of Items. The cast to
                    // Item throws ClassCastException for a list, and the catch retries it as a
                    // list.
                    addRowAdapter((Item) data.getSerializableExtra("ADD"));
                }catch (Exception e){
                    addRowAdapter((ArrayList<Item>) data.getSerializableExtra("ADD"));
                }
            }
            if (resultCode == 4){
                // "CANCEL" holds the index of the row to cancel, as a String that is parsed here.
                cancelItem(Integer.parseInt((String) data.getSerializableExtra("CANCEL")));
            }
        }
        if (requestCode ==1){
            // A successful payment pauses ServerUDP, clears the order and opens the image screen
            // with ACTIVITY 4.
            if(resultCode ==RESULT_OK){
                ServerUDP.setPaused();
                deleteItems();
                Intent temp =new Intent(this, ControlActivityOption2.class);
                Log.d(TAG, "Lanza activity imagenes");
                temp.putExtra("ACTIVITY",4);
                startActivityForResult(temp,2);
            }
            // The order is replaced by the items the payment screen sends back, added through
            // addRowAdapter, which skips duplicates.
            if (resultCode == 2){
                Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                try {
                    cleanViewData();
                    deleteItems();
                    addRowAdapter((Item) data.getSerializableExtra("ADD"));
                }catch (Exception e){
                    cleanViewData();
                    deleteItems();
                    addRowAdapter((ArrayList<Item>) data.getSerializableExtra("ADD"));
                }
            }
        }
        if(requestCode==2){
            if (resultCode ==2){ //add del servidor
                Log.d(TAG, "Se ha cerrado imagenes por add");
                try {
                    cleanViewData();
                    addItem((Item) data.getSerializableExtra("ADD"));
                }catch (Exception e){
                    cleanViewData();
                    addItem((ArrayList<Item>) data.getSerializableExtra("ADD"));
                }
            }
            if(resultCode ==3){// manda al controlador cerrar
                Log.d(TAG, "Se ha cerrado imagenes para cerrar la aplicación");
                finish();
                System.exit(0);
            }
            if (resultCode ==4){ //cambio de activity
                Log.d(TAG, "Se ha cerrado imagenes para cambiar de activity");
                // Index 4, which is also the default, and any other unlisted value start nothing
                // in startActivitySwitch, so this screen stays open.
                startActivitySwitch(data.getIntExtra("ACTIVITY",4));
            }
            if (resultCode == 5){
                Log.d(TAG,"Se ha cerrado imagenes para pagar");
                startPaymentActivity(data.getStringExtra("change"),data.getStringExtra("total"));
            }
        }
    }
    /**
     * Second exit confirmation: "SI" ends the whole process with System.exit(0), and "NO"
     * dismisses the dialog and restores full screen.
     */
    public void accept() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( "Confirmación" );
        builder.setMessage( "¿Está seguro que quiere salir de la aplicación?" );
        builder.setCancelable( false );
        builder.setPositiveButton( "SI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
                try {
                    this.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        } );
        builder.setNegativeButton( "NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                fullScreen();
            }
        } );
        builder.show();
    }
    //Metodos varios
    public void startActivitySwitch(int index){
        // 0 to 3 open Option1 to Option4 and 5 opens Option6, each finishing this activity; 4 and
        // any other value do nothing.
        switch (index){
            case 0:
                startActivity(new Intent(this,ControlActivityOption1.class));
                finish();
                break;
            case 1:
                startActivity(new Intent(this,ControlActivityOption2.class));
                finish();
                break;
            case 2:
                startActivity(new Intent(this,ControlActivityOption3.class));
                finish();
                break;
            case 3:
                startActivity(new Intent(this,ControlActivityOption4.class));
                finish();
                break;
            case 5:
                startActivity(new Intent(this,ControlActivityOption6.class));
                finish();
                break;
        }
    }



    /**
     * Must run after the views are bound. It reads the timings (both default to 3000 ms), the
     * animation, colours, sizes, the payment-display flag and the label texts. Numbers are stored
     * as strings, and non-numeric text throws NumberFormatException.
     */
    public void setDefaultPreferences(){

        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        TIME_PAY = Integer.parseInt(prefs.getString("TIME_PAY", "3000"));
        changeImageTimeSlide(prefs.getString("TIME_IMAGE_SLIDE", "3000"));
        setAnimationValue(Integer.parseInt(prefs.getString("ANIMATION", "0")));
        setTextColor();
        setTextSize();
        setActivityBackgroundColor();
        if (getSharedPreferences("MyPreferences", MODE_PRIVATE).getString("MOSTRAR_PAGO", "-1").equals("0")) {
            mostrarPago=false;
        } else {
            mostrarPago=true;
        }
        actualizaTexto();
    }
    private void setAnimationValue(int index) {
        anim = index;
    }
    private void changeImageTimeSlide(String time){
        TIME_IMAGE_SLIDE = Integer.parseInt(time);
    }



    /**
     * Sets the title and the total label from preferences, falling back to "SU PEDIDO:" and
     * "TOTAL:".
     */
    public void actualizaTexto(){

        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        tvTitle.setText(prefs.getString("TEXTO_TITULO","SU PEDIDO:"));

        tvMainPay.setText(prefs.getString("TEXTO_PAGO","TOTAL:"));
    }

    /**
     * Rebuilds the gallery at a size based on the image view. When the view height differs from
     * the screen height, the screen height is used for both sides; for example, a 1080-pixel view
     * on a 1920-pixel screen becomes 1920 by 1920. A zero dimension, such as before layout, skips
     * resizing. Each drawable must be a BitmapDrawable, or the cast throws ClassCastException.
     */
    public void redimensionaImagenes(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        int ancho = 0, alto = 0,altoPantalla = displayMetrics.heightPixels;
        if (galleryDrawable!=null){
            // The copy is taken first so the images survive the clear and reset that follow.
            ArrayList<Drawable> temp= copyArray(Utilities.getGalleryDrawableBase());
            galleryDrawable.clear();
            Utilities.resetGalleryDrawable();
            ancho=findViewById(R.id.imageView).getWidth();
            alto=findViewById(R.id.imageView).getHeight();
            // Si la vista no ocupa toda la altura de pantalla se usa la altura de pantalla en ambas dimensiones
            if (altoPantalla != alto) {
                alto = altoPantalla;
                ancho = altoPantalla;
            }
            if (ancho!=0 && alto!=0){
                for (Drawable c: temp){
                    Bitmap mIcon =Utilities.resizeImage(((BitmapDrawable)c).getBitmap(),ancho,alto);
                    Utilities.loadImage(getResources(),mIcon,false);
                }
            }
            galleryDrawable = Utilities.getGalleryDrawable();
            redimension = true;
        }
    }
    /**
     * Shallow copy: a new list that holds the same Drawable objects.
     */
    private ArrayList<Drawable> copyArray(ArrayList<Drawable> drawables){
        ArrayList<Drawable> nuevo = new ArrayList<>();
        for (Drawable temp:drawables){
            nuevo.add(temp);
        }
        return nuevo;
    }

}
