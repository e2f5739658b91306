/*
 * Downloads media files from a list of URLs on a background thread, saves each one under a
 * numbered name in an ImagenesPIC folder on external storage, and passes the resulting content
 * URIs to a listener on the UI thread. doInBackground walks the URLs, skips any already listed in
 * Utilities.urlGuardadas and calls download_Image for the rest; each saved file is also decoded
 * into a Drawable for the gallery. The task reads and writes shared static state in Utilities: the
 * counter contador that names files, posVideo, galleryUri and urlGuardadas. When the loop ends,
 * onPostExecute hands the list to the AsyncResponse delegate.
 */
package com.example.desarrollo.proyecto_visor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadImagesTask extends AsyncTask<String, Void, ArrayList<Uri>>{
    private final String TAG = "DownloadImagesTask";

    //delegado para sincronizar cuando haya finalizado la descarga de imagenes
    public AsyncResponse delegate = null;

    /**
     * Used only to open a ContentResolver stream on each saved file so it can be decoded into a
     * Drawable.
     */
    private Context context;
    public Resources res;

    /**
     * The delegate must be non-null, because onPostExecute calls it without a check.
     */
    public DownloadImagesTask(AsyncResponse delegate, Context context, Resources res) {
        this.delegate = delegate;
        this.context = context;
        this.res = res;
    }



    /**
     * Returns one entry per URL not yet downloaded, in input order, with null where a download
     * failed. Example: with urls {a, b, c}, where b is already in urlGuardadas and c fails, the
     * result is [uri(a), null].
     */
    protected ArrayList<Uri> doInBackground(String... urls) {
        ArrayList<Uri> urlList = new ArrayList<>();
        // posVideo is rebuilt on each run, since download_Image appends the number of every mp4 it
        // saves.
        Utilities.posVideo.clear();

        for(String urlReceived:urls) {
            if(!Utilities.urlDescargada(urlReceived)) {
                Log.d("CONTROLACTIVITYOPTION", "doInBackground: la url no está descargada aún: " + urlReceived);
                // Advanced before each download so the new file gets a number past the previous
                // one; download_Image may advance it again to avoid a name taken by another
                // extension.
                Utilities.contador++;
                Uri urlImage = download_Image(urlReceived);

                if (urlImage == null) {
                    Log.d(TAG, "El valor de la imagen a descargar es null");
                    Log.d("CONTROLACTIVITYOPTION", "El valor de la imagen a descargar es null");
                }
                urlList.add(urlImage);

                if (urlImage != null) {
                    try {
                        InputStream saved = context.getContentResolver().openInputStream(urlImage);
                        // The Drawable is named with the current counter, which is the number just
                        // used in the saved file's name.
                        Utilities.addToGalleryBase(Drawable.createFromStream(saved, Utilities.contador+""));
                        saved.close();
                        Utilities.galleryUri.add(urlImage);
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }

                Log.d("CONTROLACTIVITYOPTION", "doInBackground: " + urlList.get(urlList.size()-1));
                // The URL is recorded even when its download failed, so a later run skips it
                // rather than retrying.
                Utilities.urlGuardadas.add(urlReceived);

                Log.d("CONTROLACTIVITYOPTION", "doInBackground: Ultima url guardada en utilidades:" + Utilities.urlGuardadas.get(Utilities.urlGuardadas.size()-1));
            }else{
                Log.d("CONTROLACTIVITYOPTION", "doInBackground: La url ya ha sido descargada");
            }

            // Checked only between URLs, so a download already in progress finishes before the
            // loop stops.
            if (isCancelled()) break;
        }
        return urlList;
    }

    @Override
    protected void onPostExecute(ArrayList<Uri> result) {
        Log.d(TAG, "Terminado de descargar imagenes");
        Log.d("CONTROLACTIVITYOPTION", "Terminado de descargar imagenes");
        delegate.processFinish(result);
    }

    /**
     * Returns the saved file's URI, or null on any IOException, including an unsupported type. The
     * type is the first of .gif, .png, .jpg or .mp4 found anywhere in the URL text. Example: with
     * contador 4 and a .png URL, if 4.jpg exists the counter becomes 5 and the file is 5.png; a
     * counter of 0 becomes 1.
     */
    private Uri download_Image(String url){
        Uri imageUri = null;
        Log.d(TAG, "Descargando imagenes: download_Image()");

        try{
            URL address = new URL(url);
            URLConnection con = address.openConnection();
            con.connect();
            InputStream is = con.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            File ruta_sd = Environment.getExternalStorageDirectory();

            File f = new File(ruta_sd.getAbsoluteFile(), "ImagenesPIC");
            f.mkdirs();

            File f2 = null;
            //Comprobamos el tipo de archivo a descargar y elegimos un nombre que no esté ocupado
            if(url.contains(".gif")) {
                if(new File(f.getAbsoluteFile(), Utilities.contador + ".mp4").exists()
                        || new File(f.getAbsoluteFile(), Utilities.contador + ".png").exists()
                        || new File(f.getAbsoluteFile(), Utilities.contador + ".jpg").exists()){
                    Utilities.contador++;
                }
                if(Utilities.contador == 0) Utilities.contador++;
                f2 = new File(f.getAbsoluteFile(), Utilities.contador + ".gif");

            }else if(url.contains(".png")){
                if(new File(f.getAbsoluteFile(), Utilities.contador + ".mp4").exists()
                        || new File(f.getAbsoluteFile(), Utilities.contador + ".gif").exists()
                        || new File(f.getAbsoluteFile(), Utilities.contador + ".jpg").exists()){
                    Utilities.contador++;
                }
                if(Utilities.contador == 0) Utilities.contador++;
                f2 = new File(f.getAbsoluteFile(), Utilities.contador + ".png");

            }else if(url.contains(".jpg")){
                if(new File(f.getAbsoluteFile(), Utilities.contador + ".mp4").exists()
                        || new File(f.getAbsoluteFile(), Utilities.contador + ".png").exists()
                        || new File(f.getAbsoluteFile(), Utilities.contador + ".gif").exists()){
                    Utilities.contador++;
                }
                if(Utilities.contador == 0) Utilities.contador++;
                f2 = new File(f.getAbsoluteFile(), Utilities.contador+ ".jpg");

            }else if(url.contains(".mp4")){
                if(new File(f.getAbsoluteFile(), Utilities.contador + ".gif").exists()
                        || new File(f.getAbsoluteFile(), Utilities.contador + ".png").exists()
                        || new File(f.getAbsoluteFile(), Utilities.contador + ".jpg").exists()){
                    Utilities.contador++;
                }
                if(Utilities.contador == 0) Utilities.contador++;

                // Records the number given to this video file; doInBackground clears posVideo at
                // the start of each run.
                Utilities.posVideo.add(Utilities.contador);

                f2 = new File(f.getAbsoluteFile(), Utilities.contador + ".mp4");
            }else{
                bis.close();
                throw new IOException("Tipo de archivo no admitido: " + url);
            }

            // The whole response is read into memory in 50-byte chunks, and the output file is
            // created only after reading finishes.
            ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);

            int size = 50;
            byte[] data = new byte[size];
            int len = 0;
            while((len  = bis.read(data,0,data.length)) != -1){
                buf.write(data,0,len);
            }
            FileOutputStream fos = new FileOutputStream(f2);
            fos.write(buf.toByteArray());
            fos.close();
            imageUri = Utilities.getUri(f2);
            bis.close();
            is.close();

        }catch(IOException e){
            Log.e(TAG, "Error getting the image from server : " + e.getMessage());
            Log.e("CONTROLACTIVITYOPTION", "Error getting the image from server : " + e.getMessage());
        }
        Log.d(TAG, "Imagen descargada: " + imageUri);
        return imageUri;
    }

    /*
    * Esta interfaz es para sincronizar el proceso de descarga de imagenes,
    * es un delegado, tras terminarse el proceso se lanza un evento
    * (ver metodo -processFinish-)
     */
    public interface AsyncResponse {
        /**
         * Receives the list from onPostExecute, which may hold null entries for failed downloads.
         */
        void processFinish(ArrayList<Uri> uri);
    }
}
