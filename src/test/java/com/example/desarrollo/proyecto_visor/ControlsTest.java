package com.example.desarrollo.proyecto_visor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.control.ControlActivityOption1;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption4;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The overlay permission, the exit button, screen-on and Save. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private Display display;

    @After
    public void tearDown() {
        if (display != null) display.close();
    }

    private AlertDialog longPressExit() {
        display.act(() -> ((Button) display.view(R.id.buttonSalir)).performLongClick());
        display.step();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private AlertDialog click(AlertDialog dialog, int which) {
        display.act(() -> dialog.getButton(which).performClick());
        display.step();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theScreenAsksForTheOverlayPermissionAndShowsOnceGranted() {
        display = new Display("0").start();

        assertEquals(1, display.settingsRequests);
        assertEquals("SU PEDIDO:", display.text(R.id.tvTitle));
    }

    @Test
    public void everyLayoutAsksForThePermissionOrShowsAtOnce() {
        for (String layout : new String[]{"1", "2", "4"}) {
            display = new Display(layout).start();
            assertEquals(1, display.settingsRequests);
            assertNotNull(display.view(R.id.buttonSalir));
            display.close();
        }
        display = new Display("3").start();
        assertEquals(0, display.settingsRequests);
        assertNotNull(display.view(R.id.buttonSalir));
    }

    @Test
    public void theExitButtonClosesTheAppOnEveryLayout() {
        for (int layout = 0; layout < 6; layout++) {
            display = new Display(String.valueOf(layout)).start();
            AlertDialog exit = longPressExit();
            assertEquals("Salir", title(exit));
            AlertDialog confirm = click(exit, DialogInterface.BUTTON_NEGATIVE);
            assertEquals("Confirmación", title(confirm));
            assertEquals("SI", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            click(confirm, DialogInterface.BUTTON_POSITIVE);
            assertTrue("layout " + layout, display.closed);
            display.close();
        }
        display = null;
    }

    @Test
    public void cancelarAndNoKeepTheApp() {
        display = new Display("3").start();
        AlertDialog exit = longPressExit();
        assertEquals("Cancelar", exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(exit, DialogInterface.BUTTON_POSITIVE);
        assertFalse(exit.isShowing());

        AlertDialog confirm = click(longPressExit(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("NO", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(confirm.isShowing());
        assertFalse(display.closed);
        assertEquals(ControlActivityOption4.class, display.top().getClass());
    }

    @Test
    public void screenOnBringsTheDisplayBack() {
        display = new Display("3").start();
        Activity before = display.top();
        display.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        display.step();

        assertEquals(ControlActivityOption4.class, display.top().getClass());
        assertNotSame(before, display.top());
        assertTrue(before.isDestroyed());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveWritesAJpegAndAsksTheScannerToIndexItOrSaysItCouldNot() {
        display = new Display("0").start();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        assertTrue(new Save().SaveImage(display.top(), bitmap, "foto"));

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MisImagenes/Nuevacarpeta/foto.jpg");
        assertEquals(4, BitmapFactory.decodeFile(file.getPath()).getWidth());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.toString()));
        assertTrue(new File(file.getParentFile(), "carpeta.jpg").mkdir());
        assertFalse(new Save().SaveImage(display.top(), bitmap, "carpeta"));
    }
}
