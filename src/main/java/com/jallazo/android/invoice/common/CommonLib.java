/*
 * Static helpers for an Android invoice app: they read a picked contact into a Bundle, resize and
 * Base64-encode bitmaps, format and parse money amounts, convert dates to and from the database
 * string formats, request runtime permissions, and maintain the app's SQLite database through the
 * ExternalDbOpenHelper singleton. The only shared state is the static currencySymbol.
 * setCurrentCurrencySymbol loads it from the settings table and the currency formatters read it,
 * so that load must run before amounts are formatted. Preferences live in the default
 * SharedPreferences: migrateAllPrefToDefault copies the older Tray values there once, and
 * upgradeDatabaseVersion applies each pending schema change, records version 3 and then writes the
 * next number into the settings table. Cursors opened here are closed within the same call on
 * normal completion.
 */
package com.jallazo.android.invoice.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.TrayItem;

import org.json.JSONObject;

/**
 * A holder of static methods with no instances. Apart from currencySymbol, each method works only
 * on its arguments, the default SharedPreferences or the database behind ExternalDbOpenHelper.
 */
public class CommonLib {
    /**
     * Symbol placed in front of every formatted amount. It stays null until
     * setCurrentCurrencySymbol finds a settings row, and it keeps its last value if a later load
     * finds no rows.
     */
    public static String currencySymbol;

    /**
     * Null and zero-length input return false before the regex runs. Otherwise the whole sequence
     * must match Android's EMAIL_ADDRESS pattern, so surrounding spaces make it fail.
     */
    public static boolean isValidEmail(CharSequence target){
        if (TextUtils.isEmpty(target)){
            return false;
        }else{
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    /**
     * Returns true only when every key of b is also a key of a and, for each key of a, the value
     * in a equals the value in b. Because a missing key in b yields null from b.get, a key present
     * in a but absent from b makes equals return false.
     */
    public static boolean equalsBundles(Bundle a, Bundle b) {
        Set<String> keysA = a.keySet();
        Set<String> keysB = b.keySet();
        if (!keysA.containsAll(keysB)) return false;
        for (String key : keysA) {
            if (!a.get(key).equals(b.get(key))) return false;
        }
        return true;
    }
    /**
     * Builds a Bundle of display name, first phone number, first email and first postal address
     * for the contact at contactUri. Every field defaults to an empty string, so callers can read
     * each key without a null check when a lookup finds nothing. A null lookup cursor returns the
     * Bundle with no keys at all.
     */
    public static Bundle retrieveContactInfo(Uri contactUri, Activity activity){
        Bundle returnBundle = new Bundle();
        String displayName="", emailAddress = "", phoneNumber = "", postalAddress1 = "", postalAddress2 = "", postalAddress3 = "";

        String _ID;
        // One resolver is reused for the phone, email and postal queries that follow.
        ContentResolver contentResolver = activity.getContentResolver();

        Cursor contactLookup = activity.getContentResolver().query(contactUri, null, null, null, null);
        if (contactLookup == null){
            return returnBundle;
        }
        // Only the first row of the contact lookup is used. Its _ID selects the rows in the three
        // data tables queried below.
        if (contactLookup.moveToFirst()){
            displayName = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            _ID = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts._ID));
        }else{
            _ID = null;
        }
        // HAS_PHONE_NUMBER is read only when moveToFirst() found the contact.
        if (_ID != null && Integer.parseInt(contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
            // The contact id is passed as a bound argument here, and only the first phone row is
            // kept.
            Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{_ID}, null);
            if (phones != null) {
                if (phones.moveToNext()) {
                    phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                phones.close();
            }
        }

        /* START OF EMAIL PHASE */
        Cursor emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + _ID, null, null);
        if (emails != null){
            if(emails.moveToNext()){
                emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
            emails.close();
        }
        /* END OF EMAIL PHASE */

        /* START OF ADDRESS PHASE */
        Cursor postalDetails = contentResolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + _ID, null, null);
        if (postalDetails != null){
            if(postalDetails.moveToNext()){
                postalAddress1 = postalDetails.getString(postalDetails.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                postalAddress2 = postalDetails.getString(postalDetails.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                postalAddress3 = postalDetails.getString(postalDetails.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                String countryDetails = postalDetails.getString(postalDetails.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                // Region and country are merged into the third address line. For example, region
                // "CA" and country "USA" give "CA, USA". An empty region or empty country leaves
                // the region as it was, and a null region with a country present takes the country
                // alone.
                if (postalAddress3 != null && countryDetails != null){
                    if (postalAddress3.length() > 0 && countryDetails.length() > 0){
                        postalAddress3 = postalAddress3.concat(", "+countryDetails);
                    }
                }else if (postalAddress3 == null && countryDetails != null){
                    postalAddress3 = countryDetails;
                }
            }
            postalDetails.close();
        }
        // The lookup cursor stays open until here because HAS_PHONE_NUMBER is read from it after
        // the first query.
        contactLookup.close();
        returnBundle.putString(Constants.CONTACT_DISPLAY_NAME, displayName);
        returnBundle.putString(Constants.CONTACT_PHONE_NUMBER, phoneNumber);
        returnBundle.putString(Constants.CONTACT_EMAIL_ADDRESS, emailAddress);
        returnBundle.putString(Constants.CONTACT_POSTAL_ADDRESS1, postalAddress1);
        returnBundle.putString(Constants.CONTACT_POSTAL_ADDRESS2, postalAddress2);
        returnBundle.putString(Constants.CONTACT_POSTAL_ADDRESS3, postalAddress3);
        return returnBundle;
    }
    /**
     * Scales the longer side to maxSize and keeps the aspect ratio, so images smaller than maxSize
     * are enlarged. For example, 4000x3000 with maxSize 800 gives ratio 1.333, so the result is
     * 800x600. A 3000x4000 image goes through the else branch and becomes 600x800, and a square
     * image also takes that branch.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            // The cast truncates the float, so a 1000x333 image at maxSize 800 gets a height of
            // 266 rather than 266.4.
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
    /**
     * Encodes the bitmap as PNG, where the quality argument has no effect, and then as Base64.
     * Base64.DEFAULT inserts line breaks into long output, so callers that need a single-line
     * string must strip them.
     */
    public static String getBase64StringFromBitmap(Bitmap bitmap){

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }
    /**
     * Pulls the type/subtype out of a data URI and lowercases it. For example,
     * "data:image/PNG;base64,AAAA" yields "image/png". Input that does not start with "data:"
     * followed by a slash-separated type and a comma yields an empty string.
     */
    public static String extractMimeType(String dataUri){
        Pattern MIME_PATTERN = Pattern.compile("^data:([a-zA-Z0-9]+/[a-zA-Z0-9]+).*,.*");
        Matcher matcher = MIME_PATTERN.matcher(dataUri);
        if (!matcher.find()){
            return "";
        }
        return matcher.group(1).toLowerCase();
    }
    /**
     * Formats with the default locale's currency pattern, so grouping and fraction digits follow
     * that locale, but the symbol is swapped for currencySymbol. With an en_US default and symbol
     * "€", 1234.5 becomes "€1,234.50".
     */
    public static String formatCurrencyDouble(double amount){
        DecimalFormat currencyFormatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
        if (currencyFormatter == null){
            return fallBackFormatter(amount);
        }
        // A fresh default-locale DecimalFormatSymbols object is created, so setting the symbol
        // here does not change the formatter's shared symbols.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setCurrencySymbol(currencySymbol);
        currencyFormatter.setDecimalFormatSymbols(decimalFormatSymbols);
        return currencyFormatter.format(amount);
    }
    /**
     * BigDecimal accepts only plain numeric text such as "1234.5" or "1e3". Locale-formatted text
     * like "1,234.50" throws NumberFormatException out of this method.
     */
    public static String formatAmountFromString(String amount){
        return formatCurrencyDouble(new BigDecimal(amount).doubleValue());
    }
    /**
     * Same as formatCurrencyDouble but allows up to three fraction digits. The minimum stays the
     * locale's currency minimum, so with an en_US default 1.5 still prints as "$1.50", while
     * 1.2346 prints as "$1.235".
     */
    public static String threeDigitsFormatCurrencyDouble(double amount){
        DecimalFormat currencyFormatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
        if (currencyFormatter == null){
            return fallBackFormatter(amount);
        }
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setCurrencySymbol(currencySymbol);
        currencyFormatter.setDecimalFormatSymbols(decimalFormatSymbols);
        currencyFormatter.setMaximumFractionDigits(3);
        return currencyFormatter.format(amount);
    }
    /**
     * Plain concatenation with Java's double text, so 1234.5 becomes "$1234.5" with no grouping or
     * fixed decimals.
     */
    private static String fallBackFormatter(double inputAmount){
        return currencySymbol+String.valueOf(inputAmount);
    }
    /**
     * Maps null to an empty string and otherwise trims leading and trailing whitespace, so results
     * can be tested with length() directly.
     */
    public static String filterInputString(String inputString){
        if (inputString == null){
            return "";
        }else{
            return inputString.trim();
        }
    }

    /**
     * Parses text in Constants.DATABASE_DATE_FORMAT using the default locale. Unparseable text
     * returns null after the stack trace is printed, so callers must handle a null Date. A new
     * SimpleDateFormat is built on each call because instances of that class hold mutable parse
     * state.
     */
    public static Date dateFromDatabaseFormatString(String formatString){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATABASE_DATE_FORMAT, Locale.getDefault());
        Date result;
        try{
            result = simpleDateFormat.parse(formatString);
        }catch(ParseException ex){
            result = null;
            ex.printStackTrace();
        }
        return result;
    }
    /**
     * Inverse of dateFromDatabaseFormatString. Any exception from format is caught and turned into
     * a null result.
     */
    public static String databaseFormatStringFromDate(Date date){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATABASE_DATE_FORMAT, Locale.getDefault());
        String dateString;
        try{
            dateString = simpleDateFormat.format(date);
        }catch(Exception ex){
            dateString = null;
            ex.printStackTrace();
        }
        return dateString;
    }
    /**
     * Same as databaseFormatStringFromDate but uses the date-and-time pattern
     * Constants.DATABASE_TIME_DATE_FORMAT.
     */
    public static String databaseFormatTimeStringFromDate(Date date){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATABASE_TIME_DATE_FORMAT, Locale.getDefault());
        String dateString;
        try{
            dateString = simpleDateFormat.format(date);
        }catch(Exception ex){
            dateString = null;
            ex.printStackTrace();
        }
        return dateString;
    }
    /**
     * Multiplies sp by the display's scaled density, which includes the user's font-size setting.
     * For example, 14sp at a scaled density of 2.0 gives 28.0 pixels.
     */
    public static float convertSpToPixels(float sp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
    /**
     * Returns the client's name, email, phone and three address lines keyed by their
     * DatabaseFields column names. An unknown id gives an empty map. If several rows share the id,
     * each pass overwrites the entries, so the last row wins.
     */
    public static HashMap<String,String> fetchClientInfo(String clientID, Context context){
        ExternalDbOpenHelper externalDbOpenHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
        HashMap<String, String> hashMap = new HashMap<>();
        String query = "SELECT * FROM clients WHERE "+DatabaseFields.CLIENT_ID+"=?";
        // The id is bound as a query argument rather than spliced into the SQL text.
        Cursor cursor = externalDbOpenHelper.database.rawQuery(query, new String[]{clientID});
        if (cursor != null){
            try{
                while(cursor.moveToNext()){
                    hashMap.put(DatabaseFields.CLIENT_NAME, cursor.getString(cursor.getColumnIndex(DatabaseFields.CLIENT_NAME)));
                    hashMap.put(DatabaseFields.CLIENT_EMAIL, cursor.getString(cursor.getColumnIndex(DatabaseFields.CLIENT_EMAIL)));
                    hashMap.put(DatabaseFields.CLIENT_PHONE, cursor.getString(cursor.getColumnIndex(DatabaseFields.CLIENT_PHONE)));
                    hashMap.put(DatabaseFields.CLIENT_ADDRESS1, cursor.getString(cursor.getColumnIndex(DatabaseFields.CLIENT_ADDRESS1)));
                    hashMap.put(DatabaseFields.CLIENT_ADDRESS2, cursor.getString(cursor.getColumnIndex(DatabaseFields.CLIENT_ADDRESS2)));
                    hashMap.put(DatabaseFields.CLIENT_ADDRESS3, cursor.getString(cursor.getColumnIndex(DatabaseFields.CLIENT_ADDRESS3)));
                }
            }finally{
                cursor.close();
            }
        }
        return hashMap;
    }
    /**
     * Formats with Constants.INVOICE_DISPLAY_DATE_FORMAT in the default locale, for showing rather
     * than storing a date.
     */
    public static String getDisplayStringFromDate(Date date){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.INVOICE_DISPLAY_DATE_FORMAT, Locale.getDefault());
        return simpleDateFormat.format(date);
    }
    /**
     * Calendar.add carries into the month and year, so adding 10 days to the 25th of a 30-day
     * month gives the 5th of the next month. A negative count moves backwards. The default time
     * zone is used for the arithmetic.
     */
    public static Date addDaysToDate(Date inputDate, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(inputDate);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTime();
    }
    /**
     * Produces the same output as getBase64StringFromBitmap: a PNG encoding in Base64 with DEFAULT
     * line wrapping.
     */
    public static String convertBitmapToBase64(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }
    /**
     * Flag 0 is Base64.DEFAULT, which tolerates the line breaks the encoders here emit.
     * BitmapFactory returns null when the decoded bytes are not a recognisable image.
     */
    public static Bitmap convertBase64ToBitmap(String base64Representation){
        byte[] decodedByte = Base64.decode(base64Representation, 0);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }
    /**
     * Accepts any object, for example a value pulled from a map. Null becomes an empty string;
     * otherwise toString() is trimmed, so Integer 5 gives "5".
     */
    public static String fetchFilteredString(Object stringObject){
        String string;
        if(stringObject == null){
            string = "";
        }else{
            string = filterInputString(stringObject.toString());
        }
        return string;
    }
    /**
     * Runs a TedPermission check for the given permission strings and reports the result to
     * callback as a Message. Its data Bundle holds KEY_PERMISSION_STATUS, and on denial also
     * KEY_PERMISSION_NAME. The context is used only for the denial toast.
     */
    public static void askForPermissions(String[] permissions, final Handler.Callback callback, final Context context) {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean(Constants.KEY_PERMISSION_STATUS, true);
                message.setData(bundle);
                // handleMessage is called directly rather than posted through a Handler, so the
                // callback runs on whatever thread TedPermission delivers the result on.
                callback.handleMessage(message);
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Toast.makeText(context, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean(Constants.KEY_PERMISSION_STATUS, false);
                // The denied list is stored as its toString form, for example
                // "[android.permission.CAMERA]", not as separate entries.
                bundle.putString(Constants.KEY_PERMISSION_NAME, deniedPermissions.toString());
                message.setData(bundle);
                callback.handleMessage(message);
            }
        };
        TedPermission.create()
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use the services\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(permissions)
                .check();
    }
    /**
     * Stores the subscription state as one of two integer constants under KEY_SUB_PREF. apply()
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void shouldActivateSubscription(Activity activity, boolean subActive){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (subActive){
            edit.putInt(Constants.KEY_SUB_PREF, Constants.SUBSCRIPTION_ACTIVE);
        }else{
            edit.putInt(Constants.KEY_SUB_PREF, Constants.SUBSCRIPTION_NOT_ACTIVE);
        }
        edit.apply();
    }
    /**
     * Returns the screen width in pixels as a percentage of 842, truncated. For example, a
     * 1080-pixel-wide display gives 1080 / 842 = 1.2827, then 128.27, and returns 128.
     */
    public static int getScale(Context context){
        Point size = new Point();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        d.getSize(size);
        return Double.valueOf(Double.valueOf(size.x/ 842.0d) * 100d).intValue();
    }
    /**
     * Same computation with a caller-supplied base width: 720 pixels against a base of 360 gives
     * 200. A base of 0 divides to Infinity, which intValue turns into Integer.MAX_VALUE.
     */
    public static int getScale(Context context, double baseWidth){
        Point size = new Point();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        d.getSize(size);
        return Double.valueOf(Double.valueOf(size.x/ baseWidth) * 100d).intValue();
    }
    /**
     * Prints up to two decimals with no trailing zeros and no grouping, using the default locale's
     * decimal separator. For example, 3.10 gives "3.1", 2.0 gives "2", and 1234.567 gives
     * "1234.57".
     */
    public static String fractionFormattedNumberFromDouble(Double targetDouble){
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(targetDouble);
    }
    /**
     * One-time copy of three values from the Tray preference store into default SharedPreferences.
     * Tray stores strings, so the values are converted to boolean or int here. KEY_MIGRATED_PREFS
     * guards the whole method, so later calls only log and return.
     */
    public static void migrateAllPrefToDefault(final Activity activity){
        Collection<TrayItem> allPrefs = new AppPreferences(activity).getAll();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Stays true unless Tray already reports basic setup as done. In that case the database
        // check below is skipped.
        boolean peformAdditionalCheck = true;
        if (sharedPreferences.getBoolean(Constants.KEY_MIGRATED_PREFS, false)){
            Log.d(Constants.LOG_TAG, "Already migrated, returning");
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (TrayItem iterator: allPrefs){
            Log.d(Constants.LOG_TAG, "Iterator: "+iterator);
            if (iterator.key().equals(Constants.KEY_BASIC_SETUP_DONE)){
                boolean basicSetupBool = Boolean.parseBoolean(iterator.value());
                editor.putBoolean(Constants.KEY_BASIC_SETUP_DONE, basicSetupBool);
                if (basicSetupBool){
                    peformAdditionalCheck = false;
                }
            }
            if (iterator.key().equals(Constants.KEY_DATABASE_VERSION_NUMBER)){
                editor.putInt(Constants.KEY_DATABASE_VERSION_NUMBER, Integer.parseInt(iterator.value()));
            }
            if (iterator.key().equals(Constants.KEY_SUB_PREF)){
                editor.putInt(Constants.KEY_SUB_PREF, Integer.parseInt(iterator.value()));
            }
            Log.d(Constants.LOG_TAG, "Migrated : "+iterator.key()+" with value: "+iterator.value());
        }
        Log.d(Constants.LOG_TAG, "Further Check: "+peformAdditionalCheck);
        // When setup was not recorded as done, any business row with a non-blank company email
        // marks basic setup as done. Blank or null emails leave the flag as copied from Tray, or
        // unset.
        if (peformAdditionalCheck){
            ExternalDbOpenHelper externalDbOpenHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
            String query = "SELECT "+DatabaseFields.BUSINESS_COMPANY_NAME+", "+DatabaseFields.BUSINESS_COMPANY_EMAIL+" FROM business";
            Cursor cursor = externalDbOpenHelper.database.rawQuery(query, null);
            if (cursor != null){
                try{
                    while(cursor.moveToNext()){
                        String companyEmail = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseFields.BUSINESS_COMPANY_EMAIL));
                        if(fetchFilteredString(companyEmail).length() > 0){
                            editor.putBoolean(Constants.KEY_BASIC_SETUP_DONE, true);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    cursor.close();
                }
            }
        }
        editor.putBoolean(Constants.KEY_MIGRATED_PREFS, true);
        // commit() writes synchronously, so the migrated flag and copied values are on disk before
        // the method returns.
        editor.commit();
    }
    /**
     * Does nothing when the activity is null or no view has focus, because the keyboard is hidden
     * through the focused view's window token.
     */
    public static void hideSoftKeyboard(Activity activity){
        if (activity!= null){
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }
    /**
     * Writes the stored preference version plus one into every row of the settings table. When
     * called from upgradeDatabaseVersion, the preference was just set to 3, and getInt sees that
     * value because apply() updates memory immediately, so the table receives 4.
     */
    private static void updateDBVersionInFile(Activity activity){
        ExternalDbOpenHelper externalDbOpenHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        int nextDatabaseVersionNumber = sharedPreferences.getInt(Constants.KEY_DATABASE_VERSION_NUMBER, 0);
        nextDatabaseVersionNumber += 1;
        String query = "UPDATE settings SET "+DatabaseFields.SET_DATABASE_VERSION+"=?";
        externalDbOpenHelper.database.execSQL(query, new String[]{String.valueOf(nextDatabaseVersionNumber)});
    }
    /**
     * Loads the default currency symbol from settings into the static field. With several rows the
     * last one wins, and with none the field keeps its previous value. It must run before
     * formatCurrencyDouble or threeDigitsFormatCurrencyDouble.
     */
    public static void setCurrentCurrencySymbol(Context context){
        ExternalDbOpenHelper externalDbOpenHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
        String query = "SELECT "+ DatabaseFields.SET_DEFAULT_CURRENCY_SYMBOL+" FROM settings";
        Cursor cursor = externalDbOpenHelper.database.rawQuery(query, null);
        if (cursor != null){
            try {
                while (cursor.moveToNext()){
                    currencySymbol = cursor.getString(cursor.getColumnIndex(DatabaseFields.SET_DEFAULT_CURRENCY_SYMBOL));
                }
            }finally{
                cursor.close();
            }
        }
    }
    /**
     * Builds the 125 INSERT statements that refill the currency table with name, code, symbol, hex
     * and locale columns. upgradeDatabaseVersion runs them in list order right after deleting all
     * existing currency rows.
     */
    private static ArrayList<String> fetchCurrencyQueries(){
        ArrayList<String> queryList = new ArrayList<String>();
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('US Dollar','USD','$','24','en_US')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Pound','GBP','£','a3','en_GB')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Australian Dollar','AUD','$','24','en_AU')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Canadian Dollar','CAD','$','24','en_CA')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Euro','EUR','€','20ac','en_ES')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Yuan Renminbi','CNY','¥','a5','zh_CN')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Dollar','HKD','$','24','zh_HK')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Taiwan Dollar','TWD','$','24','zh_TW')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Indian Rupee','INR','₹','','en_IN')");
        queryList.add ("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Emirati Dirham','AED', 'د.إ', '' ,'ar_AE')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Afghan afghani','AFN', '؋', ''  ,'ps_AF')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Albania LEK','ALL','Lek','','sq_AL')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Netherlands Antillean guilder','ANG','ƒ','','nl_NL')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Angolan kwanza','AOA','Kz','','sg_CF')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Peso','ARS','$','','es_AR')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Aruban florin','AWG','ƒ','','es_AW')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Azerbaijani manat','AZN','₼','','az_Cyrl')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Bosnia and Herzegovina convertible mark','BAM','KM','','bs_Cyrl_BA')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Barbadian dollar','BBD','$','','en_BB')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Bangladeshi taka','BDT','৳','','bn_BD')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Lev','BGN','лв','','bg_BG')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Bahraini dinar','BHD','.د.ب','','ar_BH')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Bermudian dollar','BMD','$','','en_BM')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Brunei dollar','BND','$','','ms_BN')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Boliviano','BOB','$b','','es_BO')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Real','BRL','R$','','pt_BR')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Bahamian dollar','BSD','$','','en_BS')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Pula','BWP','P','','en_BW')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Belarusian ruble','BYN','Br','','be_BY')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Belize dollar','BZD','BZ$','','en_BZ')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('African franc','CFA','Fr','','fr_CF')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Franc','CHF','CHF','','fr_CH')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Peso','CLP','$','','es_CL')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Peso','COP','$','','es_CO')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Colon','CRC','₡','','es_CR')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Cuban peso','CUP','$','','es_CU')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Koruna','CZK','Kč','','cs_CZ')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Krone','DKK','kr','','da_DK')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Peso','DOP','RD$','','es_DO')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Algerian dinar','DZD','د.ج','','ar_DZ')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Pound','EGP','£','','ar_EG')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Fijian dollar','FJD','$','','en_FJ')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Falkland Islands pound','FKP','£','','en_FK')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Guernsey pound','GGP','£','','en_GG')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Ghanaian cedi','GHS','₵','','ak_GH')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Gibraltar pound','GIP','£','','en_GI')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Quetzal','GTQ','Q','','es_GT')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Guyanese dollar','GYD','$','','en_GY')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Honduran lempira','HNL','L','','es_HN')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Kuna','HRK','kn','','hr_HR')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Forint','HUF','Ft','','hu_HU')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Rupiah','IDR','Rp','','id_ID')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Shekel','ILS','₪','','he_IL')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Manx pound','IMP','£','','gv')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Iranian rial','IRR','﷼','','fa_IR')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Icelandic krona','ISK','kr','','is_IS')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Jersey pound','JEP','£','','nrf')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Jamaican dollar','JMD','J$','','en_JM')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Jordanian dinar','JOD','د.ا','','ar_JO')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Yen','JPY','¥','','ja_JP')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Kenyan Shilling','KES','Ksh','','ebu_KE')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Kyrgyzstani som','KGS','с','','ky_KG')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Cambodian riel','KHR','៛','','km_KH')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Korean won','KPW','₩','','ko_KR')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Kuwaiti dinar','KWD','د.ك','','ar_KW')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Cayman Islands dollar','KYD','$','','en_KY')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Tenge','KZT','₸','','kk_Cyrl_KZ')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Lao kip','LAK','₭','','lo_LA')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Lebanese pound','LBP','ل.ل','','ar_LB')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Rupee','LKR','₨','','si_LK')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Liberian dollar','LRD','$','','en_LR')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Moroccan dirham','MAD','د.م.','','ar_MA')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Macedonian denar','MKD','ден','','mk_MK')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Burmese kyat','MMK','Ks','','my_MM')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Mongolian tögrög','MNT','₮','','mn_MN')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Macanese pataca','MOP','P','','en_MO')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Mauritian rupee','MUR','₨','','en_MU')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Maldivian rufiyaa','MVR','.ރ','','dv_MV')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Peso','MXN','$','','es_MX')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Ringgit','MYR','RM','','ms_MY')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Mozambican metical','MZN','MT','','seh_MZ')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Dollar','NAD','$','','en_NA')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Naira','NGN','₦','','ig_NG')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Nicaraguan cordoba','NIO','C$','','es_NI')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Krone','NOK','kr','','nb_NO')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Nepalese rupee','NPR','रू','','ne_NP')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('New Zealand dollar','NZD','NZ$','','en_NZ')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Rial','OMR','﷼','','ar_OM')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Panamanian balboa','PAB','B/.','','es_PA')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Nuevo Sol','PEN','S/.','','es_PE')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Papua New Guinean kina','PGK','K','','en_PG')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Peso','PHP','₱','','en_PH')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Rupee','PKR','₨','','ur_PK')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Zloty','PLN','zł','','pl_PL')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Guarani','PYG','Gs','','es_PY')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Qatari riyal','QAR','ر.ق','','ar_QA')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('New Leu','RON','lei','','ro_RO')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Serbian dinar','RSD','дин.','','sr_Cyrl')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Ruble','RUB','₽','','ru_RU')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Rwandan franc','RWF','Fr','','fr_RW')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Riyal','SAR','﷼','','ar_SA')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Seychellois rupee','SCR','₨','','crs')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Krona','SEK','kr','','sv_SE')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Singapore dollar','SGD','$','','zh_Hans_SG')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Saint Helena pound','SHP','£','','en_SH')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Sierra Leonean leone','SLL','Le','','SL')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Surinamese dollar','SRD','Sr$','','es_SR')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Syrian pound','SYP','£','','ar_SY')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Baht','THB','฿','','th_TH')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Tunisian dinar','TND','د.ت','','ar_TN')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Turkish lira','TRY','₺','','tr_TR')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Trinidad & Tobago dollar','TTD','TT$','','en_TT')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Tuvaluan dollar','TVD','$','','en_TV')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Tanzanian shilling','TZS','Sh','','kde_TZ')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Hryvna','UAH','₴','','ru_UA')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Ugandan shilling','UGX','Sh','','lg_UG')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Uruguayan peso','UYU','$','','es_UY')");
        // The doubled single quote is SQL's escape for an apostrophe inside a string literal, so
        // the stored symbol contains one quote.
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Uzbekistani som','UZS','so''m','','uz_Arab')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Venezuelan bolívar soberano','VES','Bs.','','es_VE')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Dong','VND','₫','','vi_VN')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Caribbean dollar','XCD','$','','en-CB')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Yemeni rial','YER','ر.ي','','ar_YE')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Rand','ZAR','R','','zu_ZA')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Zambian kwacha','ZMW','ZK','','bem_ZM')");
        queryList.add("INSERT INTO currency (cur_Name,cur_Code,cur_Symbol,cur_Hex,cur_Locale) VALUES ('Zimbabwean dollar','ZWD','z$','','en_ZW')");
        return queryList;
    }
    /**
     * Brings the database schema up from the version stored under KEY_DATABASE_VERSION_NUMBER,
     * where a missing key counts as 0. Starting at 1, for example, runs case 1 and case 2, then
     * stores 3. A stored 3 runs nothing, and any value outside 0 to 3 matches no case. In both
     * situations the preference is still written as 3 and the settings table is updated.
     */
    public static void upgradeDatabaseVersion(Activity activity){
        ExternalDbOpenHelper externalDbOpenHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        int currentDBVersion = sharedPreferences.getInt(Constants.KEY_DATABASE_VERSION_NUMBER, 0);
        Log.d(Constants.LOG_TAG, "Current DB Version: "+currentDBVersion);
        // Cases fall through so every later migration runs as well
        switch (currentDBVersion){
            case 0:
                String query;
                Log.d(Constants.LOG_TAG, "Executing case 0");
                // All six statements share one try block, so if one ALTER fails, for instance
                // because the column already exists, the remaining statements of this case are
                // skipped. Execution still falls through to case 1. Each execSQL commits on its
                // own, so statements that ran before the failure stay applied.
                try{
                    query = "ALTER table business add column 'bus_Default' INTEGER DEFAULT 0 NOT NULL";
                    externalDbOpenHelper.database.execSQL(query);
                    query = "ALTER table business add column 'bus_Status' INTEGER DEFAULT 1 NOT NULL";
                    externalDbOpenHelper.database.execSQL(query);
                    query = "ALTER table Invoice add column 'inv_CompanyID' INTEGER DEFAULT 1 NOT NULL";
                    externalDbOpenHelper.database.execSQL(query);
                    query = "ALTER table settings add column 'set_InvPrefix' VARCHAR DEFAULT 'INV' NOT NULL";
                    externalDbOpenHelper.database.execSQL(query);
                    query = "ALTER table settings add column 'set_EstPrefix' VARCHAR DEFAULT 'EST' NOT NULL";
                    externalDbOpenHelper.database.execSQL(query);
                    query = "ALTER table Invoice add column 'inv_PONumber' VARCHAR DEFAULT '' NOT NULL";
                    externalDbOpenHelper.database.execSQL(query);
                }catch(Exception e){
                    e.printStackTrace();
                }
            case 1:
                // The currency table is replaced only if the inv_Archived column is added first.
                // If that ALTER throws, the DELETE and the 125 inserts are skipped.
                try{
                    Log.d(Constants.LOG_TAG, "Executing case 1");
                    String query1 = "ALTER table Invoice add column 'inv_Archived' INTEGER DEFAULT 0 NOT NULL";
                    externalDbOpenHelper.database.execSQL(query1);
                    query1 = "DELETE FROM currency";
                    externalDbOpenHelper.database.execSQL(query1);
                    ArrayList<String> queries = fetchCurrencyQueries();
                    for (int i=0; i<queries.size(); i++){
                        externalDbOpenHelper.database.execSQL(queries.get(i));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            case 2:
                try{
                    Log.d(Constants.LOG_TAG, "Executing case 2");
                    externalDbOpenHelper.database.execSQL("ALTER table settings add column 'set_InvTitle' VARCHAR DEFAULT 'Invoice' NOT NULL");
                    externalDbOpenHelper.database.execSQL("ALTER table settings add column 'set_EstTitle' VARCHAR DEFAULT 'Estimate' NOT NULL");
                    // Replaces the literal text 'NaN' in inv_TotalPaid with 0 after the two title
                    // columns are added.
                    externalDbOpenHelper.database.execSQL("UPDATE Invoice SET inv_TotalPaid=0 WHERE inv_TotalPaid='NaN'");
                }catch(Exception e){
                    e.printStackTrace();
                }
            case 3:
                break;
        }
        // Reached after every path through the switch, including ones whose statements failed, so
        // version 3 is recorded regardless of which migrations actually succeeded.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Constants.KEY_DATABASE_VERSION_NUMBER, 3);
        editor.apply();
        CommonLib.updateDBVersionInFile(activity);
    }
    /**
     * Shows a dialog with a single OK button. A null listener still dismisses the dialog when the
     * button is tapped.
     */
    public static void showNativeAlert(String title, String message, Activity activity){
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.ok, null).show();
    }
    /**
     * A short toast that does not block, unlike showNativeAlert.
     */
    public static void showGenericError(String errorMessage, Activity activity){
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
    }
    /**
     * Parses with the default locale's separators, so "1,234.56" gives 1234.56 under en_US and
     * "1.234,56" gives 1234.56 under de_DE. Parsing stops at the first character that cannot
     * belong to the number, so "12abc" gives 12, but text that does not start with a number, such
     * as "$5", returns 0.
     */
    public static double parseStringToDoubleUsingDefaultLocale(String currencyString){
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        Number number;
        double returnValue;
        try {
            number = format.parse(currencyString);
            returnValue = number.doubleValue();
        } catch (ParseException e) {
            returnValue = 0d;
            e.printStackTrace();
        }
        return returnValue;
    }
    /**
     * Same default-locale parse as parseStringToDoubleUsingDefaultLocale, with the fraction limit
     * set to three before parsing. Unparseable text returns 0 after the stack trace is printed.
     */
    public static double parseThreeDigitStringToDoubleUsingDefaultLocale(String currencyString){
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        format.setMaximumFractionDigits(3);
        Number number;
        double returnValue;
        try {
            number = format.parse(currencyString);
            returnValue = number.doubleValue();
        } catch (ParseException e) {
            returnValue = 0d;
            e.printStackTrace();
        }
        return returnValue;
    }
    /**
     * Formats with English symbols, so the separator is always '.', with no grouping and no
     * exponent. The output has between zero and Constants.MAX_ALLOWED_FLOATINGS fraction digits.
     * For example, if that limit is 3, then 2.0 gives "2", 1234.5 gives "1234.5", and 1e10 gives
     * "10000000000".
     */
    public static String fetchPlainStringFromDouble(double doubleInput){
        NumberFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(Constants.MAX_ALLOWED_FLOATINGS);
        return format.format(doubleInput);
    }
    /**
     * Copies column values into one JSONObject keyed by column name and closes the cursor. Every
     * row writes to the same keys, so the result holds the last row's values. A null column value
     * removes that key, and a column that getString cannot read is logged and skipped.
     */
    static JSONObject cursorToJson(Cursor cursor){
        JSONObject json = new JSONObject();
        if (cursor != null){
            while (cursor.moveToNext()){
                for (int i=0; i<cursor.getColumnCount(); i++){
                    String columnName = cursor.getColumnName(i);
                    try{
                        json.put(columnName, cursor.getString(i));
                    }catch (Exception e){
                        Log.d(Constants.LOG_TAG, "Exception converting cursor column to json field: "+columnName+" : "+e.getMessage());
                    }
                }
            }
            cursor.close();
        }
        return json;
    }

    /**
     * Debug dump that lists every table in sqlite_master except android_metadata, then logs each
     * table as JSON through cursorToJson. That helper closes each per-table cursor. Nothing is
     * returned, and each logged object reflects only the table's last row.
     */
    public static void databaseToJSON(Context context) {
        int i;
        ArrayList<String> allTables = new ArrayList<String>();
        ExternalDbOpenHelper externalDbOpenHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
        String query = "SELECT name FROM sqlite_master WHERE type='table'";
        Cursor cursor = externalDbOpenHelper.database.rawQuery(query,null );
        if (cursor != null){
            while(cursor.moveToNext()){
                String tableName = cursor.getString(0);
                // Table names are collected first and the listing cursor is closed before any
                // per-table query is opened.
                if (!tableName.equals("android_metadata")){
                    allTables.add(tableName);
                }
            }
            cursor.close();
        }
        for (i=0; i<allTables.size(); i++){
            query = "SELECT * FROM "+allTables.get(i);
            cursor = externalDbOpenHelper.database.rawQuery(query, null);
            Log.d(Constants.LOG_TAG, "Tbl: "+allTables.get(i));
            JSONObject object = cursorToJson(cursor);
            Log.d(Constants.LOG_TAG, object.toString());
        }
    }
}
