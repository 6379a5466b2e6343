/*
 * Binds one list row per map in rows. Each row shows the client name, the number, the date and the
 * total. When showBalance is set, the row also shows a status line: paid, due with the amount
 * owed, or overdue. The status comes from comparing the total paid with the grand total and the
 * resolved due date with the start of today. Blank total and paid fields count as zero.
 */
package com.jallazo.android.invoice.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Rows from InvoiceLib.fetchTransactionsWithType: client name, number, date and total, and for
 * invoices the balance or due state worked out from the due-date fields and the total paid.
 */
public class AdapterInvoiceList extends BaseAdapter {

    private final Context context;
    private final ArrayList<HashMap> rows;
    /**
     * False hides the status line entirely; AdapterEstimateList passes false.
     */
    private final boolean showBalance;

    public AdapterInvoiceList(Context context, ArrayList<HashMap> rows) {
        this(context, rows, true);
    }

    /**
     * Package-private, so only classes in this package, such as AdapterEstimateList, can turn the
     * balance off.
     */
    AdapterInvoiceList(Context context, ArrayList<HashMap> rows, boolean showBalance) {
        this.context = context;
        this.rows = rows;
        this.showBalance = showBalance;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, not a database id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are recycled, so every field and the status visibility are set again on each call;
        // none may be set only on inflation.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.transaction_list_row, parent, false);
        }
        HashMap row = rows.get(position);
        ((TextView) view.findViewById(R.id.row_client_name)).setText(CommonLib.fetchFilteredString(row.get(DatabaseFields.CLIENT_NAME)));
        ((TextView) view.findViewById(R.id.row_number)).setText(CommonLib.fetchFilteredString(row.get(DatabaseFields.INVOICE_NUMBER)));
        ((TextView) view.findViewById(R.id.row_date)).setText(displayDate(row.get(DatabaseFields.INVOICE_DATE)));
        // A blank total shows as the formatted "0", and the same text is reused for the balance.
        String total = CommonLib.fetchFilteredString(row.get(DatabaseFields.INVOICE_GRAND_TOTAL));
        ((TextView) view.findViewById(R.id.row_total)).setText(CommonLib.formatAmountFromString(total.length() > 0 ? total : "0"));

        TextView statusView = view.findViewById(R.id.row_status);
        statusView.setVisibility(showBalance ? View.VISIBLE : View.GONE);
        if (showBalance) {
            bindBalance(statusView, row, total);
        }
        return view;
    }

    private void bindBalance(TextView statusView, HashMap row, String total) {
        String paid = CommonLib.fetchFilteredString(row.get(DatabaseFields.INVOICE_TOTAL_PAID));
        // Both strings must be numeric or blank. For example, total "100.50" minus paid "40" gives
        // 60.50, which is owed.
        BigDecimal balance = new BigDecimal(total.length() > 0 ? total : "0").subtract(new BigDecimal(paid.length() > 0 ? paid : "0"));
        // Zero or negative, as when a payment exceeds the total, shows as paid.
        if (balance.signum() <= 0) {
            statusView.setText(R.string.paid_text);
            statusView.setTextColor(context.getResources().getColor(R.color.paidText));
            return;
        }
        String balanceText = CommonLib.formatCurrencyDouble(balance.doubleValue());
        Date dueDate = dueDate(row);
        // Due today is not overdue, because only dates strictly before midnight at the start of
        // today count.
        if (dueDate != null && dueDate.before(startOfToday())) {
            statusView.setText(context.getString(R.string.overdue_text) + " " + balanceText);
            statusView.setTextColor(context.getResources().getColor(R.color.overdueText));
        } else {
            // With no due date, only the owed amount is shown.
            statusView.setText(dueDate != null
                    ? context.getString(R.string.due_on_text, CommonLib.getDisplayStringFromDate(dueDate)) + " " + balanceText
                    : balanceText);
            statusView.setTextColor(context.getResources().getColor(R.color.textFieldLabelColor));
        }
    }

    /** -1: no due date; 0: due on the invoice date; otherwise the stored due date. */
    private Date dueDate(HashMap row) {
        // A blank type counts as -1. A non-blank value must parse as an integer.
        String typeString = CommonLib.fetchFilteredString(row.get(DatabaseFields.INVOICE_DUE_DATE_TYPE));
        int dueDateType = typeString.length() > 0 ? Integer.parseInt(typeString) : -1;
        if (dueDateType == -1) {
            return null;
        }
        Object source = dueDateType == 0 ? row.get(DatabaseFields.INVOICE_DATE) : row.get(DatabaseFields.INVOICE_DUE_DATE);
        String dateString = CommonLib.fetchFilteredString(source);
        // A missing date string gives null even when a due-date type is set, so the row shows no
        // due date.
        return dateString.length() > 0 ? CommonLib.dateFromDatabaseFormatString(dateString) : null;
    }

    /**
     * Midnight, 00:00:00.000, of the current local day.
     */
    private static Date startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static String displayDate(Object databaseDate) {
        String dateString = CommonLib.fetchFilteredString(databaseDate);
        Date date = dateString.length() > 0 ? CommonLib.dateFromDatabaseFormatString(dateString) : null;
        // If the stored text cannot be parsed, it is shown as it stands.
        return date != null ? CommonLib.getDisplayStringFromDate(date) : dateString;
    }
}
