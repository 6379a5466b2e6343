/*
 * Holds only string key constants, each valued as its own name in lower case, so no two keys
 * collide; the class has no behaviour.
 */
package com.jallazo.android.invoice;

public class InvoiceKeys {
    public static final String KEY_IS_ARCHIVED = "key_is_archived";
    public static final String KEY_OVERDUE_AMOUNT = "key_overdue_amount";
    public static final String KEY_BALANCE_AMOUNT = "key_balance_amount";
    /**
     * From here on the keys come in amount and count pairs, one pair per name from current through
     * ninety plus; the overdue and balance keys above have an amount only.
     */
    public static final String KEY_CURRENT_DUE_AMOUNT = "key_current_due_amount";
    public static final String KEY_CURRENT_DUE_COUNT = "key_current_due_count";
    public static final String KEY_ONE_THIRTY_DUE_AMOUNT = "key_one_thirty_due_amount";
    public static final String KEY_ONE_THIRTY_DUE_COUNT = "key_one_thirty_due_count";
    public static final String KEY_THIRTY_SIXTY_DUE_AMOUNT = "key_thirty_sixty_due_amount";
    public static final String KEY_THIRTY_SIXTY_DUE_COUNT = "key_thirty_sixty_due_count";
    public static final String KEY_SIXTY_NINETY_DUE_AMOUNT = "key_sixty_ninety_due_amount";
    public static final String KEY_SIXTY_NINETY_DUE_COUNT = "key_sixty_ninety_due_count";
    public static final String KEY_NINETY_PLUS_DUE_AMOUNT = "key_ninety_plus_due_amount";
    public static final String KEY_NINETY_PLUS_DUE_COUNT = "key_ninety_plus_due_count";
}
