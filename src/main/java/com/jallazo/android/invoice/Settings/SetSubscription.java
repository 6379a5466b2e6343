/*
 * Shows whether a subscription is active and starts a purchase of the monthly or annual product
 * through StoreBilling, with this fragment as the listener. When the purchase ends,
 * onPurchaseFinished passes the paid flag to CommonLib.shouldActivateSubscription and shows a
 * toast if payment failed. It then redraws the status, which showStatus reads back from the
 * KEY_SUB_PREF preference.
 */
package com.jallazo.android.invoice.Settings;

import android.app.Activity;
import android.os.Bundle;
import androidx.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;

import billing.StoreBilling;

/**
 * Shows whether a subscription is active and offers the plans. A purchase goes through the
 * store's billing service; its answer turns the subscription on or leaves it off.
 */
public class SetSubscription extends Fragment implements StoreBilling.PurchaseListener {

    /**
     * These are passed unchanged as the productId of StoreBilling.purchase.
     */
    static final String PRODUCT_MONTHLY = "subscription_monthly";
    static final String PRODUCT_ANNUAL = "subscription_annual";

    public int navigatedFrom;

    /**
     * This is set in onActivityCreated before the button listeners exist, so purchase callbacks
     * find it set.
     */
    private Activity parentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.set_subscription, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_subscription_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();
        // Passing this routes the purchase result to onPurchaseFinished.
        parentActivity.findViewById(R.id.subscription_monthly_button).setOnClickListener(v -> StoreBilling.purchase(PRODUCT_MONTHLY, this));
        parentActivity.findViewById(R.id.subscription_annual_button).setOnClickListener(v -> StoreBilling.purchase(PRODUCT_ANNUAL, this));
        // The status is drawn once at setup and redrawn after each purchase result.
        showStatus();
    }

    @Override
    public void onPurchaseFinished(String productId, boolean paid) {
        // This is called for both outcomes, so a failed purchase also passes through CommonLib
        // with paid false.
        CommonLib.shouldActivateSubscription(parentActivity, paid);
        if (!paid) {
            Toast.makeText(parentActivity, R.string.subscription_not_completed_text, Toast.LENGTH_SHORT).show();
        }
        showStatus();
    }

    private void showStatus() {
        // The default of not active stays when the preference is missing or reading it throws.
        int status = Constants.SUBSCRIPTION_NOT_ACTIVE;
        try {
            status = PreferenceManager.getDefaultSharedPreferences(parentActivity).getInt(Constants.KEY_SUB_PREF, Constants.SUBSCRIPTION_NOT_ACTIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean active = status == Constants.SUBSCRIPTION_ACTIVE;
        ((TextView) parentActivity.findViewById(R.id.subscription_status_label)).setText(
                active ? R.string.subscription_active_text : R.string.subscription_not_active_text);
        // Both buttons are disabled while the subscription is active, so this screen cannot start
        // a second purchase.
        parentActivity.findViewById(R.id.subscription_monthly_button).setEnabled(!active);
        parentActivity.findViewById(R.id.subscription_annual_button).setEnabled(!active);
    }
}
