/*
 * Binds a list of Item objects to rows inflated from custom_item, reusing each row through a
 * ViewHolder kept in the row's tag. Text colour and size live in static fields, so every adapter
 * instance and every row use the values most recently set by any constructor or setter. getView
 * reapplies them on each bind. The data list is the caller's own reference, so the lookup and
 * removal methods act on that list. The view refreshes only after notifyDataSetChanged, which none
 * of these methods call.
 */
package com.example.desarrollo.proyecto_visor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ItemCustomAdapter extends BaseAdapter {

    /**
     * Static and shared by all instances; each constructor overwrites both fields, so building a
     * second adapter also restyles the first one's rows on their next bind.
     */
    private static String TEXT_COLOR;
    private static Float TEXT_SIZE;
    private Context context;
    private List<Item> data;
    /**
     * Picks the units format in setData: 0 gives an integer, 2 gives two decimals, and any other
     * value gives three. Only the first constructor assigns it, so the other two leave it at 0.
     */
    private int decimales;


    /**
     * Caches the four TextViews of one row. Each is found by id on its first access only, so a
     * recycled row skips findViewById.
     */
    public class ViewHolder {
        private View row;
        private TextView txtName=null;
        private TextView txtPrice= null;
        private TextView txtDescription= null;
        private TextView txtUDs= null;


        public ViewHolder(View row){
            this.row=row;
        }

        public TextView getNameProductText(){
            if(txtName==null) {
                txtName = this.row.findViewById(R.id.tvProduct);
            }
            return txtName;
        }

        public TextView getPriceText(){
            if(txtPrice==null) {
                txtPrice = this.row.findViewById(R.id.tvPrice);
            }
            return txtPrice;
        }

        public TextView getDescriptionText(){
            if(txtDescription==null) {
                txtDescription = this.row.findViewById(R.id.tvDescription);
            }
            return txtDescription;
        }

        public TextView getUDsText(){
            if(txtUDs==null) {
                txtUDs = this.row.findViewById(R.id.tvUds);
            }
            return txtUDs;
        }

        /**
         * TEXT_COLOR must be a string that Color.parseColor accepts, such as "#000000", or the
         * call throws IllegalArgumentException.
         */
        public void changeColorText() {
            getNameProductText().setTextColor(Color.parseColor(TEXT_COLOR));
            getPriceText().setTextColor(Color.parseColor(TEXT_COLOR));
            getDescriptionText().setTextColor(Color.parseColor(TEXT_COLOR));
            getUDsText().setTextColor(Color.parseColor(TEXT_COLOR));
        }

        /**
         * Sizes are in dip, so the default of 30 keeps the same physical size on screens of any
         * density.
         */
        public void changeTextSize(){
            getNameProductText().setTextSize(TypedValue.COMPLEX_UNIT_DIP,TEXT_SIZE);
            getPriceText().setTextSize(TypedValue.COMPLEX_UNIT_DIP,TEXT_SIZE);
            getDescriptionText().setTextSize(TypedValue.COMPLEX_UNIT_DIP,TEXT_SIZE);
            getUDsText().setTextSize(TypedValue.COMPLEX_UNIT_DIP,TEXT_SIZE);

        }


        public void setData(Item itemProduct) {



            getPriceText().setText(Utilities.formatCorrectDecimals(itemProduct.getPartialTotal()).concat("€"));
            getPriceText().setTypeface(null, Typeface.BOLD);


            Double uds = itemProduct.getUds();
            getUDsText().setText(String.valueOf(uds).replace('.',','));
            getUDsText().setTypeface(null, Typeface.BOLD);

            // Whichever branch runs replaces the units text set just above, so this formatting is
            // what the row finally shows.
            if(ItemCustomAdapter.this.decimales==0){
                getUDsText().setText(String.valueOf(Utilities.parseDoubleInt(uds)));
                getUDsText().setTypeface(null, Typeface.BOLD);
            }else if(ItemCustomAdapter.this.decimales==2){
                getUDsText().setText(Utilities.format2Decimales(uds));
                getUDsText().setTypeface(null, Typeface.BOLD);
            }else{
                getUDsText().setText(Utilities.format3Decimal(uds));
                getUDsText().setTypeface(null, Typeface.BOLD);
            }




            // Rows are rebound on every scroll, and this changes the Item itself. The flag makes
            // sure " - ", the discount and "%" are appended to the description only once per item,
            // not once per bind.
            if(itemProduct.getDto()!=0 && !itemProduct.isDtoApplied()){
                itemProduct.setDescription(itemProduct.getDescription().concat(" - ").concat(String.valueOf(itemProduct.getDto())).concat("%"));
                itemProduct.setDtoApplied();
            }




            getDescriptionText().setText(itemProduct.getDescription());

            getDescriptionText().setTypeface(null, Typeface.BOLD);


            getNameProductText().setText(itemProduct.getName());

            getNameProductText().setTypeface(null, Typeface.BOLD);
        }


    }

    /**
     * Uses black text at 30 dip and sets the units precision; the two constructors below leave
     * decimales at 0.
     */
    public ItemCustomAdapter(Context context, List<Item> data,int decimales) {
        this.context = context;
        this.data = data;
        TEXT_COLOR = "#000000";
        TEXT_SIZE = Float.parseFloat("30");
        this.decimales=decimales;

    }

    public ItemCustomAdapter(Context context, List<Item> data, Float text_size,String colorHex) {
        this.context = context;
        this.data = data;
        TEXT_SIZE=text_size;
        TEXT_COLOR=colorHex;

    }
    public ItemCustomAdapter(Context context, List<Item> data, Float text_size) {
        this.context = context;
        this.data = data;
        TEXT_SIZE=text_size;
        TEXT_COLOR = "#011264";
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView;
        ViewHolder holder;

        // With no view to recycle, a new row is inflated and its holder stored as the tag.
        // Otherwise the holder is read back from the recycled row's tag.
        if (convertView == null) {
            itemView = inflater.inflate(R.layout.custom_item, null, false);
            holder= new ViewHolder(itemView);
            itemView.setTag(holder);
        }
        else {
            itemView = convertView;
            holder = (ViewHolder) itemView.getTag();
        }

        holder.setData(data.get(position));


        // Styling is reapplied on every bind, so rows show values changed later through setSize or
        // setColor the next time they are drawn.
        if(TEXT_COLOR!=null)
            holder.changeColorText();
        if(TEXT_SIZE!=0)
            holder.changeTextSize();


        return itemView;
    }

    public void setSize(Float size){
        TEXT_SIZE=size;
    }

    public void setColor(String color){
        TEXT_COLOR = color;
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Item getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Linear scan comparing line ids with ==; returns false for an empty list.
     */
    public boolean hasItem(int IDLinea) {
        for(Item item:data){
            if(item.getIDLine()==IDLinea)
                return true;
        }
        return false;
    }






    /**
     * The break means at most one item is collected: the first whose description matches, ignoring
     * case. Removal happens after the loop because removing inside a for-each would throw
     * ConcurrentModificationException.
     */
    public void removeExtra(String description) {
        ArrayList<Item> listDelete=new ArrayList<>();
        for(Item item:data){
            if(item.getDescription().equalsIgnoreCase(description)){
                listDelete.add(item);
                break;
            }
        }
        data.removeAll(listDelete);
    }


    /**
     * Collects every item whose parent id matches, ignoring case, then removes them in one call
     * after the loop ends.
     */
    public void removeExtras(String parentID){
        ArrayList<Item> listDelete=new ArrayList<>();
        for(Item item:data){
            if(item.getParentID().equalsIgnoreCase(parentID)){
                listDelete.add(item);
            }
        }
        data.removeAll(listDelete);

    }

    /**
     * Returns the first item with the given line id, or null when none matches.
     */
    public Item obtainItem(int idLine) {
        for(Item item:data){
            if(item.getIDLine()==idLine){
                return item;
            }
        }

        return null;

    }
}
