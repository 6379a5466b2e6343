package com.jallazo.android.invoice.Adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/** Estimate rows: as invoice rows, without a balance, since estimates are not paid. */
public class AdapterEstimateList extends AdapterInvoiceList {

    public AdapterEstimateList(Context context, ArrayList<HashMap> rows) {
        // False hides the status line with the balance or due state.
        super(context, rows, false);
    }
}
