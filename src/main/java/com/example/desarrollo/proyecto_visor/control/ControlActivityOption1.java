/*
 * Drives a customer-facing display that shows the current order as a list with a running total,
 * next to a timed image slideshow, and reacts to commands arriving as broadcasts. onCreate builds
 * an anonymous ReceptorServer. onResume registers it, makes sure the overlay permission exists
 * (which leads to setUI inflating the layout), loads or downloads the images and restarts the
 * slider, and onPause undoes the timer and the registration. Each received command adds, changes
 * or removes rows, keeping amountPay and the shown total in step, or opens the resume, payment or
 * image screens for a result. onActivityResult maps each screen's result codes back onto those
 * same row operations. State is shared with other screens through the "MyPreferences" preferences,
 * the static Utilities gallery lists and the static TIME_SLIDE, TIME_PAY and anim fields.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.desarrollo.proyecto_visor.DownloadImagesTask;
import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.ItemCustomAdapter;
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

public class ControlActivityOption1 extends AppCompatActivity
{
    /**
     * Name of the preferences file behind every read and write in this class, including the keys
     * "limpiar", "local", "MOSTRAR_PAGO", "DECIMAL", the URL keys and the color and text-size
     * keys.
     */
    private static final String MyPREFERENCES = "MyPreferences";
    private TextView tvMONEY;
    private TextView tvMainPay;
    private ItemCustomAdapter adapter;
    /**
     * Order lines in display order; it is handed to the adapter in initializeList, and every
     * change to it here is followed by notifyDataSetChanged so the list view redraws.
     */
    private ArrayList<Item> currentOrder;
    private ListView lvListOrder;
    /**
     * Running total: each inserted line adds its getPartialTotal, deletions and modifications
     * subtract the old value, and cleanViewData or delRowsAdapter reset it to 0.
     */
    public double amountPay;
    /**
     * Reassigned from Utilities.getGalleryDrawableBase after loads; imageURL sets it to null while
     * a download runs, and each slider tick skips its work while it is null.
     */
    public ArrayList<Drawable> galleryDrawable = new ArrayList<Drawable>();
    private ImageView sw;
    /**
     * Static so the choice survives new instances; 0 selects the fade pair, 1 the slide pair, any
     * other value leaves the slider without an animation setup.
     */
    public static int anim;
    /**
     * Index into Utilities.galleryUri of the next image to show; startSlider resets it to 0.
     */
    private int position;
    private boolean redimension;
    /**
     * Slideshow timer; onPause and onDestroy cancel and null it, and onResume, checkDownload and
     * the download callback cancel any existing one before calling startSlider.
     */
    private Timer timer = null;
    /**
     * Request code for the system overlay-settings screen, checked in both
     * onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 2010;
    /**
     * Slide period in milliseconds, read when startSlider schedules the timer; a value of 0 is
     * replaced by 2000 there.
     */
    public static int TIME_SLIDE;
    /**
     * Time passed as a string to ControlActivityPay under "TIME_PAY".
     */
    public static int TIME_PAY;
    /**
     * False only when the preference "MOSTRAR_PAGO" equals "0"; it decides whether payment
     * commands open the payment screens or go straight to ControlActivityOption2. It is re-read on
     * every slider tick.
     */
    private boolean mostrarPago = true;
    /**
     * Ensures stored or downloaded images are loaded once per activity instance; onDestroy clears
     * it.
     */
    private boolean loaded = false;
    /**
     * Built in onCreate, registered in onResume and unregistered in onPause, so commands are
     * handled only while the activity is resumed.
     */
    private ReceptorServer receptorServer;
    private final String TAG = "CONTROLACTIVITYOPTION1";

    /**
     * Hides the top and bottom system bars through Utilities; any exception is caught with nothing
     * done, so a failure leaves the bars as they were.
     */
    public void addOverlay()
    {
        try {
            Utilities.disableBar(this, "top");
            Utilities.disableBar(this, "bottom");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here stops TimerTask runs from posting work to a destroyed activity.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        Log.d(TAG,"Destruida");
        super.onDestroy();
        loaded = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * On Android M and later without overlay permission, opens the system settings page and waits
     * for onActivityResult; otherwise it calls setUI at once. Because onResume calls this on every
     * resume, the layout and adapter are rebuilt each time over the same currentOrder list.
     */
    public void requestPermission_ManageOverlay()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.canDrawOverlays(this))
            {
                // The "package:" URI opens the settings page for this app only.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
            }
            else
                setUI();
        }
        else
            setUI();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        // A grant for the overlay request code leads to onBackPressed; other request codes are
        // ignored.
        if (requestCode == REQUEST_OVERLAY_PERMISSION)
        {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // No layout is inflated here; setUI does that later, reached from onResume through
        // requestPermission_ManageOverlay.
        super.onCreate(savedInstanceState);
        redimension = false;
        currentOrder = new ArrayList<Item>();
        amountPay = 0;
        galleryDrawable = Utilities.getGalleryDrawableBase();
        // The receiver must exist before onResume registers it.
        initializeServer();
    }

    /**
     * Returns true below Android M. On M and later it returns the current WRITE_EXTERNAL_STORAGE
     * grant, and when it is missing it starts a permission request with request code 1 and returns
     * false.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d("CONTROLACTIVITYOPTION", "isStoragePermissionGranted: Tiene permiso pero es mentira");
                return true;
            } else {
                Log.d("CONTROLACTIVITYOPTION", "isStoragePermissionGranted: SUPUESTAMENTE LANZA PARA PEDIRLOS");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // "limpiar" defaults to true, so the first resume with no stored value empties
        // galleryDrawable and then stores false; commit writes synchronously, before the rest of
        // onResume runs.
        if (getSharedPreferences(MyPREFERENCES, MODE_PRIVATE).getBoolean("limpiar", true))
        {
            if (galleryDrawable != null)
            {
                galleryDrawable.clear();
                getSharedPreferences(MyPREFERENCES, MODE_PRIVATE).edit().putBoolean("limpiar", false).commit();
            }
        }
        Log.i(TAG, "Activa actualmente");
        fullScreen();
        // May call setUI, which creates tvMONEY, so refreshTotalAmount below has a view to write
        // to only after this step.
        requestPermission_ManageOverlay();
        Log.d(TAG, "CurrentSize :" + currentOrder.size());
        if (currentOrder.size() > 0)
            refreshTotalAmount();

        // Receives the "SEND" action at one below SYSTEM_HIGH_PRIORITY, ahead of lower-priority
        // receivers of ordered broadcasts. Only senders holding ReceptorServer.PERMISSION are
        // delivered, and the null handler runs onReceive on the main thread.
        IntentFilter filter = new IntentFilter("SEND");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY-1);
        registerReceiver(receptorServer, filter, ReceptorServer.PERMISSION, null);

        // With no saved images, checkDownload fetches them from the URL preferences; otherwise the
        // saved images are loaded once per instance and the local list is refreshed from the base
        // list.
        if (!Utilities.checkIfAreImages())
            checkDownload();
        else
        {
            if (!loaded)
            {
                Utilities.cargaImagenesGuardadas(getResources());
                loaded = true;
            }
            redimension = false;
            galleryDrawable = Utilities.getGalleryDrawableBase();
            Log.d(TAG,"onResume: numero imagenes: " + galleryDrawable.size());
            if (galleryDrawable == null)
                galleryDrawable = new ArrayList<Drawable>();
        }
            // Both branches restart the slider; an existing timer is cancelled first so two timers
            // never tick for the same activity.
            initializeImageSwitcher();
            if (timer != null)
            {
                timer.cancel();
                Log.d(TAG,"onResume: iniciado slider");
                startSlider();
            }
            else
                startSlider();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Nulling the timer lets onResume take the plain startSlider path.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        // Pairs with registerReceiver in onResume; commands sent while paused are not seen by this
        // activity.
        unregisterReceiver(receptorServer);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        Log.d(TAG,"RESTART ACTIVITY");
    }

    /**
     * Inflates the layout, resets the shown total and builds the image view and the list adapter.
     * It then wires the long-press exit and applies the stored preferences. setDefaultPreferences
     * must run after initializeList because setTextColor and setTextSize call the adapter.
     */
    private void setUI()
    {
        setContentView(R.layout.activity_opcion_1);
        fullScreen();
        tvMONEY = findViewById(R.id.tvAmount);
        tvMONEY.setText("0€");
        initializeImageSwitcher();
        initializeList();
        Button buttonClose = findViewById(R.id.buttonSalir);
        // A long press is required, so a plain tap on the exit button does nothing.
        buttonClose.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivityOption1.this);
                builder.setTitle("Salir");
                builder.setMessage("¿Quiere salir de la aplicación?");
                builder.setCancelable(false);
                // The positive button, labelled "Cancelar", only dismisses and reapplies the
                // full-screen flags; the negative one, "Confirmar", opens the second confirmation
                // in accept().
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
     * Stores "local" as true with a synchronous commit, so the value is on disk before
     * restartApplication exits the process.
     */
    private void useLocalHost() {
        this.getSharedPreferences(MyPREFERENCES, MODE_PRIVATE).edit().putBoolean("local",true).commit();
        Toast.makeText(getApplicationContext(), "La aplicación necesita reiniciarse", Toast.LENGTH_LONG).show();
        restartApplication();
    }

    /**
     * Same as useLocalHost with "local" stored as false.
     */
    private void useIpDisplay() {
        this.getSharedPreferences(MyPREFERENCES, MODE_PRIVATE).edit().putBoolean("local",false).commit();
        Toast.makeText(getApplicationContext(), "La aplicación necesita reiniciarse", Toast.LENGTH_SHORT).show();
        restartApplication();
    }

    /**
     * After 5000 ms, schedules MainActivity through AlarmManager at RTC time 0, which is already
     * past so the alarm fires immediately, then ends the process with System.exit.
     * FLAG_CANCEL_CURRENT replaces any pending intent with the same request code 123456.
     */
    private void restartApplication() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, 0, mPendingIntent);
                System.exit(0);
            }
        }, 5000);
    }

    /**
     * Called on every slider tick and after each dialog closes, so the flags are restored if
     * something brought the bars back.
     */
    public void fullScreen()
    {
        View decorView = getWindow().getDecorView();
        // Immersive sticky full screen with hidden navigation and status bars
        int uiOptions = 6054;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Needs setUI to have run, since adapter and tvMONEY are used without null checks;
     * delRowsAdapter is the null-safe variant.
     */
    public void cleanViewData()
    {
        currentOrder.clear();
        adapter.notifyDataSetChanged();
        amountPay = 0;
        tvMONEY.setText("0€");
    }

    /**
     * Integer.parseInt throws NumberFormatException on non-numeric text. The new period takes
     * effect only at the next startSlider, because the running timer keeps the rate it was
     * scheduled with.
     */
    private void changeTimeSlide(String time)
    {
        TIME_SLIDE = Integer.parseInt(time);
    }

    public void initializeImageSwitcher()
    {
        // Null while no layout is inflated, for example before setUI, and then no animation is
        // set.
        sw = findViewById(R.id.imageView);
        if (sw != null)
        {
            setAnimationSlider();
        }
    }

    private void setAnimationSlider()
    {
        switch (anim)
        {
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

    private void swPutFadeAnimation()
    {
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }

    private void swPutSlideAnimation()
    {
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
    }

    /**
     * Resets position and schedules a new Timer at a fixed rate, starting at once, with period
     * TIME_SLIDE. The timer thread cannot touch views, so each tick posts its work to the UI
     * thread. There it reapplies full screen, re-reads "MOSTRAR_PAGO", rebuilds the video
     * positions and loads the next URI into sw with Glide.
     */
    public void startSlider()
    {
        position = 0;
        timer = new Timer();
        // Timer.scheduleAtFixedRate throws IllegalArgumentException for a period of 0 or less, so
        // a missing value falls back to 2000 ms.
        if (TIME_SLIDE == 0)
            TIME_SLIDE = 2000;
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            fullScreen();
                            if (getSharedPreferences(MyPREFERENCES, MODE_PRIVATE).getString("MOSTRAR_PAGO", "-1").equals("0"))
                                mostrarPago = false;
                            else
                                mostrarPago = true;
                            if (galleryDrawable != null)
                            {
                                // The slideshow walks Utilities.galleryUri; galleryDrawable is
                                // only tested for null above.
                                if (Utilities.galleryUri.size() > position)
                                {
                                    // Rebuilds posVideo on every tick by probing the names "1",
                                    // "2", … and stopping at the first name checkIfImageExists
                                    // reports missing, passing each existing name to
                                    // comprobarVideo.
                                    Utilities.posVideo.clear();
                                    int i = 1;
                                    while(Utilities.checkIfImageExists(String.valueOf(i))) {
                                        Utilities.comprobarVideo(String.valueOf(i));
                                        i++;
                                    }
                                    if (!Utilities.posVideo.isEmpty()) {
                                        // Skip the position of the first video
                                        while (Utilities.posVideo.size() > 0 && Utilities.galleryUri.size() > 1) {
                                            // Entries of posVideo are compared with position+1, so
                                            // they are 1-based. Example: three URIs, first video
                                            // at 2, position 1: 1+1 equals 2 so position becomes
                                            // 2; then 3 does not equal 2, index 2 is loaded;
                                            // position++ gives 3, which wraps to 0 below. With a
                                            // single URI the loop body never runs and nothing is
                                            // loaded on that tick.
                                            if (position > Utilities.galleryUri.size()-1)
                                                position = 0;
                                            if (position+1 == Utilities.posVideo.get(0)) {
                                                position++;
                                            } else {
                                                Glide.with(ControlActivityOption1.this).load(Utilities.galleryUri.get(position)).into(sw);
                                                break;
                                            }
                                        }
                                    }else
                                        Glide.with(ControlActivityOption1.this).load(Utilities.galleryUri.get(position)).into(sw);
                                    // Advances past the shown image and wraps to 0 at the end of
                                    // the list.
                                    position++;

                                    if (position >= Utilities.galleryUri.size())
                                        position = 0;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Log.d(TAG,"run: Error: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 0, TIME_SLIDE);
    }

    /**
     * Shallow copy, so redimensionaImagenes can reset the Utilities base list while still
     * iterating the drawables taken from it.
     */
    private ArrayList<Drawable> copyArray(ArrayList<Drawable> array)
    {
        ArrayList<Drawable> finalArray = new ArrayList<Drawable>();
        for (Drawable arr : array)
        {
            finalArray.add(arr);
        }
        return finalArray;
    }

    /**
     * Takes a copy of the base drawables, empties the base list and the local list, resizes every
     * bitmap and adds it back through Utilities.loadImage, then adopts
     * Utilities.getGalleryDrawable. It runs only while the panelPhotos view exists, and
     * synchronized keeps two callers from interleaving these steps.
     */
    public synchronized void redimensionaImagenes()
    {
        if (findViewById(R.id.panelPhotos) != null)
        {
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;

            if (galleryDrawable != null)
            {
                ArrayList<Drawable> lista = copyArray(Utilities.getGalleryDrawableBase());
                Utilities.resetGalleryDrawableBase();
                galleryDrawable.clear();
                int testWidth = findViewById(R.id.panelPhotos).getWidth();
                int testHeight = findViewById(R.id.panelPhotos).getHeight();

                // Trace: screen height 1080 with panel 900×800 makes both values 1080, so
                // resizeImage gets (1080, 1080); a panel 900×1080 matches the screen, so
                // realHeight takes the width and resizeImage gets (900, 1080).
                if(realHeight != testHeight)
                    testHeight = realHeight;
                else
                    realHeight = testWidth;

                // The panel reports 0 before it has been measured; in that case no bitmap is
                // resized and the lists stay empty.
                if (realHeight != 0 && testHeight != 0)
                {
                    for (Drawable img : lista)
                    {
                        // Assumes every base drawable is a BitmapDrawable; any other type throws
                        // ClassCastException here.
                        Bitmap bitmap = ((BitmapDrawable) img).getBitmap();
                        bitmap = Utilities.resizeImage(bitmap, realHeight, testHeight);
                        Utilities.loadImage(getResources(),bitmap,false);
                        Log.d(TAG,"redimensionaImagenes: Tamaño de la lista drawble en utilidades:" + Utilities.getGalleryDrawable());
                    }
                }
                galleryDrawable = Utilities.getGalleryDrawable();
                Log.d(TAG,"redimensionaImagenes: Tamaño lista:" + galleryDrawable.size());
                redimension = true;
            }
        }
    }

    private void initializeList()
    {
        SharedPreferences prefs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        lvListOrder = findViewById(R.id.lvOrder);
        // The decimals preference is stored as text with default "2" and parsed into the int the
        // adapter receives.
        adapter = new ItemCustomAdapter(this, currentOrder, Integer.parseInt(prefs.getString("DECIMAL","2")));
        lvListOrder.setAdapter(adapter);
    }

    /**
     * Linear scan by line id; the single-item addRowAdapter uses it to ignore a line that is
     * already present.
     */
    private boolean itemExist(int idLine) {
        for (Item art : currentOrder) {
            if (idLine == art.getIDLine())
                return true;
        }
        return false;
    }

    /**
     * When the first element of an incoming list names a parent, subtracts all of that parent's
     * current extras from amountPay and removes them from the item and the adapter. The list then
     * replaces those extras instead of adding to them. Only the first element's parent is
     * considered, an empty parent id means no parent, and a non-numeric id makes Integer.valueOf
     * throw.
     */
    private void eliminaExtrasAsociados(ArrayList<Item> extras) {
        if (!(adapter.getCount() <= 0)) {
            if (extras.size() > 0 && !extras.get(0).getParentID().equalsIgnoreCase("")) {
                Item itemBase = adapter.obtainItem(Integer.valueOf(extras.get(0).getParentID()));
                if (itemBase != null && itemBase.hasExtras()) {
                    for (Item art : itemBase.getExtras())
                        amountPay -= art.getPartialTotal();
                    itemBase.removeExtras();
                    adapter.removeExtras(String.valueOf(itemBase.getIDLine()));
                    adapter.notifyDataSetChanged();
                    refreshTotalAmount();
                }
            }
        }
    }

    /**
     * Returns the index of the first line whose id matches; addRowAdapter(list) uses it to place
     * an extra right after its parent.
     */
    private int getParentPos(int idLine) {
        int pos = 0;

        for (int i = 0; i <= currentOrder.size(); i++) {
            if (currentOrder.get(i).getIDLine() == idLine) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Base lines are appended, and extras are inserted just after their parent. Example: parent at
     * index 2, extra A goes to 3, then extra B also goes to 3, so B ends up above A. Extras whose
     * parent the adapter cannot find are dropped; the contains check keeps them out of amountPay.
     * Unlike the single-item version, duplicate ids are not checked.
     */
    private void addRowAdapter(ArrayList<Item> items) {
        for (Item item : items) {
            if (item.hasParent()) {
                Item itemParent = adapter.obtainItem(Integer.valueOf(item.getParentID()));
                if (itemParent != null) {
                    itemParent.setExtra(item);
                    currentOrder.add(getParentPos(itemParent.getIDLine()) + 1, item);
                    Log.i(TAG, "Es un artículo asociado/extra");
                }
            } else {
                Log.i(TAG, "Es un artículo base");
                currentOrder.add(item);
            }
            if (currentOrder.contains(item))
                amountPay += item.getPartialTotal();
            adapter.notifyDataSetChanged();
            refreshTotalAmount();
            // Scrolling to size(), one past the last index, brings the newest line into view.
            lvListOrder.smoothScrollToPosition(currentOrder.size());
        }
    }

    /**
     * Ignores a line whose id already exists. An extra is linked to its parent but appended at the
     * end of the list rather than after the parent, and an extra with no known parent is neither
     * added nor counted.
     */
    private void addRowAdapter(final Item item)
    {
        if (!itemExist(item.getIDLine())) {
            if (item.hasParent())
            {
                Item itemParent = adapter.obtainItem(Integer.valueOf(item.getParentID()));
                if (itemParent != null)        {
                    itemParent.setExtra(item);
                    currentOrder.add(item);
                    Log.i(TAG, "Es un artículo asociado/extra");
                }
            } else {
                Log.i(TAG, "Es un artículo base");
                currentOrder.add(item);
            }
            if (currentOrder.contains(item))
                amountPay += item.getPartialTotal();
            adapter.notifyDataSetChanged();
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(currentOrder.size());
        }
        else
            Log.i("ControlAct1", "El item ya existe | id:" + item.getIDLine() + "|Nombre:" + item.getName());
    }

    /**
     * Expects comma-separated fields: [0] row index for the bounds check and scrolling, [1] to [3]
     * the three numbers passed to modifyItem, [4] discount text and [5] the line id used to find
     * the item. The old partial total is subtracted before modifyItem and the new one added after,
     * so amountPay changes by the difference.
     */
    private void modifyRow(String data)
    {
        String[] dataSplit = Utilities.getDataLine(data,",");
        int row = Integer.parseInt(dataSplit[0]);

        if (row >= 0 && row < currentOrder.size())
        {
            Item item = adapter.obtainItem(Integer.parseInt(dataSplit[5]));
            amountPay -= item.getPartialTotal();
            item.modifyItem(Double.parseDouble(dataSplit[1]), Double.parseDouble(dataSplit[2]), Double.parseDouble(dataSplit[3]));
            // The first character of the discount field is dropped before comparing. After that,
            // "0", "0.0" and "0.00" count as no discount, so the item's discount is left
            // unchanged.
            dataSplit[4] = dataSplit[4].substring(1);
            if (!item.isDtoApplied())
            {
                if (!dataSplit[4].equals("0") && ! dataSplit[4].equals("0.0") && !dataSplit[4].equals("0.00"))
                    item.modifyDto(dataSplit[4]);
            }
            else
            {
                if (!dataSplit[4].equals("0") && ! dataSplit[4].equals("0.0") && !dataSplit[4].equals("0.00"))
                    item.modifyDto(dataSplit[4]);
                else
                {
                    // When a discount was applied and the new one is zero, the description is cut
                    // back to the text before its first "-".
                    String partialStringDescription = item.getDescription();
                    item.setDescription(partialStringDescription.split("-")[0]);
                }
            }
            adapter.notifyDataSetChanged();
            amountPay += item.getPartialTotal();
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(row);
        }
    }

    /**
     * The row is a list view position. Extras are removed last to first from both the order and
     * the item, each subtracted from amountPay, before the line itself goes. A line that is itself
     * an extra is also detached from its parent's extras.
     */
    private void delRow(int row)
    {
        if (row >= 0 && row < currentOrder.size()) {
            Item item = (Item)lvListOrder.getItemAtPosition(row);

            if (item.hasExtras()) {
                do {
                    Item itemExtra = item.getExtraPos(item.numExtras() - 1);
                    currentOrder.remove(itemExtra);
                    amountPay -= itemExtra.getPartialTotal();
                    item.removeExtra(item.numExtras() - 1);
                } while (item.hasExtras());
            }
            currentOrder.remove(item);
            if (item.hasParent())
                adapter.obtainItem(Integer.valueOf(item.getParentID())).getExtras().remove(item);
            adapter.notifyDataSetChanged();
            amountPay -= item.getPartialTotal();
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(currentOrder.size());
            // Once the list is empty, cleanViewData sets the total to exactly 0, discarding any
            // rounding residue left by the subtractions.
            if (currentOrder.isEmpty())
                cleanViewData();
        }
    }

    /**
     * Null checks make this usable for commands that arrive before setUI has created the adapter
     * and views.
     */
    private void delRowsAdapter()
    {
        if (currentOrder != null)
            currentOrder.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (tvMONEY != null)
            tvMONEY.setText("0€");
        amountPay = 0;
    }

    /**
     * Rounds with BigDecimal HALF_UP to two places before formatting, for example 7.125 becomes
     * 7.13 and shows as "7.13€" after Utilities.formatCorrectDecimals. A total of exactly 0 shows
     * "0€" without formatting.
     */
    public void refreshTotalAmount()
    {
        if (amountPay != 0) {
            BigDecimal bD = new BigDecimal(amountPay);
            bD = bD.setScale(2, RoundingMode.HALF_UP);
            tvMONEY.setText(Utilities.formatCorrectDecimals(bD.doubleValue()).concat("€"));
        } else
            tvMONEY.setText("0€");
        muestraEstadoListaLog();
    }

    public void muestraEstadoListaLog() {
        for (Item item : currentOrder) {
            Log.i("Estado mesa", item.getIDLine() + " - " + item.getName());
        }
    }

    /**
     * Colors come from preferences with fixed defaults; Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    public void setActivityBackgroundColor()
    {
        SharedPreferences prefs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        findViewById(R.id.panelPhotos).setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_SWITCHER,"#ffffff")));
        findViewById(R.id.constTitle).setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_TITLE,"#2bba68")));
        findViewById(R.id.constList).setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_LIST,"#ffffff")));
        findViewById(R.id.constPay).setBackgroundColor(Color.parseColor(prefs.getString(MainActivity.COLOR_BACKGROUND_PAY,"#2bba68")));
        prefs.edit().commit();
    }

    /**
     * The title and the total label both use COLOR_TEXT_TITLE; the list color goes to the adapter,
     * so this needs initializeList to have run.
     */
    public void setTextColor()
    {
        SharedPreferences prefs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        ((TextView) findViewById(R.id.tvTitle)).setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        adapter.setColor(prefs.getString(MainActivity.COLOR_TEXT_LIST, "#000000"));
        adapter.notifyDataSetChanged();
        ((TextView) findViewById(R.id.tvMainPay)).setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        tvMONEY.setTextColor(Color.parseColor(prefs.getString(MainActivity.COLOR_TEXT_PAY, "#ffffff")));
        prefs.edit().commit();
    }

    /**
     * Sizes are stored as text and parsed as floats; the title and the total label share
     * TEXT_SIZE_TITLE.
     */
    public void setTextSize()
    {
        SharedPreferences prefs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        ((TextView) findViewById(R.id.tvTitle)).setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_TITLE, "60")));
        tvMONEY.setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_PAY, "60")));
        ((TextView) findViewById(R.id.tvMainPay)).setTextSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_TITLE, "60")));
        adapter.setSize(Float.parseFloat(prefs.getString(MainActivity.TEXT_SIZE_LIST, "30")));
        adapter.notifyDataSetChanged();
        prefs.edit().commit();
    }

    
    /**
     * Packs TOTAL, CHANGE and TIME_PAY as strings plus ACTIVITY 0. The order is cleared before
     * launching, and request code 1 routes the result to the requestCode == 1 branch of
     * onActivityResult.
     */
    public void startPaymentActivity(String change, String total)
    {
        Intent intent = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle b = new Bundle();
        b.putString("TOTAL", String.valueOf(total));
        b.putString("CHANGE", String.valueOf(change));
        b.putString("TIME_PAY", String.valueOf(TIME_PAY));
        intent.putExtras(b);
        intent.putExtra(MainActivity.ACTIVITY,0);
        cleanViewData();
        startActivityForResult(intent, 1);
    }

    public void startPaymentActivity(String change)
    {
        Intent intent = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle b = new Bundle();
        // amountPay is read into the bundle before cleanViewData resets it to 0; swapping these
        // steps would send "0.0". String.valueOf turns 12.5 into "12.5".
        b.putString("TOTAL", String.valueOf(amountPay));
        b.putString("CHANGE", String.valueOf(change));
        b.putString("TIME_PAY", String.valueOf(TIME_PAY));
        intent.putExtras(b);
        intent.putExtra(MainActivity.ACTIVITY,0);
        cleanViewData();
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 3 sends the result to the first branch of onActivityResult. The order is not
     * cleared here, so result codes 3 and 4 from that screen can still edit it.
     */
    public void startResumePaymentActivity(String total)
    {
        Log.d(TAG, "startResumePaymentActivity: Iniciando Vista resumen");
        Intent intent = new Intent(getBaseContext(), ControlActivityResume.class);
        Bundle b = new Bundle();
        b.putString("TOTAL", total);
        intent.putExtras(b);
        intent.putExtra(MainActivity.ACTIVITY,0);
        startActivityForResult(intent, 3);
    }
    
    /**
     * Routes results by request code: 3 for the resume screen, 1 for the payment screen, 2 for the
     * image screen, plus the overlay settings code. The "ADD" extra may hold a single Item or an
     * ArrayList of Items. The cast to Item is tried first, and the ClassCastException it throws
     * for a list is caught and retried as a list, which is where the suppressed unchecked cast
     * comes from.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The overlay path calls setUI only when the result code equals the request code.
        if (requestCode == REQUEST_OVERLAY_PERMISSION && resultCode == REQUEST_OVERLAY_PERMISSION)
            this.setUI();
        if (requestCode == 3) {
            if (resultCode == RESULT_OK)
            {
                Log.d(TAG, "Se ha cerrado para pagar");
                startPaymentActivity(data.getStringExtra("change"), data.getStringExtra("total"));
            }
            if (resultCode == 2)
            {
                Log.d(TAG, "onActivityResult: Se ha cerrado para cancelar el cobro");
                Log.d(TAG, "Lanza activity imagenes");
                // Before the image screen opens, the UDP server is paused and the order is
                // cleared.
                ServerUDP.setPaused();
                Intent intent = new Intent(getApplicationContext(), ControlActivityOption2.class);
                intent.putExtra("ACTIVITY",0);
                cleanViewData();
                startActivityForResult(intent, 2);
            }
            if (resultCode == 3)
            {
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    Item item = (Item) data.getSerializableExtra("ADD");
                    addRowAdapter(item);
                }
                catch (Exception ex)
                {
                    ArrayList<Item> itemList = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    addRowAdapter(itemList);
                }
            }
            if (resultCode == 4)
                delRow(Integer.parseInt((String) data.getSerializableExtra("CANCEL")));
        }
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                Log.d(TAG, "Lanza activity imagenes");
                ServerUDP.setPaused();
                Intent intent = new Intent(getApplicationContext(), ControlActivityOption2.class);
                intent.putExtra("ACTIVITY",0);
                cleanViewData();
                startActivityForResult(intent, 2);
            }
            if (resultCode == 2)
            {
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    Item item = (Item) data.getSerializableExtra("ADD");
                    // After a payment, added lines replace the previous order instead of joining
                    // it.
                    cleanViewData();
                    addRowAdapter(item);
                }
                catch (Exception ex)
                {
                    ArrayList<Item> itemList = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    cleanViewData();
                    addRowAdapter(itemList);
                }
            }
        }
        if (requestCode == 2)
        {
            if(resultCode == 2) {
                try {
                    Log.d(TAG,"Se ha cerrado imagenes por add");
                    Item item = (Item) data.getSerializableExtra("ADD");
                    addRowAdapter(item);
                }catch (Exception ex)
                {
                    ArrayList<Item> itemList = (ArrayList<Item>) data.getSerializableExtra("ADD");
                    addRowAdapter(itemList);
                }
            }
            if (resultCode == 3) {
                Log.d(TAG,"Se ha cerrado imagenes para cerrar la aplicación");
                finish();
                // finish alone would leave the process alive; System.exit ends it.
                System.exit(0);
            }
            if (resultCode == 4) {
                Log.d(TAG,"Se ha cerrado imagenes para cambiar de activity");
                // A missing "ACTIVITY" extra gives 0, which startActivitySwitch ignores.
                startActivitySwitch(data.getIntExtra("ACTIVITY", 0));
            }
            if (resultCode == 5)
            {
                Log.d(TAG,"Se ha cerrado imagenes para pagar");
                startPaymentActivity(data.getStringExtra("change"), data.getStringExtra("total"));
            }
        }
    }

    /**
     * Maps each command type of ReceptorServer to a method of this activity. The overrides are
     * reached through onReceive, which runs on the main thread as registered in onResume, so they
     * can touch views directly.
     */
    private void initializeServer(){
        receptorServer = new ReceptorServer(){

            @Override
            protected void add(Item item){
                Log.d(TAG,"Recibido en receptor añadir");
                addRowAdapter(item);
            }
            @Override
            protected void add(ArrayList<Item> itemList){
                Log.d(TAG,"add: recibido añadir");
                // Dropping the parent's existing extras first makes a resent list of extras
                // replace the old ones rather than double them.
                eliminaExtrasAsociados(itemList);
                addRowAdapter(itemList);
            }
            @Override
            protected void cancel(String line){
                Log.d(TAG,"Recibido en receptor eliminar artículo");
                delRow(Integer.parseInt(line));
            }
            @Override
            protected void modify(String data)            {
                Log.d(TAG, "Recibido en receptor modificar linea");
                modifyRow(data);
            }

            @Override
            protected void del(){
                Log.d(TAG,"Recibido en receptor eliminar todos los artículos");
                // Clears the order and then shows the image screen for a result with request code
                // 2.
                delRowsAdapter();
                Log.d(TAG, "redimensionaImagenes: tamaño comp" + Utilities.galleryDrawablePantallaCompleta.size());
                Log.d(TAG, "redimensionaImagenes: tamaño rdraw" + Utilities.galleryDrawable.size());
                Log.d(TAG, "redimensionaImagenes: tamaño base" + Utilities.galleryDrawableBase.size());
                Intent intentDel = new Intent(getApplicationContext(), ControlActivityOption2.class);
                intentDel.putExtra("ACTIVITY",0);
                startActivityForResult(intentDel, 2);
            }
            @Override
            protected void addAll(ArrayList<Item> itemList){
                // Replaces the whole order with the received list.
                cleanViewData();
                addRowAdapter(itemList);
            }
            @Override
            protected void deliverMoney(String change, String total){
                Log.d(TAG,"Recibido en receptor pagar");
                // When payment display is on, a non-empty total is passed through as given;
                // otherwise amountPay is used. When it is off, the order is cleared and the image
                // screen opens instead.
                if (mostrarPago) {
                    if (total != null && !total.isEmpty())
                        startPaymentActivity(change, total);
                    else
                        startPaymentActivity(change);
                }else
                {
                    delRowsAdapter();
                    Intent intentDel = new Intent(getApplicationContext(), ControlActivityOption2.class);
                    intentDel.putExtra("ACTIVITY",0);
                    startActivityForResult(intentDel, 2);
                }
            }

            @Override
            protected void pay(String total) {
                Log.d(TAG,"Recibido en receptor resumen pago: Valor " + total);
                // A null total is ignored.
                if (total != null) {
                    if (mostrarPago) {
                        Log.d(TAG,"pay: Inicia activity for result resumen");
                        startResumePaymentActivity(total);
                    }
                    else {
                        Log.d(TAG,"pay: Muestra Vista imagenes");
                        delRowsAdapter();
                        Intent intentDel = new Intent(getApplicationContext(), ControlActivityOption2.class);
                        intentDel.putExtra("ACTIVITY",0);
                        startActivityForResult(intentDel, 2);
                    }
                }
            }

            @Override
            protected void exit(){
                Log.d(TAG,"Recibido en receptor finalizar activity");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            @Override
            protected void colorBackground(){
                Log.d(TAG,"Recibido en receptor cambio color fondo");
                setActivityBackgroundColor();
            }

            @Override
            protected void colorText() {
                Log.d(TAG,"Recibido en receptor cambia color texto");
                setTextColor();
            }

            @Override
            protected void changeText() {
                Log.d(TAG,"Recibido en receptor cambia texto");
                actualizaTexto();
            }

            @Override
            protected void changeTime(String slideTime, String payTime){
                Log.d(TAG,"Recibido en receptor cambia tiempo pagar");
                // The slide time applies at the next startSlider. If payTime is not numeric,
                // parseInt throws after the slide time has already changed.
                changeTimeSlide(slideTime);
                TIME_PAY = Integer.parseInt(payTime);
            }

            @Override
            protected void changeActivity(String numActivity){
                Log.d(TAG,"Recibido en receptor cambiar activity");
                startActivitySwitch(Integer.parseInt(numActivity));
            }
            @Override
            protected void noCash(){
            }
            @Override
            protected void peso(String peso){
            }
            @Override
            protected void textSize(){
                Log.d(TAG,"Recibido en receptor cambio tamaño texto");
                setTextSize();
            }
            @Override
            protected void setAnimation(String animationValue)
            {
                Log.d(TAG,"Recibido en receptor selecciona animación");
                // Stores the new animation value, which is static and shared by every instance,
                // then reapplies it to sw.
                setAnimationValue(Integer.parseInt(animationValue));
                initializeImageSwitcher();
            }
            @Override
            protected void imageURL(String url)
            {
                Log.d(TAG, "Recibido en receptor descarga imagenes");
                // Setting the list to null makes slider ticks do nothing until processFinish
                // assigns the new base list and restarts the timer. execute is asynchronous, so
                // the log line after it runs before the download ends.
                galleryDrawable = null;
                new DownloadImagesTask(new DownloadImagesTask.AsyncResponse()
                {
                    @Override
                    public void processFinish(ArrayList<Uri> gallery)
                    {
                        galleryDrawable = Utilities.getGalleryDrawableBase();
                        Log.i(TAG,"processFinish: numero de imagenes:" + galleryDrawable.size());
                        if (timer != null)
                            timer.cancel();
                        startSlider();
                        Log.i(TAG, "imageURL: Slider abierto dentro de execute " + galleryDrawable.size());
                    }
                }, getApplicationContext(), getResources()).execute(url);

                Log.d(TAG, "imageURL: Slider abierto nuevamente fuera de execute");
            }
            @Override
            public void onReceive(Context context, Intent intent){
                super.onReceive(context, intent);
            }
        };
    }

    private void setAnimationValue(int animationValue) {
            anim = animationValue;
    }

    /**
     * Second confirmation; "SI" kills the process, "NO" dismisses and restores full screen.
     */
    public void accept() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivityOption1.this);
        builder.setTitle("Confirmación");
        builder.setMessage("¿Está seguro que quiere salir de la aplicación?");
        builder.setCancelable(false);
        builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.os.Process.killProcess(android.os.Process.myPid());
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
        AlertDialog dialog = builder.show();
    }

    /**
     * Reads the keys URL+"1", URL+"2" and onward, stopping at the first missing one. Each URL
     * containing ".jpg", ".png", ".gif" or ".mp4" starts its own DownloadImagesTask after
     * resetting Utilities.galleryUri. Example: keys 1 and 2 present and 3 missing start two tasks
     * and leave the loop when contador reaches 3.
     */
    private void imageTaskLoader(Bundle bundleUrl)
    {
        int contador = 1;
        String url;
        do {
            url = bundleUrl.getString(MainActivity.URL + String.valueOf(contador));
            if (url != null)
            {
                Log.d(TAG, "Dirección recibida en iteración " + contador + ": " + url);
                if (url.contains(".jpg") || url.contains(".png") || url.contains(".gif") || url.contains(".mp4"))
                {
                    Log.d(TAG, "Ejecutando AsyncTask");
                    Utilities.resetGalleryUri();
                    new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {
                        public void processFinish(ArrayList<Uri> galleryUri) {
                            // The callback may arrive after the layout is gone; the list is
                            // refreshed only while the image view exists.
                            if (findViewById(R.id.imageView) != null)
                            {
                                galleryDrawable = Utilities.getGalleryDrawableBase();
                                Log.i(TAG, "processFinish: numero de imagenes:" + galleryDrawable.size());
                            }
                        }
                    }, getApplicationContext(), getResources()).execute(url);
                }
                else
                    Log.d(TAG, "La dirección no tiene la extensión .jpg o .png");
            }
            contador++;
        } while (url != null);
    }

    /**
     * Values 1 to 5 open ControlActivityOption2 to ControlActivityOption6 and finish this
     * activity; any other value does nothing.
     */
    public void startActivitySwitch(int numActivity) {
        switch (numActivity) {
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
            case 5:
                startActivity(new Intent(this, ControlActivityOption6.class));
                finish();
                break;
            default:
                break;
        }
    }

    public void checkDownload() {
        // Runs once per instance while loaded is false. It copies consecutive URL preferences into
        // a bundle, so with URL1, URL2 and URL4 stored only the first two are copied. It then
        // empties the local list, starts the downloads and restarts the slider.
        if(!loaded) {
            Log.d(TAG, "Las imagenes no están cargadas");
            Bundle bundle = new Bundle();
            SharedPreferences pref = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
            int contador = 1;
            String url;
            do {
                url = pref.getString(MainActivity.URL + String.valueOf(contador), null);
                if (url != null) {
                    bundle.putString(MainActivity.URL + String.valueOf(contador), url);
                }
                contador++;
            } while (url != null);
            initializeImageSwitcher();
            if (galleryDrawable != null)
                galleryDrawable.clear();
            imageTaskLoader(bundle);
            loaded = true;
            if (timer == null)
                startSlider();
            else {
                timer.cancel();
                startSlider();
            }
        }else
            Log.d(TAG, "Las imagenes están descargadas");
    }

    /**
     * Defaults are "SU PEDIDO:" for the title and "TOTAL:" for the total label.
     */
    public void actualizaTexto()
    {
        SharedPreferences prefs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        ((TextView) findViewById(R.id.tvTitle)).setText(prefs.getString("TEXTO_TITULO","SU PEDIDO:"));
        ((TextView) findViewById(R.id.tvMainPay)).setText(prefs.getString("TEXTO_PAGO","TOTAL:"));
    }

    /**
     * Reads TIME_PAY (default "5000"), TIME_IMAGE_SLIDE (default "3000"), ANIMATION (default "0")
     * and MOSTRAR_PAGO, all stored as text, then applies colors, sizes and labels. Called from
     * setUI after the adapter exists, since setTextColor and setTextSize use it.
     */
    public void setDefaultPreferences() {
        SharedPreferences pref = this.getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        TIME_PAY = Integer.parseInt(pref.getString("TIME_PAY", "5000"));
        changeTimeSlide(pref.getString("TIME_IMAGE_SLIDE", "3000"));
        this.setAnimationValue(Integer.parseInt(pref.getString("ANIMATION", "0")));
        SharedPreferences prefs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        if (prefs.getString("MOSTRAR_PAGO","-1").equals("0"))
            mostrarPago = false;
        else
            mostrarPago = true;
        this.setTextColor();
        this.setTextSize();
        this.setActivityBackgroundColor();
        actualizaTexto();
    }
}
