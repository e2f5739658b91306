package com.example.desarrollo.proyecto_visor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a Bitmap as a JPEG under Pictures/MisImagenes/Nuevacarpeta and then asks the media
 * scanner to index it. SaveImage returns false when the JPEG could not be written.
 */
public class Save{

    private String NameOfFolder = "/Nuevacarpeta";

    private String NameOfFile;

    private Context context;

    public boolean SaveImage(Context context, Bitmap ImageToSave, String FileName){

        this.context = context;
        NameOfFile = FileName;

        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES),"MisImagenes");
        // Create the pictures subdirectory
        directory.mkdirs();

        // NameOfFolder begins with "/", so plain string concatenation yields a valid subpath.
        String nuevopath = directory.toString()+NameOfFolder;

        File newFile = new File(nuevopath);

        if (!newFile.exists()) {
            newFile.mkdirs();
        }

        // The name gets ".jpg" added. An existing file with that name is overwritten.
        File mypath = new File(newFile ,NameOfFile+".jpg");


        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            boolean written = ImageToSave.compress(Bitmap.CompressFormat.JPEG, 85, fos);


            //Flushes the stream.
            fos.flush();
            //Closes the stream.
            fos.close();
            if (!written)
                return UnableToSave();

            // Runs only once the stream is flushed and closed, so the scanner sees the complete
            // file. The scan is asynchronous, and its callback does nothing.
            MakeSureFileWasCreatedThenMakeAvailable(mypath);

            return AbleToSave();

        } catch (FileNotFoundException e) {
            return UnableToSave();

        } catch (IOException e) {
            return UnableToSave();
        }
    }

    private void MakeSureFileWasCreatedThenMakeAvailable(File filename){
        MediaScannerConnection.scanFile(context,
                new String[] { filename.toString() } , null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    private boolean UnableToSave(){
        return false;
    }

    private boolean AbleToSave(){
        return true;
    }
}
