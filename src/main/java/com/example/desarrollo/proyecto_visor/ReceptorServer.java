/*
 * Turns broadcast intents into calls on abstract hooks that a subclass implements. onReceive reads
 * the "ACTION" string extra, pulls that action's payload from other extras, and calls exactly one
 * hook. The only exception is NOCASH, which calls two. The payload key depends on the action:
 * "LINE" for line changes, "IMAGE", "CASH" and "TOTAL", "TIME_IMAGE_SLIDE" and "TIME_PAY",
 * "OPTION", or "VALOR". An action that matches no case does nothing.
 */
package com.example.desarrollo.proyecto_visor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Each abstract method is called only from onReceive; the subclass decides what each action does
 * to the screen.
 */
public abstract class ReceptorServer extends BroadcastReceiver {

    /** Only apps signed like this one hold it, so only they can send orders to the screens. */
    public static final String PERMISSION = "com.example.desarrollo.proyecto_visor.permission.SEND";


    @Override
    public void onReceive(Context context, Intent intent) {

        String action =intent.getStringExtra("ACTION");
        // Strings are compared exactly and case-sensitively, so "add" matches no case and is
        // ignored.
        switch (action){
            case "ADD":
                Item item = (Item)intent.getSerializableExtra("LINE");
                add(item);
                break;
            case "ADDALL":
                // Unchecked cast: the sender must put an ArrayList of Item under "LINE", or a
                // ClassCastException is thrown here.
                ArrayList<Item> array= (ArrayList<Item>) intent.getSerializableExtra("LINE");
                addAll(array);
                break;
            // Carries the same payload as ADDALL but goes to the add(ArrayList) overload, so the
            // two actions can be handled differently.
            case "ADDA":
                ArrayList<Item> arrayList= (ArrayList<Item>) intent.getSerializableExtra("LINE");
                add(arrayList);
                break;
            case "CANCEL":
                // The parent line id arrives as a String under "LINE", not as an Item.
                String iDParentLinea= (String) intent.getSerializableExtra("LINE");
                cancel(iDParentLinea);
                break;
            case "TEXT":
                changeText();
                break;
            case "DEL":
                del();
                break;
            case "MODIFY":
                String iDLinea = (String) intent.getSerializableExtra("LINE");
                modify(iDLinea);
                break;
            case "EXIT":
                exit();
                break;
            case "IMAGE":
                String imagePath= (String) intent.getSerializableExtra("IMAGE");
                imageURL(imagePath);
                break;
            case "TEXT_SIZE":
                textSize();
                break;
            case "COLOR_TEXT":
                colorText();
                break;
            case "COLOR_BACKGROUND":
                colorBackground();
                break;
            case "CASH":
                // Both values are Strings, and getSerializableExtra returns null for any key the
                // sender left out.
                String deliver= (String) intent.getSerializableExtra("CASH");
                String cambioTotal= (String) intent.getSerializableExtra("TOTAL");
                deliverMoney(deliver,cambioTotal);
                break;

            case "TIME":
                String timeImages = (String) intent.getSerializableExtra("TIME_IMAGE_SLIDE");
                String timePay= (String) intent.getSerializableExtra("TIME_PAY");
                changeTime(timeImages,timePay);
                break;

            case "ACTIVITY":
                String optionChange= (String) intent.getSerializableExtra("OPTION");
                changeActivity(optionChange);
                break;

            case "ANIMATION":
                String option = (String)intent.getSerializableExtra("OPTION");
                setAnimation(option);
                break;

            case "PAYING":
                String totalPagar= (String)intent.getSerializableExtra("TOTAL");
                pay(totalPagar);
                break;

            case "NOCASH":
                noCash();
                // falls through to PESO

            case "PESO":
                // For NOCASH this runs right after noCash, so peso gets whatever "VALOR" holds, or
                // null if that intent did not include it.
                String valorPeso = (String)intent.getSerializableExtra("VALOR");
                peso(valorPeso);
                break;

        }
    }

    /**
     * Overloaded with the list version below; ADD supplies a single Item, ADDA a list.
     */
    protected abstract void add(Item item);

    protected abstract void add(ArrayList<Item> arrayList);


    /**
     * Receives the ADDALL list, kept apart from the add overload used by ADDA.
     */
    protected abstract void addAll(ArrayList<Item> arrayList);

    protected abstract void cancel(String iDParentLinea);

    protected abstract void changeText();

    protected abstract void del();

    protected abstract void modify(String iDLinea);

    protected abstract void exit();

    protected abstract void imageURL(String imagePath);

    protected abstract void textSize();

    protected abstract void colorText();

    protected abstract void colorBackground();

    /**
     * Gets the "CASH" and "TOTAL" extras in that order.
     */
    protected abstract void deliverMoney(String deliver, String total);

    /**
     * Always followed by peso in the same onReceive call.
     */
    protected abstract void noCash();






    protected abstract void changeActivity(String option);

    protected abstract void changeTime(String timeImages, String timePay);

    protected abstract void setAnimation(String option);

    protected abstract void pay(String totalPagar);

    /**
     * Called both for PESO and after noCash, with the "VALOR" extra.
     */
    protected abstract void peso(String valorPeso);
}
