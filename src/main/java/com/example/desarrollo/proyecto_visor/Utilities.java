package com.example.desarrollo.proyecto_visor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilidades comunes: formatos de números, lectura de las órdenes JSON de ServerTCP y las imágenes del
 * slide, que se guardan en ImagenesPIC como N.jpg, N.png, N.gif o N.mp4.
 */
public class Utilities {

    private static final String[] EXTENSIONS = {".jpg", ".png", ".gif", ".mp4"};

    public static ArrayList<Drawable> galleryDrawable = new ArrayList<>();
    public static ArrayList<Drawable> galleryDrawableBase = new ArrayList<>();
    public static ArrayList<Drawable> galleryDrawablePantallaCompleta = new ArrayList<>();
    public static ArrayList<Uri> galleryUri = new ArrayList<>();
    public static ArrayList<Integer> posVideo = new ArrayList<>();
    public static ArrayList<String> urlGuardadas = new ArrayList<>();
    public static int contador = 0;

    /* ******************************* NÚMEROS ******************************* */

    public static int countDecimals(double number) {
        return Math.max(0, BigDecimal.valueOf(number).stripTrailingZeros().scale());
    }

    public static int parseDoubleInt(double number) {
        return (int) number;
    }

    public static boolean tieneParteDecimal(double number) {
        return number % 1 != 0;
    }

    public static String format2Decimales(double number) {
        return String.format(Locale.US, "%.2f", number).replace('.', ',');
    }

    public static String format3Decimal(double number) {
        return String.format(Locale.US, "%.3f", number).replace('.', ',');
    }

    /**
     * Sin decimales si el número es entero, con dos decimales si no.
     */
    public static String formatCorrectDecimals(double number) {
        if (tieneParteDecimal(number))
            return format2Decimales(number);
        return String.valueOf((long) number);
    }

    /**
     * Añade los puntos de los miles a la parte entera, p. ej. "1234,50" da "1.234,50".
     */
    public static String formateaMiles(String number) {
        int comma = number.indexOf(',');
        String whole = comma < 0 ? number : number.substring(0, comma);
        StringBuilder result = new StringBuilder(whole);
        int first = whole.startsWith("-") ? 1 : 0;
        for (int i = whole.length() - 3; i > first; i -= 3)
            result.insert(i, '.');
        return result.append(comma < 0 ? "" : number.substring(comma)).toString();
    }

    public static String[] getDataLine(String data, String separator) {
        return data.split(separator, -1);
    }

    /**
     * Crea un Item de una línea: id, nombre, precio, descripción, unidades, dto, total, id del padre.
     */
    public static Item createItemFromData(String[] data) {
        return new Item(Integer.parseInt(data[0]), data[1], Double.parseDouble(data[2]), data[3],
                Double.parseDouble(data[4]), Double.parseDouble(data[5]), Double.parseDouble(data[6]), data[7]);
    }

    /* ******************************* ÓRDENES JSON ******************************* */

    /**
     * Cuatro colores (SWITCHER, TITLE, LIST, PAY) o, sin SWITCHER, tres (TITLE, ITEM, PAY).
     */
    public static String[] useJSONColorBackground(JSONObject object) throws JSONException {
        if (object.has(ServerTCP.SWITCHER))
            return readKeys(object, ServerTCP.SWITCHER, ServerTCP.TITLE, ServerTCP.LIST, ServerTCP.PAY);
        return readKeys(object, ServerTCP.TITLE, ServerTCP.ITEM, ServerTCP.PAY);
    }

    public static String[] useJSONColorText(JSONObject object) throws JSONException {
        return readKeys(object, ServerTCP.TITLE, ServerTCP.ITEM, ServerTCP.PAY, ServerTCP.LIST);
    }

    public static String[] useJSONTextSize(JSONObject object) throws JSONException {
        return readKeys(object, ServerTCP.TITLE, ServerTCP.ITEM, ServerTCP.PAY, ServerTCP.LIST);
    }

    public static ArrayList<String> useJSONImage(JSONArray array) throws JSONException {
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            urls.add(array.getString(i));
        return urls;
    }

    private static String[] readKeys(JSONObject object, String... keys) throws JSONException {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            values[i] = object.getString(keys[i]);
        return values;
    }

    /* ******************************* IMÁGENES ******************************* */

    private static File getFolder() {
        return new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "ImagenesPIC");
    }

    private static int getNumber(File file) {
        return Integer.parseInt(file.getName().substring(0, file.getName().indexOf('.')));
    }

    /**
     * Los ficheros guardados, ordenados por su número.
     */
    private static File[] getSavedFiles() {
        File[] files = getFolder().listFiles();
        if (files == null)
            return new File[0];
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return getNumber(a) - getNumber(b);
            }
        });
        return files;
    }

    /**
     * La Uri de un fichero guardado. Cambia cada vez que se vuelve a escribir, para que Glide no muestre la
     * imagen de una lista anterior guardada con el mismo nombre.
     */
    public static Uri getUri(File file) {
        return Uri.fromFile(file).buildUpon().appendQueryParameter("v", String.valueOf(file.lastModified())).build();
    }

    public static boolean checkIfAreImages() {
        return getSavedFiles().length > 0;
    }

    public static boolean checkIfImageExists(String name) {
        for (String extension : EXTENSIONS) {
            if (new File(getFolder(), name + extension).exists())
                return true;
        }
        return false;
    }

    public static void comprobarVideo(String name) {
        if (new File(getFolder(), name + ".mp4").exists())
            posVideo.add(Integer.parseInt(name));
    }

    public static void eliminarImagenes(String name) {
        for (String extension : EXTENSIONS)
            new File(getFolder(), name + extension).delete();
    }

    public static boolean urlDescargada(String url) {
        return urlGuardadas.contains(url);
    }

    /**
     * Carga las imágenes guardadas en una ejecución anterior.
     */
    public static void cargaImagenesGuardadas(Resources res) {
        resetGalleryUri();
        galleryDrawableBase.clear();
        for (File file : getSavedFiles()) {
            addToGalleryBase(Drawable.createFromPath(file.getPath()));
            contador = getNumber(file);
        }
    }

    public static void addToGalleryBase(Drawable drawable) {
        galleryDrawableBase.add(drawable);
    }

    public static void loadImage(Resources res, Bitmap bitmap, boolean base) {
        if (base)
            galleryDrawableBase.add(new BitmapDrawable(res, bitmap));
        else
            galleryDrawable.add(new BitmapDrawable(res, bitmap));
    }

    public static void loadImagePantallaCompleta(Resources res, Bitmap bitmap) {
        galleryDrawablePantallaCompleta.add(new BitmapDrawable(res, bitmap));
    }

    public static ArrayList<Drawable> getGalleryDrawable() {
        return galleryDrawable;
    }

    public static ArrayList<Drawable> getGalleryDrawableBase() {
        return galleryDrawableBase;
    }

    public static ArrayList<Drawable> getGalleryDrawablePantallaCompleta() {
        return galleryDrawablePantallaCompleta;
    }

    public static void resetGalleryDrawable() {
        galleryDrawable.clear();
    }

    public static void resetGalleryDrawableBase() {
        galleryDrawableBase.clear();
    }

    /**
     * Vuelve a poner en galleryUri los ficheros guardados.
     */
    public static void resetGalleryUri() {
        galleryUri.clear();
        for (File file : getSavedFiles())
            galleryUri.add(getUri(file));
    }

    /**
     * Quita las imágenes del slide para recibir otras.
     */
    public static void removeAllImages() {
        galleryDrawable.clear();
        galleryDrawableBase.clear();
        galleryUri.clear();
        urlGuardadas.clear();
        posVideo.clear();
        contador = 0;
    }

    public static void removeAllImagesPantallaCompleta() {
        galleryDrawablePantallaCompleta.clear();
    }

    public static Bitmap resizeImage(Bitmap image, int width, int height) {
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Escala la imagen para que quepa en la pantalla sin deformarla.
     */
    public static Bitmap resizeImageAct2(Bitmap image, int width, int height) {
        float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
        return resizeImage(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale));
    }

    /**
     * Cubre la barra de arriba ("top") o la de abajo ("bottom") con una vista que recoge sus toques.
     */
    public static void disableBar(Context context, String part) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                (int) (48 * context.getResources().getDisplayMetrics().density), type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        params.gravity = part.equals("top") ? Gravity.TOP : Gravity.BOTTOM;
        manager.addView(new View(context), params);
    }
}
