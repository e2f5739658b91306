/*
 * Represents one line item with price, quantity (uds), discount (dto), partial total and optional
 * child lines held as extras; a non-empty parentID marks it as belonging to another line. Items
 * are built from a JSON object keyed ID, PRODUCT, PRICE, DESCRIPTION, QUANTITY, PARENT_ID, DTO and
 * TOTALPARTIAL, or from explicit values, and itemToBundle writes the same keys back as strings.
 * The extras list is created lazily by setExtra. Setters and the modify methods change fields in
 * place, and none recomputes partialTotal from price, uds or dto.
 */
package com.example.desarrollo.proyecto_visor;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Item implements Serializable {

    private int idLine;
    private String name;
    private double price;
    private String description;
    private double uds;
    private double dto;
    private double partialTotal;
    /**
     * Null until the first setExtra or setExtras; numExtras, hasExtras and removeExtras allow
     * null, while getExtraPos, nextExtra and both removeExtra overloads need an existing list.
     */
    private ArrayList<Item> extras;
    /**
     * Tells modifyDto whether a discount suffix is already appended to description.
     */
    private boolean dtoApplied;

    private String parentID;

    /**
     * A missing key throws JSONException; ID and DTO go through Integer.parseInt, so a DTO such as
     * "10.5" throws NumberFormatException, while an unparseable QUANTITY falls back to one unit.
     */
    public Item(JSONObject obj) throws JSONException {
        this.idLine = Integer.parseInt(obj.getString("ID"));
        this.name = obj.getString("PRODUCT").toUpperCase(); //para mostrar el nombre en mayúsculas
        this.price = Double.parseDouble(obj.getString("PRICE"));
        this.description = obj.getString("DESCRIPTION");
        //Para validar que quantity venga correcta

        String quantityPlugin = obj.getString("QUANTITY");
        // Metemos el valor en uds.
        try {
            if(Utilities.countDecimals(Double.parseDouble(quantityPlugin))==0){
                //Si no hay decimales llamamos al método parseDoubleInt() para deshacernos del .0
                uds = Utilities.parseDoubleInt(Double.parseDouble(quantityPlugin));

            }else{
                uds = Double.parseDouble(quantityPlugin);
            }
        }catch(Exception e){
            // Si la cantidad no es válida se usa una unidad
            uds=1.0;
        }

        this.parentID = obj.getString("PARENT_ID");
        this.dto = Integer.parseInt(obj.getString("DTO"));
        this.partialTotal = Double.parseDouble(obj.getString("TOTALPARTIAL"));
        dtoApplied = false;
    }


    /**
     * Takes the line id from the caller instead of the ID key; here a malformed QUANTITY is not
     * caught and propagates as NumberFormatException.
     */
    public Item(JSONObject obj, int idLine) throws JSONException {
        this.idLine = idLine;
        this.name = obj.getString("PRODUCT").toUpperCase(); //para mostrar el nombre en mayúsculas
        this.price = Double.parseDouble(obj.getString("PRICE"));
        this.description = obj.getString("DESCRIPTION");
        //Comprobamos si la unidad es un Integer o un Double

        String quantityPlugin = obj.getString("QUANTITY");
        if(Utilities.countDecimals(Double.parseDouble(quantityPlugin))==0){
            //Si no hay decimales llamamos al método parseDoubleInt() para deshacernos del .0
            this.uds = Utilities.parseDoubleInt(Double.parseDouble(quantityPlugin));
        }else{
            this.uds = Double.parseDouble(quantityPlugin);
        }

        this.parentID = obj.getString("PARENT_ID");
        this.dto = Integer.parseInt(obj.getString("DTO"));
        this.partialTotal = Double.parseDouble(obj.getString("TOTALPARTIAL"));
        dtoApplied = false;
    }
    /**
     * Unboxes price, uds and dto, so a null for any of them throws NullPointerException.
     */
    public Item(int idLine, String name,Double price, String description, Double uds,Double dto,double partialTotal, String parentID) {
        this.idLine = idLine;
        this.name = name;
        this.price = price;
        this.description = description;
        this.uds = uds;
        this.dto = dto;
        this.partialTotal = partialTotal;
        this.dtoApplied = false;
        this.parentID = parentID;
    }

    /**
     * Here dto is an int and dtoApplied comes from the caller, which decides whether a later
     * modifyDto replaces or appends the suffix.
     */
    public Item(int idLine, String name,Double price, String description, Double uds,int dto, double partialTotal,String parentID,boolean dtoApplied) {
        this.idLine = idLine;
        this.name = name;
        this.price = price;
        this.description = description;
        this.uds = uds;
        this.dto = dto;
        this.partialTotal = partialTotal;
        this.dtoApplied = dtoApplied;
        this.parentID = parentID;
    }



    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name=name;
    }

    public Double getPrice(){
        return price;
    }

    public boolean isPriceDecimal(){
        if(Utilities.tieneParteDecimal(price)) return true;
        else return false;
    }

    public double getPartialTotal(){
        return partialTotal;
    }

    public void setPartialTotal(double partialTotal){
        this.partialTotal=partialTotal;
    }

    public void setPrice(Double price){
        this.price=price;
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String description){
        this.description=description;
    }

    public Double getUds(){
        return uds;
    }

    public void setUds(Double uds){
        this.uds=uds;
    }

    public Double getDto(){
        return dto;
    }

    public void setDto(int dto){
        this.dto=dto;
    }

    public boolean isDtoApplied(){
        return dtoApplied;
    }

    public void setDtoApplied(){
        this.dtoApplied = true;
    }

    public int getIDLine(){
        return idLine;
    }
    public String getParentID(){
        return parentID;
    }

    /**
     * An existing but empty list counts as having no extras and is replaced by a new one, so a
     * list passed earlier to setExtras is no longer the one updated.
     */
    public void setExtra(Item item){
        if (hasExtras())
            extras.add(item);
        else {
            extras = new ArrayList<>();
            extras.add(item);
        }
    }

    /**
     * Copies the given items into this item's own list; unlike setExtras, the argument list itself
     * is not kept.
     */
    public void setExtra(ArrayList<Item> extr){
        if (hasExtras()){
            for (Item it:extr) {
                extras.add(it);
            }
        }
        else {
            extras = new ArrayList<>();
            extras.addAll(extr);
        }
    }

    public Item getExtraPos(int pos){
        return extras.get(pos);
    }

    /**
     * Returns true once pos is past the last extra; for example, with two extras, pos 2 returns
     * true.
     */
    public boolean nextExtra(int pos){
        if (pos >= extras.size())
            return true;
        return false;
    }

    public int numExtras(){
        if (extras != null)
            return extras.size();
        return 0;
    }

    public boolean hasExtras(){
        if (extras == null || extras.size() == 0)
            return false;
        return true;
    }

    public boolean hasParent(){
        if (parentID != null && !parentID.isEmpty())
            return true;
        return false;
    }

    @Override
    public String toString() {
        return idLine + "," + parentID + "," + name + "," + price + "," +description+ "," + uds +
                "," +dto+"," + partialTotal;
    }

    /**
     * Sets dto. On the first call, appends the percentage, e.g. "PIZZA" with "10" becomes
     * "PIZZA- 10%". Later calls keep only the text before the first "-" and replace the suffix,
     * e.g. "PIZZA- 20%".
     */
    public void modifyDto(String newDto) {
        // Both branches parse newDto first, so a non-numeric value throws NumberFormatException
        // before description changes.
        if(isDtoApplied()){
            this.dto = Double.parseDouble(newDto);
            String splitDesc[] = description.split("-");
            description = splitDesc[0].concat("- ").concat(newDto).concat("%");
        }else {
            this.dto = Double.parseDouble(newDto);
            setDtoApplied();
            description = description.concat("- ").concat(newDto).concat("%");
        }

    }

    // Esta función modifica el item añadido con unidades y precio total, mostrando los mismos valores pasados por argumentos
    public synchronized void modifyItem(double newUds, double newPartialTotal){
        setUds(newUds);
        setPartialTotal(newPartialTotal);
    }

    public synchronized void modifyItem(double newUds, double newPrice,double newPartialTotal){
        setUds(newUds);
        setPartialTotal(newPartialTotal);
        setPrice(newPrice);
    }
    /**
     * Numbers are written with String.valueOf, so uds 2 is stored as "2.0"; extras and dtoApplied
     * are left out.
     */
    public Bundle itemToBundle() {
        Bundle bundle=new Bundle();
        bundle.putString("ID", String.valueOf(this.idLine));
        bundle.putString("PRODUCT", this.name);
        bundle.putString("PRICE", String.valueOf(this.price));
        bundle.putString("DESCRIPTION", this.description);
        bundle.putString("QUANTITY", String.valueOf(this.uds));
        bundle.putString("PARENT_ID", this.parentID);
        bundle.putString("DTO", String.valueOf(this.dto));
        bundle.putString("TOTALPARTIAL", String.valueOf(this.partialTotal));
        return bundle;
    }

    public void removeExtra(int posExt) {
        this.extras.remove(posExt);
    }

    public void removeExtras(){
        if (extras != null)
            extras.clear();
    }

    /**
     * Removes every extra whose description matches ignoring case, through the iterator so removal
     * during the walk is allowed.
     */
    public void removeExtra(String extraName) {
        Iterator<Item> it = extras.iterator();
        while (it.hasNext()){
            Item ext = it.next();
            if (ext.getDescription().equalsIgnoreCase(extraName))
                it.remove();
        }
    }

    /**
     * Returns the live list, or null if none was set, so the caller's changes affect this item.
     */
    public ArrayList<Item> getExtras() {
        return extras;
    }

    public void setExtras(ArrayList<Item> extrs) {
        this.extras = extrs;
    }
}
