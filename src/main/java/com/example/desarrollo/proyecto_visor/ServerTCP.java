/*
 * Listens on a TCP port for JSON command messages, saves the settings they carry in shared
 * preferences and sends a broadcast so the display side can refresh. onCreate binds the server
 * socket to the address in the static MACHINE field and port 10300. onHandleIntent then accepts
 * one connection at a time, reads it until the peer closes, and passes the text to orderSelector.
 * orderSelector walks the DATA array and dispatches each entry on its key. For most orders it
 * commits the values and then calls an order helper that broadcasts action SEND with an ACTION
 * extra naming what changed.
 */
package com.example.desarrollo.proyecto_visor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerTCP extends IntentService {

    private static final String TAG = "SERVER_TCP";

    /**
     * Static, so an address set through getInstance or setIP is also seen by the instance the
     * system builds with the public constructor, whose onCreate reads it when binding.
     */
    private static String MACHINE;   //dirección IP del servidor
    private static final int PORT = 10300;       //puerto por el que se reciben los datos

    public static final String TEXTO_TITULO = "TEXTO_TITULO";
    public static final String TEXTO_PAGO = "TEXTO_PAGO";
    public static final String TEXTO_TOTAL = "TEXTO_TOTAL";
    public static final String TEXTO_ENTREGADO = "TEXTO_ENTREGADO";
    public static final String TEXTO_CAMBIO = "TEXTO_CAMBIO";
    public static final String TEXTO_PIE = "TEXTO_PIE";

    public static final String MOSTRAR_PAGO = "MOSTRAR_PAGO";

    public static final String ACTIVITY = "ACTIVITY";
    public static final String SWITCHER = "SWITCHER";
    public static final String TITLE = "TITLE";
    public static final String LIST = "LIST";
    public static final String PAY = "PAY";

    public static final String ITEM = "ITEM";
    public static final String DECIMALES = "DECIMALES";

    public static final String TEXTO_PESO = "PESO";

    public static final String USER_COLOR_BACKGROUND = "COLOR_BACKGROUND";  //setea color de fondo
    public static final String USER_COLOR_TEXT = "COLOR_TEXT";              //setea color de texto
    public static final String USER_TEXT = "TEXT_SIZE";                     //setea tamaño de texto
    public static final String USER_IMAGE = "IMAGE";                        //da una lista con las imagenes del slide
    public static final String TIME_IMAGE_SLIDE = "TIME_IMAGE_SLIDE";                 //tiempo de cada imagen
    public static final String TIME_PAY = "TIME_PAY";
    public static final String ANIMATION = "ANIMATION";                     //setea animación

    private static final String SEND = "SEND";
    private static final String ACTION = "ACTION";
    public static final String DATA = "DATA";
    public static final String OPTION = "OPTION";
    public static final String TIME = "TIME";
    public static final String TEXT = "TEXT";
    public static final String URL = "URL";

    private ServerSocket serverSocket;
    private BufferedReader inPut;
    private Boolean finish = false;
    private Context context;
    /**
     * Lazily built by getInstance. The first call's ip goes into the static MACHINE; later calls
     * return this same object and ignore their arguments.
     */
    private static ServerTCP instance = null;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public ServerTCP() {
        super("servidorTCP");}

    private ServerTCP(Context context, String ip) {
        super("servidorTCP");
        this.context = context;
        MACHINE = ip;
    }

    public static ServerTCP getInstance(Context context, String ip) {
        if(instance == null) {
            instance = new ServerTCP(context,ip);
        }
        return instance;
    }

    /**
     * onCreate reads MACHINE only when binding, so a new address takes effect only when the
     * service is created again.
     */
    public void setIP(String ip){
        MACHINE = ip;
    }

    public void setContext(Context context){this.context = context;}

    @Override
    public void onCreate() {
        super.onCreate();
        serverSocket = null;
        // A bind failure is only printed. accept on the unbound socket then throws an IOException,
        // which ends onHandleIntent and closes the socket.
        try {
            serverSocket = new ServerSocket();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(MACHINE, PORT);
            serverSocket.bind(inetSocketAddress);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the IntentService worker thread, so the blocking accept and reads stay off the main
     * thread. Connections are served one after another, and each must be closed by the client
     * before it is parsed.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        try {
            // Replaces any context given through setContext, so every broadcast below goes through
            // the application context.
            context = getApplicationContext();

            // prefs is assigned only here, so orderSelector, deleteImagesPreferences and
            // saveImagesPreferences rely on onHandleIntent having run first.
            prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

            while (!finish) {
                Socket socket = serverSocket.accept();
                BufferedReader inPut = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                StringBuffer message = new StringBuffer();

                    String m;
                    // Reads until readLine returns null, meaning the peer closed its side. Lines
                    // are joined without separators, so the whole payload is parsed as one string
                    // with its line breaks dropped.
                    for(;;) {
                        m = inPut.readLine();
                        if (m != null) {
                            message.append(m);
                        }else{
                            break;
                        }
                    }

                Log.i(TAG, "onHandleIntent: " + message.toString());

                try {
                    // A client that connects and closes without sending anything is skipped.
                    if (!message.toString().equalsIgnoreCase(""))
                    { orderSelector(message.toString()); }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.close();
            }
        } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * Expects an object such as {"DATA":[{"TIME":{...}},{"ANIMATION":{...}}]}. Entries run in
     * array order. A JSONException in most branches stops the remaining entries, while values
     * already committed by earlier entries stay stored.
     */
    private void orderSelector(String message) throws JSONException
    {
        JSONArray optionsArray;
        Bundle extras = new Bundle();
        optionsArray = new JSONObject(message).getJSONArray(DATA);

        for(int i = 0; i < optionsArray.length();i++)
        {
            JSONObject entry = optionsArray.getJSONObject(i);
            JSONObject value;
            // cada entrada lleva una sola clave que indica la orden
            String action = entry.keys().next();

            // The branches are not chained with else, but the keys compared are all different, so
            // at most one branch matches an entry. Matching ignores case.
            if (action.equalsIgnoreCase("GENERAL")) {

                editor = prefs.edit();
                JSONObject object = entry.getJSONObject(action);

                // TEXTO_PIE and MOSTRAR_PAGO are required. If either is missing, getString throws
                // before commit and nothing from this entry is saved. The optional texts keep
                // their earlier stored values when absent.
                editor.putString(TEXTO_PIE,object.getString(TEXTO_PIE));
                editor.putString(MOSTRAR_PAGO,object.getString(MOSTRAR_PAGO));

                if(object.has(TEXTO_TITULO)){
                    editor.putString(TEXTO_TITULO,object.getString(TEXTO_TITULO));
                }

                if(object.has(TEXTO_PAGO)){
                    editor.putString(TEXTO_PAGO,object.getString(TEXTO_PAGO));
                }

                if(object.has(TEXTO_TOTAL)){
                    editor.putString(TEXTO_TOTAL,object.getString(TEXTO_TOTAL));
                }

                if(object.has(TEXTO_ENTREGADO)){
                    editor.putString(TEXTO_ENTREGADO,object.getString(TEXTO_ENTREGADO));
                }

                if(object.has(TEXTO_CAMBIO)){
                    editor.putString(TEXTO_CAMBIO,object.getString(TEXTO_CAMBIO));
                }

                editor.commit();

                // The broadcast goes out after commit, so a receiver reading the preferences sees
                // the new texts.
                ordenCambiarTextos();
            }

            if (action.equalsIgnoreCase(USER_COLOR_BACKGROUND))   //devuelve un string[] con los colores de fondo
            {
                JSONObject colorbackground = entry.getJSONObject(action);

                String[] infoColorBackground = Utilities.useJSONColorBackground(colorbackground);

                editor = prefs.edit();
                int j = 0;
                for (String s : infoColorBackground)
                {
                            // The array length picks the naming table. Three colors map by
                            // position to TITLE, ITEM and PAY. Any other count uses SWITCHER,
                            // TITLE, LIST, PAY, so four colors become COLOR_BACKGROUND_SWITCHER
                            // through COLOR_BACKGROUND_PAY. A fifth element gets a null suffix
                            // from getTypeColors, and concat then throws NullPointerException.
                            if (infoColorBackground.length == 3){
                                editor.putString(USER_COLOR_BACKGROUND.concat("_").concat(getTypeText(j)),s);
                            }else
                                editor.putString(USER_COLOR_BACKGROUND.concat("_").concat(getTypeColors(j)),s);

                    j++;
                }
                editor.commit();
                        orderColorBackground();
            }

            if (action.equalsIgnoreCase(USER_COLOR_TEXT)) {
                JSONObject object = entry.getJSONObject(action);
                String[] infoColorText = Utilities.useJSONColorText(object);

                editor = prefs.edit();
                int j = 0;
                for (String s : infoColorText) {
                    // Keys follow getTypeText by position: COLOR_TEXT_TITLE, _ITEM, _PAY, _LIST.
                    editor.putString(USER_COLOR_TEXT.concat("_").concat(getTypeText(j)), s);
                    j++;
                }
                editor.commit();
                orderColorText();
            }

            if (action.equalsIgnoreCase(USER_TEXT))
            {
                editor = prefs.edit();

                try {
                    JSONObject textSize = entry.getJSONObject(action);
                    String[] infoTextSizes;

                    infoTextSizes = Utilities.useJSONTextSize(textSize);
                    int j = 0;
                    for (String s : infoTextSizes)
                    {
                        // Parsing and re-formatting normalises the value, so "+16" or "016" is
                        // stored as "16". A non-integer throws NumberFormatException, which is
                        // caught here. The editor is then never committed, so no size from this
                        // entry is saved and no broadcast is sent.
                        int size = Integer.parseInt(s);
                        editor.putString(USER_TEXT.concat("_").concat(getTypeText(j)),String.valueOf(size));
                        j++;
                    }
                    editor.commit();
                    orderText();

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }

            }

            if (action.equalsIgnoreCase(USER_IMAGE)) {
                // Old state is cleared before the new array is read. If reading fails, the old
                // images and their URL keys are already gone and nothing new is stored.
                deleteImagesPreferences();

                Utilities.removeAllImages();    //quitamos las imágenes
                Utilities.removeAllImagesPantallaCompleta();    //quitamos las imágenes al ir a pantalla -completa
                editor = prefs.edit();

                JSONArray image = null;
                try {
                    // Looks up the constant "IMAGE" rather than action. An entry keyed "image"
                    // matches the branch but throws here, and the exception is caught.
                    image = entry.getJSONArray(USER_IMAGE);

                    ArrayList<String> infoImage = Utilities.useJSONImage(image);

                    String urlImageRemove;
                    int j = 1;
                    // Deletes the files named 1, 2, 3 and so on, stopping at the first missing
                    // number. With 1, 2 and 4 present, file 4 is left in place.
                    while (Utilities.checkIfImageExists(j+"")) {
                        urlImageRemove = j+"";
                        Utilities.eliminarImagenes(urlImageRemove);
                        j++;
                    }

                    // Each URL is broadcast in array order and stored 1-based, so the first
                    // becomes URL1. This matches the numbering that deleteImagesPreferences walks.
                    for(j = 0 ; j < infoImage.size() ; j++){
                        orderImage(infoImage.get(j));
                        editor.putString(URL.concat(String.valueOf(j+1)),infoImage.get(j));
                    }
                    editor.commit();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            if (action.equalsIgnoreCase(ACTIVITY)){
                editor = prefs.edit();
                value = entry.getJSONObject(action);
                String activity = null;
                // Unlike the text and color branches, the broadcast goes out before the commit. It
                // carries the option as an extra, so receivers do not need the stored value.
                orderChangeActivity(value.getString(OPTION));
                activity = value.getString(OPTION);
                editor.putString(MainActivity.ACTIVITY,activity);
                editor.commit();

            }

            if (action.equalsIgnoreCase(TIME))
            {
                value = entry.getJSONObject(action);
                // Both times are required. A missing TIME_PAY throws inside orderChangeTimeSlide
                // before anything is sent or stored.
                orderChangeTimeSlide(value);
                editor = prefs.edit();
                editor.putString(TIME_IMAGE_SLIDE,value.getString(TIME_IMAGE_SLIDE));
                editor.putString(TIME_PAY,value.getString(TIME_PAY));
                editor.commit();

            }

            if (action.equalsIgnoreCase(ANIMATION))
            {
                value = entry.getJSONObject(action);
                orderSetAnimation(value.getString(OPTION));
                editor = prefs.edit();
                editor.putString(ANIMATION,value.getString(OPTION));
                editor.commit();
            }

            // Stores the decimals under "DECIMAL" and sends no broadcast.
            if(action.equalsIgnoreCase(TEXTO_PESO)){
                editor = prefs.edit();
                JSONObject s = entry.getJSONObject(action);
                String decimales = s.getString(DECIMALES);
                editor.putString("DECIMAL",decimales);
                editor.commit();
            }
        }

    }

    /**
     * Carries only ACTION, so receivers read the new texts from the preferences. The intent is
     * implicit and reaches any receiver registered for action SEND.
     */
    private void ordenCambiarTextos(){
        Log.i(TAG,"orderChangeTextsReceived");
        Intent intentToActivity = new Intent(SEND);
        intentToActivity.putExtra(ACTION, TEXT);
        context.sendBroadcast(intentToActivity);
    }

    private void orderSetAnimation(String value)
    {
        Log.i(TAG,"orderSetAnimationReceived");
        Intent intentToActivity = new Intent(SEND);
        intentToActivity.putExtra(ACTION,ANIMATION);
        intentToActivity.putExtra(OPTION,value);
        context.sendBroadcast(intentToActivity);
    }

    /**
     * Both times travel as string extras, read again from the JSON here.
     */
    private void orderChangeTimeSlide(JSONObject value) throws JSONException
    {
        Log.i(TAG,"orderChangeTimeReceived");
        Intent intentToActivity = new Intent(SEND);
        intentToActivity.putExtra(ACTION,TIME);
        intentToActivity.putExtra(TIME_IMAGE_SLIDE,value.getString(TIME_IMAGE_SLIDE));
        intentToActivity.putExtra(TIME_PAY,value.getString(TIME_PAY));
        context.sendBroadcast(intentToActivity);
    }

    private void orderChangeActivity(String value)
    {
        Log.i(TAG,"orderChangeActivityReceived" + value);
        Intent i = new Intent(SEND);
        i.putExtra(ACTION, ACTIVITY);
        i.putExtra(OPTION, value);
        context.sendBroadcast(i);
    }

    private void orderColorBackground()
    {
            Log.i(TAG,"orderColorBackgroundReceived");
            Intent i = new Intent(SEND);
            i.putExtra(ACTION, USER_COLOR_BACKGROUND);
            context.sendBroadcast(i);
    }

    private void orderColorText(){
        Log.i(TAG,"orderColorTextReceived");
        Intent intent = new Intent(SEND);
        intent.putExtra(ACTION, USER_COLOR_TEXT);
        context.sendBroadcast(intent);
    }

    private void orderText(){
        Log.i(TAG,"orderTextReceived");
        Intent intent = new Intent(SEND);
        intent.putExtra(ACTION, USER_TEXT);
        context.sendBroadcast(intent);
    }

    /**
     * Sent once per image, with the URL as the IMAGE extra.
     */
    private void orderImage(String value){
        Log.i(TAG,"orderImageReceived");
        Intent intent = new Intent(SEND);
        intent.putExtra(ACTION, USER_IMAGE);
        intent.putExtra(USER_IMAGE,value);
        context.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }

    /**
     * Removes URL1, URL2 and so on until the first missing index. The loop reads prefs rather than
     * the pending editor, so removals stay invisible until commit and the loop stops at the first
     * gap. A gap leaves any later keys behind.
     */
    public void deleteImagesPreferences(){
        ArrayList names = new ArrayList<>();
        int cont = 1;
        String url;
        editor = prefs.edit();

        while (prefs.getString(URL.concat(String.valueOf(cont)), null) != null){
            url = prefs.getString(URL.concat(String.valueOf(cont)), null);
            names.add(url);
            editor.remove(URL.concat(String.valueOf(cont)));
            cont++;
        }
        editor.commit();
    }

    /**
     * Copies the consecutive URL1, URL2 and so on entries from the bundle, starting at 1 and
     * stopping at the first absent key.
     */
    public void saveImagesPreferences(Bundle extras){
        editor = prefs.edit();
        int cont  = 1;
        while(extras.getString(URL.concat(String.valueOf(cont))) != null){
            editor.putString(URL.concat(String.valueOf(cont)),extras.getString(URL.concat(String.valueOf(cont))));
            cont++;
        }
        editor.commit();
    }

        /**
         * Linear search, ignoring case.
         */
        private boolean existeURL(String url, ArrayList<String> array){
            for(int i = 0; i < array.size(); i++)
            {
                if (url.equalsIgnoreCase(array.get(i)))
                { return true; }
            }
            return false;
        }

    /**
     * Position-to-suffix table for background colors when the count is not three. Index 2 gives
     * LIST, and anything past 3 gives null.
     */
    private String getTypeColors(int index){
        switch (index){
            case 0:
                return SWITCHER;
            case 1:
                return TITLE;
            case 2:
                return LIST;
            case 3:
                return PAY;
            default:
                return null;
        }
    }

    /**
     * Position-to-suffix table for text colors, text sizes and three-element background colors.
     * The order differs from getTypeColors: index 1 gives ITEM and index 3 gives LIST.
     */
    private String getTypeText(int index){
        switch (index){
            case 0:
                return TITLE ;
            case 1:
                return ITEM;
            case 2:
                return PAY;
            case 3:
                return LIST;
            default:
                return null;
        }
    }
}
