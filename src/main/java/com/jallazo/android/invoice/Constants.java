/*
 * Shared constant values for the app: the database name and date formats, integer codes for
 * transaction, discount, sort and navigation choices, string keys, file names and fragment tags.
 * Several codes share a value, so a code only has meaning next to the field it is compared with.
 */
package com.jallazo.android.invoice;

public class Constants {
    public static final String LOG_TAG = "InvoiceApp";
    public static final String DATABASE_NAME = "invoice.sqlite";
    public static final String SCHEMA_ASSET_NAME = "schema.sql";

    // Dates are stored as text in this format, so text order is date order.
    public static final String DATABASE_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Uses the 24-hour clock, with fixed-width fields in the same year-first order, so these
     * strings also sort by time.
     */
    public static final String DATABASE_TIME_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * For display only: the letters give a short month name, a two-digit day and a four-digit
     * year, so these strings do not sort by date.
     */
    public static final String INVOICE_DISPLAY_DATE_FORMAT = "MMM dd, yyyy";

    /**
     * InvoicePreview tests only for TRANS_TYPE_INVOICE, so any other value is titled as an
     * estimate.
     */
    public static final int TRANS_TYPE_INVOICE = 1;
    public static final int TRANS_TYPE_ESTIMATE = 2;
    public static final int TRANS_STATUS_OPEN = 1;
    public static final int TRANS_STATUS_PAID = 2;

    /**
     * AddInvoiceDiscount checks only for DISC_TYPE_AMOUNT, so any other value, 0 included, shows
     * as a percentage.
     */
    public static final int DISC_TYPE_AMOUNT = 1;
    public static final int DISC_TYPE_PERCENT = 2;

    // Sort values are the positions in the sort picker.
    public static final int SORT_FIELD_INVOICE_NUMBER = 0;
    /**
     * An alias: estimate number sorting reuses value 0 and has no position of its own.
     */
    public static final int SORT_FIELD_ESTIMATE_NUMBER = SORT_FIELD_INVOICE_NUMBER;
    public static final int SORT_FIELD_INVOICE_DATE = 1;
    public static final int SORT_ORDER_DESC = 0;

    public static final int SUBSCRIPTION_NOT_ACTIVE = 0;
    public static final int SUBSCRIPTION_ACTIVE = 1;
    public static final int MAX_ALLOWED_INVOICES_FOR_FREE = 10;

    /**
     * Passed to DecimalDigitsInputFilter for the discount value field and the payment amount
     * field.
     */
    public static final int MAX_ALLOWED_DIGITS = 10;
    public static final int MAX_ALLOWED_FLOATINGS = 3;
    public static final int BIG_DECIMAL_SCALE_LARGE = 10;

    public static final int COMPANY_STATUS_ACTIVE = 1;
    /**
     * CLIENT_SELECTOR, ITEM_SELECTOR and COMPANY_STATUS_ACTIVE are all 1, so they can be told
     * apart only by where they are used.
     */
    public static final int CLIENT_SELECTOR = 1;
    public static final int ITEM_SELECTOR = 1;

    public static final int NAVIGATE_SUB_FROM_SETTINGS = 1;
    public static final int NAVIGATE_SUB_FROM_UNLIMITED_INVOICE = 2;
    public static final int NAVIGATE_SUB_FROM_PREM_THEME_SETTINGS = 3;
    public static final int NAVIGATE_SUB_FROM_PREM_THEME_INVOICE = 4;

    /**
     * AddPaymentFragment compares navigateFrom only with this value; PAYMENT_NAVIGATE_FROM_LIST
     * and any other value take the payment-list path.
     */
    public static final int PAYMENT_NAVIGATE_FROM_INVOICE = 1;
    public static final int PAYMENT_NAVIGATE_FROM_LIST = 2;

    public static final int SHARE_PDF_OPERATION_NONE = 0;
    public static final int SHARE_PDF_OPERATION_EMAIL = 1;
    public static final int SHARE_PDF_OPERATION_SMS = 2;
    public static final int SHARE_PDF_OPERATION_PRINT = 3;
    public static final int SHARE_PDF_OPERATION_SHARE = 4;

    public static final int OPERARION_NONE = 0;

    public static final String INV_PREVIEW_FOLDER_NAME = "preview";
    public static final String INV_PREVIEW_HTML_NAME = "preview.html";
    public static final String STMT_HTML_HTML_NAME = "statement.html";
    public static final String INV_PREVIEW_PDF_NAME = "invoice.pdf";
    public static final String EST_PREVIEW_PDF_NAME = "estimate.pdf";

    /**
     * A Java literal, not a string resource, so it is not translated with the app's resources.
     */
    public static final String NO_CLIENT_NAME_TEXT = "No Client";
    public static final String SUPPORT_EMAIL = "support@jallazo.com";
    public static final String INVOICE_EVENT_FOR_RATE = "invoice_saved";

    public static final String KEY_DATABASE_VERSION_NUMBER = "database_version_number";
    public static final String KEY_MIGRATED_PREFS = "migrated_prefs";
    public static final String KEY_BASIC_SETUP_DONE = "basic_setup_done";
    public static final String KEY_SUB_PREF = "subscription_status";
    public static final String KEY_PERMISSION_STATUS = "permission_status";
    public static final String KEY_PERMISSION_NAME = "permission_name";

    public static final String CONTACT_DISPLAY_NAME = "contact_display_name";
    public static final String CONTACT_PHONE_NUMBER = "contact_phone_number";
    public static final String CONTACT_EMAIL_ADDRESS = "contact_email_address";
    public static final String CONTACT_POSTAL_ADDRESS1 = "contact_postal_address1";
    public static final String CONTACT_POSTAL_ADDRESS2 = "contact_postal_address2";
    public static final String CONTACT_POSTAL_ADDRESS3 = "contact_postal_address3";

    public static final String KEY_ITEM_ROW_INDEX = "key_item_row_index";
    public static final String KEY_INV_ITEM_ARRAY = "key_inv_item_array";
    public static final String KEY_INV_TAX_ARRAY = "key_inv_tax_array";
    public static final String KEY_INV_PAYMENT_ARRAY = "key_inv_payment_array";
    public static final String KEY_INV_SIGNATURE_BASE64 = "key_inv_signature_base64";
    public static final String KEY_INV_TAXABLE_AMOUNT = "key_inv_taxable_amount";
    public static final String KEY_INVOICE_TOTAL_DUE = "key_invoice_total_due";
    public static final String KEY_HTML_CONTENT = "key_html_content";
    public static final String KEY_COL_SPAN_VALUE = "key_col_span_value";

    // Fragment tags double as back-stack names.
    public static final String FRAGMENT_TAG_NAME = "fragment_tag_name";
    /**
     * The child fragments pop to this name with flag 0, so the editor's back-stack entry must
     * carry it. The pop removes only the entries above it.
     */
    public static final String TAG_FRAGMENT_ADD_INVOICE = "tag_add_invoice";
    /**
     * Each tag value is distinct, which the findFragmentByTag lookups depend on.
     */
    public static final String TAG_FRAGMENT_ADD_INVOICE_ITEM = "tag_add_invoice_item";
    public static final String TAG_FRAGMENT_ADD_INVOICE_TAX = "tag_add_invoice_tax";
    public static final String TAG_FRAGMENT_ADD_INVOICE_NOTES = "tag_add_invoice_notes";
    public static final String TAG_FRAGMENT_ADD_INVOICE_DISCOUNT = "tag_add_invoice_discount";
    public static final String TAG_FRAGMENT_ADD_PAYMENT = "tag_add_payment";
    /**
     * The payment editor pops to this entry after it adds or replaces a row, which returns to the
     * payment list.
     */
    public static final String TAG_FRAGMENT_LIST_PAYMENT = "tag_list_payment";
    public static final String TAG_FRAGMENT_ADD_SIGNATURE = "tag_add_signature";
    public static final String TAG_FRAGMENT_CLIENT_SELECTOR = "tag_client_selector";
    public static final String TAG_FRAGMENT_ITEM_SELECTOR = "tag_item_selector";
    public static final String TAG_FRAGMENT_INVOICE_PREVIEW = "tag_invoice_preview";
    public static final String TAG_FRAGMENT_INVOICE_THEME = "tag_invoice_theme";
    public static final String TAG_FRAGMENT_SUBSCRIPTION = "tag_subscription";
    public static final String TAG_FRAGMENT_DEFAULT_CURRENCY = "tag_default_currency";
    public static final String TAG_FRAGMENT_LIST_ARCHIVED_INVOICES = "tag_list_archived_invoices";
    public static final String TAG_FRAGMENT_LIST_COMPANY = "tag_list_company";
    public static final String TAG_FRAGMENT_BUSINESS_DETAILS = "tag_business_details";
    public static final String TAG_FRAGMENT_CUSTOMIZE_INVOICE = "tag_customize_invoice";
    public static final String TAG_FRAGMENT_STATS = "tag_stats";
    public static final String TAG_FRAGMENT_CLIENT_INVOICES = "tag_client_invoices";
    public static final String TAG_FRAGMENT_CREATE_STATEMENT = "tag_create_statement";
    public static final String TAG_FRAGMENT_PREVIEW_STATEMENT = "tag_preview_statement";
}
