/*
 * Gives every column the app reads or writes one string, so SQL text, ContentValues keys and the
 * keys of in-memory row maps all spell a column the same way. Each table has its own prefix (inv_,
 * ii_, it_, sign_, pay_, client_, item_, tax_, bus_, set_, cur_), so no two tables share a column
 * name and no column is ambiguous in a query that reads several tables. Queries are built from
 * these strings, so changing a value needs the schema asset and any existing database to change
 * with it.
 */
package com.jallazo.android.invoice;

/** Column names of the tables in assets/schema.sql. */
public class DatabaseFields {
    // Invoice
    public static final String INVOICE_ID = "inv_ID";
    public static final String INVOICE_NUMBER = "inv_Number";
    public static final String INVOICE_PO_NUMBER = "inv_PONumber";
    public static final String INVOICE_DATE = "inv_Date";
    public static final String INVOICE_CLIENT_ID = "inv_ClientID";
    public static final String INVOICE_COMPANY_ID = "inv_CompanyID";
    public static final String INVOICE_SUBTOTAL = "inv_SubTotal";
    public static final String INVOICE_DISCOUNT_TYPE = "inv_DiscountType";
    public static final String INVOICE_DISCOUNT_VALUE = "inv_DiscountValue";
    public static final String INVOICE_SHIPPING_VALUE = "inv_ShippingValue";
    public static final String INVOICE_GRAND_TOTAL = "inv_GrandTotal";
    public static final String INVOICE_TOTAL_PAID = "inv_TotalPaid";
    public static final String INVOICE_NOTES = "inv_Notes";
    public static final String INVOICE_DUE_DATE = "inv_DueDate";
    public static final String INVOICE_DUE_DATE_TYPE = "inv_DueDateType";
    public static final String INVOICE_THEME = "inv_Theme";
    public static final String INVOICE_TYPE = "inv_Type";
    public static final String INVOICE_STATUS = "inv_Status";
    public static final String INVOICE_ARCHIVED = "inv_Archived";
    public static final String INVOICE_SIGNATURE_ID = "inv_SignatureID";

    // invoice_items
    public static final String II_UNIQUE_ITEM_ID = "ii_UniqueID";
    /**
     * In a row map built from a saved item, ItemFragment copies ITEM_ID here, linking the invoice
     * row to the item it came from.
     */
    public static final String II_ITEM_ID = "ii_ItemID";
    public static final String II_INVOICE_ID = "ii_InvoiceID";
    public static final String II_ITEM_NAME = "ii_ItemName";
    public static final String II_ITEM_DESC = "ii_ItemDesc";
    /**
     * Row maps hold the price as a plain number string from CommonLib.fetchPlainStringFromDouble,
     * not as a formatted currency string.
     */
    public static final String II_ITEM_PRICE = "ii_ItemPrice";
    public static final String II_ITEM_QUANTITY = "ii_ItemQuantity";
    public static final String II_ITEM_DISCOUNT = "ii_ItemDiscount";
    /**
     * Row maps hold an int constant as its decimal string; ItemFragment writes
     * Constants.DISC_TYPE_PERCENT with a discount of 0.
     */
    public static final String II_ITEM_DISCOUNT_TYPE = "ii_ItemDiscountType";
    public static final String II_ITEM_TOTAL = "ii_ItemTotal";
    /**
     * Row maps hold "1" or "0" here; ItemFragment turns every ITEM_TAXABLE value other than "1"
     * into "0".
     */
    public static final String II_ITEM_TAXABLE = "ii_ItemTaxable";
    public static final String II_ITEM_ORDER = "ii_ItemOrder";
    public static final String II_ITEM_STATUS = "ii_ItemStatus";

    // invoice_taxes
    public static final String INV_TAX_UNIQUE_ID = "it_UniqueID";
    public static final String INV_TAX_TAX_ID = "it_TaxID";
    public static final String INV_TAX_INVOICE_ID = "it_InvoiceID";
    public static final String INV_TAX_TAX_NAME = "it_TaxName";
    public static final String INV_TAX_PERCENTAGE = "it_Percentage";
    public static final String INV_TAX_STATUS = "it_Status";

    // invoice_signature
    public static final String SIGN_INVOICE_ID = "sign_InvoiceID";
    public static final String SIGN_DATA = "sign_Data";

    // payments
    public static final String PAYMENT_ID = "pay_ID";
    public static final String PAYMENT_INVOICE_ID = "pay_InvoiceID";
    /**
     * Payment maps may hold the amount as any object whose toString parses as a BigDecimal, which
     * is how PaymentListFragment reads and subtracts it.
     */
    public static final String PAYMENT_AMOUNT = "pay_Amount";
    /**
     * In payment maps this key holds a java.util.Date, or null.
     */
    public static final String PAYMENT_DATE = "pay_Date";
    public static final String PAYMENT_TYPE = "pay_Type";
    public static final String PAYMENT_NOTES = "pay_Notes";

    // clients
    public static final String CLIENT_ID = "client_ID";
    /**
     * Must be non-empty after CommonLib.filterInputString before a client is inserted, and the
     * client list sorts by it without regard to case.
     */
    public static final String CLIENT_NAME = "client_Name";
    /**
     * May be empty; a non-empty value must pass CommonLib.isValidEmail before a client is
     * inserted.
     */
    public static final String CLIENT_EMAIL = "client_Email";
    public static final String CLIENT_PHONE = "client_Phone";
    public static final String CLIENT_ADDRESS1 = "client_Address1";
    public static final String CLIENT_ADDRESS2 = "client_Address2";
    public static final String CLIENT_ADDRESS3 = "client_Address3";

    // items
    public static final String ITEM_ID = "item_ID";
    /**
     * The item list sorts by this column, ignoring case.
     */
    public static final String ITEM_NAME = "item_Name";
    /**
     * Read as a double, then kept both as a plain string for invoice rows and as a display string
     * for the list.
     */
    public static final String ITEM_PRICE = "item_Price";
    /**
     * Only the exact string "1" counts as taxable when an item becomes an invoice row.
     */
    public static final String ITEM_TAXABLE = "item_Taxable";
    public static final String ITEM_DESC = "item_Desc";

    // taxes
    public static final String TAX_ID = "tax_ID";
    public static final String TAX_NAME = "tax_Name";
    public static final String TAX_PERCENTAGE = "tax_Percentage";
    public static final String TAX_STATUS = "tax_Status";

    // business
    public static final String BUSINESS_ID = "bus_ID";
    public static final String BUSINESS_COMPANY_NAME = "bus_CompanyName";
    public static final String BUSINESS_REP_NAME = "bus_RepName";
    public static final String BUSINESS_COMPANY_PHONE = "bus_CompanyPhone";
    public static final String BUSINESS_COMPANY_EMAIL = "bus_CompanyEmail";
    public static final String BUSINESS_COMPANY_ADD1 = "bus_CompanyAdd1";
    public static final String BUSINESS_COMPANY_ADD2 = "bus_CompanyAdd2";
    public static final String BUSINESS_COMPANY_ADD3 = "bus_CompanyAdd3";
    public static final String BUSINESS_COMPANY_LOGO = "bus_CompanyLogo";
    public static final String BUSINESS_BUS_NUMBER = "bus_BusNumber";
    /**
     * Compared with Constants.COMPANY_STATUS_ACTIVE; ClientFragment uses the active company with
     * the lowest BUSINESS_ID.
     */
    public static final String BUSINESS_STATUS = "bus_Status";

    // settings
    public static final String SET_DEFAULT_CURRENCY_SYMBOL = "set_DefaultCurrencySymbol";
    public static final String SET_DEFAULT_THEME = "set_DefaultTheme";
    public static final String SET_INVOICE_NOTES = "set_InvoiceNotes";
    public static final String SET_ESTIMATE_NOTES = "set_EstimateNotes";
    public static final String SET_USE_SHIPPING = "set_UseShipping";
    public static final String SET_DATABASE_VERSION = "set_DatabaseVersion";
    public static final String SET_INVOICE_PREFIX = "set_InvPrefix";
    public static final String SET_ESTIMATE_PREFIX = "set_EstPrefix";
    public static final String SET_INVOICE_TITLE = "set_InvTitle";
    public static final String SET_ESTIMATE_TITLE = "set_EstTitle";

    // currency
    public static final String CURRENCY_NAME = "cur_Name";
    public static final String CURRENCY_CODE = "cur_Code";
    public static final String CURRENCY_SYMBOL = "cur_Symbol";
}
