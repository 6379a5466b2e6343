/*
 * Builds the settings menu screen and sends each tapped row either to a sub-screen or to another
 * app. Once the host activity exists, initView finds each row through the activity and registers
 * this fragment as its click listener. onClick then either pushes a newly configured settings
 * fragment into the parent container or launches an outside app through an intent (support mail,
 * store page, share sheet). initView also loads the shipping switch from the settings table,
 * writes each toggle back to it, and shows the installed app version. onResume re-applies the
 * action bar title.
 */
package com.jallazo.android.invoice.Lists;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.Containers.BaseContainerFragment;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.Settings.ListCompany;
import com.jallazo.android.invoice.Settings.SetCustomizeInvoice;
import com.jallazo.android.invoice.Settings.SetDefaultCurrency;
import com.jallazo.android.invoice.Settings.SetInvoiceThemeNew;
import com.jallazo.android.invoice.Settings.SetStats;
import com.jallazo.android.invoice.Settings.SetSubscription;
import com.jallazo.android.invoice.Settings.SetTaxList;

public class SettingsFragment extends Fragment  implements View.OnClickListener {

    private int currentCloudOperation = Constants.OPERARION_NONE ;
    private boolean cloudOperationRunning = false ;

    public SettingsFragment() {
    }



    /**
     * Inflates with a null parent, so layout_* attributes on the layout's root are not resolved
     * against a container; the framework attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.settings_inner_fragment,null);
        return rootView;
    }

    /**
     * Sets the title on every resume, not once, so it is applied again each time this screen comes
     * back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        Activity parentActivity = getActivity();

        // getActivity() returns null while the fragment is detached, and the title lookup below
        // needs the activity's resources.
        if(parentActivity == null){
            return;
        }

        String title_label = parentActivity.getResources().getString(R.string.setting_tab_title);

        // The cast assumes the host is an AppCompatActivity; any other host throws
        // ClassCastException here.
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(title_label);
        }
    }

    /**
     * initView finds every view through the activity rather than the fragment's own view, so it
     * must run only after this fragment's layout is attached to the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView() ;

    }

    /**
     * Each sub-screen case follows the same order: build an arguments Bundle keyed by
     * FRAGMENT_TAG_NAME, set any public fields on the new instance, attach the Bundle, then pass
     * the fragment to the parent's replaceFragment with both flags true. The parent fragment must
     * be a BaseContainerFragment, or the cast throws ClassCastException.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.currency_layout:
            {
                Bundle args = new Bundle();
                args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_DEFAULT_CURRENCY );
                SetDefaultCurrency setDefaultCurrency = new SetDefaultCurrency();
                setDefaultCurrency.setArguments(args);

                ((BaseContainerFragment) getParentFragment()).replaceFragment(setDefaultCurrency, true, true);

                break;
            }


            case R.id.archive_invoices_layout:
            {
                Bundle args = new Bundle();
                args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_LIST_ARCHIVED_INVOICES);
                InvoiceFragment invoiceFragment = new InvoiceFragment() ;
                // The archived flag is set as a plain field on the instance, not through the
                // arguments Bundle.
                invoiceFragment.fromArchived = true ;
                invoiceFragment.setArguments(args);
                ((BaseContainerFragment) getParentFragment()).replaceFragment(invoiceFragment, true, true);
                break;
            }

            case R.id.company_info_layout:
            {
                Bundle args = new Bundle();
                args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_LIST_COMPANY);
                ListCompany companyFragment = new ListCompany();
                companyFragment.setArguments(args);
                ((BaseContainerFragment) getParentFragment()).replaceFragment(companyFragment, true, true);
                break;
            }

            case R.id.subscription_layout:
            {
                Bundle args = new Bundle();
                args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_SUBSCRIPTION);
                SetSubscription setSubscription = new SetSubscription();
                // The origin constant is assigned on the instance before it is pushed, in the same
                // way as fromArchived above.
                setSubscription.navigatedFrom = Constants.NAVIGATE_SUB_FROM_SETTINGS;
                setSubscription.setArguments(args);
                ((BaseContainerFragment) getParentFragment()).replaceFragment(setSubscription, true, true);
                break;
            }

            case R.id.taxes_layout:
            {
                ((BaseContainerFragment) getParentFragment()).replaceFragment(new SetTaxList(), true, true);
                // The tax list is the only pushed screen that gets no arguments Bundle, so it
                // receives no FRAGMENT_TAG_NAME.
                break;
            }

            case R.id.invoice_theme_layout:
            {

                Bundle args = new Bundle();
                args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_INVOICE_THEME);
                SetInvoiceThemeNew setInvoiceTheme = new SetInvoiceThemeNew();
                setInvoiceTheme.navigatedFrom = Constants.NAVIGATE_SUB_FROM_PREM_THEME_SETTINGS ;


                setInvoiceTheme.setArguments(args);
                ((BaseContainerFragment) getParentFragment()).replaceFragment(setInvoiceTheme, true, true);
                break;
            }

            case R.id.customize_invoice_layout:
            {

                Bundle args = new Bundle();
                args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_CUSTOMIZE_INVOICE);
                SetCustomizeInvoice setCustomizeInvoice = new SetCustomizeInvoice();
                setCustomizeInvoice.setArguments(args);
                ((BaseContainerFragment) getParentFragment()).replaceFragment(setCustomizeInvoice, true, true);
                break;
            }


            case R.id.stats_layout:
            {

                Bundle args = new Bundle();
                args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_STATS);
                SetStats setStats = new SetStats();
                setStats.setArguments(args);
                ((BaseContainerFragment) getParentFragment()).replaceFragment(setStats, true, true);
                break;
            }
            case R.id.faqs_layout:
                Log.d(Constants.LOG_TAG, "FAQ Code");
                break;
            case R.id.terms_layout:
                Log.d(Constants.LOG_TAG, "TERMS Code");
                break;
            case R.id.privacy_layout:
                Log.d(Constants.LOG_TAG, "PRIVACY Code");
                break;
            case R.id.support_layout:
            {
                // ACTION_SENDTO with a mailto URI offers only apps that handle mail. The subject
                // is a format string filled with the app name.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",Constants.SUPPORT_EMAIL, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.support_request_subject),
                        getString(R.string.app_name)));

                PackageManager packageManager = getActivity().getPackageManager();
                // Stays "n/a" if the package lookup throws, because the catch block below ignores
                // the exception.
                String appVersion = "n/a" ;

                try {
                    appVersion = packageManager.getPackageInfo(getActivity().getPackageName(), 0).versionName;
                } catch (Exception e) {
                }

                // Appends a diagnostic block after the localized body: OS release, app version,
                // brand, model and manufacturer, one per line after a separator.
                String extraBody = "\n\n----------------------------------\n Device OS: Android \n " +
                        "Device OS version: " +
                        Build.VERSION.RELEASE  + "\n " +
                        "App Version: " + appVersion + "\n " +
                        "Device Brand: " + Build.BRAND + "\n " +
                        "Device Model: " + Build.MODEL + "\n " +
                        "Device Manufacturer: " + Build.MANUFACTURER ;

                emailIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.support_request_body) + extraBody);
                // A chooser asks the user to pick a mail app each time, instead of using a saved
                // default.
                startActivity(Intent.createChooser(emailIntent, "Send Support Request"));
                break;
            }
            case R.id.rate_app_layout:
                rateThisApp(getActivity());
                break;
            case R.id.share_app_layout:
                shareThisApp(getActivity());
                break;
        }
    }



    /**
     * Opens this package's store listing through the market: scheme. NO_HISTORY keeps the store
     * activity out of the back stack once the user leaves it. If nothing resolves that scheme, the
     * catch opens the same listing as a web URL built from the package name.
     */
    private void rateThisApp(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        //catch exception if google play not installed in device / emulator
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Sends a plain-text ACTION_SEND made of the formatted share message (app name filled in), a
     * blank line, then a store web link ending in this package's name. It is started directly with
     * no chooser, so the system decides how to offer target apps.
     */
    private void shareThisApp(Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,  String.format(getString(R.string.share_app_string),
                getString(R.string.app_name))
                        + "\n\n" +
                        "https://play.google.com/store/apps/details?id=" +
                        context.getPackageName());
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
    }

    /**
     * Must run after the activity holds this fragment's views; each findViewById below would
     * return null otherwise and the call would throw.
     */
    private void initView() {

        Activity parentActivity = getActivity();
        if(parentActivity == null){
            return;
        }


        parentActivity.findViewById(R.id.subscription_layout).setOnClickListener(this);
        parentActivity.findViewById(R.id.company_info_layout).setOnClickListener(this);
        parentActivity.findViewById(R.id.taxes_layout).setOnClickListener(this);

        parentActivity.findViewById(R.id.enable_shipping_layout).setOnClickListener(this);


        parentActivity.findViewById(R.id.customize_invoice_layout).setOnClickListener(this);
        parentActivity.findViewById(R.id.invoice_theme_layout).setOnClickListener(this);
        parentActivity.findViewById(R.id.currency_layout).setOnClickListener(this);
        parentActivity.findViewById(R.id.archive_invoices_layout).setOnClickListener(this);
        parentActivity.findViewById(R.id.stats_layout).setOnClickListener(this);



        parentActivity.findViewById(R.id.faqs_layout).setOnClickListener(this);
        parentActivity.findViewById(R.id.privacy_layout).setOnClickListener(this);
        parentActivity.findViewById(R.id.terms_layout).setOnClickListener(this);
        parentActivity.findViewById(R.id.support_layout).setOnClickListener(this);


        parentActivity.findViewById(R.id.rate_app_layout).setOnClickListener(this);

        parentActivity.findViewById(R.id.share_app_layout).setOnClickListener(this);



        // The switch shows the stored shipping setting before its listener is attached.
        Cursor cursor = ExternalDbOpenHelper.getInstance(getActivity(), Constants.DATABASE_NAME).database.rawQuery("SELECT "+DatabaseFields.SET_USE_SHIPPING + " From settings", null);
        // Loops over every row of settings, so with several rows the last one decides the switch
        // state; with none the switch keeps its layout default. Any nonzero stored value means
        // checked, e.g. 1 or 2 turns it on.
        try {
            while (cursor.moveToNext()) {
                ((SwitchCompat)parentActivity.findViewById(R.id.enableShippingSwitch)).setChecked(cursor.getInt(cursor.getColumnIndex(DatabaseFields.SET_USE_SHIPPING)) != 0);
            }
        } finally {
            // Closed in finally so that an exception while reading the row still releases the
            // cursor.
            cursor.close();
        }
        ((SwitchCompat)parentActivity.findViewById(R.id.enableShippingSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView , boolean isChecked) {
                // The boolean is written as the string "1" or "0" because execSQL binds its
                // arguments as an array of objects, here strings.
                String shippingValue = isChecked?"1":"0";
                SQLiteDatabase invoiceDb = ExternalDbOpenHelper.getInstance(getActivity(), Constants.DATABASE_NAME).database;
                // The UPDATE has no WHERE clause, so every row of settings receives the new value
                // on each toggle.
                invoiceDb.execSQL("UPDATE settings SET " + DatabaseFields.SET_USE_SHIPPING + "=?",new String[]{shippingValue});
            }
        });


        PackageManager packageManager = getActivity().getPackageManager();
        // Shown as "N/A" when the version lookup throws.
        String my_app_version = "N/A" ;

        try {
            my_app_version = packageManager.getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        ((TextView)parentActivity.findViewById(R.id.version_value_label)).setText(my_app_version);



    }



}
