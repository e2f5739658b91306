/*
 * Runs a full-screen slideshow: images rotate on a timer, or the videos marked in
 * Utilities.posVideo play in a loop, all drawn from lists held statically in Utilities. onCreate
 * builds a ReceptorServer receiver and may send the user to the overlay-permission screen; setUI
 * then sets the layout and reads saved preferences. onResume registers the receiver, loads or
 * downloads media, starts the slider and calls ServerUDP.setReady; onPause cancels the timer and
 * unregisters the receiver. Incoming commands either end this screen with a result code for its
 * caller or, when it was opened with ACTIVITY 1, start the next screen directly.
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
import android.media.MediaPlayer;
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
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.example.desarrollo.proyecto_visor.DownloadImagesTask;
import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.ServerUDP;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ControlActivityOption2 extends AppCompatActivity {

    private ArrayList<Drawable> galleryDrawable;
    private ReceptorServer receptorServer;
    /**
     * Timer period in milliseconds, static so every instance shares it. It is set from the
     * "TIME_IMAGE_SLIDE" preference (default "3000") or from a server changeTime command.
     */
    public static int TIME_SLIDE;
    /**
     * Read from the "TIME_PAY" preference (default "5000") and passed as text to the payment
     * screen.
     */
    public static int TIME_PAY;
    /**
     * Comes from the intent extra "ACTIVITY" and defaults to 1. When it is 1, server commands
     * start other screens here instead of finishing with a result code.
     */
    private int lastActivity;
    /**
     * 0 selects the fade animation and 1 the slide animation; any other value selects neither.
     */
    public static int anim;
    /**
     * False only when the "MOSTRAR_PAGO" preference is exactly "0"; it gates both payment flows.
     */
    private boolean mostrarPago = true;

    /**
     * Request code for the overlay settings screen; onActivityResult matches on it to call setUI.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 2010;

    private ImageView sw;
    private VideoView vw;
    private boolean redimension;
    private Timer timer;
    /**
     * Index into Utilities.galleryUri of the next image to show. startSlider resets it to 0, so
     * every restart begins at the first image.
     */
    private int position;
    /**
     * Set once checkDownload has queued the downloads, so later resumes skip building the URL list
     * again.
     */
    private boolean loaded = false;
    private final String TAG = "CONTROLACTIVITYOPTION2";
    /**
     * Shared by both slider modes. In image mode it counts file names 1, 2, 3 and so on; in video
     * mode it is the index into the video list.
     */
    Integer contador = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redimension=false;
        // The receiver is built first so onResume can always register it, even while the
        // permission screen is still open.
        initializeServer();
        requestPermission_ManageOverlay();
    }

    /**
     * On API 23 and later without overlay permission, this opens the system settings screen and
     * leaves setUI to onActivityResult. Otherwise setUI runs at once.
     */
    public void requestPermission_ManageOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
            }else{
                setUI();
            }
        } else {
            setUI();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_OVERLAY_PERMISSION:
                if (grantResults.length == 1) {
                    int result = grantResults[0];
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "PAUSADA");

        // The timer is nulled as well as cancelled, because onResume only starts a new slider when
        // timer is null.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // This pairs with the registerReceiver in onResume; the receiver is registered only while
        // the screen is in the foreground.
        unregisterReceiver(receptorServer);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // "limpiar" defaults to true, so the local list is cleared once. False is stored only when
        // there was a list to clear.
        if(getSharedPreferences("MyPreferences", MODE_PRIVATE).getBoolean("limpiar", true)){
            if (galleryDrawable != null) {
                galleryDrawable.clear();
                getSharedPreferences("MyPreferences", MODE_PRIVATE).edit().putBoolean("limpiar", false).commit();
            }
        }

        Log.d(TAG, "redimensionaImagenes: tamaño on resume comp" + Utilities.galleryDrawablePantallaCompleta.size());
        Log.d(TAG, "redimensionaImagenes: tamaño on resume draw" + Utilities.galleryDrawable.size());
        Log.d(TAG, "redimensionaImagenes: tamaño on resume base" + Utilities.galleryDrawableBase.size());

        Log.i(TAG, "Activa actualmente");
        fullScreen();

        // Listens for the "SEND" action at priority 999 and accepts only senders that hold
        // ReceptorServer.PERMISSION.
        IntentFilter intentFilter = new IntentFilter("SEND");
        intentFilter.setPriority(999);
        registerReceiver(receptorServer, intentFilter, ReceptorServer.PERMISSION, null);

        // If media already exists on storage or in the base list, saved images are loaded once
        // when the base list is still empty. Otherwise downloads start from the stored URLs and
        // galleryDrawable is pointed at the Utilities base list.
        if (Utilities.checkIfAreImages() || Utilities.galleryDrawableBase.size() >= 1) {
            if (!loaded && Utilities.getGalleryDrawableBase().size() < 1) {
                Utilities.cargaImagenesGuardadas(getResources());
                Log.d(TAG, "onResume: Cargadas imagenes");
            }
            if (galleryDrawable == null) {
                galleryDrawable = new ArrayList<>();
            }
        } else {
            checkDownload();
            galleryDrawable = Utilities.getGalleryDrawableBase();
        }


        // This check prevents a second Timer when one survived, since only onPause and onDestroy
        // null it.
        if (timer == null) {
            startSlider();
        }
        initializeImageSwitcher();


        Log.d(TAG,"Notifica");

        // Called last, after the receiver is registered and the slider has started.
        ServerUDP.setReady();

        Log.d("SERVER", "final on resume");
    }


    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Log.d(TAG, "Destruida");
        super.onDestroy();
        loaded = false;
    }

    /**
     * Sets the layout and then binds sw and vw; startSlider returns early until sw is bound.
     * Reading preferences here happens before any timer exists, so changeTimeSlide only stores the
     * period.
     */
    private void setUI() {
        setContentView(R.layout.activity_opcion_2);
        setDefaultPreferences();
        lastActivity = getIntent().getIntExtra("ACTIVITY", 1);

        initializeImageSwitcher();

        // Exiting takes a long press and two confirmations: "Confirmar" here opens accept(), while
        // the button labelled "Cancelar" dismisses and restores full screen.
        final Button b = findViewById(R.id.buttonSalir);
        b.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivityOption2.this);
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
    }

    /**
     * Asks Utilities to disable the top bar and the bottom bar.
     */
    public void addOverlay() {
        Utilities.disableBar(getApplicationContext(), "top");
        Utilities.disableBar(getApplicationContext(), "bottom");
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. It is reapplied after each
     * dialog and on every slide tick because the bars can come back.
     */
    private void fullScreen() {
        View decorView = getWindow().getDecorView();
        // 0x80 and 0x20 are extra visibility bits without public constants
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | 0x80
                | 0x20;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Integer.parseInt throws NumberFormatException on text that is not a number. A running timer
     * is replaced so the new period takes effect, and the slider starts again from position 0.
     */
    private void changeTimeSlide(String time) {
        TIME_SLIDE = Integer.parseInt(time);
        if (timer != null) {
            timer.cancel();
            startSlider();
        }
    }


    /**
     * The mode is chosen by Utilities.posVideo. If it is empty, images rotate on the timer.
     * Otherwise the listed videos play back to back, and the Timer that was created has nothing
     * scheduled.
     */
    public void startSlider() {
        if (sw == null) return;
        position = 0;
        final ArrayList<Uri> videos = new ArrayList<>();
        timer = new Timer();

        // 0 becomes 2000 ms. Timer.scheduleAtFixedRate throws IllegalArgumentException for a
        // period that is not positive, so a negative value would fail.
        if (ControlActivityOption2.TIME_SLIDE == 0)
            ControlActivityOption2.TIME_SLIDE = 2000;

        if (Utilities.posVideo.isEmpty()) {
            sw.setVisibility(View.VISIBLE);
            vw.setVisibility(View.INVISIBLE);

            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The tick runs on the Timer thread, so the view and Glide work is posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fullScreen();
                            try {
                                Thread.sleep(700);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Rescans files named "1", "2" and so on until one is missing, letting
                            // comprobarVideo refill posVideo. If a video turns up, the slider
                            // restarts in video mode.
                            Utilities.posVideo.clear();
                            contador =1;
                            while (Utilities.checkIfImageExists(contador.toString())) {
                                Utilities.comprobarVideo(contador.toString());
                                contador++;
                            }

                            if(!Utilities.posVideo.isEmpty()){
                                timer.cancel();
                                startSlider();
                            }

                            if (!redimension) {
                                Log.d(TAG, "run: redimension "+galleryDrawable.size());
                                redimension = true;
                            }
                            SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                            // The preference is re-read on every tick, so a change to
                            // "MOSTRAR_PAGO" applies without restarting the screen.
                            String pagar = sharedPreferences.getString("MOSTRAR_PAGO", "-1");
                            if (pagar.equals("0")) mostrarPago = false;
                            else mostrarPago = true;
                            // Nothing is shown when position is past the end of galleryUri, for
                            // example when the list is empty.
                            if (ControlActivityOption2.this.galleryDrawable != null && Utilities.galleryUri.size() > position) {
                                Utilities.posVideo.clear();

                                Integer contador = 1;
                                while(Utilities.checkIfImageExists(contador.toString())){
                                    Utilities.comprobarVideo(contador.toString());
                                    contador++;
                                }

                                // skip the slot of a video
                                for (int i = 0; i < Utilities.posVideo.size(); i++) {
                                    // Only the first matching entry is skipped, with wraparound.
                                    // With 3 URIs, position 2 and posVideo holding 2, position
                                    // becomes 3, which equals the size, so it wraps to 0 and URI 0
                                    // is loaded.
                                    if (position == Utilities.posVideo.get(i)) {
                                        position++;
                                        if (position == Utilities.galleryUri.size()) {
                                            position = 0;
                                        }
                                        break;
                                    }
                                }
                                // Glide loads into sw asynchronously. position then advances with
                                // wraparound: with 3 URIs, 2 goes to 3 and then to 0.
                                Glide.with(ControlActivityOption2.this).load(Utilities.galleryUri.get(position)).into(sw);
                                position++;
                                if (position == Utilities.galleryUri.size()) {
                                    position = 0;
                                }
                            }
                        }
                    });
                }
            }, 0, TIME_SLIDE);
        }
        else{
            // contador now indexes the videos list, starting at the first video.
            contador = 0;
            sw.setVisibility(View.INVISIBLE);
            vw.setVisibility(View.VISIBLE);

            // posVideo entries are 1-based here: entry n selects galleryUri index n-1. With
            // posVideo [2, 4] and 5 URIs, videos becomes [URI 1, URI 3]. An entry beyond the list
            // adds nothing.
            for (int i = 0; i < Utilities.posVideo.size(); i++) {
                    for(int j = 0; j < Utilities.galleryUri.size(); j++){
                        if(j+1 == Utilities.posVideo.get(i)){
                            videos.add(Utilities.galleryUri.get(j));
                            break;
                        }

                }
            }

            position++;
            if (position >= Utilities.galleryUri.size()-1) {
                position = 0;
            }

            // If no entry matched a URI, posVideo is cleared and the restart falls back to image
            // mode.
            if(videos.size()==0){
                Utilities.posVideo.clear();
                timer.cancel();
                startSlider();
            }else {

                // Plays the first video. The completion listener then plays the next one and
                // wraps: with 2 videos the order is 0, 1, 0, and so on.
                vw.setVideoURI(videos.get(contador));
                contador++;
                vw.start();

                vw.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (contador >= videos.size()) contador = 0;
                        vw.setVideoURI(videos.get(contador));
                        vw.start();
                        contador++;
                    }
                });

                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                vw.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Rebinds both views from the current layout. Before setContentView they are null, which makes
     * startSlider return at its first check.
     */
    public void initializeImageSwitcher() {
        sw = findViewById(R.id.imageView);
        vw = findViewById(R.id.videoView2);
        setAnimationSlider();

    }


    /**
     * Maps anim to the fade or slide animation pair.
     */
    private void setAnimationSlider() {
        switch (anim) {
            case 0:
                swPutFadeAnimation();
                break;
            case 1:
                swPutSlideAnimation();
                break;
        }
    }

    private void swPutFadeAnimation() {
        AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }

    private void swPutSlideAnimation() {
        AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
    }

    /**
     * Makes a shallow copy. galleryDrawable can be the same list object as the Utilities base
     * list, so the copy keeps the images to resize safe when galleryDrawable is cleared.
     */
    private ArrayList<Drawable> copyArray(ArrayList<Drawable> original) {
        ArrayList<Drawable> all = new ArrayList<>();
        for (Drawable drawable : original) {
            all.add(drawable);
        }
        return all;
    }

    /**
     * Scales every base image to the real display size, which includes the system bar area, and
     * rebuilds the full-screen list through Utilities.loadImagePantallaCompleta. galleryDrawable
     * is then pointed at that list.
     */
    public synchronized void redimensionaImagenes() {
        Log.d(TAG, "redimensionaImagenes: tamaño antes de copiar" + "comp" + Utilities.galleryDrawablePantallaCompleta.size());
        Log.d(TAG, "redimensionaImagenes: tamaño antes de copiar" + "draw" + Utilities.galleryDrawable.size());
        Log.d(TAG, "redimensionaImagenes: tamaño antes de copiar" + "base" + Utilities.galleryDrawableBase.size());

        ArrayList<Drawable> galleryDrawableBase = copyArray(Utilities.getGalleryDrawableBase());
        galleryDrawable.clear();
        Utilities.galleryDrawablePantallaCompleta.clear();
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(displayMetrics);
        int altura = displayMetrics.heightPixels;
        int ancho = displayMetrics.widthPixels;
        Log.d(TAG, "redimensionaImagenes: Tamaño pantalla " + ancho + "-" + altura);
        // If either dimension reads 0, the full-screen list stays empty after the clear above.
        if (ancho != 0 && altura != 0) {
            for (Drawable dWimage : galleryDrawableBase) {

                // Any Drawable that is not a BitmapDrawable makes this cast throw
                // ClassCastException.
                Bitmap image = ((BitmapDrawable) dWimage).getBitmap();
                Log.d(TAG, image.toString());
                image = Utilities.resizeImageAct2(image, ancho, altura);
                Log.d(TAG, "redimensionaImagenes: Tamaño despues de la redimension" + image.getWidth() + "-" + image.getHeight());
                Utilities.loadImagePantallaCompleta(getResources(), image);
            }
        }

        galleryDrawable = Utilities.getGalleryDrawablePantallaCompleta();
        Log.d(TAG, "redimensionaImagenes: tamaño despues de redimensionar" + galleryDrawable.size());
        redimension = true;
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string; the default is
     * white. The color goes on both the root layout and the image view, so areas the image leaves
     * empty match the background.
     */
    public void setActivityBackgroundColor() {
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        ConstraintLayout c = findViewById(R.id.constraintGeneral);
        c.setBackgroundColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#ffffff")));
        findViewById(R.id.imageView).setBackgroundColor(Color.parseColor(sharedPreferences.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#ffffff")));

    }

    /**
     * Reads keys MainActivity.URL + 1, + 2 and so on until the first missing key. Only URLs
     * containing .jpg, .png, .gif or .mp4 start a DownloadImagesTask, one task per URL.
     */
    private void imageTaskLoader(Bundle b) {
        String url;
        int cont = 1;

        do {
            url = b.getString(MainActivity.URL + cont);
            cont++;
            if (url != null) {
                if (url.contains(".jpg") || url.contains(".png") || url.contains(".gif") || url.contains(".mp4")) {
                    Utilities.resetGalleryUri();
                    new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {
                        @Override
                        public void processFinish(ArrayList<Uri> galleryUri) {
                            // The callback updates galleryDrawable only while the image view can
                            // still be found.
                            if (findViewById(R.id.imageView) != null) {
                                galleryDrawable = Utilities.getGalleryDrawableBase();
                                Log.d(TAG, "processFinish: redimension");
                            }
                        }
                    }, getApplicationContext(), getResources()).execute(url);
                }
            }
        } while (url != null);
    }


    /**
     * Second confirmation before exit: "SI" finishes with result code 3, and "NO" restores full
     * screen.
     */
    public void accept() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmación");
        builder.setMessage("¿Está seguro que quiere salir de la aplicación?");
        builder.setCancelable(false);

        builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finalizeLayoutExit();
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


    public void initializeServer() {

        // Handles each server command. With lastActivity other than 1, results go back to the
        // caller: 2 for add with "ADD", 3 for exit, 4 for a screen change with "ACTIVITY", 5 for
        // pay with "change" and "total", and 6 for peso.
        receptorServer = new ReceptorServer() {
            @Override
            protected void add(ArrayList<Item> items) {
                Log.d(TAG, "Recibido en receptor añadir");
                // When the screen was opened with ACTIVITY 1, item commands are ignored here.
                if (lastActivity != 1) {
                    Log.d(TAG, "add: La última activity no es la Pantalla imagenes");
                    finalizeLayout(items);
                }
            }

            @Override
            protected void add(Item item) {
                Log.d(TAG, "Recibido en receptor add");
                if (lastActivity != 1) finalizeLayout(item);
            }

            @Override
            protected void addAll(ArrayList<Item> items) {
                Log.d(TAG, "Recibido en receptor add");
                if (lastActivity != 1) {
                    finalizeLayout(items);
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
            }

            @Override
            protected void changeTime(String slideTime, String payTime) {
                // Only the slide time is applied here; it restarts a running slider.
                changeTimeSlide(slideTime);

            }

            @Override
            protected void setAnimation(String animation) {
                Log.d(TAG, "Recibido en receptor seleccionar animación");
                // Integer.parseInt throws on text that is not a number. The slider restarts from
                // position 0 with the new animation value.
                setAnimationValue(Integer.parseInt(animation));
                initializeImageSwitcher();
                if (timer != null) {
                    timer.cancel();
                }
                startSlider();

            }

            @Override
            protected void changeActivity(String activity) {
                Log.d(TAG, "Recibido en receptor cambiar activity");
                if (lastActivity != 1) finalizeLayoutActivity(Integer.parseInt(activity));
                else {
                    startActivitySwitch(Integer.parseInt(activity));
                }
            }

            @Override
            protected void changeText() {
            }

            @Override
            protected void colorText() {
            }

            @Override
            protected void colorBackground() {
                setActivityBackgroundColor();
            }

            @Override
            protected void textSize() {
            }

            @Override
            protected void exit() {
                Log.d(TAG, "Recibido en receptor finalizar activity");
                // With ACTIVITY 1 there is no caller to return to, so the whole process is killed.
                if (lastActivity != 1) {
                    finalizeLayoutExit();
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

            @Override
            protected void peso(String peso) {
                // Any value not containing "0.00" ends the screen with result 6. For example,
                // "1.25" finishes the screen, while "0.00" and "10.00" both contain "0.00" and
                // leave it open.
                if (!peso.contains("0.00"))finalizeLayoutPeso();
            }

            @Override
            protected void imageURL(String url) {
                Log.d(TAG, "Recibido en receptor descarga imagenes");
                // The slider restarts at once with the current lists and restarts again when the
                // download callback fires.
                Utilities.resetGalleryUri();
                new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {
                    @Override
                    public void processFinish(ArrayList<Uri> galleryUri) {
                        // galleryDrawable is refreshed only if R.id.panelPhotos is found in the
                        // current layout.
                        if (findViewById(R.id.panelPhotos) != null) {
                            galleryDrawable = Utilities.getGalleryDrawableBase();
                        }
                        if (timer != null) {
                            timer.cancel();
                        }
                        startSlider();
                    }
                }, getApplicationContext(), getResources()).execute(url);
                if (timer != null) {
                    timer.cancel();
                }
                startSlider();
            }

            @Override
            protected void del() {
                Log.d(TAG, "del: Recibido en receptor");
            }

            @Override
            protected void cancel(String position) {

            }


            @Override
            protected void modify(String data) {
            }

            @Override
            protected void deliverMoney(String change, String total) {
                Log.d(TAG, "Recibido en receptor deliveryMoney");
                if (lastActivity != 1) {
                    // Nothing happens when payment display is off or total is null.
                    if (mostrarPago && total != null) finalizeLayoutPay(change, total);
                } else {
                    if (mostrarPago && total != null) startPaymentActivity(change, total);
                }
            }

            @Override
            protected void noCash() {
            }

            @Override
            protected void pay(String total) {
                Log.d(TAG, "Recibido en receptor pay");
                // Opens the summary screen with request code 3. onActivityResult turns a RESULT_OK
                // from it into the payment screen.
                if (mostrarPago) startResumePaymentActivity(total);
            }
        };


    }

    /**
     * Result code 4 tells the caller to switch to the screen number in "ACTIVITY".
     */
    private void finalizeLayoutActivity(int activity) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ACTIVITY", activity);
        setResult(4, returnIntent);
        finish();
    }

    private void setAnimationValue(int animation) {
        anim = animation;

    }

    public void finalizeLayoutPay(String change, String total) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("change", change);
        returnIntent.putExtra("total", total);
        setResult(5, returnIntent);
        finish();
    }

    public void finalizeLayout(ArrayList<Item> item) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ADD", item);
        setResult(2, returnIntent);
        finish();
    }

    public void finalizeLayout(Item item) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ADD", item);
        setResult(2, returnIntent);
        finish();
    }

    public void finalizeLayoutPeso() {
        Intent returnIntent = new Intent();
        setResult(6, returnIntent);
        finish();
    }

    public void finalizeLayoutExit() {
        Intent returnIntent = new Intent();
        setResult(3, returnIntent);
        finish();
    }

    /**
     * Maps 0 to Option1 and 2 to 5 to Option3 through Option6, finishing this screen each time.
     * The value 1 and unknown values do nothing.
     */
    public void startActivitySwitch(int activity) {
        switch (activity) {
            case 0:
                startActivity(new Intent(this, ControlActivityOption1.class));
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
        }
    }

    /**
     * Sends every value as text, so a null change arrives as "null". The ACTIVITY extra is 0, and
     * the request code is 1.
     */
    public void startPaymentActivity(String change, String total) {
        Intent pay = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle extra = new Bundle();
        extra.putString("TOTAL", String.valueOf(total));
        extra.putString("CHANGE", String.valueOf(change));
        extra.putString("TIME_PAY", String.valueOf(ControlActivityOption2.TIME_PAY));
        pay.putExtras(extra);
        pay.putExtra(MainActivity.ACTIVITY, 0);
        startActivityForResult(pay, 1);
    }

    private void startResumePaymentActivity(String total) {
        Intent resPay = new Intent(getBaseContext(), ControlActivityResume.class);

        Bundle extra = new Bundle();
        extra.putString("TOTAL", total);
        resPay.putExtras(extra);
        resPay.putExtra(MainActivity.ACTIVITY, 0);
        startActivityForResult(resPay, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // setUI runs whatever the user chose on the overlay settings screen.
        if (requestCode == REQUEST_OVERLAY_PERMISSION) setUI();
        // After the summary screen closes with RESULT_OK, the payment screen opens with the change
        // and total it returned.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            Log.d(TAG, "Se ha cerrado para pagar");
            startPaymentActivity(data.getStringExtra("change"), data.getStringExtra("total"));
        }

    }

    /**
     * Loads the saved settings: slide time (default 3000), animation (default "0"), background
     * color, "MOSTRAR_PAGO" and pay time (default 5000). Non-numeric saved numbers make
     * Integer.parseInt throw.
     */
    public void setDefaultPreferences() {
        String url = null;
        int cont = 1;

        Bundle b = new Bundle();
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        changeTimeSlide(sharedPreferences.getString("TIME_IMAGE_SLIDE", "3000"));

        // Walks URL keys 1, 2, 3 and so on until the first one missing from the preferences.
        do {
            url = sharedPreferences.getString(MainActivity.URL + cont, null);
            if (url != null) {
                b.putString(MainActivity.URL + cont, url);
            }
            cont++;
        } while (url != null);

        setAnimationValue(Integer.parseInt(sharedPreferences.getString("ANIMATION", "0")));

        setActivityBackgroundColor();

        String pagar = sharedPreferences.getString("MOSTRAR_PAGO", "-1");
        if (pagar.equals("0")) mostrarPago = false;
        else mostrarPago = true;

        TIME_PAY = Integer.parseInt(sharedPreferences.getString("TIME_PAY", "5000"));

    }

    /**
     * The first call gathers the stored URLs, queues their downloads and sets loaded. Both
     * branches bind the views and start the slider only when no timer exists.
     */
    public void checkDownload() {
        if (!loaded) {
            String url = null;
            int cont = 1;
            Bundle b = new Bundle();
            SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
            do {
                url = sharedPreferences.getString(MainActivity.URL + cont, null);
                if (url != null) {
                    b.putString(MainActivity.URL + cont, url);

                }
                cont++;
            } while (url != null);
            initializeImageSwitcher();
            Log.d(TAG, "checkDownload: inicio imagetask");
            imageTaskLoader(b);
            loaded = true;
            if (timer == null) {
                initializeImageSwitcher();
                startSlider();
            }
        } else {
            Log.d(TAG, "Las imagenes están descargadas");
            if (timer == null) {
                initializeImageSwitcher();
                startSlider();
            }
        }

    }
}
