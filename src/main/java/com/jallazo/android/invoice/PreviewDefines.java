/*
 * Gives names to the markers inside the HTML preview templates, and the preview code fills or
 * strips them. A START/END pair encloses an optional section of a template. A ROW value is a
 * single spot that is swapped for data. The integer constants are column spans for the totals rows
 * of particular themes.
 */
package com.jallazo.android.invoice;

/**
 * Placeholders and blocks of the HTML templates in assets. Block tags are HTML comments and are
 * matched as regular expressions (InvoiceLib.replaceContentBetweenTags), so they hold no regex
 * metacharacters. Row values are replaced as plain text.
 */
public class PreviewDefines {
    /**
     * A template needs both tags of a pair for its section to be found; a section with only one
     * tag does not match as a block.
     */
    public static final String BLOCK_AMOUNT_DUE_START = "<!--AMOUNT_DUE_START-->";
    public static final String BLOCK_AMOUNT_DUE_END = "<!--AMOUNT_DUE_END-->";
    public static final String BLOCK_AMOUNT_PAID_START = "<!--AMOUNT_PAID_START-->";
    public static final String BLOCK_AMOUNT_PAID_END = "<!--AMOUNT_PAID_END-->";
    /**
     * The tags are HTML comments, so a block that no code touches still renders without the tags
     * showing.
     */
    public static final String BLOCK_BUSINESS_NUMBER_START = "<!--BUSINESS_NUMBER_START-->";
    public static final String BLOCK_BUSINESS_NUMBER_END = "<!--BUSINESS_NUMBER_END-->";
    public static final String BLOCK_CLIENT_ADDRESS_START = "<!--CLIENT_ADDRESS_START-->";
    public static final String BLOCK_CLIENT_ADDRESS_END = "<!--CLIENT_ADDRESS_END-->";
    public static final String BLOCK_CLIENT_EMAIL_START = "<!--CLIENT_EMAIL_START-->";
    public static final String BLOCK_CLIENT_EMAIL_END = "<!--CLIENT_EMAIL_END-->";
    public static final String BLOCK_CLIENT_NAME_START = "<!--CLIENT_NAME_START-->";
    public static final String BLOCK_CLIENT_NAME_END = "<!--CLIENT_NAME_END-->";
    public static final String BLOCK_CLIENT_PHONE_START = "<!--CLIENT_PHONE_START-->";
    public static final String BLOCK_CLIENT_PHONE_END = "<!--CLIENT_PHONE_END-->";
    /**
     * In these tags, "<", "!", "-", ">" and "_" are all literal characters to a Java regular
     * expression, which keeps a plain string usable as the pattern.
     */
    public static final String BLOCK_COMPANY_ADDRESS_START = "<!--COMPANY_ADDRESS_START-->";
    public static final String BLOCK_COMPANY_ADDRESS_END = "<!--COMPANY_ADDRESS_END-->";
    public static final String BLOCK_COMPANY_LOGO_START = "<!--COMPANY_LOGO_START-->";
    public static final String BLOCK_COMPANY_LOGO_END = "<!--COMPANY_LOGO_END-->";
    public static final String BLOCK_COMPANY_PHONE_START = "<!--COMPANY_PHONE_START-->";
    public static final String BLOCK_COMPANY_PHONE_END = "<!--COMPANY_PHONE_END-->";
    /**
     * The general discount block pairs with the ROW_GENRAL_DISCOUNT_HEAD and
     * ROW_GENRAL_DISCOUNT_VALUE placeholders further down.
     */
    public static final String BLOCK_GENERAL_DISCOUNT_START = "<!--GENERAL_DISCOUNT_START-->";
    public static final String BLOCK_GENERAL_DISCOUNT_END = "<!--GENERAL_DISCOUNT_END-->";
    public static final String BLOCK_INVOICE_NOTES_START = "<!--INVOICE_NOTES_START-->";
    public static final String BLOCK_INVOICE_NOTES_END = "<!--INVOICE_NOTES_END-->";
    public static final String BLOCK_INVOICE_SIGN_START = "<!--INVOICE_SIGN_START-->";
    public static final String BLOCK_INVOICE_SIGN_END = "<!--INVOICE_SIGN_END-->";
    public static final String BLOCK_INV_DUE_DATE_START = "<!--INV_DUE_DATE_START-->";
    public static final String BLOCK_INV_DUE_DATE_END = "<!--INV_DUE_DATE_END-->";
    /**
     * Item discount has a head block for the column header and a body block for the per-row cell,
     * so the discount column can be handled in the header and in each item row.
     */
    public static final String BLOCK_ITEM_DISCOUNT_BODY_START = "<!--ITEM_DISCOUNT_BODY_START-->";
    public static final String BLOCK_ITEM_DISCOUNT_BODY_END = "<!--ITEM_DISCOUNT_BODY_END-->";
    public static final String BLOCK_ITEM_DISCOUNT_HEAD_START = "<!--ITEM_DISCOUNT_HEAD_START-->";
    public static final String BLOCK_ITEM_DISCOUNT_HEAD_END = "<!--ITEM_DISCOUNT_HEAD_END-->";
    /**
     * The item template block encloses the markup of one item row, which the ROW_ITEM_*
     * placeholders fill.
     */
    public static final String BLOCK_ITEM_TEMPLATE_START = "<!--ITEM_TEMPLATE_START-->";
    public static final String BLOCK_ITEM_TEMPLATE_END = "<!--ITEM_TEMPLATE_END-->";
    public static final String BLOCK_PO_NUMBER_START = "<!--PO_NUMBER_START-->";
    public static final String BLOCK_PO_NUMBER_END = "<!--PO_NUMBER_END-->";
    public static final String BLOCK_SHIPPING_START = "<!--SHIPPING_START-->";
    public static final String BLOCK_SHIPPING_END = "<!--SHIPPING_END-->";
    /**
     * This block encloses the overdue line of a statement, which uses the ROW_STMT_LINE_*
     * placeholders.
     */
    public static final String BLOCK_STMT_LINE_OVERDUE_START = "<!--STMT_LINE_OVERDUE_START-->";
    public static final String BLOCK_STMT_LINE_OVERDUE_END = "<!--STMT_LINE_OVERDUE_END-->";
    /**
     * The tax template block pairs with ROW_GENRAL_TAX_HEAD and ROW_GENRAL_TAX_VALUE.
     */
    public static final String BLOCK_TAX_TEMPLATE_START = "<!--TAX_TEMPLATE_START-->";
    public static final String BLOCK_TAX_TEMPLATE_END = "<!--TAX_TEMPLATE_END-->";
    /**
     * Each placeholder starts and ends with "#" and carries its field name, so a placeholder
     * cannot match a shorter one inside it. For example, ROW_INV_DATE_VALUE ends in "_VALUE#" and
     * so never matches inside "#INV_DUE_DATE_VALUE#".
     */
    public static final String ROW_BUSINESS_NUMBER_VALUE = "#BUSINESS_NUMBER_VALUE#";
    public static final String ROW_CLIENT_ADDRESS_VALUE = "#CLIENT_ADDRESS_VALUE#";
    public static final String ROW_CLIENT_EMAIL_VALUE = "#CLIENT_EMAIL_VALUE#";
    public static final String ROW_CLIENT_NAME_VALUE = "#CLIENT_NAME_VALUE#";
    public static final String ROW_CLIENT_PHONE_VALUE = "#CLIENT_PHONE_VALUE#";
    public static final String ROW_COMPANY_ADDRESS_VALUE = "#COMPANY_ADDRESS_VALUE#";
    public static final String ROW_COMPANY_EMAIL_VALUE = "#COMPANY_EMAIL_VALUE#";
    public static final String ROW_COMPANY_LOGO_VALUE = "#COMPANY_LOGO_VALUE#";
    public static final String ROW_COMPANY_NAME_VALUE = "#COMPANY_NAME_VALUE#";
    public static final String ROW_COMPANY_PHONE_VALUE = "#COMPANY_PHONE_VALUE#";
    /**
     * The text of these values must be spelled exactly as the templates spell it, GENRAL included.
     * If only one side changes, the placeholder stays in the output unreplaced.
     */
    public static final String ROW_GENRAL_DISCOUNT_HEAD = "#GENRAL_DISCOUNT_HEAD#";
    public static final String ROW_GENRAL_DISCOUNT_VALUE = "#GENRAL_DISCOUNT_VALUE#";
    public static final String ROW_GENRAL_TAX_HEAD = "#GENRAL_TAX_HEAD#";
    public static final String ROW_GENRAL_TAX_VALUE = "#GENRAL_TAX_VALUE#";
    public static final String ROW_GRANDTOTAL_VALUE = "#GRANDTOTAL_VALUE#";
    public static final String ROW_INVOICE_NOTES_VALUE = "#INVOICE_NOTES_VALUE#";
    public static final String ROW_INVOICE_NUMBER_VALUE = "#INVOICE_NUMBER_VALUE#";
    public static final String ROW_INVOICE_SIGN_VALUE = "#INVOICE_SIGN_VALUE#";
    public static final String ROW_INV_DATE_VALUE = "#INV_DATE_VALUE#";
    public static final String ROW_INV_DUE_DATE_VALUE = "#INV_DUE_DATE_VALUE#";
    /**
     * This is the only ROW value in the list whose content is a number, so it is written into an
     * HTML attribute rather than into cell text.
     */
    public static final String ROW_ITEM_COLSPAN_VALUE = "#ITEM_COLSPAN_VALUE#";
    public static final String ROW_ITEM_DESCRIPTION_VALUE = "#ITEM_DESCRIPTION_VALUE#";
    public static final String ROW_ITEM_DISC_VALUE = "#ITEM_DISC_VALUE#";
    public static final String ROW_ITEM_NAME_VALUE = "#ITEM_NAME_VALUE#";
    public static final String ROW_ITEM_PRICE_VALUE = "#ITEM_PRICE_VALUE#";
    public static final String ROW_ITEM_QTY_VALUE = "#ITEM_QTY_VALUE#";
    /**
     * The item row placeholders cover sequence, name, description, quantity, price, discount and
     * total, which are the cells of one item row.
     */
    public static final String ROW_ITEM_SEQUENCE_VALUE = "#ITEM_SEQUENCE_VALUE#";
    public static final String ROW_ITEM_TOTAL_VALUE = "#ITEM_TOTAL_VALUE#";
    public static final String ROW_PO_NUMBER_VALUE = "#PO_NUMBER_VALUE#";
    public static final String ROW_SHIPPING_VALUE = "#SHIPPING_VALUE#";
    /**
     * The statement placeholders cover the period, the totals and the amounts due in the thirty,
     * sixty, ninety and ninety-plus buckets.
     */
    public static final String ROW_STMT_AMOUNT_VALUE = "#STMT_AMOUNT_VALUE#";
    public static final String ROW_STMT_CURRENT_DUE_VALUE = "#STMT_CURRENT_DUE_VALUE#";
    public static final String ROW_STMT_DATE_VALUE = "#STMT_DATE_VALUE#";
    public static final String ROW_STMT_DUE_VALUE = "#STMT_DUE_VALUE#";
    /**
     * Of the statement placeholders, only the STMT_LINE ones hold per-line amounts, and they
     * belong inside the overdue line block above.
     */
    public static final String ROW_STMT_LINE_AMOUNT_VALUE = "#STMT_LINE_AMOUNT_VALUE#";
    public static final String ROW_STMT_LINE_DUE_VALUE = "#STMT_LINE_DUE_VALUE#";
    public static final String ROW_STMT_LINE_PAID_VALUE = "#STMT_LINE_PAID_VALUE#";
    public static final String ROW_STMT_NINETY_DUE_VALUE = "#STMT_NINETY_DUE_VALUE#";
    public static final String ROW_STMT_NINETY_PLUS_DUE_VALUE = "#STMT_NINETY_PLUS_DUE_VALUE#";
    public static final String ROW_STMT_PAID_VALUE = "#STMT_PAID_VALUE#";
    public static final String ROW_STMT_PERIOD_VALUE = "#STMT_PERIOD_VALUE#";
    public static final String ROW_STMT_SIXTY_DUE_VALUE = "#STMT_SIXTY_DUE_VALUE#";
    public static final String ROW_STMT_THIRTY_DUE_VALUE = "#STMT_THIRTY_DUE_VALUE#";
    /**
     * The subtotal, shipping, grand total, paid and due values are the amounts of the totals
     * section, which the amount paid and amount due blocks can enclose.
     */
    public static final String ROW_SUBTOTAL_VALUE = "#SUBTOTAL_VALUE#";
    public static final String ROW_TOTAL_DUE_VALUE = "#TOTAL_DUE_VALUE#";
    public static final String ROW_TOTAL_PAID_VALUE = "#TOTAL_PAID_VALUE#";
    /**
     * The transaction type value is the one text spot the invoice and estimate templates can both
     * use to print which document they are.
     */
    public static final String ROW_TRANS_TYPE_VALUE = "#TRANS_TYPE_VALUE#";

    // Number of table columns spanned by the totals label when no item has a discount.
    public static final int NORMAL_COLSPAN_THEME_1 = 4;
    /**
     * Theme 2 spans one column fewer than the others. Themes that have no constant here have no
     * value in this class.
     */
    public static final int NORMAL_COLSPAN_THEME_2 = 3;
    public static final int NORMAL_COLSPAN_THEME_3 = 4;
    public static final int NORMAL_COLSPAN_THEME_6 = 4;
    public static final int NORMAL_COLSPAN_THEME_9 = 4;
}
