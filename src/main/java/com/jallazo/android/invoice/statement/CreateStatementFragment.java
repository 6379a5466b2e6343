/*
 * Builds a client account statement as an HTML file for a chosen business and client over a chosen
 * date range, then hands off to PreviewStatementFragment. The user picks the period (it defaults
 * to the last 90 days) and decides whether fully paid invoices are included. The create button
 * checks the range and then runs fetchStatementData. That method reads the business row, the
 * client row and the matching invoices from the database, fills the statement.html template from
 * assets, buckets unpaid amounts by age, inlines statement.css and writes the result to disk. A
 * separate path can load a written file into a hidden WebView and print it to A4 PDF through
 * PdfPrint; the mCallback set up in initView then opens the preview. Both paths need initView to
 * have run first, because it sets the dates, the hidden WebView and the callback.
 */
package com.jallazo.android.invoice.statement;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jallazo.android.invoice.Containers.BaseContainerFragment;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.PreviewDefines;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;
import com.jallazo.android.invoice.common.InvoiceLib;
import com.jallazo.android.invoice.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static com.jallazo.android.invoice.Constants.DATABASE_DATE_FORMAT;
import static com.jallazo.android.invoice.Constants.DATABASE_NAME;
import static com.jallazo.android.invoice.Constants.FRAGMENT_TAG_NAME;
import static com.jallazo.android.invoice.Constants.INV_PREVIEW_FOLDER_NAME;
import static com.jallazo.android.invoice.Constants.LOG_TAG;
import static com.jallazo.android.invoice.Constants.TAG_FRAGMENT_PREVIEW_STATEMENT;
import static com.jallazo.android.invoice.Constants.TRANS_TYPE_INVOICE;
import static com.jallazo.android.invoice.DatabaseFields.BUSINESS_BUS_NUMBER;
import static com.jallazo.android.invoice.DatabaseFields.BUSINESS_COMPANY_ADD1;
import static com.jallazo.android.invoice.DatabaseFields.BUSINESS_COMPANY_ADD2;
import static com.jallazo.android.invoice.DatabaseFields.BUSINESS_COMPANY_ADD3;
import static com.jallazo.android.invoice.DatabaseFields.BUSINESS_COMPANY_EMAIL;
import static com.jallazo.android.invoice.DatabaseFields.BUSINESS_COMPANY_LOGO;
import static com.jallazo.android.invoice.DatabaseFields.BUSINESS_COMPANY_NAME;
import static com.jallazo.android.invoice.DatabaseFields.BUSINESS_COMPANY_PHONE;
import static com.jallazo.android.invoice.DatabaseFields.BUSINESS_ID;
import static com.jallazo.android.invoice.DatabaseFields.CLIENT_ADDRESS1;
import static com.jallazo.android.invoice.DatabaseFields.CLIENT_ADDRESS2;
import static com.jallazo.android.invoice.DatabaseFields.CLIENT_ADDRESS3;
import static com.jallazo.android.invoice.DatabaseFields.CLIENT_EMAIL;
import static com.jallazo.android.invoice.DatabaseFields.CLIENT_ID;
import static com.jallazo.android.invoice.DatabaseFields.CLIENT_NAME;
import static com.jallazo.android.invoice.DatabaseFields.CLIENT_PHONE;
import static com.jallazo.android.invoice.DatabaseFields.INVOICE_CLIENT_ID;
import static com.jallazo.android.invoice.DatabaseFields.INVOICE_COMPANY_ID;
import static com.jallazo.android.invoice.DatabaseFields.INVOICE_DATE;
import static com.jallazo.android.invoice.DatabaseFields.INVOICE_DUE_DATE;
import static com.jallazo.android.invoice.DatabaseFields.INVOICE_DUE_DATE_TYPE;
import static com.jallazo.android.invoice.DatabaseFields.INVOICE_GRAND_TOTAL;
import static com.jallazo.android.invoice.DatabaseFields.INVOICE_NUMBER;
import static com.jallazo.android.invoice.DatabaseFields.INVOICE_STATUS;
import static com.jallazo.android.invoice.DatabaseFields.INVOICE_TOTAL_PAID;
import static com.jallazo.android.invoice.DatabaseFields.INVOICE_TYPE;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_BUSINESS_NUMBER_END;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_BUSINESS_NUMBER_START;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_CLIENT_ADDRESS_END;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_CLIENT_ADDRESS_START;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_CLIENT_EMAIL_END;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_CLIENT_EMAIL_START;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_CLIENT_PHONE_END;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_CLIENT_PHONE_START;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_COMPANY_ADDRESS_END;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_COMPANY_ADDRESS_START;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_COMPANY_LOGO_END;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_COMPANY_LOGO_START;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_COMPANY_PHONE_END;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_COMPANY_PHONE_START;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_STMT_LINE_OVERDUE_END;
import static com.jallazo.android.invoice.PreviewDefines.BLOCK_STMT_LINE_OVERDUE_START;
import static com.jallazo.android.invoice.PreviewDefines.ROW_BUSINESS_NUMBER_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_CLIENT_ADDRESS_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_CLIENT_EMAIL_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_CLIENT_NAME_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_CLIENT_PHONE_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_COMPANY_ADDRESS_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_COMPANY_EMAIL_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_COMPANY_LOGO_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_COMPANY_NAME_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_COMPANY_PHONE_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_INVOICE_NUMBER_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_INV_DATE_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_INV_DUE_DATE_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_AMOUNT_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_CURRENT_DUE_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_DATE_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_DUE_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_LINE_AMOUNT_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_LINE_DUE_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_LINE_PAID_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_NINETY_DUE_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_NINETY_PLUS_DUE_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_PAID_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_PERIOD_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_SIXTY_DUE_VALUE;
import static com.jallazo.android.invoice.PreviewDefines.ROW_STMT_THIRTY_DUE_VALUE;
import static com.jallazo.android.invoice.common.CommonLib.addDaysToDate;
import static com.jallazo.android.invoice.common.CommonLib.databaseFormatStringFromDate;
import static com.jallazo.android.invoice.common.CommonLib.fetchPlainStringFromDouble;
import static com.jallazo.android.invoice.common.CommonLib.filterInputString;
import static com.jallazo.android.invoice.common.CommonLib.formatAmountFromString;
import static com.jallazo.android.invoice.common.CommonLib.formatCurrencyDouble;
import static com.jallazo.android.invoice.common.CommonLib.showNativeAlert;
import static com.jallazo.android.invoice.common.InvoiceLib.fetchContentBetweenTags;
import static com.jallazo.android.invoice.common.InvoiceLib.fetchStatementHTMLFilePath;
import static com.jallazo.android.invoice.common.InvoiceLib.readFromAssets;

public class CreateStatementFragment extends Fragment implements View.OnClickListener {

    /**
     * One Calendar is reused by every date picker. Each open reseeds it with setTime, so a value
     * left over from an earlier pick never leaks into a new one.
     */
    private Calendar defaultCalendar = Calendar.getInstance();
    /**
     * Mode tags passed to openDatePickerForMode. The picker's listener compares against them to
     * decide which of fromDate or toDate to overwrite.
     */
    private int MODE_FROM_DATE = 1;
    private int MODE_TO_DATE = 2;
    /**
     * Nothing in this class assigns these four public fields. They must be set on the instance
     * before the view is built: the IDs become query bind arguments, and the names are shown in
     * the header labels.
     */
    public String companyID;
    public String clientID;
    public String companyName;
    public String clientName;
    /**
     * Both dates stay null until initView defaults them. After that they change only through the
     * date picker, so they are either both null or both set.
     */
    private Date fromDate, toDate;

    /**
     * Off-screen WebView created by addWebViewForPreview. It is used only to render a saved HTML
     * file for printing to PDF.
     */
    private WebView mWebView;
    /**
     * Built in initView and handed to PdfPrint. Its handleMessage restores the content view and
     * navigates to the preview.
     */
    private Handler.Callback mCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Because the root is null, the layout params declared on the layout's root element are
        // not applied until the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.create_statement_fragment, null);
        return view;
    }

    /**
     * Sets the action bar title each time the fragment becomes visible. The cast means the host
     * must be an AppCompatActivity, or this throws ClassCastException.
     */
    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.create_statement_title);
        }
    }

    /**
     * initView finds its views through the activity rather than this fragment's own view. It
     * therefore runs here, after the fragment's layout has been created and attached.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "On Act Created Called nnn");
        initView();
    }

    /**
     * One listener serves the four views registered in initView, and the branch is chosen by view
     * id. Clicks from any other view do nothing.
     */
    @Override
    public void onClick(View v) {

        Log.d(LOG_TAG, "I am called here.....");

        if (v.getId() == R.id.from_date_picker_layout) {
            openDatePickerForMode(MODE_FROM_DATE, fromDate);
        } else if (v.getId() == R.id.to_date_picker_layout) {
            openDatePickerForMode(MODE_TO_DATE, toDate);
        } else if (v.getId() == R.id.include_paid_invoice_layout) {
            // Tapping anywhere on the row flips the switch. fetchStatementData reads the switch
            // later to decide whether fully paid invoices are filtered out.
            Activity activity = getActivity();
            if( activity != null ) {
                SwitchCompat switchCompat = activity.findViewById(R.id.includePaidInvoicesSwitch);
                switchCompat.toggle();
            }
        }  else if( v.getId() == R.id.stmt_create_statement_button ) {
            Log.d(LOG_TAG, "Create button clicked nnn");
            createStatementButtonAction();
        }
    }

    /**
     * Wires up the screen. The order matters: the dates must be set before the labels are filled
     * and before the pickers can open with them, and mCallback must exist before any PDF print is
     * started.
     */
    private void initView() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Log.d(LOG_TAG, "Here after we find activity...");

        // true means the progress bar is hidden and the scroll view is shown, so the form starts
        // out visible.
        shouldHideProgressBar(true);

        // Defaults apply only when both dates are null, so dates the user picked survive the view
        // being rebuilt. For example, if the screen is opened now, toDate becomes the current
        // moment and fromDate is derived from it with an offset of -90 days.
        if( toDate == null && fromDate == null ) {
            toDate = new Date();
            fromDate = addDaysToDate(toDate, -90);
        }

        TextView clientNameTextView = activity.findViewById(R.id.client_name_value);
        clientNameTextView.setText(clientName);

        TextView companyNameTextView = activity.findViewById(R.id.company_name_value);
        companyNameTextView.setText(companyName);

        // The one local variable is reused for all three tappable rows. Each row gets this
        // fragment as its click listener.
        LinearLayout layout = activity.findViewById(R.id.include_paid_invoice_layout);
        layout.setOnClickListener(this);

        Button generateStatementButton = activity.findViewById(R.id.stmt_create_statement_button);
        generateStatementButton.setOnClickListener(this);

        layout = activity.findViewById(R.id.from_date_picker_layout);
        layout.setOnClickListener(this);

        layout = activity.findViewById(R.id.to_date_picker_layout);
        layout.setOnClickListener(this);

        setValuesForStatementPeriod();

        addWebViewForPreview();

        // On a PDF message, this restores the form view and opens a preview that carries only the
        // company name. The cast requires the parent fragment to be a BaseContainerFragment.
        // Returning false lets a Handler built with this callback also run its own handleMessage.
        mCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {

                Log.d(LOG_TAG, "PDF Generated");
                shouldHideProgressBar(true);

                Bundle bundle = new Bundle();
                bundle.putString(FRAGMENT_TAG_NAME, TAG_FRAGMENT_PREVIEW_STATEMENT);
                PreviewStatementFragment previewStatementFragment = new PreviewStatementFragment();
                previewStatementFragment.companyName = companyName;
                previewStatementFragment.setArguments(bundle);

                ((BaseContainerFragment)getParentFragment()).replaceFragment(previewStatementFragment , true, true);
                return false;
            }
        };

    }


    /**
     * Refreshes both period labels from the current fields. It is called once from initView and
     * again after every date picked.
     */
    private void setValuesForStatementPeriod() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        TextView fromDateLabel = activity.findViewById(R.id.from_date_label);
        TextView toDateLabel = activity.findViewById(R.id.to_date_label);

        String fromDateString = CommonLib.getDisplayStringFromDate(fromDate);
        String toDateString = CommonLib.getDisplayStringFromDate(toDate);

        fromDateLabel.setText(fromDateString);
        toDateLabel.setText(toDateString);
    }


    /**
     * Opens a picker seeded with the given date. The listener overwrites only year, month and day
     * on the shared calendar, so the time of day carried by the seed date is kept. Month is
     * zero-based in both DatePickerDialog and Calendar, so it passes straight through.
     */
    private void openDatePickerForMode( int mode, Date date ) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Relies on initView having set both dates. A null date here would throw.
        defaultCalendar.setTime(date);
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, (datePicker, year, month, day) -> {
            defaultCalendar.set(Calendar.YEAR, year);
            defaultCalendar.set(Calendar.MONTH, month);
            defaultCalendar.set(Calendar.DAY_OF_MONTH, day);

            // mode is captured by the lambda. A value matching neither constant changes no date,
            // but the labels are still refreshed.
            if( mode == MODE_FROM_DATE ) {
                fromDate = defaultCalendar.getTime();
            } else if( mode == MODE_TO_DATE ) {
                toDate = defaultCalendar.getTime();
            }

            setValuesForStatementPeriod();

        }, defaultCalendar.get(Calendar.YEAR), defaultCalendar.get(Calendar.MONTH), defaultCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }



    /**
     * Guards the only entry point to statement generation.
     */
    private void createStatementButtonAction() {
        Log.d(LOG_TAG,"Step 00");
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // compareTo is positive only when from is strictly later than to, so a one-day period with
        // equal dates is allowed. An inverted range shows an alert and generates nothing.
        if( fromDate.compareTo(toDate)  > 0 ) {
            showNativeAlert("Alert!", "Statement From date cannot be greater than To date.", activity);
        } else {

            fetchStatementData();
        }
    }


    /**
     * Builds the statement HTML and writes it to disk in a fixed order. It loads the business and
     * client data, reads the template, renders one row per invoice while summing the age buckets,
     * fills the header and totals, inlines the CSS, adds the logo, writes the file and navigates
     * to the preview. Any read or parse failure returns early, restores the form view and writes
     * no file.
     */
    private void fetchStatementData() {

        Log.d(LOG_TAG,"Step 00");

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Shared database helper fetched by name. Its database handle serves all three queries
        // below.
        ExternalDbOpenHelper dbOpenHelper = ExternalDbOpenHelper.getInstance(activity, DATABASE_NAME);

        // Every field starts as an empty builder. If no row matches, the length checks further
        // down remove the matching optional template blocks instead of printing blanks.
        StringBuilder business_name = new StringBuilder();
        StringBuilder business_email = new StringBuilder();
        StringBuilder business_phone = new StringBuilder();
        StringBuilder business_address = new StringBuilder();
        StringBuilder business_number = new StringBuilder();
        StringBuilder business_logo = new StringBuilder();

        StringBuilder client_name = new StringBuilder();
        StringBuilder client_email = new StringBuilder();
        StringBuilder client_phone = new StringBuilder();
        StringBuilder client_address = new StringBuilder();

        BigDecimal totalInvoiceDueAmount = new BigDecimal("0");
        BigDecimal totalInvoicePaidAmount = new BigDecimal("0");

        // The business is looked up by a bound companyID. If several rows matched, the last one
        // read would win, since each pass replaces the builders. The finally block closes the
        // cursor even if a read throws.
        Cursor invoiceDataCursor = dbOpenHelper.database.rawQuery("SELECT * FROM business WHERE " + BUSINESS_ID + "=?", new String[]{companyID});
        if (invoiceDataCursor != null) {
            try {
                int columnIndex;
                while (invoiceDataCursor.moveToNext()) {
                    columnIndex = invoiceDataCursor.getColumnIndex(BUSINESS_COMPANY_NAME);
                    business_name = new StringBuilder(invoiceDataCursor.getString(columnIndex));

                    columnIndex = invoiceDataCursor.getColumnIndex(BUSINESS_COMPANY_EMAIL);
                    business_email = new StringBuilder(invoiceDataCursor.getString(columnIndex));

                    columnIndex = invoiceDataCursor.getColumnIndex(BUSINESS_COMPANY_PHONE);
                    business_phone = new StringBuilder(filterInputString(invoiceDataCursor.getString(columnIndex)));


                    columnIndex = invoiceDataCursor.getColumnIndex(BUSINESS_COMPANY_ADD1);
                    String a1 = filterInputString(invoiceDataCursor.getString(columnIndex));

                    columnIndex = invoiceDataCursor.getColumnIndex(BUSINESS_COMPANY_ADD2);
                    String a2 = filterInputString(invoiceDataCursor.getString(columnIndex));

                    columnIndex = invoiceDataCursor.getColumnIndex(BUSINESS_COMPANY_ADD3);
                    String a3 = filterInputString(invoiceDataCursor.getString(columnIndex));

                    // The three address columns are filtered and then merged into one display
                    // string by combineAddress.
                    business_address = new StringBuilder(InvoiceLib.combineAddress(a1, a2, a3));

                    columnIndex = invoiceDataCursor.getColumnIndex(BUSINESS_BUS_NUMBER);
                    business_number = new StringBuilder(invoiceDataCursor.getString(columnIndex));

                    columnIndex = invoiceDataCursor.getColumnIndex(BUSINESS_COMPANY_LOGO);
                    business_logo = new StringBuilder(filterInputString(invoiceDataCursor.getString(columnIndex)));
                }
            } finally {
                invoiceDataCursor.close();
            }
        }

        // Client lookup by clientID, following the same pattern as the business query: the last
        // row wins and the cursor is closed in finally.
        invoiceDataCursor = dbOpenHelper.database.rawQuery("SELECT * FROM clients WHERE " + CLIENT_ID + "=?", new String[]{clientID});

        if( invoiceDataCursor != null ) {
            try {
                int columnIndex;
                while (invoiceDataCursor.moveToNext()) {
                    columnIndex = invoiceDataCursor.getColumnIndex(CLIENT_NAME);
                    client_name = new StringBuilder(invoiceDataCursor.getString(columnIndex));

                    columnIndex = invoiceDataCursor.getColumnIndex(CLIENT_EMAIL);
                    client_email = new StringBuilder(invoiceDataCursor.getString(columnIndex));

                    columnIndex = invoiceDataCursor.getColumnIndex(CLIENT_PHONE);
                    client_phone = new StringBuilder(filterInputString(invoiceDataCursor.getString(columnIndex)));

                    columnIndex = invoiceDataCursor.getColumnIndex(CLIENT_ADDRESS1);
                    String a1 = filterInputString(invoiceDataCursor.getString(columnIndex));

                    columnIndex = invoiceDataCursor.getColumnIndex(CLIENT_ADDRESS2);
                    String a2 = filterInputString(invoiceDataCursor.getString(columnIndex));

                    columnIndex = invoiceDataCursor.getColumnIndex(CLIENT_ADDRESS3);
                    String a3 = filterInputString(invoiceDataCursor.getString(columnIndex));

                    client_address = new StringBuilder(InvoiceLib.combineAddress(a1, a2, a3));

                }
            } finally {
                invoiceDataCursor.close();
            }
        }

        // The statement date is today. The period reads as the display form of fromDate, then " to
        // ", then toDate.
        String createdDateString = CommonLib.getDisplayStringFromDate(new Date());
        String createdPeriodString = CommonLib.getDisplayStringFromDate(fromDate).concat(" to ").concat(CommonLib.getDisplayStringFromDate(toDate));

        /*
         * Reading the generic template for this from assets
         */

        Log.d(LOG_TAG,"Step 1");

        // If the template asset can't be read, the form view is restored and nothing is generated.
        String content = null;
        try {
            content = readFromAssets(activity, "statement.html");
        } catch (IOException e) {
            Log.d(LOG_TAG, "Exception: " + e.toString());
            shouldHideProgressBar(true);
            return;
        }

        Log.d(LOG_TAG,"Step 1.1");

        // The per-invoice row template is cut out of the page once. Each invoice then starts from
        // a fresh copy of it.
        String template = fetchContentBetweenTags( PreviewDefines.BLOCK_ITEM_TEMPLATE_START,
                PreviewDefines.BLOCK_ITEM_TEMPLATE_END, content );

        // Selects invoices with status 1, the bound transaction type, a date inside the inclusive
        // range, and the given client and company. The date bounds are strings made by
        // databaseFormatStringFromDate, so they must match the format of the stored INVOICE_DATE
        // values.
        String query = "SELECT " + INVOICE_NUMBER + "," + INVOICE_DATE + "," + INVOICE_GRAND_TOTAL + "," + INVOICE_TOTAL_PAID + "," +
                INVOICE_DUE_DATE + "," + INVOICE_DUE_DATE_TYPE +
                " FROM Invoice WHERE " + INVOICE_STATUS + "=1 AND " + INVOICE_TYPE + "=? AND " +
                INVOICE_DATE + " >= ? AND " + INVOICE_DATE + " <= ? AND " +
                INVOICE_CLIENT_ID + "=? AND " +  INVOICE_COMPANY_ID + "=?";

        // With the switch off, only invoices with money still owed are listed. The clause is added
        // after every placeholder, so the order of the bind arguments stays the same.
        SwitchCompat switchCompat = activity.findViewById(R.id.includePaidInvoicesSwitch);
        if( !switchCompat.isChecked() ) {
            query = query.concat(" AND ").concat(INVOICE_TOTAL_PAID).concat(" < ").concat(INVOICE_GRAND_TOTAL);
        }

        // Oldest invoice first. Rows are appended in cursor order, so this is also their order on
        // the page.
        query = query.concat(" ORDER BY ").concat(INVOICE_DATE).concat(" ASC");

        String from_date = databaseFormatStringFromDate(fromDate);
        String to_date = databaseFormatStringFromDate(toDate);

        BigDecimal currentDueAmount = new BigDecimal("0");
        BigDecimal thirtyDueAmount = new BigDecimal("0");
        BigDecimal sixtyDueAmount = new BigDecimal("0");
        BigDecimal ninetyDueAmount = new BigDecimal("0");
        BigDecimal ninetyPlusDueAmount = new BigDecimal("0");

        // Parses the stored invoice and due dates, and turns the invoice date back into text for
        // the row.
        SimpleDateFormat spf = new SimpleDateFormat(DATABASE_DATE_FORMAT, Locale.getDefault());
        // todayDate is today at 23:59:59, so anything due today ends up under 1 day and counts as
        // current. For example, a due date parsed as midnight yesterday gives a gap of 47h59m59s,
        // which integer division makes 1 day, so it is overdue.
        Calendar c2 = Calendar.getInstance();
        c2.setTime(new Date());
        c2.set(Calendar.HOUR_OF_DAY, 23);
        c2.set(Calendar.MINUTE, 59);
        c2.set(Calendar.SECOND, 59);
        Date todayDate = c2.getTime();


        // The bind arguments follow placeholder order: transaction type, from, to, client,
        // company.
        invoiceDataCursor = dbOpenHelper.database.rawQuery( query, new String[]{Integer.toString(TRANS_TYPE_INVOICE), from_date, to_date, clientID, companyID} );
        String itemBlockReplacements = "";

        if (invoiceDataCursor != null) {
            try {

                while (invoiceDataCursor.moveToNext()) {

                    int columnIndex = invoiceDataCursor.getColumnIndex(INVOICE_DATE);
                    Date dateDate = null;

                    // One unparseable invoice date aborts the whole statement. The finally block
                    // still closes the cursor.
                    try {
                        dateDate = spf.parse(invoiceDataCursor.getString(columnIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                        shouldHideProgressBar(true);
                        return;
                    }
                    // The date shown in the row is re-formatted from the parsed value rather than
                    // copied from the column.
                    String date = spf.format(dateDate);

                    columnIndex = invoiceDataCursor.getColumnIndex(INVOICE_NUMBER);
                    String number = invoiceDataCursor.getString(columnIndex);

                    columnIndex = invoiceDataCursor.getColumnIndex(INVOICE_GRAND_TOTAL);
                    // Amounts are read as doubles, turned into plain decimal text, and only then
                    // into BigDecimal, so the later sums work on decimal values.
                    String amountString = fetchPlainStringFromDouble(invoiceDataCursor.getDouble(columnIndex));

                    columnIndex = invoiceDataCursor.getColumnIndex(INVOICE_TOTAL_PAID);
                    String paidAmountString = fetchPlainStringFromDouble(invoiceDataCursor.getDouble(columnIndex));

                    BigDecimal totalAmountDecimal = new BigDecimal(amountString);
                    BigDecimal totalPaidDecimal = new BigDecimal(paidAmountString);
                    // The amount owed on one invoice is rounded to cents with HALF_EVEN. For
                    // example, 120.50 - 20.25 = 100.25, and 59.995 rounds to 60.00 because the
                    // even last digit wins a tie.
                    BigDecimal dueAmountDecimal = totalAmountDecimal.subtract(totalPaidDecimal).
                            setScale(2, RoundingMode.HALF_EVEN);

                    // The due-date type picks the branch. -1 means no due date, 0 means due on the
                    // invoice date, and any other value reads the INVOICE_DUE_DATE column.
                    int dueDateType = 0;
                    columnIndex = invoiceDataCursor.getColumnIndex(INVOICE_DUE_DATE_TYPE);
                    dueDateType = invoiceDataCursor.getInt(columnIndex);

                    String dueDateString = "";
                    Date dueDate = null;
                    // Each invoice starts from an untouched template. Java strings are immutable,
                    // so the replacements below never alter the shared template.
                    String replacedString = template;

                    // An invoice with no due date is never overdue. Its balance goes to current
                    // and its overdue marker block is removed.
                    if (dueDateType == -1) {

                        currentDueAmount = currentDueAmount.add(dueAmountDecimal).setScale(2, RoundingMode.HALF_EVEN);

                        dueDateString = "No Due Date";
                        replacedString = InvoiceLib.replaceContentBetweenTags(BLOCK_STMT_LINE_OVERDUE_START,
                                BLOCK_STMT_LINE_OVERDUE_END,
                                replacedString, "");

                    } else if (dueDateType == 0) {

                        // For type 0 the invoice date itself is parsed as the due date. A parse
                        // failure aborts the statement as above.
                        columnIndex = invoiceDataCursor.getColumnIndex(INVOICE_DATE);
                        try {
                            dueDate = spf.parse(invoiceDataCursor.getString(columnIndex));

                        } catch (Exception e) {
                            e.printStackTrace();
                            shouldHideProgressBar(true);
                            return;
                        }

                        dueDateString = "Due ".concat(CommonLib.getDisplayStringFromDate(dueDate));

                        /* We will now Calculate to create our over due dates */

                        long difference = (todayDate.getTime() - dueDate.getTime());
                        // Milliseconds are divided by 86,400,000 and truncated, so partial days
                        // are dropped. A due date in the future gives zero or a negative count.
                        long daysBetween = difference / (24 * 60 * 60 * 1000);
                        int daysBetweenInt = (int)daysBetween;

                        // Only positive ages are overdue. Within those, a positive balance is
                        // added to exactly one bucket: 1–30, 31–60, 61–90 or over 90 days. For
                        // example, 45 days goes to the sixty bucket.
                        if( daysBetweenInt > 0 ) {

                            /* Overdue date */
                            if( dueAmountDecimal.doubleValue() > 0 ) {

                                if( daysBetweenInt <= 30 ) {
                                    thirtyDueAmount = thirtyDueAmount.add(dueAmountDecimal).setScale(2, RoundingMode.HALF_EVEN);
                                } else if( (daysBetweenInt > 30) && ( daysBetweenInt <= 60 ) ) {
                                    sixtyDueAmount = sixtyDueAmount.add(dueAmountDecimal).setScale(2, RoundingMode.HALF_EVEN);
                                } else if( (daysBetweenInt > 60) && ( daysBetweenInt <= 90) ) {
                                    ninetyDueAmount = ninetyDueAmount.add(dueAmountDecimal).setScale(2, RoundingMode.HALF_EVEN);
                                } else if( (daysBetweenInt > 90) ) {
                                    ninetyPlusDueAmount = ninetyPlusDueAmount.add(dueAmountDecimal).setScale(2, RoundingMode.HALF_EVEN);
                                }

                            } else {

                                // An overdue invoice with nothing owed, whether zero or negative,
                                // joins no bucket, and its row loses the overdue marker.
                                replacedString = InvoiceLib.replaceContentBetweenTags(BLOCK_STMT_LINE_OVERDUE_START,
                                        BLOCK_STMT_LINE_OVERDUE_END,
                                        replacedString, "");
                            }

                        } else {

                            // Not yet overdue: the balance counts as current and the overdue
                            // marker is removed.
                            currentDueAmount = currentDueAmount.add(dueAmountDecimal).setScale(2, RoundingMode.HALF_EVEN);

                            replacedString = InvoiceLib.replaceContentBetweenTags(BLOCK_STMT_LINE_OVERDUE_START,
                                    BLOCK_STMT_LINE_OVERDUE_END,
                                    replacedString, "");

                        }

                    } else {

                        // For any other type the stored due date is used. The ageing and bucketing
                        // rules match the type 0 branch exactly.
                        columnIndex = invoiceDataCursor.getColumnIndex(INVOICE_DUE_DATE);
                        try {
                            dueDate = spf.parse(invoiceDataCursor.getString(columnIndex));

                        } catch (Exception e) {
                            e.printStackTrace();
                            shouldHideProgressBar(true);
                            return;
                        }
                        dueDateString = "Due ".concat(CommonLib.getDisplayStringFromDate(dueDate));

                        /* We will now Calculate to create our over due dates */

                        long difference = (todayDate.getTime() - dueDate.getTime());
                        long daysBetween = difference / (24 * 60 * 60 * 1000);
                        int daysBetweenInt = (int)daysBetween;

                        // Same rule as for type 0: a positive day count means overdue.
                        if( daysBetweenInt > 0 ) {

                            /* Overdue date */
                            if( dueAmountDecimal.doubleValue() > 0 ) {

                                // Same bucket boundaries as above, so a 91-day-old balance lands
                                // in the over-90 bucket.
                                if( daysBetweenInt <= 30 ) {
                                    thirtyDueAmount = thirtyDueAmount.add(dueAmountDecimal).setScale(2, RoundingMode.HALF_EVEN);
                                } else if( (daysBetweenInt > 30) && ( daysBetweenInt <= 60 ) ) {
                                    sixtyDueAmount = sixtyDueAmount.add(dueAmountDecimal).setScale(2, RoundingMode.HALF_EVEN);
                                } else if( (daysBetweenInt > 60) && ( daysBetweenInt <= 90) ) {
                                    ninetyDueAmount = ninetyDueAmount.add(dueAmountDecimal).setScale(2, RoundingMode.HALF_EVEN);
                                } else if( (daysBetweenInt > 90) ) {
                                    ninetyPlusDueAmount = ninetyPlusDueAmount.add(dueAmountDecimal).setScale(2, RoundingMode.HALF_EVEN);
                                }

                            } else {

                                // A past-due row with no positive balance keeps no overdue marker
                                // and adds nothing to any bucket.
                                replacedString = InvoiceLib.replaceContentBetweenTags(BLOCK_STMT_LINE_OVERDUE_START,
                                        BLOCK_STMT_LINE_OVERDUE_END,
                                        replacedString, "");
                            }

                        } else {

                            // Due today or later: added to current, with no overdue marker.
                            currentDueAmount = currentDueAmount.add(dueAmountDecimal).setScale(2, RoundingMode.HALF_EVEN);

                            replacedString = InvoiceLib.replaceContentBetweenTags(BLOCK_STMT_LINE_OVERDUE_START,
                                    BLOCK_STMT_LINE_OVERDUE_END,
                                    replacedString, "");

                        }

                    }

                    // Every branch sets dueDateString, so one replacement after the branches
                    // covers all three types.
                    replacedString = replacedString.replace(ROW_INV_DUE_DATE_VALUE, dueDateString);

                    // The first running total sums grand totals and the second sums amounts paid.
                    // Their difference becomes the statement's amount due.
                    totalInvoiceDueAmount = totalInvoiceDueAmount.add(totalAmountDecimal).setScale(2, RoundingMode.HALF_EVEN);
                    totalInvoicePaidAmount = totalInvoicePaidAmount.add(totalPaidDecimal).setScale(2, RoundingMode.HALF_EVEN);


                    // String.replace swaps every occurrence of each placeholder in the row. The
                    // amount columns are formatted from the plain decimal text, and the due column
                    // from the rounded BigDecimal.
                    replacedString = replacedString.replace(ROW_INV_DATE_VALUE, date);
                    replacedString = replacedString.replace(ROW_INVOICE_NUMBER_VALUE, number);
                    replacedString = replacedString.replace(ROW_STMT_LINE_AMOUNT_VALUE, formatAmountFromString(amountString));
                    replacedString = replacedString.replace(ROW_STMT_LINE_PAID_VALUE, formatAmountFromString(paidAmountString));
                    replacedString = replacedString.replace(ROW_STMT_LINE_DUE_VALUE, formatCurrencyDouble(dueAmountDecimal.doubleValue()));

                    // Rows are joined in cursor order into one block for the template.
                    itemBlockReplacements = itemBlockReplacements.concat(replacedString);
                }

                /*
                 * Substitute the rows for items in the statement template.
                 */
                content = InvoiceLib.replaceContentBetweenTags(PreviewDefines.BLOCK_ITEM_TEMPLATE_START,
                        PreviewDefines.BLOCK_ITEM_TEMPLATE_END, content, itemBlockReplacements);

            } finally {
                invoiceDataCursor.close();
            }
        } else {
            // A null cursor ends generation without writing a file.
            return;
        }

        /* Calculate here the totalDueAmount */
        BigDecimal totalDueAmount = totalInvoiceDueAmount.subtract(totalInvoicePaidAmount).setScale(2, RoundingMode.HALF_EVEN);

        // Business name and email are always substituted. The optional fields below drop their
        // whole marked block when empty, so no bare label is left behind.
        content = content.replace(ROW_COMPANY_NAME_VALUE, business_name.toString());
        content = content.replace(ROW_COMPANY_EMAIL_VALUE, business_email.toString());

        if( business_number.length() > 0 ) {
            content = content.replace(ROW_BUSINESS_NUMBER_VALUE, business_number.toString());
        } else {
            content = InvoiceLib.replaceContentBetweenTags( BLOCK_BUSINESS_NUMBER_START,
                    BLOCK_BUSINESS_NUMBER_END,
                    content, "" );
        }

        if( business_phone.length() > 0 ) {
            content = content.replace(ROW_COMPANY_PHONE_VALUE, business_phone.toString());
        } else {
            content = InvoiceLib.replaceContentBetweenTags( BLOCK_COMPANY_PHONE_START,
                    BLOCK_COMPANY_PHONE_END,
                    content, "" );
        }

        if( business_address.length() > 0 ) {
            content = content.replace( ROW_COMPANY_ADDRESS_VALUE, business_address.toString());
        } else {
            content = InvoiceLib.replaceContentBetweenTags( BLOCK_COMPANY_ADDRESS_START,
                    BLOCK_COMPANY_ADDRESS_END,
                    content, "");
        }

        // Client name is always filled in. Email, address and phone each fall back to removing
        // their own block.
        content = content.replace(ROW_CLIENT_NAME_VALUE, client_name.toString());

        if( client_email.length() > 0 ) {
            content = content.replace(ROW_CLIENT_EMAIL_VALUE, client_email.toString());
        } else {
            content = InvoiceLib.replaceContentBetweenTags( BLOCK_CLIENT_EMAIL_START,
                    BLOCK_CLIENT_EMAIL_END,
                    content, "" );
        }

        if( client_address.length() > 0 ) {
            content = content.replace(ROW_CLIENT_ADDRESS_VALUE, client_address.toString());
        } else {
            content = InvoiceLib.replaceContentBetweenTags( BLOCK_CLIENT_ADDRESS_START,
                    BLOCK_CLIENT_ADDRESS_END,
                    content, "" );
        }

        if( client_phone.length() > 0 ) {
            content = content.replace(ROW_CLIENT_PHONE_VALUE, client_phone.toString());
        } else {
            content = InvoiceLib.replaceContentBetweenTags( BLOCK_CLIENT_PHONE_START,
                    BLOCK_CLIENT_PHONE_END,
                    content, "" );
        }

        // The header values and totals are written last, so each placeholder holds its final
        // figure.
        content = content.replace(ROW_STMT_DATE_VALUE, createdDateString);
        content = content.replace(ROW_STMT_PERIOD_VALUE, createdPeriodString);
        content = content.replace(ROW_STMT_AMOUNT_VALUE, formatCurrencyDouble(totalInvoiceDueAmount.doubleValue()));
        content = content.replace(ROW_STMT_PAID_VALUE, formatCurrencyDouble(totalInvoicePaidAmount.doubleValue()));
        content = content.replace(ROW_STMT_DUE_VALUE, formatCurrencyDouble(totalDueAmount.doubleValue()));

        String styleContent = null;
        try {
            // A missing stylesheet also aborts with the form restored.
            styleContent = InvoiceLib.readFromAssets(activity, "statement.css");
        } catch (IOException e) {
            Log.d(LOG_TAG, "Exception: " + e.toString());
            shouldHideProgressBar(true);
            return;
        }

        // The CSS text is wrapped in its own style tags and substituted for the template's style
        // section, so the written HTML carries its styling inline.
        String contentBetweenTags = "<style>";
        contentBetweenTags = contentBetweenTags.concat(styleContent).concat("</style>");
        content = InvoiceLib.replaceContentBetweenTags("<style>", "</style>", content, contentBetweenTags);


        // The five age buckets go into the ageing summary. Their sum equals the total due only
        // over invoices whose balance was added to a bucket.
        content = content.replace(ROW_STMT_CURRENT_DUE_VALUE, formatCurrencyDouble(currentDueAmount.doubleValue()));
        content = content.replace(ROW_STMT_THIRTY_DUE_VALUE, formatCurrencyDouble(thirtyDueAmount.doubleValue()));
        content = content.replace(ROW_STMT_SIXTY_DUE_VALUE, formatCurrencyDouble(sixtyDueAmount.doubleValue()));
        content = content.replace(ROW_STMT_NINETY_DUE_VALUE, formatCurrencyDouble(ninetyDueAmount.doubleValue()));
        content = content.replace(ROW_STMT_NINETY_PLUS_DUE_VALUE, formatCurrencyDouble(ninetyPlusDueAmount.doubleValue()));

        // The stored logo text gets a PNG data URI prefix so the image travels inside the HTML.
        // Without a logo its block is removed.
        if( business_logo.length() > 0 ) {
            String base64Logo = "data:image/png;base64,".concat(business_logo.toString());
            content = content.replace(ROW_COMPANY_LOGO_VALUE, base64Logo);
        } else {
            content = InvoiceLib.replaceContentBetweenTags( BLOCK_COMPANY_LOGO_START,
                    BLOCK_COMPANY_LOGO_END,
                    content, "" );
        }

        // The path comes from InvoiceLib. FileOutputStream truncates an existing file, so each run
        // replaces the previous statement.
        File file = fetchStatementHTMLFilePath(activity);

        try {

            Log.d(LOG_TAG,"Step 2");
            FileOutputStream fOut = new FileOutputStream(file);

            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android. The
                // stream is closed in finally even if the write fails.
                fOut.write(content.getBytes());
            } finally {
                fOut.close();
            }

            Log.d(LOG_TAG,"Step 3");

            // The preview receives the company name and the client email read from the database.
            // As in mCallback, the parent must be a BaseContainerFragment.
            Bundle bundle = new Bundle();
            bundle.putString(FRAGMENT_TAG_NAME, TAG_FRAGMENT_PREVIEW_STATEMENT);
            PreviewStatementFragment previewStatementFragment = new PreviewStatementFragment();
            previewStatementFragment.companyName = business_name.toString();
            previewStatementFragment.clientEmail = client_email.toString();
            previewStatementFragment.setArguments(bundle);

            ((BaseContainerFragment)getParentFragment()).replaceFragment(previewStatementFragment , true, true);


        } catch (IOException e) {
            // On a write failure the form view is restored and the user stays on this screen.
            e.printStackTrace();
            shouldHideProgressBar(true);
        }
    }




    /* =========================================================================
     *             Code for Functions for Generating PDF
     * =========================================================================
     */

    private void savePDFDocument(File file) {
        // Loads the saved HTML into the hidden WebView through a file URL, which needs file access
        // turned on. When the page finishes loading, the client starts the PDF print job.
        if (file.exists()) {
            Log.d(LOG_TAG, "File Exists");
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.loadUrl("file:///" + file.getAbsolutePath());
            mWebView.setWebViewClient(new WebViewClient() {

                // Returning false lets the WebView load any navigation itself instead of handing
                // it to the app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    System.out.println("hello");
                    return false;
                }

                // Printing waits for onPageFinished so the job captures the fully rendered page.
                @Override
                public void onPageFinished(WebView view, String url) {
                    createWebPrintJobToSavePDF(view);
                }
            });

        } else {
            // A missing file is only logged, and no print job starts.
            Log.d(LOG_TAG, "File Does Not Exists: " + file.getAbsolutePath());
        }
    }

    /**
     * Creates the WebView in code and adds it to the root layout as GONE, so it can render and
     * print without ever being shown. initView calls this each time it runs, adding a new WebView
     * on every run.
     */
    private void addWebViewForPreview() {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        mWebView = new WebView(activity);
        LinearLayout layout = activity.findViewById(R.id.root_linear_layout);
        layout.addView(mWebView);
        mWebView.setVisibility(View.GONE);
    }


    /**
     * Prints the loaded page to an A4 PDF at 600 dpi with no margins. The file is statement.pdf in
     * the preview folder under the app's files directory. PdfPrint gets mCallback, whose handler
     * opens the preview.
     */
    private void createWebPrintJobToSavePDF(WebView webView) {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Log.d(LOG_TAG, "Generating PDF Now");
        String jobName = getString(R.string.app_name);

        PrintAttributes printAttributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        File path = new File(activity.getFilesDir(), INV_PREVIEW_FOLDER_NAME);
        PdfPrint pdfPrint = new PdfPrint(printAttributes, mCallback);
        PrintDocumentAdapter printAdapter;

        // API 21 added the overload that takes a job name. Older releases only offer the
        // no-argument form.
        if (Build.VERSION.SDK_INT >= 21) {
            printAdapter = webView.createPrintDocumentAdapter(jobName);
        } else {
            printAdapter = webView.createPrintDocumentAdapter();
        }

        pdfPrint.print(printAdapter, path, "statement.pdf");

    }



    /*
     * Function to show or hide the progress bar in place of the main scroll view.
     */

    private void shouldHideProgressBar(boolean flag) {
        // Swaps between the progress bar and the main scroll view, both found through the
        // activity. Without an activity it does nothing.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        LinearLayout progressBar = activity.findViewById(R.id.statement_progress_bar);
        ScrollView scrollView = activity.findViewById(R.id.statement_main_scrollview);

        // true shows the form and hides the spinner; false does the reverse.
        if( flag == true ) {
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        }
    }

}
