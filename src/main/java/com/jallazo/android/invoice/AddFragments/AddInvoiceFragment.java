/*
 * Edits an invoice or estimate: it loads the header, items, payments and taxes from the database
 * into a map and lists of maps, shows them as form rows, recomputes totals and writes everything
 * back on save. An empty invoiceID means a new record, and transType switches the wording and the
 * estimate layout. Child screens report back through the public callbacks, which change only
 * in-memory state; the views are rebuilt from that state on the next onActivityCreated. Email,
 * SMS, print and share render HTML in a hidden WebView, then print it or turn it into a PDF. A
 * back press compares the state with snapshots taken on first load.
 */
package com.jallazo.android.invoice.AddFragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.Containers.BaseContainerFragment;
import com.jallazo.android.invoice.Containers.OnBackPressedListener;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.InvoiceKeys;
import com.jallazo.android.invoice.Lists.ClientFragment;
import com.jallazo.android.invoice.Lists.ItemFragment;
import com.jallazo.android.invoice.Lists.PaymentListFragment;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.Settings.SetInvoiceThemeNew;
import com.jallazo.android.invoice.common.CommonLib;
import com.jallazo.android.invoice.common.DecimalDigitsInputFilter;
import com.jallazo.android.invoice.common.InvoiceLib;
import com.jallazo.android.invoice.common.Log;
import com.jallazo.android.invoice.svgfileproviders.MyCustomFileProvider;
import com.vorlonsoft.android.rate.AppRate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AddInvoiceFragment extends Fragment implements
View.OnClickListener, View.OnLongClickListener,
DatePickerDialog.OnDateSetListener,
OnBackPressedListener{

    static {
        // Runs once when the class loads and switches on AppCompat's support for vector drawables
        // referenced from resources for the whole process, not just for this screen.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    /**
     * Set by the caller before the fragment is attached. An empty string means a new record; any
     * other value is the invoice row ID used in every query and in the update on save. It must not
     * be null, because onResume and several loaders call length() on it, and
     * buildInvoiceDictOnLoad replaces it with its filtered form.
     */
    public String invoiceID;
    /**
     * Holds Constants.TRANS_TYPE_INVOICE or TRANS_TYPE_ESTIMATE. It chooses titles and labels,
     * decides which rows adjustFormFields hides and whether paid and balance figures are computed,
     * and is saved as the record's type.
     */
    public int transType;
    /**
     * Captured from getActivity() in initVariablesAndArrays and used for every view lookup, dialog
     * and database helper; the form views are found through the activity rather than through this
     * fragment's own root view.
     */
    private Activity parentActivity;
    //Flag to set that no more checks are needed for back press
    boolean shouldAllowUserToBack = false;
    /**
     * Completion handler handed to PdfPrint when a PDF is written. It is built in refreshView,
     * hides the progress bar and starts the email, SMS or share step chosen by sharePDFOperation.
     */
    private Handler.Callback mCallback;
    /**
     * Guards the one-time database load in onActivityCreated. Later calls on the same instance
     * keep the in-memory maps and lists, including edits reported by child screens, instead of
     * reloading them from the database.
     */
    private boolean mIsViewInited;
    /**
     * Hidden WebView that loads the generated HTML file and is the source of both the print job
     * and the PDF; a new one is created and attached on each onActivityCreated pass.
     */
    private WebView mWebView;


    //Index of the item row pending deletion
    private int itemIndexToDelete = -1;

    /**
     * Codes for an email or print request that onActivityResult receives from a screen started
     * with this fragment as its target; OPERATION_NONE means nothing is pending. They are compared
     * against the resultCode, not the requestCode.
     */
    private int OPERATION_NONE = -1;
    private int OPERATION_EMAIL = 1099;
    private int OPERATION_PRINT = 2099;
    /**
     * Pending operation recorded by onActivityResult and consumed at the end of onActivityCreated,
     * where it is reset to OPERATION_NONE so the replayed click happens only once.
     */
    private int operationToPerform = OPERATION_NONE;

    /**
     * Shared scratch calendar for both date pickers. Each picker reseeds it with setTime before
     * opening, so a value left behind by one picker does not leak into the other.
     */
    private Calendar defaultCalendar;
    /**
     * Which of the Constants.SHARE_PDF_OPERATION_* actions the current render is for. A share
     * button sets it in onClick, onPageFinished and mCallback read it, and refreshView resets it
     * to NONE.
     */
    private int sharePDFOperation;

    /**
     * Company chosen for the record, held as a numeric string. createCompanyArray initialises it,
     * the spinner listener updates it, and saveInvoiceData writes this field rather than the
     * dictionary entry.
     */
    private String companyID;

    /**
     * Header values of the record, keyed by DatabaseFields and Constants names. Values are Strings
     * except the dates, which are java.util.Date, and entries that may be null;
     * calculateInvoiceSummary also writes derived totals into this map.
     */
    private HashMap<String, Object> invoiceInfoDict;
    /**
     * One map of String values per line item, in display order. After createItemRows, the map for
     * row i carries KEY_ITEM_ROW_INDEX = i, and its position in the list is the item order written
     * on save.
     */
    private ArrayList<HashMap<String, String>> itemsArray;
    /**
     * Snapshots taken on first load and compared in onBackPressed. The copies are shallow: the
     * lists and the header map are new objects, but the row maps inside them are shared, so only
     * adding, removing or replacing a row, or changing a header key, counts as a change.
     */
    private ArrayList<HashMap<String, String>> originalItemsArray;
    /**
     * Item rows removed by the user that carry a unique item ID; deleteItemsFromDB deletes them by
     * that ID on save.
     */
    private ArrayList<HashMap> deletedItemsArray;
    /**
     * Payment maps with PAYMENT_AMOUNT as a String, PAYMENT_DATE as a Date when known, and
     * PAYMENT_ID for rows already stored. The same list object is handed to PaymentListFragment,
     * so changes made there show up here directly.
     */
    private ArrayList<HashMap> paymentsArray;
    private ArrayList<HashMap> originalPaymentsArray;
    /**
     * Payments removed in PaymentListFragment, which receives this very list object;
     * deletePaymentsFromDB deletes them by PAYMENT_ID on save.
     */
    private ArrayList<HashMap> deletedPaymentsArray;
    /**
     * Parallel lists of active companies: the name at index i belongs to the ID at index i, and
     * the spinner position equals that index.
     */
    private ArrayList<String> companyNameArray;
    private ArrayList<Integer> companyIDArray;
    /**
     * Tax rows shown on the form, each with tax ID, name and percentage as Strings, plus
     * INV_TAX_UNIQUE_ID when the tax is already stored for this invoice; entry i matches the view
     * tagged taxRow i.
     */
    private ArrayList<HashMap> taxArray;
    private ArrayList<HashMap> originalTaxArray;
    private HashMap<String, Object> originalInvoiceInfoDict;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(Constants.LOG_TAG, "Add Invoice Create View");
        return inflater.inflate(R.layout.add_invoice_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The options menu is switched on while the fragment is resumed and off again in onPause,
        // so the preview action appears only while this screen is in front.
        setHasOptionsMenu(true);
        Log.d(Constants.LOG_TAG, "Add Invoice Resume");
        String title = "";
        // Picks one of four titles: add or edit by whether invoiceID is empty, then invoice or
        // estimate by transType.
        if(invoiceID.length() == 0) {
            title = getString(transType == Constants.TRANS_TYPE_INVOICE ? R.string.add_invoice_screen_title:R.string.add_estimate_screen_title);
        }else{
            title = getString(transType == Constants.TRANS_TYPE_INVOICE ? R.string.edit_invoice_screen_title:R.string.edit_estimate_screen_title);
        }

        // Assumes the host is an AppCompatActivity. The action bar may be absent, in which case
        // the null check skips setting the title.
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar!= null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        setHasOptionsMenu(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        Log.d(Constants.LOG_TAG, "Add Invoice onActivityCreated");

        if(invoiceInfoDict!=null){
            Log.d(Constants.LOG_TAG, invoiceInfoDict.toString());
        }


        // The loading order matters: initVariablesAndArrays sets parentActivity and the empty
        // lists that buildInvoiceDictOnLoad fills, and createTaxArray needs the filtered invoiceID
        // produced by that load.
        if(!mIsViewInited) {
            mIsViewInited = true;
            Log.d(Constants.LOG_TAG, "Not Initialized Add Invoice Fragment");
            //Initialize

            initVariablesAndArrays();
            buildInvoiceDictOnLoad();
            createTaxArray();
        } else {
            Log.d(Constants.LOG_TAG, "Initialized, Returning");
        }


        // From here on, each pass rebuilds the freshly inflated views from the in-memory state,
        // whether it was just loaded or kept from an earlier pass.
        refreshView();


        createCompanyArray();
        // createTaxRows has to run before calculateInvoiceSummary, which finds each tax row by its
        // tag and fills its value label (ID 3000 + i). createCompanyArray has to run before the
        // snapshot, because it writes the company ID into the header map.
        createTaxRows();
        createItemRows();

        adjustFormFields();

        // Runs before the snapshot below, so the subtotal, grand total, paid and due entries it
        // writes become part of the baseline and do not count as user changes.
        calculateInvoiceSummary();//This will call fetch payment and balance due
        addWebViewForPreview();

        // Taken only once per instance, after the first full load; later passes keep comparing
        // against this first state.
        if(originalInvoiceInfoDict == null){
            //Set the values for both arrays, so that we can check if anything has been changed
            originalInvoiceInfoDict = new HashMap<>(invoiceInfoDict);
            originalItemsArray = new ArrayList<>(itemsArray);
            originalPaymentsArray = new ArrayList<>(paymentsArray);
            originalTaxArray = new ArrayList<>(taxArray);
        }

        // A request from onActivityResult is replayed by clicking the rebuilt email or print
        // button, which follows the normal PDF or print path now that the views and the WebView
        // exist.
        if(getActivity()!=null){
            if (operationToPerform == OPERATION_EMAIL){
                Button emailInvoice = getActivity().findViewById(R.id.email_invoice_button);
                emailInvoice.performClick();
            }

            if (operationToPerform == OPERATION_PRINT){
                Button printInvoice = getActivity().findViewById(R.id.print_invoice_button);
                printInvoice.performClick();
            }
        }
        operationToPerform = OPERATION_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The operation is carried in resultCode; the requestCode, which preparePreview sets to
        // 1000, is not checked. Only the two known codes set a pending operation, and any other
        // code leaves the field unchanged.
        if (resultCode == OPERATION_EMAIL){
            operationToPerform = OPERATION_EMAIL;
        }else if (resultCode == OPERATION_PRINT){
            operationToPerform = OPERATION_PRINT;
        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.add_invoice_menu, menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The menu action and the preview button both go through preparePreview.
        if(id == R.id.action_preview_invoice){
            preparePreview();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        boolean changesWereMade = false;

        CommonLib.hideSoftKeyboard(parentActivity);
        // Returning true lets the back press proceed and false keeps this screen. The flag is set
        // after a successful save or after the user confirms discarding, so that next back press
        // skips every check.
        if(this.shouldAllowUserToBack){
            return true;//As results are ok, allow user to back
        }

        // Without both maps there is no baseline to compare against, so the back press is allowed.
        if(originalInvoiceInfoDict == null || invoiceInfoDict == null){
            return true;
        }

        // The checks run over the header map, then items, payments and taxes, and stop at the
        // first difference. Map equality compares every key and value, so changing the invoice or
        // PO number field, which the text watchers copy into the header map, is enough to raise
        // the prompt.
        if(!originalInvoiceInfoDict.equals(invoiceInfoDict)){
            Log.d(Constants.LOG_TAG, "Dict Changed");
            changesWereMade = true;
        }

        if(!changesWereMade){
            if (!originalItemsArray.equals(itemsArray)){
                changesWereMade = true;
            }
        }

        if(!changesWereMade){
            if (!originalPaymentsArray.equals(paymentsArray)) {
                Log.d(Constants.LOG_TAG, "Pmt Arr Changed");
                Log.d(Constants.LOG_TAG, paymentsArray.toString());
                Log.d(Constants.LOG_TAG, originalPaymentsArray.toString());
                changesWereMade = true;
            }
        }

        if(!changesWereMade) {
            if (!originalTaxArray.equals(taxArray)) {
                Log.d(Constants.LOG_TAG, "Tax Arr Changed");
                changesWereMade = true;
            }
        }

        // The back press is held back and the dialog decides; its Yes button sets
        // shouldAllowUserToBack and presses back again.
        if(changesWereMade){
            Log.d(Constants.LOG_TAG, "Changes Made");
            confirmDiscardChanges().show();
            return false;
        }
        return true;
    }

    private boolean arrayListAreSame(ArrayList arr1, ArrayList arr2){
        int count1 = arr1.size();
        int count2 = arr2.size();
        if(count1 != count2){
            return false;
        }

        for (int i = 0; i < count1; i++) {
            HashMap dict1 = (HashMap) arr1.get(i);
            HashMap dict2 = (HashMap) arr2.get(i);
            if(!dict1.equals(dict2)){
                return false;
            }
        }
        return true;
    }

    private void initVariablesAndArrays(){
        // Resets all working state. It runs only on the first pass of onActivityCreated, because
        // running it again would drop every edit made since the load.
        parentActivity = getActivity();
        itemsArray = new ArrayList<>();
        deletedItemsArray = new ArrayList<>();
        paymentsArray = new ArrayList<>();
        deletedPaymentsArray = new ArrayList<>();
        companyIDArray = new ArrayList<>();
        companyNameArray = new ArrayList<>();
        taxArray = new ArrayList<>();
        invoiceInfoDict = new HashMap<>();
        // Starts at the current time; the pickers overwrite it from the invoice or due date before
        // use.
        defaultCalendar = Calendar.getInstance();
    }

    private void addWebViewForPreview(){
        // Created and attached to root_linear_layout, then hidden with GONE; the WebView only has
        // to exist so it can load and render the HTML for printing and PDF export.
        mWebView = new WebView(parentActivity);

        //Adding WebView to Parent View
        ViewGroup parentView = parentActivity.findViewById(R.id.root_linear_layout);
        parentView.addView(mWebView);

        //Hiding WebVIew.
        mWebView.setVisibility(View.GONE);
    }

    private void refreshView(){
        // Fills the fixed part of the form from invoiceInfoDict and hooks up listeners. The header
        // map must hold non-null invoice number, PO number and client ID entries and a Date for
        // the invoice date, because they are read with toString() or cast without checks.
        Resources res = getResources();
        // Set the preview button title based on the transaction type
        Button previewInvoiceButton = parentActivity.findViewById(R.id.invoice_preview_button);
        previewInvoiceButton.setText(res.getString(
                transType == Constants.TRANS_TYPE_INVOICE ?
                        R.string.preview_invoice_button_title :
                        R.string.preview_estimate_button_title
        ));

        // Initialize Invoice No/Estimate No
        TextView invoiceNoLabel = parentActivity.findViewById(R.id.add_inv_label_invoice_no);
        EditText invNumTextField = parentActivity.findViewById(R.id.add_inv_text_invoice_no);
        String invoiceNoTitle = res.getString(
                transType == Constants.TRANS_TYPE_INVOICE ?
                        R.string.invoice_number_title :
                        R.string.estimate_number_title
        );
        invoiceNoLabel.setText(invoiceNoTitle);
        invNumTextField.setHint(invoiceNoTitle);
        // The text is set before the watcher is added, so the initial fill does not write back
        // into the map; from then on the watcher copies each edit of the invoice and PO number
        // fields into invoiceInfoDict.
        invNumTextField.setText(invoiceInfoDict.get(DatabaseFields.INVOICE_NUMBER).toString());
        //Add text change listener
        addTextChangeListener(invNumTextField);

        EditText poNumEditText = parentActivity.findViewById(R.id.add_inv_text_po_no);
        poNumEditText.setText(invoiceInfoDict.get(DatabaseFields.INVOICE_PO_NUMBER).toString());
        addTextChangeListener(poNumEditText);

        // The notes label shows the raw notes text only when notes exist; otherwise the layout's
        // own text stays.
        if(invoiceInfoDict.get(DatabaseFields.INVOICE_NOTES)!=null){
            TextView notesLabel = parentActivity.findViewById(R.id.invoice_notes_label);
            notesLabel.setText(invoiceInfoDict.get(DatabaseFields.INVOICE_NOTES).toString());
        }

        assignClickListeners();
        setInvoiceDate();
        setInvoiceDueDate();

        // An empty client ID leaves the layout's placeholder. Otherwise the name is looked up
        // again on each pass, which is how a client picked through selectorDidSelectClient appears
        // on return.
        String clientID = invoiceInfoDict.get(DatabaseFields.INVOICE_CLIENT_ID).toString();
        if(clientID.length() > 0){
            HashMap<String, String> clientInfo = CommonLib.fetchClientInfo(clientID, parentActivity);
            TextView clientNameLabel = parentActivity.findViewById(R.id.invoice_client_name_text_view);
            clientNameLabel.setText(clientInfo.get(DatabaseFields.CLIENT_NAME));
        }

        TextView paymentsTitle = parentActivity.findViewById(R.id.add_inv_add_payment_title);

        // The payments row reads as a list when payments exist and as add when there are none,
        // matching onClick, which opens the list screen or the add screen on the same condition.
        if(paymentsArray.size() > 0){
            paymentsTitle.setText(getString(R.string.invoice_list_payments_title));
        } else {
            paymentsTitle.setText(getString(R.string.invoice_add_payment_title));
        }

        // Runs when PdfPrint reports that the file is written. PRINT has no branch here, because
        // printing goes through createWebPrintJob instead of a PDF file. Returning false also lets
        // the owning Handler's own handleMessage run, per the Handler.Callback contract.
        mCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Log.d(Constants.LOG_TAG, "PDF Generated");
                hideProgressBar();
                if(sharePDFOperation == Constants.SHARE_PDF_OPERATION_EMAIL) {
                    sendEmailAfterPDFGenerated();
                }else if(sharePDFOperation == Constants.SHARE_PDF_OPERATION_SMS){
                    composeMmsMessage();
                }else if(sharePDFOperation == Constants.SHARE_PDF_OPERATION_SHARE){
                    sharePDFInvoice();
                }
                return false;
            }
        };

        // After a rebuild no PDF action is pending; a replayed email or print click sets it again.
        sharePDFOperation = Constants.SHARE_PDF_OPERATION_NONE;
    }

    private void assignClickListeners(){
        // Every fixed control is routed to onClick, which tells them apart by view ID; the
        // generated tax and item rows are wired up separately, with tags, when they are built.
        Button previewInvoiceButton = parentActivity.findViewById(R.id.invoice_preview_button);
        previewInvoiceButton.setOnClickListener(this);

        LinearLayout invoiceDateLayout = parentActivity.findViewById(R.id.invoice_date_picker_layout);
        invoiceDateLayout.setOnClickListener(this);

        LinearLayout invoiceClientLayout = parentActivity.findViewById(R.id.invoice_client_picker_layout);
        invoiceClientLayout.setOnClickListener(this);

        Button addNewItemButton = parentActivity.findViewById(R.id.invoice_add_new_item_button);
        addNewItemButton.setOnClickListener(this);

        Button selectItemButton = parentActivity.findViewById(R.id.invoice_select_from_item_button);
        selectItemButton.setOnClickListener(this);

        LinearLayout discountPickerLayout = parentActivity.findViewById(R.id.invoice_discount_picker_layout);
        discountPickerLayout.setOnClickListener(this);

        LinearLayout shippingPickerLayout = parentActivity.findViewById(R.id.invoice_shipping_picker_layout);
        shippingPickerLayout.setOnClickListener(this);

        LinearLayout paymentPickerLayout = parentActivity.findViewById(R.id.invoice_payment_picker_layout);
        paymentPickerLayout.setOnClickListener(this);

        LinearLayout notesLayout = parentActivity.findViewById(R.id.invoice_notes_picker_layout);
        notesLayout.setOnClickListener(this);

        LinearLayout dueDateLayout = parentActivity.findViewById(R.id.invoice_due_date_picker_layout);
        dueDateLayout.setOnClickListener(this);

        LinearLayout signaturePickerLayout = parentActivity.findViewById(R.id.invoice_signature_picker_layout);
        signaturePickerLayout.setOnClickListener(this);

        Button emailInvoiceButton = parentActivity.findViewById(R.id.email_invoice_button);
        emailInvoiceButton.setOnClickListener(this);

        Button smsInvoiceButton = parentActivity.findViewById(R.id.sms_invoice_button);
        smsInvoiceButton.setOnClickListener(this);

        Button printInvoiceButton = parentActivity.findViewById(R.id.print_invoice_button);
        printInvoiceButton.setOnClickListener(this);

        Button shareInvoiceButton = parentActivity.findViewById(R.id.share_invoice_button);
        shareInvoiceButton.setOnClickListener(this);

        Button changeThemeButton = parentActivity.findViewById(R.id.change_theme_button);
        changeThemeButton.setOnClickListener(this);

        Button saveButton = parentActivity.findViewById(R.id.save_invoice_button);
        saveButton.setOnClickListener(this);

        Button cancelInvoiceButton = parentActivity.findViewById(R.id.cancel_invoice_button);
        cancelInvoiceButton.setOnClickListener(this);
    }

    private void buildInvoiceDictOnLoad(){
        // Filtered first, so the length checks and query arguments below use the cleaned ID.
        invoiceID = CommonLib.filterInputString(invoiceID);
        InvoiceLib invoice = new InvoiceLib();
        Activity activity = getActivity();
        // Header values come from InvoiceLib for new and existing records alike. Items and
        // payments are queried only for an existing ID, so a new record starts with empty lists.
        invoiceInfoDict = invoice.fetchInvoiceInfo(invoiceID, transType, activity);

        if(invoiceID.length() > 0){

            String uniqueItemId = "";
            String itemId = "";
            String itemDesc = "";
            String itemName = "";
            String itemQuantity = "";
            String itemUnitPrice = "";
            String itemDiscount = "";
            String itemDiscountType = "";
            String itemTaxable = "";
            String itemTotal = "";

            ExternalDbOpenHelper databaseInstance = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME);

            //Fetch items
            String itemsQuery = "SELECT * FROM invoice_items WHERE "+DatabaseFields.II_INVOICE_ID+"=?";
            // A parameterised query over invoice_items. Each row becomes a map of Strings, with
            // the numeric columns turned into plain decimal strings so later code can parse them
            // with BigDecimal or the CommonLib parsers.
            Cursor itemCursor = databaseInstance.database.rawQuery(itemsQuery, new String[]{invoiceID});
            if (itemCursor != null) {
                try {
                    while (itemCursor.moveToNext()) {
                        uniqueItemId = CommonLib.filterInputString(itemCursor.getString(itemCursor.getColumnIndex(DatabaseFields.II_UNIQUE_ITEM_ID)));
                        itemId = CommonLib.filterInputString(itemCursor.getString(itemCursor.getColumnIndex(DatabaseFields.II_ITEM_ID)));
                        itemName = CommonLib.filterInputString(itemCursor.getString(itemCursor.getColumnIndex(DatabaseFields.II_ITEM_NAME)));
                        itemDesc = CommonLib.filterInputString(itemCursor.getString(itemCursor.getColumnIndex(DatabaseFields.II_ITEM_DESC)));
                        itemUnitPrice = CommonLib.fetchPlainStringFromDouble(itemCursor.getDouble(itemCursor.getColumnIndex(DatabaseFields.II_ITEM_PRICE)));
                        itemTotal = CommonLib.fetchPlainStringFromDouble(itemCursor.getDouble(itemCursor.getColumnIndex(DatabaseFields.II_ITEM_TOTAL)));
                        itemQuantity = CommonLib.fetchPlainStringFromDouble(itemCursor.getDouble(itemCursor.getColumnIndex(DatabaseFields.II_ITEM_QUANTITY)));
                        itemDiscount = CommonLib.fetchPlainStringFromDouble(itemCursor.getDouble(itemCursor.getColumnIndex(DatabaseFields.II_ITEM_DISCOUNT)));
                        itemDiscountType = CommonLib.filterInputString(itemCursor.getString(itemCursor.getColumnIndex(DatabaseFields.II_ITEM_DISCOUNT_TYPE)));
                        itemTaxable = CommonLib.filterInputString(itemCursor.getString(itemCursor.getColumnIndex(DatabaseFields.II_ITEM_TAXABLE)));

                        HashMap<String, String> dataDict = new HashMap<>();
                        dataDict.put(DatabaseFields.II_UNIQUE_ITEM_ID, uniqueItemId);
                        dataDict.put(DatabaseFields.II_ITEM_ID, itemId);
                        dataDict.put(DatabaseFields.II_ITEM_NAME, itemName);
                        dataDict.put(DatabaseFields.II_ITEM_DESC, itemDesc);
                        dataDict.put(DatabaseFields.II_ITEM_PRICE, itemUnitPrice);
                        dataDict.put(DatabaseFields.II_ITEM_QUANTITY, itemQuantity);
                        dataDict.put(DatabaseFields.II_ITEM_DISCOUNT, itemDiscount);
                        dataDict.put(DatabaseFields.II_ITEM_DISCOUNT_TYPE, itemDiscountType);
                        dataDict.put(DatabaseFields.II_ITEM_TOTAL, itemTotal);
                        dataDict.put(DatabaseFields.II_ITEM_TAXABLE, itemTaxable);
                        // Placeholder only; createItemRows replaces it with the row's real
                        // position before the snapshot is taken.
                        dataDict.put(Constants.KEY_ITEM_ROW_INDEX, Integer.toString(0));
                        Log.d(Constants.LOG_TAG, "======");
                        Log.d(Constants.LOG_TAG, dataDict.toString());
                        Log.d(Constants.LOG_TAG, "======");

                        itemsArray.add(dataDict);
                    }
                } finally {
                    itemCursor.close();
                }
            }

            //Fetch Payments

            String paymentsQuery = "SELECT * FROM payments WHERE "+DatabaseFields.PAYMENT_INVOICE_ID+"=?";
            // Payment maps use Object values because PAYMENT_DATE is stored as a Date. When the
            // stored date is blank, or the parser returns null, the key is left out of the map.
            Cursor paymentCursor = databaseInstance.database.rawQuery(paymentsQuery, new String[]{invoiceID});
            if (paymentCursor != null) {
                try {
                    while (paymentCursor.moveToNext()) {
                        HashMap<String, Object> paymentDict = new HashMap<>();
                        String paymentDate = "";
                        String paymentID = "";
                        String paymentAmount = "";
                        String paymentNotes = "";
                        String paymentType = "";

                        paymentDate = CommonLib.filterInputString(paymentCursor.getString(paymentCursor.getColumnIndex(DatabaseFields.PAYMENT_DATE)));
                        if(paymentDate.length() > 0){
                            Date newDate = CommonLib.dateFromDatabaseFormatString(paymentDate);
                            if(newDate!=null){
                                paymentDict.put(DatabaseFields.PAYMENT_DATE, newDate);
                            }
                        }
                        paymentID = CommonLib.filterInputString(paymentCursor.getString(paymentCursor.getColumnIndex(DatabaseFields.PAYMENT_ID)));
                        paymentAmount = CommonLib.fetchPlainStringFromDouble(paymentCursor.getDouble(paymentCursor.getColumnIndex(DatabaseFields.PAYMENT_AMOUNT)));
                        paymentType = CommonLib.filterInputString(paymentCursor.getString(paymentCursor.getColumnIndex(DatabaseFields.PAYMENT_TYPE)));
                        paymentNotes = CommonLib.filterInputString(paymentCursor.getString(paymentCursor.getColumnIndex(DatabaseFields.PAYMENT_NOTES)));

                        paymentDict.put(DatabaseFields.PAYMENT_ID, paymentID);
                        paymentDict.put(DatabaseFields.PAYMENT_AMOUNT, paymentAmount);
                        paymentDict.put(DatabaseFields.PAYMENT_TYPE, paymentType);
                        paymentDict.put(DatabaseFields.PAYMENT_NOTES, paymentNotes);
                        paymentDict.put(Constants.KEY_ITEM_ROW_INDEX, Integer.toString(0));
                        paymentsArray.add(paymentDict);
                    }
                } finally {
                    paymentCursor.close();
                }
            }
        }
    }

    private void createTaxArray(){
        ExternalDbOpenHelper databaseInstance = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME);

        //In edit mode, merge the invoice's saved taxes with active taxes; otherwise use the active taxes
        if(invoiceID.length() > 0){
            // For an existing record the list starts from the taxes stored with the invoice,
            // keeping their saved percentages and unique IDs, then appends each active tax not yet
            // on it at 0%. Example: stored tax 3 at 8 plus active taxes 3 and 5 give [tax 3 at 8
            // with its unique ID, tax 5 at "0" without one]; on save tax 3 is updated and tax 5
            // inserted.
            ArrayList<HashMap> tempTaxArray = new ArrayList<>();
            ArrayList<String> taxIDArray = new ArrayList<>();

            //Fetch taxes saved in invoice_taxes
            String taxesQuery = "SELECT * FROM invoice_taxes WHERE " + DatabaseFields.INV_TAX_INVOICE_ID + "=?";
            Cursor taxCursor = databaseInstance.database.rawQuery(taxesQuery, new String[]{invoiceID});
            if (taxCursor != null) {
                try {
                    while (taxCursor.moveToNext()) {
                        // The collected IDs decide below which active taxes are already on the
                        // invoice.
                        String taxID = taxCursor.getString(taxCursor.getColumnIndex(DatabaseFields.INV_TAX_TAX_ID));
                        taxIDArray.add(taxID);
                        String taxName = taxCursor.getString(taxCursor.getColumnIndex(DatabaseFields.INV_TAX_TAX_NAME));
                        String taxPercent = CommonLib.fetchPlainStringFromDouble(taxCursor.getDouble(taxCursor.getColumnIndex(DatabaseFields.INV_TAX_PERCENTAGE)));
                        String uniqueTaxID = taxCursor.getString(taxCursor.getColumnIndex(DatabaseFields.INV_TAX_UNIQUE_ID));

                        HashMap<String, String> dataDict = new HashMap<>();
                        dataDict.put(DatabaseFields.INV_TAX_TAX_ID, taxID);
                        dataDict.put(DatabaseFields.INV_TAX_TAX_NAME, taxName);
                        dataDict.put(DatabaseFields.INV_TAX_PERCENTAGE, taxPercent);
                        dataDict.put(DatabaseFields.INV_TAX_UNIQUE_ID, uniqueTaxID);
                        tempTaxArray.add(dataDict);
                    }
                } finally {
                    taxCursor.close();
                }
            }

            //Fetch active taxes saved in tax table
            String newTaxQuery = "SELECT * FROM taxes WHERE " + DatabaseFields.TAX_STATUS + "=1";
            // Taxes stored with the invoice stay in the list even if they are no longer active;
            // only active taxes are candidates for adding.
            Cursor newTaxCursor = databaseInstance.database.rawQuery(newTaxQuery, null);
            if (newTaxCursor != null) {
                try {
                    while (newTaxCursor.moveToNext()) {
                        String taxID = newTaxCursor.getString(newTaxCursor.getColumnIndex(DatabaseFields.TAX_ID));
                        if(!taxIDArray.contains(taxID)){
                            //If not present, add them but with 0 percentage
                            String taxName = newTaxCursor.getString(newTaxCursor.getColumnIndex(DatabaseFields.TAX_NAME));
                            HashMap<String, String> dataDict = new HashMap<>();
                            dataDict.put(DatabaseFields.INV_TAX_TAX_ID, taxID);
                            dataDict.put(DatabaseFields.INV_TAX_TAX_NAME, taxName);
                            // No INV_TAX_UNIQUE_ID is set, which is what makes
                            // addTaxToInvoiceWithID insert this row instead of updating one.
                            dataDict.put(DatabaseFields.INV_TAX_PERCENTAGE, "0");
                            tempTaxArray.add(dataDict);
                        }
                    }
                } finally {
                    newTaxCursor.close();
                }
            }

            //Finally assign the reset and newly added values
            taxArray = tempTaxArray;
        }else{
            // A new record takes every active tax with its current default percentage; none has a
            // unique ID yet, so all of them are inserted on save.
            String taxesQuery = "SELECT * FROM taxes WHERE " + DatabaseFields.TAX_STATUS +"=1";
            Cursor taxCursor = databaseInstance.database.rawQuery(taxesQuery, null);
            if (taxCursor != null) {
                try{
                    while (taxCursor.moveToNext()) {
                        String taxID = taxCursor.getString(taxCursor.getColumnIndex(DatabaseFields.TAX_ID));
                        String taxName = taxCursor.getString(taxCursor.getColumnIndex(DatabaseFields.TAX_NAME));
                        String taxPercent = CommonLib.fetchPlainStringFromDouble(taxCursor.getDouble(taxCursor.getColumnIndex(DatabaseFields.TAX_PERCENTAGE)));
                        HashMap<String, String> dataDict = new HashMap<>();
                        dataDict.put(DatabaseFields.INV_TAX_TAX_ID, taxID);
                        dataDict.put(DatabaseFields.INV_TAX_TAX_NAME, taxName);
                        dataDict.put(DatabaseFields.INV_TAX_PERCENTAGE, taxPercent);

                        // Appended to the list created in initVariablesAndArrays; this runs only
                        // on the first load, so rows are not duplicated.
                        taxArray.add(dataDict);
                    }
                }finally {
                    taxCursor.close();
                }
            }
        }

        Log.d(Constants.LOG_TAG, taxArray.toString());
    }

    private void createCompanyArray(){
        // Cleared because this runs on every onActivityCreated pass and refills both lists from
        // the database each time.
        companyNameArray.clear();
        companyIDArray.clear();

        // A missing company entry becomes an empty string, which the check below turns into "1".
        Object companyObject = invoiceInfoDict.get(DatabaseFields.INVOICE_COMPANY_ID);
        if(companyObject!=null){
            companyID = companyObject.toString();
        }else{
            companyID = "";
        }

        //Fetch active companies
        ExternalDbOpenHelper databaseInstance = ExternalDbOpenHelper.getInstance(getActivity(), Constants.DATABASE_NAME);
        String settingsQuery = "SELECT "+DatabaseFields.BUSINESS_ID + ","+DatabaseFields.BUSINESS_COMPANY_NAME+" FROM business WHERE "+DatabaseFields.BUSINESS_STATUS+"=?";
        // Only companies with COMPANY_STATUS_ACTIVE are offered. An exception while reading is
        // logged, and the lists keep whatever was read up to that point.
        Cursor cursor = databaseInstance.database.rawQuery(settingsQuery, new String[]{String.valueOf(Constants.COMPANY_STATUS_ACTIVE)});
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String companyName = cursor.getString(cursor.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_NAME));
                    companyNameArray.add(companyName);
                    companyIDArray.add(cursor.getInt(cursor.getColumnIndex(DatabaseFields.BUSINESS_ID)));
                }
            }catch (Exception e){
               Log.d(Constants.LOG_TAG, e.getMessage());
            }
            cursor.close();
        }

        Spinner companyListSpinner = parentActivity.findViewById(R.id.select_company_spinner);

        // The adapter wraps companyNameArray itself, so spinner positions line up with the indexes
        // of companyIDArray.
        ArrayAdapter<String> companyListAdapter = new ArrayAdapter<>(
                parentActivity,
                android.R.layout.simple_spinner_item,
                companyNameArray
        );

        companyListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        companyListSpinner.setAdapter(companyListAdapter);

        // With exactly one active company, or no company recorded, the ID is set to "1" before it
        // is stored back in the header map.
        if(companyIDArray.size() == 1 || companyID.equals("")){
            companyID = "1";//Set first ID in case no company ID is found
        }

        invoiceInfoDict.put(DatabaseFields.INVOICE_COMPANY_ID, companyID);

        //Setting the default value
        int companyPos = companyIDArray.indexOf(Integer.parseInt(companyID));
        // The spinner is moved to the index of the ID in companyIDArray; companyID must be a
        // numeric string at this point because of Integer.parseInt.
        companyListSpinner.setSelection(companyPos);

        //set spinner listener
        companyListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // A selection copies the chosen ID, as a string, into both companyID and the
                // header map, so the save and the change check both see it.
                companyID = companyIDArray.get(position)+"";
                invoiceInfoDict.put(DatabaseFields.INVOICE_COMPANY_ID, companyID);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void createTaxRows(){
        String rowTitle = "";
        // Builds one clickable row per taxArray entry under tax_section: a name label on the left
        // (0.55 weight), a value label on the right (0.45 weight) that calculateInvoiceSummary
        // fills later, and a chevron. The fixed ID offsets per index (layout 1000 + i, name 2000 +
        // i, value 3000 + i) are how calculateInvoiceSummary and composeMmsMessage find these
        // views.
        LinearLayout assignedToView = this.parentActivity.findViewById((R.id.tax_section));

        for (int i = 0; i < taxArray.size(); ++i) {

            // The tag taxRow i is how onClick maps a click back to taxArray index i and how
            // calculateInvoiceSummary finds the row.
            String rowTag = String.format(Locale.getDefault(), "taxRow%d", i);

            //Create new Linear Layout object
            LinearLayout newLinearLayout = new LinearLayout(this.parentActivity);

            String taxPercentString = CommonLib.filterInputString(taxArray.get(i).get(DatabaseFields.INV_TAX_PERCENTAGE).toString());
            if(taxPercentString.length() == 0){
                taxPercentString = "0";
            }
            // BigDecimal keeps the stored scale in the title, and an empty value shows as 0.
            // Example: name VAT with percentage "8.50" gives the title VAT (8.50%).
            BigDecimal taxPercentDecimal = new BigDecimal(taxPercentString);

            rowTitle = taxArray.get(i).get(DatabaseFields.INV_TAX_TAX_NAME)+" ("+taxPercentDecimal.toString()+"%)";
            Log.d(Constants.LOG_TAG, rowTitle);

            //Floats for setting width of text fields
            float fillParentLayoutWidth =  ViewGroup.LayoutParams.MATCH_PARENT;
            // Adding 0.5 before the int cast rounds the pixel height to the nearest whole pixel
            // instead of truncating it; 48.6 px becomes 49.
            float fillParentLayoutHeight = (float) (getResources().getDimension(R.dimen.input_field_row_height) + 0.5);

            //Add id to be able to get Layout Object back
            newLinearLayout.setLayoutParams(new LinearLayout.LayoutParams((int)fillParentLayoutWidth,(int)fillParentLayoutHeight));
            newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            newLinearLayout.setBackgroundResource(R.drawable.list_button_selector);
            newLinearLayout.setClickable(true);
            newLinearLayout.setId(i+1000);
            newLinearLayout.setTag(rowTag);
            newLinearLayout.setOnClickListener(this);

            assignedToView.addView(newLinearLayout);

            TextView newTextView = new TextView(this.parentActivity);
            newTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0.55f));
            newTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            newTextView.setPadding((int)getResources().getDimension(R.dimen.text_field_padding_left),
                    0, (int)getResources().getDimension(R.dimen.text_field_padding_left), 0);
            newTextView.setText(rowTitle);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                newTextView.setTextColor(getResources().getColor(R.color.textFieldLabelColor, this.parentActivity.getTheme()));
            }else{
                newTextView.setTextColor(getResources().getColor(R.color.textFieldLabelColor));
            }

            float fontPixelSize = getResources().getDimension(R.dimen.font_size_for_field_label);
            float displayDensity = getResources().getDisplayMetrics().density;
            // Converts the label dimension from pixels back to sp for setTextSize, truncating to
            // an int; 42 px at density 3.0 gives 14 sp.
            int fontSP = (int) (fontPixelSize/displayDensity);
            newTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSP);
            newTextView.setId(2000 + i);

            newLinearLayout.addView(newTextView);

            TextView newTextView1 = new TextView(this.parentActivity);
            newTextView1.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0.45f));
            newTextView1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            newTextView1.setPadding((int)getResources().getDimension(R.dimen.text_field_padding_left),
                    0, (int)getResources().getDimension(R.dimen.text_field_padding_left), 0);
            newTextView1.setText("");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                newTextView1.setTextColor(getResources().getColor(R.color.textFieldLabelColor, this.parentActivity.getTheme()));
            }else{
                newTextView1.setTextColor(getResources().getColor(R.color.textFieldLabelColor));
            }

            newTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSP);
            newTextView1.setId(3000 + i);

            newLinearLayout.addView(newTextView1);

            ImageView discImageView= new ImageView(this.parentActivity);
            discImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chevron_right_black_24dp, this.parentActivity.getTheme()));
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            chevronParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            discImageView.setLayoutParams(chevronParams);

            newLinearLayout.addView(discImageView);
        }
    }

    private void adjustFormFields(){
        // Hides the PO number, balance, payment and due-date rows for estimates, and decides
        // whether the shipping row is shown.
        LinearLayout shippingLayout = parentActivity.findViewById(R.id.invoice_shipping_picker_layout);
        LinearLayout payBalanceLayout = parentActivity.findViewById(R.id.invoice_balance_due_layout);
        LinearLayout payRowSpacerLayout = parentActivity.findViewById(R.id.payment_row_spacer_layout);
        LinearLayout payListRowLayout = parentActivity.findViewById(R.id.invoice_payment_picker_layout);
        LinearLayout dueDateLayout = parentActivity.findViewById(R.id.invoice_due_date_picker_layout);
        LinearLayout poNumLayout = parentActivity.findViewById(R.id.po_number_layout);

        if(transType == Constants.TRANS_TYPE_ESTIMATE){
            poNumLayout.setVisibility(View.GONE);
            payBalanceLayout.setVisibility(View.GONE);
            payRowSpacerLayout.setVisibility(View.GONE);
            payListRowLayout.setVisibility(View.GONE);
            dueDateLayout.setVisibility(View.GONE);
        }

        // The stored shipping value has to parse as a number here. An empty entry from the
        // shipping dialog is replaced by "0" in calculateInvoiceSummary right after the dialog
        // closes, so it is numeric by the time this runs on the next pass.
        double shippingCost = Double.parseDouble(CommonLib.filterInputString(invoiceInfoDict.get(DatabaseFields.INVOICE_SHIPPING_VALUE).toString()));
        // A positive shipping cost shows the row whatever the settings flag says, so the charge
        // stays visible and editable.
        if(shippingCost > 0){
            shippingLayout.setVisibility(View.VISIBLE);
        }else{
            //Show the shipping row according to the shipping setting
            ExternalDbOpenHelper databaseInstance = ExternalDbOpenHelper.getInstance(getActivity(), Constants.DATABASE_NAME);
            String settingsQuery = "SELECT "+DatabaseFields.SET_USE_SHIPPING + " From settings";
            Cursor cursor = databaseInstance.database.rawQuery(settingsQuery, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Reads the use-shipping flag from the settings table, where any non-zero
                        // value shows the row; if several rows come back, the last one decides.
                        boolean shippingValue = (cursor.getInt(cursor.getColumnIndex(DatabaseFields.SET_USE_SHIPPING)) == 0) ? false: true;
                        if(shippingValue){
                            shippingLayout.setVisibility(View.VISIBLE);
                        }else{
                            shippingLayout.setVisibility(View.GONE);
                        }
                    }
                }finally {
                    cursor.close();
                }
            }
        }
    }

    private void createItemRows(){

        // Rebuilds every item row from itemsArray. Each row is a vertical group with name and
        // total on the first line and unit price times quantity plus a taxable note on the second.
        LinearLayout itemSectionLayout = parentActivity.findViewById(R.id.invoice_item_section);

        // Cleared first because this also runs after a deletion, when the old tags and IDs no
        // longer match list positions.
        itemSectionLayout.removeAllViews();

        for (int i = 0; i < itemsArray.size(); ++i) {
            // Row i gets the tag itemRow i, and its map gets KEY_ITEM_ROW_INDEX = i at the end of
            // the loop; onClick, onLongClick and the deletion path rely on tag, map value and list
            // position being the same number.
            String rowTag = String.format(Locale.getDefault(), "itemRow%d", i);
            String itemName = itemsArray.get(i).get(DatabaseFields.II_ITEM_NAME);

            LinearLayout mainItemGroupLayout = new LinearLayout(parentActivity);
            mainItemGroupLayout.setOrientation(LinearLayout.VERTICAL);
            mainItemGroupLayout.setBackgroundResource(R.drawable.list_button_selector);
            mainItemGroupLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            mainItemGroupLayout.setPadding(0,14,0,14);
            mainItemGroupLayout.setClickable(true);

            // View ID offsets per row index: group 4000 + i, name 5000 + i, total 6000 + i,
            // price-and-quantity 7000 + i, taxable label 8000 + i.
            mainItemGroupLayout.setId(i+4000);
            mainItemGroupLayout.setTag(rowTag);
            mainItemGroupLayout.setOnClickListener(this);
            // A long press opens the delete confirmation, while a short press opens the item
            // editor.
            mainItemGroupLayout.setOnLongClickListener(this);

            itemSectionLayout.addView(mainItemGroupLayout);

            //Define Linear Layout Horizontal
            LinearLayout itemHorizontalLayout1 = new LinearLayout(parentActivity);
            itemHorizontalLayout1.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            itemHorizontalLayout1.setOrientation(LinearLayout.HORIZONTAL);
            mainItemGroupLayout.addView(itemHorizontalLayout1);

            //Add first item, item name
            TextView newTextView = new TextView(parentActivity);
            newTextView.setLayoutParams(new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0.55f));
            newTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            newTextView.setPadding((int)getResources().getDimension(R.dimen.text_field_padding_left),
                    0, (int)getResources().getDimension(R.dimen.text_field_padding_left), 0);
            newTextView.setText(itemName);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                newTextView.setTextColor(getResources().getColor(R.color.textFieldLabelColor, parentActivity.getTheme()));
            }else{
                newTextView.setTextColor(getResources().getColor(R.color.textFieldLabelColor));
            }

            float fontPixelSize = getResources().getDimension(R.dimen.font_size_for_field_label);
            float displayDensity = getResources().getDisplayMetrics().density;
            int fontSP = (int) (fontPixelSize/displayDensity);
            newTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSP);
            newTextView.setId(5000+i);

            itemHorizontalLayout1.addView(newTextView);

            //Add second item, item total
            TextView newTextView1 = new TextView(parentActivity);
            newTextView1.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0.45f));
            newTextView1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            newTextView1.setPadding((int)getResources().getDimension(R.dimen.text_field_padding_left),
                    0, (int)getResources().getDimension(R.dimen.text_field_padding_left), 0);
            // The stored total string is parsed with the default locale and displayed through the
            // currency formatter.
            double itemTotal = CommonLib.parseStringToDoubleUsingDefaultLocale(itemsArray.get(i).get(DatabaseFields.II_ITEM_TOTAL));
            Log.d(Constants.LOG_TAG,"itemTotal: "+itemTotal);
            newTextView1.setText(CommonLib.formatCurrencyDouble(itemTotal));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                newTextView1.setTextColor(getResources().getColor(R.color.textFieldLabelColor, parentActivity.getTheme()));
            }else{
                newTextView1.setTextColor(getResources().getColor(R.color.textFieldLabelColor));
            }

            newTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSP);
            newTextView1.setId(6000+i);

            itemHorizontalLayout1.addView(newTextView1);

            ImageView discImageView= new ImageView(parentActivity);
            discImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chevron_right_black_24dp, parentActivity.getTheme()));
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            chevronParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            discImageView.setLayoutParams(chevronParams);

            itemHorizontalLayout1.addView(discImageView);

            //Define Linear Layout Horizontal # 2
            LinearLayout itemHorizontalLayout2 = new LinearLayout(parentActivity);
            itemHorizontalLayout2.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            itemHorizontalLayout2.setOrientation(LinearLayout.HORIZONTAL);
            mainItemGroupLayout.addView(itemHorizontalLayout2);

            //Add first in second line, item quantity, subtotal part
            double itemUnitPrice = CommonLib.parseThreeDigitStringToDoubleUsingDefaultLocale(itemsArray.get(i).get(DatabaseFields.II_ITEM_PRICE));
            String unitPriceString = CommonLib.threeDigitsFormatCurrencyDouble(itemUnitPrice);
            // The quantity string must be a plain decimal number, because new BigDecimal rejects
            // an empty or localised value. BigDecimal.toString keeps the scale, so a quantity of
            // "2.50" is shown as "x 2.50".
            BigDecimal quantityDecimal = new BigDecimal(itemsArray.get(i).get(DatabaseFields.II_ITEM_QUANTITY));

            String priceTimesQuantity = unitPriceString.concat(" x ").concat(quantityDecimal.toString());

            Log.d(Constants.LOG_TAG,"itemUnitPrice: "+itemUnitPrice);
            TextView quantityTextView = new TextView(parentActivity);
            quantityTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0.55f));
            quantityTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            quantityTextView.setPadding((int)getResources().getDimension(R.dimen.text_field_padding_left),
                    0, (int)getResources().getDimension(R.dimen.text_field_padding_left), 0);
            quantityTextView.setTextColor(Color.GRAY);
            quantityTextView.setText(priceTimesQuantity);
            quantityTextView.setId(7000+i);

            itemHorizontalLayout2.addView(quantityTextView);

            //Add second in second line, item taxable label

            TextView taxTextView = new TextView(parentActivity);
            taxTextView.setLayoutParams(new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0.45f));
            taxTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            taxTextView.setTextColor(Color.argb(255, 137, 156, 117));

            // Only the exact string "1" marks an item as taxable, the same rule
            // calculateInvoiceSummary uses when it adds up the taxable amount.
            String taxString = itemsArray.get(i).get(DatabaseFields.II_ITEM_TAXABLE).toString();

            if(taxString.equals("1")){
                taxTextView.setText(R.string.item_taxable_label_no_question);
            }else{
                taxTextView.setText("");
            }
            taxTextView.setPadding((int)getResources().getDimension(R.dimen.text_field_padding_left),
                    0, (int)getResources().getDimension(R.dimen.text_field_padding_left), 0);
            taxTextView.setId(8000+i);

            itemHorizontalLayout2.addView(taxTextView);

            ImageView hiddenDiscImageView= new ImageView(parentActivity);
            hiddenDiscImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chevron_right_black_24dp, parentActivity.getTheme()));
            LinearLayout.LayoutParams chevronParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            chevronParams2.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            hiddenDiscImageView.setLayoutParams(chevronParams2);
            // An invisible copy of the chevron keeps its width on the second line, so the quantity
            // and taxable labels line up with the name and total above them.
            hiddenDiscImageView.setVisibility(View.INVISIBLE);

            itemHorizontalLayout2.addView(hiddenDiscImageView);

            //add temporary tag so that we can delete if row deletion is required
            itemsArray.get(i).put(Constants.KEY_ITEM_ROW_INDEX, Integer.toString(i));
        }

        Log.d(Constants.LOG_TAG, itemsArray.toString());
    }

    private void setInvoiceDate(){
        String PROPER_DATE_FORMAT = Constants.INVOICE_DISPLAY_DATE_FORMAT;
        // Formats the invoice date with the display pattern and the default locale; the map entry
        // must be a Date.
        SimpleDateFormat dateFormat = new SimpleDateFormat(PROPER_DATE_FORMAT, Locale.getDefault());
        TextView dateLabel = parentActivity.findViewById((R.id.invoice_date_label));
        String currentDateStr = dateFormat.format((Date) invoiceInfoDict.get(DatabaseFields.INVOICE_DATE));
        dateLabel.setText(currentDateStr);
    }

    private void setInvoiceDueDate(){
        // A concrete due date takes priority. Without one, the due-date type picks the label text:
        // 0 shows entry 1 of due_date_entries and -1 shows entry 0. Any other type without a date
        // leaves the label as it was.
        if(invoiceInfoDict.get(DatabaseFields.INVOICE_DUE_DATE) != null){
            String PROPER_DATE_FORMAT = Constants.INVOICE_DISPLAY_DATE_FORMAT;
            SimpleDateFormat dateFormat = new SimpleDateFormat(PROPER_DATE_FORMAT, Locale.getDefault());
            TextView dueDateLabel = parentActivity.findViewById((R.id.invoice_due_date_label));
            String dueDateStr = dateFormat.format((Date) invoiceInfoDict.get(DatabaseFields.INVOICE_DUE_DATE));
            dueDateLabel.setText(dueDateStr);
        }else{
            if (invoiceInfoDict.get(DatabaseFields.INVOICE_DUE_DATE_TYPE) != null){
                int dueDateType = Integer.parseInt(invoiceInfoDict.get(DatabaseFields.INVOICE_DUE_DATE_TYPE).toString());
                String[] dueDateOptions = getResources().getStringArray(R.array.due_date_entries);
                if (dueDateType == 0){
                    ((TextView) parentActivity.findViewById(R.id.invoice_due_date_label)).setText(dueDateOptions[1]);
                }else if (dueDateType == -1){
                    ((TextView) parentActivity.findViewById(R.id.invoice_due_date_label)).setText(dueDateOptions[0]);
                }
            }
        }
    }

    private void showCompanyPickerDialog(){
        final Dialog dialog = new Dialog(parentActivity);
        dialog.setTitle(getString(R.string.invoice_select_company_title));
    }

    public void showDueDateDialog() {
        // A plain dialog whose list comes from the due_date_dialog layout; the clicked position is
        // passed on as an index into the due-date resource arrays.
        final Dialog dialog = new Dialog(parentActivity);
        dialog.setTitle(getString(R.string.invoice_due_date_title));
        dialog.setContentView(R.layout.due_date_dialog);

        //Create ListView from the dialog
        ListView listView = dialog.findViewById((R.id.due_date_select_list_view));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dueDateOptionSelectedAtIndex(position);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void dueDateOptionSelectedAtIndex(int index){
        // The label and the numeric type are read from two parallel resource arrays at the same
        // index, so due_date_entries and due_date_values must stay in the same order.
        String[] strArray = getResources().getStringArray(R.array.due_date_entries);
        int typeChosen = getResources().getIntArray(R.array.due_date_values)[index];
        String chosenOption = strArray[index];

        // The type is stored at once, before any date is chosen, so it is kept even if the
        // custom-date picker that follows is cancelled.
        invoiceInfoDict.put(
                DatabaseFields.INVOICE_DUE_DATE_TYPE,
                Integer.toString(typeChosen)
        );

        TextView dueDateTextView = parentActivity.findViewById(R.id.invoice_due_date_label);

        // Types -1 and 0 have no computed date: the label shows the option text and the stored due
        // date is cleared.
        if ((typeChosen == -1) || (typeChosen == 0)){
            dueDateTextView.setText(chosenOption);
            invoiceInfoDict.put(DatabaseFields.INVOICE_DUE_DATE, null);
        }else if (typeChosen == -2){
            //-2 means user defined date, so show date dialog to select date
            Date invoiceDateFromDB;
            // The custom-date picker opens on the current due date if there is one, and otherwise
            // on the invoice date.
            if(invoiceInfoDict.get(DatabaseFields.INVOICE_DUE_DATE) != null){
                invoiceDateFromDB = (Date) invoiceInfoDict.get(DatabaseFields.INVOICE_DUE_DATE);
                defaultCalendar.setTime(invoiceDateFromDB);
            }else{
                invoiceDateFromDB = (Date) invoiceInfoDict.get(DatabaseFields.INVOICE_DATE);
                defaultCalendar.setTime(invoiceDateFromDB);
            }

            DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    defaultCalendar.set(Calendar.YEAR, year);
                    defaultCalendar.set(Calendar.MONTH, month);
                    defaultCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // The picked date is stored and the label refreshed through setInvoiceDueDate,
                    // which shows a concrete date whenever one exists.
                    invoiceInfoDict.put(DatabaseFields.INVOICE_DUE_DATE, defaultCalendar.getTime());
                    setInvoiceDueDate();
                }
            };

            new DatePickerDialog(
                    parentActivity,
                    dateListener,
                    defaultCalendar.get(Calendar.YEAR),
                    defaultCalendar.get(Calendar.MONTH),
                    defaultCalendar.get(Calendar.DAY_OF_MONTH)
            ).show();
        }else {
            // Any other type is a number of days after the invoice date; a type of 30 sets the due
            // date to the invoice date plus 30 days. onClick recomputes it the same way when the
            // invoice date changes.
            Date d = (Date) invoiceInfoDict.get(DatabaseFields.INVOICE_DATE);
            Date calculatedDate = CommonLib.addDaysToDate(d, typeChosen);
            invoiceInfoDict.put(DatabaseFields.INVOICE_DUE_DATE, calculatedDate);
            dueDateTextView.setText(CommonLib.getDisplayStringFromDate(calculatedDate));
        }
    }

    private void calculateInvoiceSummary(){
        // Computes subtotal, discount, per-tax amounts, grand total and, for invoices, paid and
        // balance due, shows them, and stores them as strings in invoiceInfoDict. Worked example:
        // taxable item 100.00, non-taxable item 50.00, 10% discount, one 8% tax and shipping 5.00
        // give subtotal 150, discount 15, taxable after discount 90, tax 7.20 and grand total
        // 147.20; with 50.00 paid the balance due is 97.20.
        BigDecimal subtotal = new BigDecimal("0.0").setScale(Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);
        BigDecimal totalTaxableAmount = new BigDecimal("0.0").setScale(Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);

        // Divisor for percentages, which are stored as whole percents, for example "10" for 10%,
        // and divided by 100 to get multipliers.
        BigDecimal totalPercent = new BigDecimal("100.0");
        // Discount type and value must both be present and numeric, since they are read with
        // toString() and parsed without a fallback.
        int discType = Integer.parseInt(invoiceInfoDict.get(DatabaseFields.INVOICE_DISCOUNT_TYPE).toString());
        String discountValueString = invoiceInfoDict.get(DatabaseFields.INVOICE_DISCOUNT_VALUE).toString();
        BigDecimal discountDecimal = new BigDecimal(discountValueString);
        BigDecimal discountPercentMultiplier = new BigDecimal("0.0");

        for (int i = 0; i < itemsArray.size(); i++) {
            HashMap<String, String> taxIndividual = itemsArray.get(i);
            String itemTotalString = taxIndividual.get(DatabaseFields.II_ITEM_TOTAL).toString();
            double itemTotalDouble = CommonLib.parseStringToDoubleUsingDefaultLocale(itemTotalString);
            // The parsed double goes through new BigDecimal(double), which carries the exact
            // binary value, so setScale with HALF_EVEN is what trims it to BIG_DECIMAL_SCALE_LARGE
            // places before it is summed.
            BigDecimal itemTotalDecimal = new BigDecimal(itemTotalDouble).setScale(Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);

            String itemTaxable = taxIndividual.get(DatabaseFields.II_ITEM_TAXABLE).toString();

            // A taxable item adds to both sums; any other item adds only to the subtotal.
            if(itemTaxable.equals("1")){
                totalTaxableAmount = totalTaxableAmount.add(itemTotalDecimal);
            }
            subtotal = subtotal.add(itemTotalDecimal);
        }

        Log.d(Constants.LOG_TAG, "totalTaxableAmount: "+totalTaxableAmount);
        TextView discTitleLabel = parentActivity.findViewById(R.id.add_inv_discount_title);

        //Calculation for discount
        if(discType == Constants.DISC_TYPE_AMOUNT){

            // For an amount discount the multiplier is discount divided by subtotal, so 15 off 150
            // gives 0.1 and the same share later comes off the taxable amount. With a zero
            // subtotal the multiplier stays 0 to avoid dividing by zero, while the full discount
            // amount is still subtracted from the grand total.
            if(subtotal.compareTo(BigDecimal.ZERO) > 0){
                discountPercentMultiplier = discountDecimal.divide(subtotal, Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);
            }
            discTitleLabel.setText (getString(R.string.invoice_discount_title) + " ("+CommonLib.currencySymbol+")");
        }else {

            // For a percentage discount the multiplier is percent / 100 and the discount amount is
            // subtotal × multiplier, so 10% of 150 is 15; the label shows the stored percentage
            // value.
            discountPercentMultiplier = discountDecimal.divide(totalPercent, Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);
            discountDecimal = subtotal.multiply(discountPercentMultiplier).setScale(Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);
            discTitleLabel.setText(getString(R.string.invoice_discount_title) + " ("+invoiceInfoDict.get(DatabaseFields.INVOICE_DISCOUNT_VALUE).toString()+"%)");
        }

        // The discount is spread in proportion, so taxes apply to the taxable total reduced by the
        // same share: 100 − 100 × 0.1 = 90.
        BigDecimal adjustedTaxableAmount = totalTaxableAmount.subtract(totalTaxableAmount.multiply(discountPercentMultiplier));
        //Save taxable after discount in invoice dict
        invoiceInfoDict.put(Constants.KEY_INV_TAXABLE_AMOUNT, adjustedTaxableAmount.toString());

        //Calculation for Tax
        BigDecimal appliedTotalTax = new BigDecimal("0.0").setScale(Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);
        LinearLayout assignedToView = this.parentActivity.findViewById((R.id.tax_section));

        // Every tax applies to the same discounted taxable amount, not to each other, so 90 ×
        // 8/100 = 7.20. Rows are found by the taxRow i tag and value ID 3000 + i, so taxArray must
        // still have the size it had when createTaxRows ran.
        for (int i = 0; i < taxArray.size(); ++i) {

            String rowTag = String.format(Locale.getDefault(), "taxRow%d", i);

            String taxPercentString = taxArray.get(i).get(DatabaseFields.INV_TAX_PERCENTAGE).toString();

            BigDecimal taxPercentDecimal = new BigDecimal(taxPercentString);
            BigDecimal taxPercentageMultiplier = taxPercentDecimal.divide(totalPercent, Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);
            Log.d(Constants.LOG_TAG, "taxPercentMultiplier:"+taxPercentageMultiplier.toString());

            BigDecimal taxValueForThisLine = adjustedTaxableAmount.multiply(taxPercentageMultiplier).setScale(Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);
            Log.d(Constants.LOG_TAG, "taxValueForLine:"+taxValueForThisLine.toString());

            appliedTotalTax = appliedTotalTax.add(taxValueForThisLine).setScale(Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);
            Log.d(Constants.LOG_TAG, "totalTaxApplied:"+appliedTotalTax.toString());
            String taxValueAppliedString = CommonLib.formatCurrencyDouble(taxValueForThisLine.doubleValue());

            LinearLayout taxRow = assignedToView.findViewWithTag(rowTag);

            TextView oldTextView = taxRow.findViewById(3000+i);
            oldTextView.setText(taxValueAppliedString);
        }

        String shippingValueString = "0.0";
        // A missing shipping entry counts as 0.0; an empty one is also normalised to "0" in the
        // map, which keeps later Double.parseDouble calls on it from failing.
        if(invoiceInfoDict.get(DatabaseFields.INVOICE_SHIPPING_VALUE) != null){
            shippingValueString = String.valueOf(invoiceInfoDict.get(DatabaseFields.INVOICE_SHIPPING_VALUE));

            if(shippingValueString.length() == 0){
                shippingValueString = "0";
                invoiceInfoDict.put(DatabaseFields.INVOICE_SHIPPING_VALUE, "0");
            }
        }

        BigDecimal shippingCost = new BigDecimal(shippingValueString);
        String printRoundingString = "1.0";
        BigDecimal roundingFactor = new BigDecimal(printRoundingString);

        BigDecimal discountToShow = discountDecimal.multiply(roundingFactor);
        BigDecimal taxToShow = appliedTotalTax.multiply(roundingFactor);

        String discountString = CommonLib.formatCurrencyDouble(discountToShow.doubleValue());

        //These are added in such a precise way so that rounding must work properly
        BigDecimal totalDecimalUseForReverseCalculation = new BigDecimal("0.0");
        // Each step is rounded to two places with HALF_EVEN before the next, so the grand total
        // equals the sum of the rounded figures: 150.00 − 15.00 + 7.20 + 5.00 = 147.20.
        BigDecimal grandTotal = totalDecimalUseForReverseCalculation.add(subtotal).setScale(2, RoundingMode.HALF_EVEN)
                .subtract(discountToShow).setScale(2, RoundingMode.HALF_EVEN)
                .add(taxToShow).setScale(2, RoundingMode.HALF_EVEN)
                .add(shippingCost).setScale(2, RoundingMode.HALF_EVEN);

        TextView subTotalLabelTextView = parentActivity.findViewById(R.id.invoice_subtotal_label);
        subTotalLabelTextView.setText(CommonLib.formatCurrencyDouble(subtotal.doubleValue()));

        TextView discountLabelTextView = parentActivity.findViewById(R.id.invoice_discount_label);
        discountLabelTextView.setText(discountString);

        TextView shippingLabelTextView = parentActivity.findViewById(R.id.invoice_shipping_label);
        shippingLabelTextView.setText(CommonLib.formatCurrencyDouble(shippingCost.doubleValue()));

        TextView grandTotalLabelTextView = parentActivity.findViewById(R.id.invoice_grand_total_label);
        grandTotalLabelTextView.setText(CommonLib.formatCurrencyDouble(grandTotal.doubleValue()));

        // Paid and balance are computed and stored only for invoices; for an estimate
        // INVOICE_TOTAL_PAID and KEY_INVOICE_TOTAL_DUE keep their previous values.
        if(transType == Constants.TRANS_TYPE_INVOICE){

            //Fetch Amount paid by Adding Values of paid Array
            BigDecimal amountPaid = fetchTotalPaidAmount();

            //Balance Due is simply Grand Total - Amount Paid
            BigDecimal balanceDue = grandTotal.subtract(amountPaid);

            TextView amountPaidLabelTextView = parentActivity.findViewById(R.id.invoice_payment_label);
            amountPaidLabelTextView.setText(CommonLib.formatCurrencyDouble(amountPaid.doubleValue()));

            //Set these values in Dictionary
            invoiceInfoDict.put(DatabaseFields.INVOICE_TOTAL_PAID, amountPaid.toString());
            invoiceInfoDict.put(Constants.KEY_INVOICE_TOTAL_DUE, balanceDue.toString());

            TextView balanceDueLabelTextView = parentActivity.findViewById(R.id.invoice_balance_due_label);
            balanceDueLabelTextView.setText(CommonLib.formatCurrencyDouble(balanceDue.doubleValue()));
        }

        //Save subtotal and grand total in invoice dict
        invoiceInfoDict.put(DatabaseFields.INVOICE_SUBTOTAL, subtotal.toString());
        // Stored as BigDecimal.toString() strings. saveInvoiceData writes them as they are, and
        // AddPaymentFragment and PaymentListFragment receive the grand total parsed back into a
        // BigDecimal.
        invoiceInfoDict.put(DatabaseFields.INVOICE_GRAND_TOTAL, grandTotal.toString());
    }

    private BigDecimal fetchTotalPaidAmount(){
        // Sums each payment's PAYMENT_AMOUNT string exactly; every amount must be present and a
        // valid BigDecimal literal, and an empty list gives 0.0.
        BigDecimal totalPaid = new BigDecimal("0.0");

        for (int i = 0; i < paymentsArray.size(); i++) {
            HashMap dict = paymentsArray.get(i);
            BigDecimal valueDecimal = new BigDecimal(dict.get(DatabaseFields.PAYMENT_AMOUNT).toString());
            totalPaid = totalPaid.add(valueDecimal);
        }
        return totalPaid;
    }

    @Override
    public void onClick(View view) {
        // Generated tax and item rows are matched first by tag, then fixed controls by ID. Each
        // test is a separate if, so every matching branch runs. Screens that edit part of the
        // record are pushed through the parent BaseContainerFragment and report back through the
        // public callbacks further down.
        Object temp = view.getTag();
        int viewId = view.getId();

        Log.d(Constants.LOG_TAG, itemsArray.toString());

        if(temp != null){
            String tempStr = temp.toString();

            if(tempStr.startsWith("taxRow")){

                Log.d(Constants.LOG_TAG, "Tax Row Clicked");
                tempStr = tempStr.replace("taxRow", "");
                // The number after the taxRow prefix is the taxArray index.
                int selectedRowValue = Integer.parseInt(tempStr);

                //Navigate to tax add fragment
                AddInvoiceTax addTaxFragment = new AddInvoiceTax();

                // The tax map itself is handed over, not a copy; the result comes back through
                // taxWasSavedWithInfo, which replaces the entry by tax ID.
                addTaxFragment.currentTaxInfo = taxArray.get(selectedRowValue);

                Bundle bundle = new Bundle();
                bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_INVOICE_TAX);
                addTaxFragment.setArguments(bundle);
                ((BaseContainerFragment) getParentFragment()).replaceFragment(addTaxFragment, true, true);
            }

            if(tempStr.startsWith("itemRow")){
                tempStr = tempStr.replace("itemRow", "");
                int selectedRowValue = Integer.parseInt(tempStr);
                AddInvoiceItemFragment addItemFragment = new AddInvoiceItemFragment();
                // Editing an existing row passes its map and index with allowSaveToDatabase false;
                // selectorDidSelectItem later replaces the map at that index.
                addItemFragment.allowSaveToDatabase = false;
                addItemFragment.rowIndex = selectedRowValue;
                addItemFragment.itemInfo = itemsArray.get(selectedRowValue);
                addItemFragment.isEditMode = true;

                Bundle bundle = new Bundle();
                bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_INVOICE_ITEM);
                addItemFragment.setArguments(bundle);
                ((BaseContainerFragment) getParentFragment()).replaceFragment(addItemFragment, true, true);
            }
        }

        if(viewId == R.id.invoice_date_picker_layout){

            // The picker opens on the stored invoice date. When a new date is set, a positive
            // due-date type moves the due date by the same number of days from the new invoice
            // date, so a 30-day term follows the invoice; other types leave the stored due date
            // unchanged.
            Date invoiceDateFromDB = (Date) invoiceInfoDict.get(DatabaseFields.INVOICE_DATE);
            defaultCalendar.setTime(invoiceDateFromDB);
            DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    defaultCalendar.set(Calendar.YEAR, year);
                    defaultCalendar.set(Calendar.MONTH, month);
                    defaultCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    invoiceInfoDict.put(DatabaseFields.INVOICE_DATE, defaultCalendar.getTime());

                    if (invoiceInfoDict.get(DatabaseFields.INVOICE_DUE_DATE_TYPE) != null){
                        int dueDateType = Integer.parseInt(invoiceInfoDict.get(DatabaseFields.INVOICE_DUE_DATE_TYPE).toString());
                        if (dueDateType > 0){
                            Date dueDate = CommonLib.addDaysToDate(defaultCalendar.getTime(), dueDateType);
                            invoiceInfoDict.put(DatabaseFields.INVOICE_DUE_DATE, dueDate);
                            setInvoiceDueDate();
                        }
                    }

                    setInvoiceDate();
                }
            };

            new DatePickerDialog(
                    parentActivity,
                    dateListener,
                    defaultCalendar.get(Calendar.YEAR),
                    defaultCalendar.get(Calendar.MONTH),
                    defaultCalendar.get(Calendar.DAY_OF_MONTH)
            ).show();
        }

        if(viewId == R.id.invoice_client_picker_layout){
            Log.d(Constants.LOG_TAG, "Select Client Row Clicked");

            // Opens the client list in selector mode; the choice comes back through
            // selectorDidSelectClient.
            ClientFragment selectClientFragment = new ClientFragment();
            Bundle bundle = new Bundle();
            bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_CLIENT_SELECTOR);
            selectClientFragment.setArguments(bundle);
            selectClientFragment.selectionFor = Constants.CLIENT_SELECTOR;
            ((BaseContainerFragment) getParentFragment()).replaceFragment(selectClientFragment, true, true);
        }

        if(viewId == R.id.invoice_add_new_item_button) {
            // A new item uses rowIndex -1, the value selectorDidSelectItem treats as an append,
            // with no item map and allowSaveToDatabase true.
            AddInvoiceItemFragment addNewItemfragment = new AddInvoiceItemFragment();
            addNewItemfragment.allowSaveToDatabase = true;
            addNewItemfragment.rowIndex = -1;
            addNewItemfragment.itemInfo = null;
            addNewItemfragment.isEditMode = false;

            Bundle bundle = new Bundle();
            bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_INVOICE_ITEM);
            addNewItemfragment.setArguments(bundle);
            ((BaseContainerFragment) getParentFragment()).replaceFragment(addNewItemfragment, true, true);
        }

        if(viewId == R.id.invoice_select_from_item_button) {
            // An item picked from the saved item list also comes back through
            // selectorDidSelectItem.
            ItemFragment selectItemFragment = new ItemFragment();
            Bundle bundle = new Bundle();
            bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ITEM_SELECTOR);
            selectItemFragment.setArguments(bundle);
            selectItemFragment.selectionFor = Constants.ITEM_SELECTOR;
            ((BaseContainerFragment) getParentFragment()).replaceFragment(selectItemFragment, true, true);
        }

        if(viewId == R.id.invoice_discount_picker_layout){
            AddInvoiceDiscount discFragment = new AddInvoiceDiscount();

            Bundle bundle = new Bundle();
            bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_INVOICE_DISCOUNT);
            discFragment.setArguments(bundle);

            // The current discount is passed as parsed numbers; the result returns through
            // discountWasSaved.
            discFragment.discountType = Integer.parseInt(invoiceInfoDict.get(DatabaseFields.INVOICE_DISCOUNT_TYPE).toString());
            discFragment.discountValue = Double.parseDouble(invoiceInfoDict.get(DatabaseFields.INVOICE_DISCOUNT_VALUE).toString());

            ((BaseContainerFragment) getParentFragment()).replaceFragment(discFragment, true, true);
        }

        if (viewId == R.id.invoice_shipping_picker_layout){
            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
            final EditText shippingEditText = new EditText(parentActivity);
            // The field takes decimal numbers, limited by DecimalDigitsInputFilter with
            // MAX_ALLOWED_DIGITS and MAX_ALLOWED_FLOATINGS.
            shippingEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            shippingEditText.setText(invoiceInfoDict.get(DatabaseFields.INVOICE_SHIPPING_VALUE) != null ? invoiceInfoDict.get(DatabaseFields.INVOICE_SHIPPING_VALUE).toString() : "");

            InputFilter[] filters = new InputFilter[1];
            filters[0] = new DecimalDigitsInputFilter(Constants.MAX_ALLOWED_DIGITS, Constants.MAX_ALLOWED_FLOATINGS);
            shippingEditText.setFilters(filters);

            builder.setMessage(getString(R.string.invoice_shipping_cost_title));
            builder.setIcon(null);
            builder.setTitle(null);
            builder.setView(shippingEditText);

            // OK stores the filtered text and recalculates at once, which also turns an empty
            // entry into "0"; Cancel leaves the value unchanged.
            builder.setPositiveButton(getString(R.string.ok_button_title), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String shippingValue = CommonLib.filterInputString(shippingEditText.getText().toString());
                    invoiceInfoDict.put(DatabaseFields.INVOICE_SHIPPING_VALUE, shippingValue);
                    calculateInvoiceSummary();
                }
            });

            builder.setNegativeButton(getString(R.string.cancel_button_title), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.show();
        }

        if (viewId == R.id.invoice_payment_picker_layout){

            // With no payments, the add screen opens with the grand total as the amount due.
            // Otherwise the list opens on this fragment's own payment lists, so additions and
            // deletions made there change paymentsArray and deletedPaymentsArray directly.
            if(paymentsArray.size() == 0) {
                //Show Add New Payment Screen
                AddPaymentFragment addPaymentFragment = new AddPaymentFragment();
                addPaymentFragment.rowIndex = -1;
                addPaymentFragment.dueAmount = new BigDecimal(invoiceInfoDict.get(DatabaseFields.INVOICE_GRAND_TOTAL).toString());
                addPaymentFragment.navigateFrom = Constants.PAYMENT_NAVIGATE_FROM_INVOICE;

                Bundle bundle = new Bundle();
                bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_PAYMENT);
                addPaymentFragment.setArguments(bundle);
                ((BaseContainerFragment) getParentFragment()).replaceFragment(addPaymentFragment, true, true);
            }else{
                //Show List of payments
                PaymentListFragment paymentListFragment = new PaymentListFragment();
                paymentListFragment.deletedPaymentsArray = deletedPaymentsArray;
                paymentListFragment.paymentsArray = paymentsArray;
                paymentListFragment.invoiceGrandTotal = new BigDecimal(invoiceInfoDict.get(DatabaseFields.INVOICE_GRAND_TOTAL).toString());

                Bundle bundle = new Bundle();
                bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_LIST_PAYMENT);
                paymentListFragment.setArguments(bundle);
                ((BaseContainerFragment) getParentFragment()).replaceFragment(paymentListFragment, true, true);
            }
        }

        if (viewId == R.id.invoice_notes_picker_layout){
            AddInvoiceNotes addInvoiceNotesFragment = new AddInvoiceNotes();
            // INVOICE_NOTES must be non-null here; the edited text comes back through
            // invoiceNotesSaved.
            addInvoiceNotesFragment.currentNotes  = invoiceInfoDict.get(DatabaseFields.INVOICE_NOTES).toString();
            Bundle bundle = new Bundle();
            bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_INVOICE_NOTES);
            addInvoiceNotesFragment.setArguments(bundle);
            ((BaseContainerFragment) getParentFragment()).replaceFragment(addInvoiceNotesFragment, true, true);
        }

        if(viewId == R.id.invoice_due_date_picker_layout){
            showDueDateDialog();
        }

        if(viewId == R.id.invoice_signature_picker_layout){
            AddSignatureFragment addSignatureFragment = new AddSignatureFragment();

            // An existing signature is handed over as Base64; when there is none, the child's own
            // default is left in place.
            if(invoiceInfoDict.get(Constants.KEY_INV_SIGNATURE_BASE64)!=null){
                addSignatureFragment.currentSignatureBase64  = invoiceInfoDict.get(Constants.KEY_INV_SIGNATURE_BASE64).toString();
            }

            Bundle bundle = new Bundle();
            bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_SIGNATURE);
            addSignatureFragment.setArguments(bundle);
            ((BaseContainerFragment) getParentFragment()).replaceFragment(addSignatureFragment, true, true);
        }

        if(viewId == R.id.save_invoice_button){
            // Saving needs a non-blank invoice number, read from the field itself; a blank one
            // puts an error on the field and nothing is saved.
            EditText invoiceNumberTextField = parentActivity.findViewById(R.id.add_inv_text_invoice_no);
            String trimmingNumberString = invoiceNumberTextField.getText().toString();
            String invoiceNumber = CommonLib.filterInputString(trimmingNumberString);
            if(invoiceNumber.length() == 0){
                if(transType == Constants.TRANS_TYPE_INVOICE){
                    invoiceNumberTextField.setError(getString(R.string.error_blank_invoice_number));
                }else{
                    invoiceNumberTextField.setError(getString(R.string.error_blank_estimate_number));
                }
            }else{
                saveInvoiceData();
            }
        }

        if(viewId == R.id.invoice_preview_button){
            preparePreview();
        }

        if(viewId == R.id.change_theme_button){
            Bundle bundle = new Bundle();
            bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_INVOICE_THEME);
            SetInvoiceThemeNew invoiceThemeFragment = new SetInvoiceThemeNew();
            invoiceThemeFragment.transType = transType;
            invoiceThemeFragment.navigatedFrom = Constants.NAVIGATE_SUB_FROM_PREM_THEME_INVOICE;
            invoiceThemeFragment.setArguments(bundle);
            ((BaseContainerFragment) getParentFragment()).replaceFragment(invoiceThemeFragment, true, true);
        }

        // Each of the four share buttons records its action, shows the progress bar and renders
        // the HTML; the rest continues asynchronously in onPageFinished and, for PDFs, in
        // mCallback.
        if(viewId == R.id.email_invoice_button){
            sharePDFOperation = Constants.SHARE_PDF_OPERATION_EMAIL;
            showProgressBar();
            savePDFDocument();
        }

        if(viewId == R.id.sms_invoice_button){
            sharePDFOperation = Constants.SHARE_PDF_OPERATION_SMS;
            showProgressBar();
            savePDFDocument();
        }

        if(viewId == R.id.print_invoice_button){
            sharePDFOperation = Constants.SHARE_PDF_OPERATION_PRINT;
            showProgressBar();
            savePDFDocument();
        }

        if(viewId == R.id.share_invoice_button){
            sharePDFOperation = Constants.SHARE_PDF_OPERATION_SHARE;
            showProgressBar();
            savePDFDocument();
        }

        // Cancel goes through the activity's back press, the same path as the back key.
        if(viewId == R.id.cancel_invoice_button){
            parentActivity.onBackPressed();
        }
    }

    private boolean validationPassed(){
        boolean didPassedValidation = true;
        // Error checking for invoice number
        EditText invNumTextField = parentActivity.findViewById(R.id.add_inv_text_invoice_no);
        String trimmingNumberString = invNumTextField.getText().toString();
        String invoiceNumber = CommonLib.filterInputString(trimmingNumberString);
        if(invoiceNumber.length() == 0){
            if(transType == Constants.TRANS_TYPE_INVOICE){
                invNumTextField.setError(getString(R.string.error_blank_invoice_number));
            }else{
                invNumTextField.setError(getString(R.string.error_blank_estimate_number));
            }
            didPassedValidation = false;
        }
        return didPassedValidation;
    }

    private void preparePreview(){
        // Writes the preview HTML first and opens the preview screen only if that worked. This
        // fragment becomes its target with request code 1000, so an email or print request can
        // come back through onActivityResult.
        if (generateHTMLContent()) {
            InvoicePreview previewFragment = new InvoicePreview();
            previewFragment.transType = transType;
            previewFragment.invoiceNumber = invoiceInfoDict.get(DatabaseFields.INVOICE_NUMBER).toString();

            String clientID = CommonLib.fetchFilteredString(invoiceInfoDict.get(DatabaseFields.INVOICE_CLIENT_ID));
            if (clientID.length() > 0) {
                HashMap<String, String> clientInfo = CommonLib.fetchClientInfo(clientID, parentActivity);
                previewFragment.clientName = CommonLib.fetchFilteredString(clientInfo.get(DatabaseFields.CLIENT_NAME));
                previewFragment.clientEmail = CommonLib.fetchFilteredString(clientInfo.get(DatabaseFields.CLIENT_EMAIL));
            }
            Bundle bundle = new Bundle();
            bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_INVOICE_PREVIEW);//Set Tag here
            previewFragment.setArguments(bundle);
            previewFragment.setTargetFragment(this, 1000);
            ((BaseContainerFragment) getParentFragment()).replaceFragment(previewFragment, true, true);
        }
    }

    private boolean generateHTMLContent(){
        // A missing or empty invoice number stops preview and export with a toast, and hides any
        // progress bar a share button has already shown.
        if(invoiceInfoDict.get(DatabaseFields.INVOICE_NUMBER) == null || invoiceInfoDict.get(DatabaseFields.INVOICE_NUMBER).toString().length() == 0){
            hideProgressBar();
            Toast.makeText(parentActivity, getString(R.string.error_blank_invoice_number), Toast.LENGTH_LONG).show();
            return false;
        }

        // A shallow copy of the header map plus the three lists is what InvoiceLib renders, so the
        // preview reflects unsaved edits.
        HashMap<String, Object> dictToSend  = new HashMap<>(invoiceInfoDict);
        dictToSend.put(Constants.KEY_INV_ITEM_ARRAY, itemsArray);
        dictToSend.put(Constants.KEY_INV_TAX_ARRAY, taxArray);
        dictToSend.put(Constants.KEY_INV_PAYMENT_ARRAY, paymentsArray);

        String htmlContent = InvoiceLib.previewInvoice(parentActivity, dictToSend, transType);

        File previewFile = InvoiceLib.fetchPreviewHTMLFilePath(parentActivity);

        FileOutputStream stream;
        try {
            // The HTML is written to the file InvoiceLib names, with getBytes using the platform
            // default charset; the stream is closed in finally even if the write fails.
            stream = new FileOutputStream(previewFile);
            try {
                stream.write(htmlContent.getBytes());
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O error cancels the preview or export.
            return false;
        }
        return true;
    }

    private String savePDFDocument(){
        // Nothing is loaded when the HTML could not be written or the file is not found; otherwise
        // the file goes into the hidden WebView and the work continues once the page has loaded.
        if (generateHTMLContent()){
            File htmlFile = InvoiceLib.fetchPreviewHTMLFilePath(parentActivity);
            if(htmlFile.exists()){
                Log.d(Constants.LOG_TAG, "File Exists");

                mWebView.getSettings().setAllowFileAccess(true);
                mWebView.loadUrl("file:///" + htmlFile.getAbsolutePath());

                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        System.out.println("hello");
                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Share, email and SMS need a PDF file, written through PdfPrint and
                        // followed by mCallback; print hands the WebView to the system print
                        // manager instead.
                        if(sharePDFOperation == Constants.SHARE_PDF_OPERATION_SHARE || sharePDFOperation == Constants.SHARE_PDF_OPERATION_EMAIL || sharePDFOperation == Constants.SHARE_PDF_OPERATION_SMS){
                            createWebPrintJobToSavePDF(view, getPDFFileNameToShare());//Generate PDF to share
                        }
                        if(sharePDFOperation == Constants.SHARE_PDF_OPERATION_PRINT){
                            createWebPrintJob(mWebView);
                        }
                    }

                });
            } else {
                Log.d(Constants.LOG_TAG, "File Does Not Exists: " + htmlFile.getAbsolutePath());
            }
        }
        return "";
    }

    private String getPDFFileNameToShare(){
        String fileName;
        String pdfNameFromInvoiceNum = "";
        //Get Invoice Number and assign it
        Object invoiceNumObject = invoiceInfoDict.get(DatabaseFields.INVOICE_NUMBER);
        // The PDF name comes from the invoice number, so INV-42 gives INV-42.pdf; without a number
        // a fixed invoice or estimate name is used. The writer and the email and share steps each
        // call this, so they agree on the file as long as the number stays the same in between.
        pdfNameFromInvoiceNum = CommonLib.fetchFilteredString(invoiceNumObject);
        if(pdfNameFromInvoiceNum.length() > 0){
            fileName = pdfNameFromInvoiceNum + ".pdf";
        }else{
            fileName = (transType == Constants.TRANS_TYPE_INVOICE) ? Constants.INV_PREVIEW_PDF_NAME : Constants.EST_PREVIEW_PDF_NAME;
        }
        return fileName;
    }

    private void createWebPrintJob(WebView webView) {
        // Starts a system print job from the WebView, using the adapter that takes a document name
        // from Lollipop on and the older overload before that.
        PrintManager printManager = (PrintManager) parentActivity.getSystemService(Context.PRINT_SERVICE);
        String jobName = "invoice";

        PrintJob printJobObject;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            printJobObject = printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
        }else{
            printJobObject = printManager.print(jobName, webView.createPrintDocumentAdapter(), new PrintAttributes.Builder().build());
        }

        List<PrintJob> printJobList = printManager.getPrintJobs();
        printJobList.add(printJobObject);
        // The progress bar is hidden as soon as the job is handed to the print manager.
        hideProgressBar();
    }

    private void createWebPrintJobToSavePDF(WebView webView, String fileName) {

        String jobName = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            jobName = getString(R.string.app_name);
        }

        Log.d(Constants.LOG_TAG, "Generating PDF Now");
        // The PDF is A4 at 600×600 dpi with no margins, written into the INV_PREVIEW_FOLDER_NAME
        // folder under the app's internal files directory; the email and share steps read it from
        // the same place.
        PrintAttributes pdfPrintAttrs = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        File path = new File(parentActivity.getFilesDir(), Constants.INV_PREVIEW_FOLDER_NAME);

        // mCallback, built in refreshView, is handed to PdfPrint; its handleMessage hides the
        // progress bar and starts the action held in sharePDFOperation.
        PdfPrint pdfPrint = new PdfPrint(pdfPrintAttrs, mCallback);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            pdfPrint.print(webView.createPrintDocumentAdapter(jobName), path, fileName);
        }else{
            pdfPrint.print(webView.createPrintDocumentAdapter(), path, fileName);
        }
    }

    private void sendEmailAfterPDFGenerated(){
        // The subject is the invoice or estimate word followed by the number, such as "Invoice
        // 42", or the word alone when there is no number.
        StringBuilder invoiceTitleSB = new StringBuilder();

        String invoiceNumber = "";
        Object invoiceNumObject = invoiceInfoDict.get(DatabaseFields.INVOICE_NUMBER);
        invoiceNumber = CommonLib.fetchFilteredString(invoiceNumObject);

        String invoiceWord = getString(R.string.invoice_singular_title);
        if(transType == Constants.TRANS_TYPE_ESTIMATE){
            invoiceWord = getString(R.string.estimate_singular_title);
        }

        if (invoiceNumber.length() > 0){
            invoiceTitleSB.append(invoiceWord).append(" ").append(invoiceNumber);
        }else{
            invoiceTitleSB.append(invoiceWord);
        }

        String invoiceTitle = invoiceTitleSB.toString();

        File path = new File(parentActivity.getFilesDir(), Constants.INV_PREVIEW_FOLDER_NAME);

        //Create Email Intent
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, invoiceTitle);

        File pdfFile = new File(path + File.separator+getPDFFileNameToShare());
        // The PDF is passed as a URI from MyCustomFileProvider for the app's fileprovider
        // authority, pointing at the file in internal storage.
        Uri pdfUri = MyCustomFileProvider.getUriForFile(parentActivity, "com.jallazo.android.invoice.fileprovider", pdfFile);

        // The chooser opens only if the PDF was actually written; otherwise nothing is shown
        // beyond the log entry.
        if(pdfFile.exists()) {
            Log.d(Constants.LOG_TAG, "PDF Exists, Sending Email");
            emailIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            //Invoke email chooser

            parentActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }else{
            Log.d(Constants.LOG_TAG, "PDF Not Exists");
        }
    }

    private void composeMmsMessage() {
        // Builds a plain-text SMS summary instead of attaching the PDF: number, date, subtotal, an
        // optional discount, one line per tax, optional shipping, grand total, and for invoices
        // the paid amount and balance due. It reads the totals calculateInvoiceSummary stored, so
        // that must have run after the last change.
        StringBuilder messageSB = new StringBuilder();

        if(transType == Constants.TRANS_TYPE_INVOICE) {
            messageSB.append(getString(R.string.invoice_number_title));
        }else{
            messageSB.append(getString(R.string.estimate_number_title));
        }
        messageSB.append(": ");
        messageSB.append(CommonLib.fetchFilteredString(invoiceInfoDict.get(DatabaseFields.INVOICE_NUMBER)));
        messageSB.append("\n");
        messageSB.append(getString(R.string.date_title));
        messageSB.append(": ");
        messageSB.append(CommonLib.getDisplayStringFromDate((Date) invoiceInfoDict.get(DatabaseFields.INVOICE_DATE)));
        messageSB.append("\n");
        messageSB.append(getString(R.string.invoice_subtotal_title));
        messageSB.append(": ");
        messageSB.append(CommonLib.formatCurrencyDouble(Double.parseDouble(invoiceInfoDict.get(DatabaseFields.INVOICE_SUBTOTAL).toString())));
        messageSB.append("\n");

        //Discount
        Double dVal = Double.parseDouble(invoiceInfoDict.get(DatabaseFields.INVOICE_DISCOUNT_VALUE).toString());
        // The discount line appears only for a value above zero and reuses the label text
        // calculateInvoiceSummary already formatted.
        if (dVal > 0){
            messageSB.append(getString(R.string.invoice_discount_title));
            messageSB.append(": ");
            TextView textView = parentActivity.findViewById(R.id.invoice_discount_label);
            String discountString = textView.getText().toString();
            messageSB.append(discountString);
            messageSB.append("\n");
        }

        //Tax Array
        LinearLayout assignedToView = this.parentActivity.findViewById((R.id.tax_section));

        // Tax lines are read from the generated row views by ID (layout 1000 + i, name 2000 + i,
        // value 3000 + i), so they show the same text as the form.
        for (int i = 0; i < taxArray.size(); i++) {
            LinearLayout taxLinearLayout = assignedToView.findViewById(1000 + i);
            TextView taxName = taxLinearLayout.findViewById(2000+i);
            TextView taxValue = taxLinearLayout.findViewById(3000+i);

            messageSB.append(taxName.getText());
            messageSB.append(": ");
            messageSB.append(taxValue.getText());
            messageSB.append("\n");
        }

        Double shippingValue = Double.parseDouble(invoiceInfoDict.get(DatabaseFields.INVOICE_SHIPPING_VALUE).toString());
        if (shippingValue > 0){
            messageSB.append(getString(R.string.invoice_shipping_title));
            messageSB.append(": ");
            String shippingString = CommonLib.formatCurrencyDouble(shippingValue);
            messageSB.append(shippingString);
            messageSB.append("\n");
        }

        //Grand Total
        messageSB.append(getString(R.string.invoice_grand_total_title));
        messageSB.append(": ");
        messageSB.append(CommonLib.formatCurrencyDouble(Double.parseDouble(invoiceInfoDict.get(DatabaseFields.INVOICE_GRAND_TOTAL).toString())));
        messageSB.append("\n");

        if(transType == Constants.TRANS_TYPE_INVOICE) {

            //Amount Paid
            messageSB.append(getString(R.string.paid_values_string));
            messageSB.append(": ");
            messageSB.append(CommonLib.formatCurrencyDouble(Double.parseDouble(invoiceInfoDict.get(DatabaseFields.INVOICE_TOTAL_PAID).toString())));
            messageSB.append("\n");

            //Balance Due
            messageSB.append(getString(R.string.invoice_balance_due_title));
            messageSB.append(": ");
            messageSB.append(CommonLib.formatCurrencyDouble(Double.parseDouble(invoiceInfoDict.get(Constants.KEY_INVOICE_TOTAL_DUE).toString())));
            messageSB.append("\n");
        }

        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:"));  // This ensures only SMS apps respond
        smsIntent.putExtra("sms_body", messageSB.toString());
        // The SMS app is started only if some activity can handle the smsto intent; otherwise
        // nothing happens.
        if (smsIntent.resolveActivity(parentActivity.getPackageManager()) != null) {
            startActivity(smsIntent);
        }
    }

    private void composeMmsMessageWithAttachment(){
        File path = new File(Environment.getExternalStorageDirectory() + File.separator + Constants.INV_PREVIEW_FOLDER_NAME + File.separator);
        File pdfFile = new File(path + File.separator+getPDFFileNameToShare());
        if(pdfFile.exists()){
            Log.d(Constants.LOG_TAG, "PDF Exists, Sending Email");

            Uri pdfFileUri = Uri.fromFile(pdfFile);

            Intent smsIntent = new Intent(Intent.ACTION_SEND);
            smsIntent.setDataAndType(Uri.parse("smsto:"),"application/pdf");  // This ensures only SMS apps respond
            smsIntent.putExtra(Intent.EXTRA_STREAM, pdfFileUri);


            if (smsIntent.resolveActivity(parentActivity.getPackageManager()) != null) {
                startActivity(smsIntent);
            }
        }
    }

    private void sharePDFInvoice(){
        // Shares the PDF through a chooser with type application/pdf, using the folder and file
        // name the writer used; when the file is missing nothing happens.
        File path = new File(parentActivity.getFilesDir(), Constants.INV_PREVIEW_FOLDER_NAME);
        File pdfFile = new File(path + File.separator+getPDFFileNameToShare());
        if(pdfFile.exists()){
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            Uri shareURI = MyCustomFileProvider.getUriForFile(parentActivity, "com.jallazo.android.invoice.fileprovider", pdfFile);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, shareURI);
            sharingIntent.setType("application/pdf");
            startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_button_title)));
        }
    }

    private void showProgressBar(){
        ProgressBar progressBar = parentActivity.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar(){
        ProgressBar progressBar = parentActivity.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
    }

    private boolean allowSavingArchivedInvoice(){

        // New records can always be saved. An existing record that is archived (KEY_IS_ARCHIVED
        // "1") can be saved only when nothing is left to pay. Example: grand total 100 and paid 60
        // leave 40, so saving is refused; paid 100 leaves 0 and paid 110 leaves -10, and both are
        // allowed.
        if (invoiceID.length() <= 0){
            //proceed with saving invoice
            return true;
        }else{
            //check if the invoice being saved is already archived
            String isArchivedStr = (invoiceInfoDict.get(InvoiceKeys.KEY_IS_ARCHIVED) != null) ?
                    CommonLib.filterInputString(invoiceInfoDict.get(InvoiceKeys.KEY_IS_ARCHIVED).toString()) : "0";
            if (isArchivedStr.equals("1")){
                //invoice is archived, so check its balance
                String grandTotalStr = invoiceInfoDict.get(DatabaseFields.INVOICE_GRAND_TOTAL).toString();
                String totalPaidStr = invoiceInfoDict.get(DatabaseFields.INVOICE_TOTAL_PAID).toString();
                BigDecimal grandTotal = new BigDecimal(grandTotalStr);
                BigDecimal totalPaid = new BigDecimal(totalPaidStr);
                // The balance comes from the stored grand total and paid strings, so
                // calculateInvoiceSummary must have stored both; any positive difference blocks
                // the save.
                double balanceDue = grandTotal.doubleValue() - totalPaid.doubleValue();

                //check if invoice has a balance due
                if (balanceDue > 0){
                    return false;
                }
            }
        }
        //return true if grand total - total paid == 0 -> [invoice is fully paid]
        return true;
    }

    private void saveInvoiceData(){
        boolean allowSaving = allowSavingArchivedInvoice();
        if (!allowSaving){
            CommonLib.showNativeAlert("Error!",
                    "You can not edit an archived invoice with due balance. Please go to archived invoices list and unarchive it first to make changes.",
                    parentActivity);
        }else{
            // Reads the activity again in case the field was never set.
            if (parentActivity == null){
                parentActivity = getActivity();
            }

            // Read invoice number
            EditText invNumTextField = parentActivity.findViewById(R.id.add_inv_text_invoice_no);
            String toBeFilteredInvoiceNumber = invNumTextField.getText().toString();
            // Invoice and PO numbers are taken from the fields at save time, filtered in the same
            // way as in the text watchers.
            String invoiceNumber = CommonLib.filterInputString(toBeFilteredInvoiceNumber);

            EditText poNumTextField = parentActivity.findViewById(R.id.add_inv_text_po_no);
            String toBeFilteredPONumber = poNumTextField.getText().toString();
            String poNumber = CommonLib.filterInputString(toBeFilteredPONumber);

            Date invoiceDateObj = (Date) invoiceInfoDict.get(DatabaseFields.INVOICE_DATE);
            String invoiceDate = CommonLib.databaseFormatStringFromDate(invoiceDateObj);

            // A record without a client is saved with client ID "0".
            String clientID = "0";//Default Value

            Object clientIDString = invoiceInfoDict.get(DatabaseFields.INVOICE_CLIENT_ID);
            if(clientIDString!=null){
                clientID = clientIDString.toString();
            }

            String discountType = invoiceInfoDict.get(DatabaseFields.INVOICE_DISCOUNT_TYPE).toString();

            String discountValue = "0.0";
            if(invoiceInfoDict.get(DatabaseFields.INVOICE_DISCOUNT_VALUE) != null){
                discountValue = invoiceInfoDict.get(DatabaseFields.INVOICE_DISCOUNT_VALUE).toString();
            }

            String invoiceSubtotal = invoiceInfoDict.get(DatabaseFields.INVOICE_SUBTOTAL).toString();
            String invoiceShipping = invoiceInfoDict.get(DatabaseFields.INVOICE_SHIPPING_VALUE).toString();
            String grandTotal = invoiceInfoDict.get(DatabaseFields.INVOICE_GRAND_TOTAL).toString();


            String amountPaid = "0";
            if(invoiceInfoDict.get(DatabaseFields.INVOICE_TOTAL_PAID) != null){
                amountPaid = invoiceInfoDict.get(DatabaseFields.INVOICE_TOTAL_PAID).toString();
            }

            String invoiceNotes = "";
            if(invoiceInfoDict.get(DatabaseFields.INVOICE_NOTES) != null){
                invoiceNotes = invoiceInfoDict.get(DatabaseFields.INVOICE_NOTES).toString();
            }

            String invoiceTheme = invoiceInfoDict.get(DatabaseFields.INVOICE_THEME).toString();
            String invoiceType = Integer.toString(transType);
            String invoiceDueType = invoiceInfoDict.get(DatabaseFields.INVOICE_DUE_DATE_TYPE).toString();

            String invoiceDueDate = "";
            if (invoiceInfoDict.get(DatabaseFields.INVOICE_DUE_DATE) != null){
                invoiceDueDate = CommonLib.databaseFormatStringFromDate((Date)invoiceInfoDict.get(DatabaseFields.INVOICE_DUE_DATE));
            }

            ExternalDbOpenHelper databaseInstance = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME);

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(DatabaseFields.INVOICE_NUMBER, invoiceNumber);
            values.put(DatabaseFields.INVOICE_PO_NUMBER, poNumber);
            values.put(DatabaseFields.INVOICE_DATE, invoiceDate);
            // The company comes from the companyID field kept in step with the spinner, and each
            // save sets INVOICE_STATUS to "1".
            values.put(DatabaseFields.INVOICE_COMPANY_ID, companyID);
            values.put(DatabaseFields.INVOICE_CLIENT_ID, clientID);
            values.put(DatabaseFields.INVOICE_SUBTOTAL, invoiceSubtotal);
            values.put(DatabaseFields.INVOICE_DISCOUNT_TYPE, discountType);
            values.put(DatabaseFields.INVOICE_DISCOUNT_VALUE, discountValue);
            values.put(DatabaseFields.INVOICE_SHIPPING_VALUE, invoiceShipping);
            values.put(DatabaseFields.INVOICE_GRAND_TOTAL, grandTotal);
            values.put(DatabaseFields.INVOICE_NOTES, invoiceNotes);
            values.put(DatabaseFields.INVOICE_DUE_DATE, invoiceDueDate);
            values.put(DatabaseFields.INVOICE_THEME, invoiceTheme);
            values.put(DatabaseFields.INVOICE_TYPE, invoiceType);
            values.put(DatabaseFields.INVOICE_STATUS, "1");
            values.put(DatabaseFields.INVOICE_TOTAL_PAID, amountPaid);
            values.put(DatabaseFields.INVOICE_DUE_DATE_TYPE, invoiceDueType);

            // An existing ID updates that invoice row; otherwise the row is inserted, and the row
            // ID returned by SQLiteDatabase.insert becomes the ID the child rows are linked to.
            String invID = invoiceID;
            // Which row to update, based on the ID
            if (invID.length() > 0) {
                String selection = DatabaseFields.INVOICE_ID + " = ?";
                String[] selectionArgs = {invID};

                databaseInstance.database.update(
                        "invoice",
                        values,
                        selection,
                        selectionArgs);
            }else{
                long newInvoiceID = databaseInstance.database.insert("invoice", null, values);
                invID = Long.toString(newInvoiceID);

                //Add feature for AppRate
                if(parentActivity != null){
                    // Each newly inserted record counts one event toward AppRate's prompt; edits
                    // of existing records do not.
                    AppRate.with(parentActivity)
                            .incrementEventCount(Constants.INVOICE_EVENT_FOR_RATE);
                }
            }

            // Child tables are written after the header so they use the final ID: items first,
            // which also deletes removed items and payments, then taxes, payments and the
            // signature.
            addItemsToInvoiceWithID(invID);
            addTaxToInvoiceWithID(invID);
            addPaymentToInvoiceWithID(invID);
            addSignatureToInvoiceWithID(invID);

            // The flag is set before the back press, so onBackPressed lets the screen close
            // without the discard prompt.
            shouldAllowUserToBack = true;//if data is saved, allow user go back
            Toast.makeText(getActivity(), R.string.data_saved_text, Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
        }
    }

    private void addItemsToInvoiceWithID(String invID) {
        ExternalDbOpenHelper databaseInstance = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME);

        // Each item is written with defaults for missing values (price "0", quantity "1", discount
        // "0", percent discount type). An item with a unique item ID updates that row; any other
        // is inserted for invID. II_ITEM_ORDER is the list position, so the saved order matches
        // the screen.
        for (int i = 0; i < itemsArray.size(); ++i) {
            String uniqueItemID = "";
            String itemID = "";
            String itemName = "";
            String itemDesc = "";
            String itemPrice = "0";
            String itemQuantity = "1";
            String itemDiscount = "0";
            String itemDiscountType = Integer.toString(Constants.DISC_TYPE_PERCENT);
            String itemTaxable = "";
            String itemTotal = "";
            String itemOrder = "";

            if(itemsArray.get(i).get(DatabaseFields.II_UNIQUE_ITEM_ID) != null){
                uniqueItemID = itemsArray.get(i).get(DatabaseFields.II_UNIQUE_ITEM_ID);
            }

            if(itemsArray.get(i).get(DatabaseFields.II_ITEM_ID) != null){
                itemID = itemsArray.get(i).get(DatabaseFields.II_ITEM_ID);
            }

            if(itemsArray.get(i).get(DatabaseFields.II_ITEM_DESC) != null) {
                itemDesc = itemsArray.get(i).get(DatabaseFields.II_ITEM_DESC);
            }

            if(itemsArray.get(i).get(DatabaseFields.II_ITEM_PRICE) != null){
                itemPrice = itemsArray.get(i).get(DatabaseFields.II_ITEM_PRICE);
            }

            if(itemsArray.get(i).get(DatabaseFields.II_ITEM_QUANTITY) != null){
                itemQuantity = itemsArray.get(i).get(DatabaseFields.II_ITEM_QUANTITY);
            }

            if(itemsArray.get(i).get(DatabaseFields.II_ITEM_DISCOUNT) != null){
                itemDiscount = itemsArray.get(i).get(DatabaseFields.II_ITEM_DISCOUNT);
            }

            if(itemsArray.get(i).get(DatabaseFields.II_ITEM_DISCOUNT_TYPE) != null){
                itemDiscountType = itemsArray.get(i).get(DatabaseFields.II_ITEM_DISCOUNT_TYPE);
            }

            itemTaxable = itemsArray.get(i).get(DatabaseFields.II_ITEM_TAXABLE);
            itemTotal = itemsArray.get(i).get(DatabaseFields.II_ITEM_TOTAL);
            itemName = itemsArray.get(i).get(DatabaseFields.II_ITEM_NAME);
            itemOrder = String.format(Locale.getDefault(), "%d", i);

            ContentValues values = new ContentValues();
            values.put(DatabaseFields.II_ITEM_ID, itemID);
            values.put(DatabaseFields.II_INVOICE_ID, invID);
            values.put(DatabaseFields.II_ITEM_NAME, itemName);
            values.put(DatabaseFields.II_ITEM_DESC, itemDesc);
            values.put(DatabaseFields.II_ITEM_PRICE, itemPrice);
            values.put(DatabaseFields.II_ITEM_QUANTITY, itemQuantity);
            values.put(DatabaseFields.II_ITEM_DISCOUNT, itemDiscount);
            values.put(DatabaseFields.II_ITEM_DISCOUNT_TYPE, itemDiscountType);
            values.put(DatabaseFields.II_ITEM_TOTAL, itemTotal);
            values.put(DatabaseFields.II_ITEM_TAXABLE, itemTaxable);
            values.put(DatabaseFields.II_ITEM_ORDER, itemOrder);

            values.put(DatabaseFields.II_ITEM_STATUS, "1");

            if(uniqueItemID.length() > 0){
                String selection = DatabaseFields.II_UNIQUE_ITEM_ID+ " = ?";
                String[] selectionArgs = { uniqueItemID };

                databaseInstance.database.update(
                        "invoice_items",
                        values,
                        selection,
                        selectionArgs);
            }else{
                databaseInstance.database.insert("invoice_items", null, values);
            }
        }

        //Remove items and payments that were deleted from the invoice
        if(invID.length() > 0) {
            // Deletions run after the upserts and match on unique item IDs and payment IDs, not on
            // the invoice ID.
            deleteItemsFromDB();
            deletePaymentsFromDB();
        }
    }

    private void deleteItemsFromDB(){
        ExternalDbOpenHelper databaseInstance = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME);
        // Deletes each removed item by its unique item ID; itemDeletedAtRowIndex only queues items
        // that have that key.
        for (int i = 0; i< deletedItemsArray.size(); i++){
            String uniqueItemID = deletedItemsArray.get(i).get(DatabaseFields.II_UNIQUE_ITEM_ID).toString();
            String selection = DatabaseFields.II_UNIQUE_ITEM_ID+ " = ?";
            String[] selectionArgs = { uniqueItemID };

            databaseInstance.database.delete(
                    "invoice_items",
                    selection,
                    selectionArgs);
        }
    }

    private void deletePaymentsFromDB(){
        ExternalDbOpenHelper databaseInstance = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME);
        // Deletes each removed payment by PAYMENT_ID.
        for (int i = 0; i< deletedPaymentsArray.size(); i++){
            String paymentID = deletedPaymentsArray.get(i).get(DatabaseFields.PAYMENT_ID).toString();
            String selection = DatabaseFields.PAYMENT_ID+ " = ?";
            String[] selectionArgs = { paymentID };

            databaseInstance.database.delete(
                    "payments",
                    selection,
                    selectionArgs);
        }
    }

    private void addTaxToInvoiceWithID(String invID){
        ExternalDbOpenHelper databaseInstance = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME);
        // A tax with a unique ID updates its invoice_taxes row and any other is inserted; both are
        // linked to invID, so the taxes added at 0% from the active list are stored as well.
        for (int i = 0; i < taxArray.size(); ++i) {

            //Non-empty when this tax is already saved for the invoice
            String uniqueID = "";

            if(taxArray.get(i).get(DatabaseFields.INV_TAX_UNIQUE_ID) != null){
                uniqueID = taxArray.get(i).get(DatabaseFields.INV_TAX_UNIQUE_ID).toString();
            }

            String taxID = taxArray.get(i).get(DatabaseFields.INV_TAX_TAX_ID).toString();
            String taxName = taxArray.get(i).get(DatabaseFields.INV_TAX_TAX_NAME).toString();
            String taxPercent = taxArray.get(i).get(DatabaseFields.INV_TAX_PERCENTAGE).toString();

            ContentValues values = new ContentValues();

            values.put(DatabaseFields.INV_TAX_TAX_ID, taxID);
            values.put(DatabaseFields.INV_TAX_TAX_NAME, taxName);
            values.put(DatabaseFields.INV_TAX_PERCENTAGE, taxPercent);
            values.put(DatabaseFields.INV_TAX_INVOICE_ID, invID);//Adding Invoice ID with Added and Update Invoice

            if(uniqueID.length() > 0){
                String selection = DatabaseFields.INV_TAX_UNIQUE_ID+ " = ?";
                String[] selectionArgs = { uniqueID };

                databaseInstance.database.update(
                        "invoice_taxes",
                        values,
                        selection,
                        selectionArgs);
            }else{
                databaseInstance.database.insert("invoice_taxes", null, values);
            }
        }
    }

    private void addPaymentToInvoiceWithID(String invID){
        ExternalDbOpenHelper databaseInstance = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME);
        // A payment with an ID is updated in place and keeps its invoice link; a new one gets
        // PAYMENT_INVOICE_ID set to invID and is inserted. PAYMENT_AMOUNT and PAYMENT_TYPE must be
        // present in every map.
        for (int i = 0; i<paymentsArray.size(); i++){
            String paymentID = "";
            Object pId = paymentsArray.get(i).get(DatabaseFields.PAYMENT_ID);

            if(pId != null){
                paymentID = paymentsArray.get(i).get(DatabaseFields.PAYMENT_ID).toString();
            }
            // PAYMENT_DATE is read as a Date and converted to the database string format.
            Date paymentDate =  (Date) paymentsArray.get(i).get(DatabaseFields.PAYMENT_DATE);
            String paymentDateInDBFormatString = CommonLib.databaseFormatStringFromDate(paymentDate);

            String paymentAmount = paymentsArray.get(i).get(DatabaseFields.PAYMENT_AMOUNT).toString();
            String paymentType = paymentsArray.get(i).get(DatabaseFields.PAYMENT_TYPE).toString();
            String paymentNotes = "";
            if(paymentsArray.get(i).get(DatabaseFields.PAYMENT_NOTES) != null){
                paymentNotes =  paymentsArray.get(i).get(DatabaseFields.PAYMENT_NOTES).toString();
            }

            ContentValues values = new ContentValues();
            values.put(DatabaseFields.PAYMENT_AMOUNT, paymentAmount);
            values.put(DatabaseFields.PAYMENT_TYPE, paymentType);
            values.put(DatabaseFields.PAYMENT_DATE, paymentDateInDBFormatString);
            values.put(DatabaseFields.PAYMENT_NOTES, paymentNotes);

            if(paymentID.length() > 0){
                String selection = DatabaseFields.PAYMENT_ID+ " = ?";
                String[] selectionArgs = { paymentID };

                //Update the row
                databaseInstance.database.update(
                        "payments",
                        values,
                        selection,
                        selectionArgs);
            }else{
                values.put(DatabaseFields.PAYMENT_INVOICE_ID, invID);
                databaseInstance.database.insert("payments", null, values);
            }
        }
    }

    private void addSignatureToInvoiceWithID(String invID){
        // Four cases, by whether a signature row exists for invID and whether a non-empty Base64
        // string is held: existing and non-empty updates it, existing and empty deletes it,
        // missing and non-empty inserts it, missing and empty does nothing. A signature cleared
        // through signatureWasDeleted is null, reads as empty, and is therefore deleted.
        String signatureBase64 = "";

        if(invoiceInfoDict.get(Constants.KEY_INV_SIGNATURE_BASE64)!=null){
            signatureBase64 = invoiceInfoDict.get(Constants.KEY_INV_SIGNATURE_BASE64).toString();
        }

        ExternalDbOpenHelper databaseInstance = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME);

        //Check if signature already exists against this invoice
        Boolean signatureExists = false;
        // Any returned row means a signature is already stored for this invoice.
        String settingsQuery = "SELECT "+DatabaseFields.SIGN_INVOICE_ID + " From invoice_signature WHERE "+DatabaseFields.SIGN_INVOICE_ID +"=?";
        Cursor cursor = databaseInstance.database.rawQuery(settingsQuery, new String[]{invID});
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    signatureExists = true;
                }
            }finally {
                cursor.close();
            }
        }

        if(signatureExists){
            if(signatureBase64.length() > 0) {
                String updateQuery = "UPDATE invoice_signature SET " + DatabaseFields.SIGN_DATA + "=? WHERE " + DatabaseFields.SIGN_INVOICE_ID + "=?";
                databaseInstance.database.execSQL(updateQuery, new String[]{signatureBase64, invID});
            }else{
                String delQuery = "DELETE FROM invoice_signature WHERE " + DatabaseFields.SIGN_INVOICE_ID + "=?";
                databaseInstance.database.execSQL(delQuery, new String[]{invID});
            }

        }else{
            if(signatureBase64.length() > 0) {
                String insertQuery = "INSERT INTO invoice_signature (" + DatabaseFields.SIGN_DATA + "," + DatabaseFields.SIGN_INVOICE_ID + ") VALUES (?,?)";
                databaseInstance.database.execSQL(insertQuery, new String[]{signatureBase64, invID});
            }
        }
    }

    private AlertDialog confirmDiscardChanges(){
        // Yes sets shouldAllowUserToBack and presses back again, which onBackPressed then lets
        // through; No only closes the dialog and keeps the edits.
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(getString(R.string.discard_changes_prompt_title)  )
                .setPositiveButton(getString(R.string.yes_button_title) , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        //user sets to allow back
                        shouldAllowUserToBack = true;
                        parentActivity.onBackPressed();
                    }
                })
                .setNegativeButton(getString(R.string.no_button_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    private AlertDialog confirmItemDelete(){
        // Confirms deletion of the item at itemIndexToDelete, which onLongClick sets just before
        // showing this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(getString(R.string.delete_prompt_text) )
                .setMessage(getString(R.string.delete_message_text))
                .setPositiveButton(getString(R.string.delete_prompt_text) , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        deleteInvoiceItem();
                    }
                })
                .setNegativeButton(getString(R.string.cancel_button_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    private void deleteInvoiceItem(){
        // Removes the item from the list, queuing it for database deletion if it was stored,
        // recalculates the totals, then rebuilds every item row so the tags and KEY_ITEM_ROW_INDEX
        // are renumbered. Example: deleting row 1 of three makes the former row 2 become itemRow1.
        int rowIndex = itemIndexToDelete;
        itemDeletedAtRowIndex(rowIndex);

        LinearLayout taxLinearLayout = parentActivity.findViewById(R.id.invoice_item_section);
        LinearLayout oldLinearLayout = taxLinearLayout.findViewWithTag("itemRow"+rowIndex);
        if(oldLinearLayout != null){
            taxLinearLayout.removeView(oldLinearLayout);
        }

        calculateInvoiceSummary();
        createItemRows();
    }

    //Callback Functions
    public void selectorDidSelectClient(String clientID, String clientName){
        // Stores only the client ID; refreshView looks up and shows the name from the database on
        // the next pass.
        Log.d(Constants.LOG_TAG, "Client ID: "+clientID+", Client Name: "+clientName);
        invoiceInfoDict.put(DatabaseFields.INVOICE_CLIENT_ID, clientID);
    }

    public void selectorDidSelectItem(HashMap<String, String> dataDict){
        // The returned map must carry KEY_ITEM_ROW_INDEX: -1 appends a new item, and any other
        // value replaces the map at that position, which must still be a valid index.
        String indexString = dataDict.get(Constants.KEY_ITEM_ROW_INDEX);
        Log.d(Constants.LOG_TAG, "rowIndexString: "+indexString);
        int rowIndex = Integer.parseInt(indexString);

        if(rowIndex == -1){
            itemsArray.add(dataDict);
        }else {
            itemsArray.set(rowIndex, dataDict);
        }
    }

    public void itemDeletedAtRowIndex(int rowIndex){
        // Only rows with a unique item ID value are queued for deletion from the database; the row
        // is then removed and every later row shifts down by one.
        HashMap<String,String> dataDict = itemsArray.get(rowIndex);
        if (dataDict.get(DatabaseFields.II_UNIQUE_ITEM_ID) != null){
            deletedItemsArray.add(dataDict);
        }

        itemsArray.remove(rowIndex);
    }

    public void discountWasSaved(int discType, double discAmount){
        // The amount is stored as a plain decimal string so calculateInvoiceSummary can build a
        // BigDecimal from it.
        invoiceInfoDict.put(DatabaseFields.INVOICE_DISCOUNT_TYPE, Integer.toString(discType));
        invoiceInfoDict.put(DatabaseFields.INVOICE_DISCOUNT_VALUE, CommonLib.fetchPlainStringFromDouble(discAmount));
    }

    public void taxWasSavedWithInfo(HashMap taxDict){
        Log.d(Constants.LOG_TAG, taxDict.toString());

        // Every taxArray entry with the same tax ID is replaced by the returned map, so that map
        // must keep INV_TAX_UNIQUE_ID for the save to update the stored row instead of inserting a
        // new one.
        String targetTaxID = taxDict.get(DatabaseFields.INV_TAX_TAX_ID).toString();
        for (int i = 0; i < taxArray.size(); i++) {
            String taxIDString = taxArray.get(i).get(DatabaseFields.INV_TAX_TAX_ID).toString();
            if(targetTaxID.equals(taxIDString)){
                taxArray.set(i, taxDict);
            }
        }
    }

    public void paymentWasAddedWithInfo(HashMap paymentDict){
        // Appended without a PAYMENT_ID, so addPaymentToInvoiceWithID inserts it on save.
        paymentsArray.add(paymentDict);
    }

    public void invoiceNotesSaved(String notes){
        // Stored as given; refreshView shows it in the notes label on the next pass and
        // saveInvoiceData writes it.
        invoiceInfoDict.put(DatabaseFields.INVOICE_NOTES, notes);
    }

    public void signatureWasSaved(String signatureBase64String) {
        Log.d(Constants.LOG_TAG, signatureBase64String);
        // Kept under KEY_INV_SIGNATURE_BASE64 until saveInvoiceData stores it in
        // invoice_signature.
        invoiceInfoDict.put(Constants.KEY_INV_SIGNATURE_BASE64, signatureBase64String);
    }

    public void signatureWasDeleted() {
        // The key stays in the map with a null value, which addSignatureToInvoiceWithID reads as
        // empty, so any stored signature is deleted on save.
        invoiceInfoDict.put(Constants.KEY_INV_SIGNATURE_BASE64, null);
    }

    public void invoiceThemeWasSelected(String theme){
        // The theme string is written to INVOICE_THEME on save, unchanged.
        invoiceInfoDict.put(DatabaseFields.INVOICE_THEME, theme);
    }

    private void addTextChangeListener(EditText editText){
        // Keeps the header map in step with the invoice and PO number fields after every edit, so
        // onBackPressed sees typed changes, and preview, PDF file names and SMS text use the
        // current number.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(editText.getId() == R.id.add_inv_text_invoice_no){
                    invoiceInfoDict.put(DatabaseFields.INVOICE_NUMBER, CommonLib.fetchFilteredString(editText.getText()));
                }
                if(editText.getId() == R.id.add_inv_text_po_no){
                    invoiceInfoDict.put(DatabaseFields.INVOICE_PO_NUMBER, CommonLib.fetchFilteredString(editText.getText()));
                }

            }

        });
    }

    private void editTextEditingListener(final EditText editText){
        //Invoice Number Entry
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String trimmingNumberString = v.getText().toString();
                    String invoiceNumber = CommonLib.filterInputString(trimmingNumberString);
                    invoiceInfoDict.put(DatabaseFields.INVOICE_NUMBER, invoiceNumber);
                    return true;
                }
                return false;
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String trimmingNumberString = ((EditText)view).getText().toString();
                    String invoiceNumber = CommonLib.filterInputString(trimmingNumberString);
                    invoiceInfoDict.put(DatabaseFields.INVOICE_NUMBER, invoiceNumber);
                }
            }
        });


    }

    @Override
    public boolean onLongClick(View view) {
        // Only generated item rows react to a long press: the index from the itemRow tag is kept
        // for the delete dialog, and returning true consumes the press.
        Object temp = view.getTag();
        Log.d(Constants.LOG_TAG, temp.toString());

        if(temp != null){
            String tempStr = temp.toString();
            if(tempStr.startsWith("itemRow")){
                tempStr = tempStr.replace("itemRow", "");
                itemIndexToDelete = Integer.parseInt(tempStr);
                AlertDialog alert = confirmItemDelete();
                alert.show();
                return true;
            }
        }

        return false;
    }

    /**
     * Required by DatePickerDialog.OnDateSetListener; the pickers in this class pass their own
     * anonymous listeners.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

    }

}
