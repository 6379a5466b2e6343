/*
 * Loads, lists, changes and renders invoice and estimate records kept in the SQLite database
 * returned by ExternalDbOpenHelper.getInstance, and turns one record into preview HTML built from
 * asset templates. fetchInvoiceInfo builds a map for one transaction, or default values for a new
 * one with a freshly generated number. The fetchTransactionsWithType overloads return one map per
 * matching row. previewInvoice takes such a map, with the item, tax and total entries the caller
 * adds, and fills placeholder tokens in an indexN.html template. It cuts out whole
 * marker-delimited blocks whose value is empty, then inlines the matching styleN.css. The
 * remaining methods soft-delete, archive, convert or copy transactions, enforce a free-tier row
 * limit, and bucket a client's unpaid invoices by days overdue.
 */
package com.jallazo.android.invoice.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.InvoiceKeys;
import com.jallazo.android.invoice.PreviewDefines;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Holds no fields. Each database method obtains the helper through getInstance itself, and the
 * rendering helpers only pass strings between each other, so the public methods do not depend on
 * any earlier call having been made.
 */
public class InvoiceLib {


	public InvoiceLib(){
		super();
	}

	/**
	 * Returns a map keyed mostly by DatabaseFields column names, except the archived flag, which
	 * goes under InvoiceKeys.KEY_IS_ARCHIVED. Dates are stored as Date objects and money as plain
	 * strings from fetchPlainStringFromDouble. The map never holds the item array, tax array,
	 * taxable amount or total-due entries that previewInvoice reads, so those must be added before
	 * previewing. invoiceID must be non-null because its length is tested first.
	 */
	public HashMap<String, Object> fetchInvoiceInfo(String invoiceID, int transType, Context context){
		String sql;
		ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();

		// A non-empty ID loads the stored row. An empty ID skips the database row entirely and
		// produces defaults for a brand-new transaction of transType.
		if(invoiceID.length()>0){
			sql = "SELECT * FROM Invoice WHERE "+DatabaseFields.INVOICE_ID+"=?";

			Cursor c = db.database.rawQuery(sql, new String[]{invoiceID});
			if(c!=null){

				try{
					Date date;
					// The ID should match one row; if several did, later rows would overwrite
					// earlier values. If none matches, the map comes back empty (no defaults are
					// filled in), and later reads such as previewInvoice's would find nothing.
					while (c.moveToNext()) {
						// The invoice date key is added only when the stored text parses to a
						// Date; on a parse failure the key is simply absent.
						date=CommonLib.dateFromDatabaseFormatString(c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DATE)));
						if(date!=null)
							hashMap.put(DatabaseFields.INVOICE_DATE, date);

						hashMap.put(DatabaseFields.INVOICE_NUMBER, CommonLib.filterInputString(c.getString(c.getColumnIndex(DatabaseFields.INVOICE_NUMBER))));
						hashMap.put(DatabaseFields.INVOICE_PO_NUMBER, CommonLib.filterInputString(c.getString(c.getColumnIndex(DatabaseFields.INVOICE_PO_NUMBER))));
						hashMap.put(DatabaseFields.INVOICE_COMPANY_ID, CommonLib.filterInputString(c.getString(c.getColumnIndex(DatabaseFields.INVOICE_COMPANY_ID))));
						hashMap.put(InvoiceKeys.KEY_IS_ARCHIVED, CommonLib.filterInputString(c.getString(c.getColumnIndex(DatabaseFields.INVOICE_ARCHIVED))));
						hashMap.put(DatabaseFields.INVOICE_CLIENT_ID, CommonLib.filterInputString(c.getString(c.getColumnIndex(DatabaseFields.INVOICE_CLIENT_ID))));

						double subTotal=c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_SUBTOTAL));
						hashMap.put(DatabaseFields.INVOICE_SUBTOTAL, CommonLib.fetchPlainStringFromDouble(subTotal));

						// An empty stored discount type falls back to the percent constant, stored
						// as its decimal string so that replaceGeneralDiscount can later parse it
						// with Integer.parseInt.
						String invDiscType=CommonLib.filterInputString(c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DISCOUNT_TYPE)));
						if(invDiscType.length()==0){
							invDiscType=Integer.toString(Constants.DISC_TYPE_PERCENT);
						}
						hashMap.put(DatabaseFields.INVOICE_DISCOUNT_TYPE, invDiscType);

						double discValue=c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_DISCOUNT_VALUE));
						hashMap.put(DatabaseFields.INVOICE_DISCOUNT_VALUE, CommonLib.fetchPlainStringFromDouble(discValue));

						double shippingValue=c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_SHIPPING_VALUE));
						hashMap.put(DatabaseFields.INVOICE_SHIPPING_VALUE, CommonLib.fetchPlainStringFromDouble(shippingValue));

						double grandTotal=c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_GRAND_TOTAL));
						hashMap.put(DatabaseFields.INVOICE_GRAND_TOTAL, CommonLib.fetchPlainStringFromDouble(grandTotal));

						double totalPaid=c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_TOTAL_PAID));
						hashMap.put(DatabaseFields.INVOICE_TOTAL_PAID, CommonLib.fetchPlainStringFromDouble(totalPaid));


						hashMap.put(DatabaseFields.INVOICE_NOTES, CommonLib.filterInputString(c.getString(c.getColumnIndex(DatabaseFields.INVOICE_NOTES))));

						String dueDateString = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DUE_DATE));
						// The due-date key is added only for non-empty text that parses.
						// previewInvoice tests for this key's presence to decide whether to show
						// or remove the due-date block.
						if(dueDateString.length()>0){
							date = CommonLib.dateFromDatabaseFormatString(dueDateString);
							if(date!=null){
								hashMap.put(DatabaseFields.INVOICE_DUE_DATE, date);
							}
						}

						hashMap.put(DatabaseFields.INVOICE_DUE_DATE_TYPE,CommonLib.filterInputString(c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DUE_DATE_TYPE))));

						hashMap.put(DatabaseFields.INVOICE_THEME, CommonLib.filterInputString(c.getString(c.getColumnIndex(DatabaseFields.INVOICE_THEME))));

						// The signature is looked up by the invoiceID argument. The key is set
						// only when a signature row exists.
						String base64SignData = fetchSignatureDataForInvoiceID(context, invoiceID);
						if(base64SignData!=null){
							hashMap.put(Constants.KEY_INV_SIGNATURE_BASE64, base64SignData);
						}
					}
				}finally {
					c.close();
				}
			}
		} else { /*Return default values */
			// The number comes from generateNewInvoiceIDForTransType, so it reflects the prefix in
			// settings and the last active transaction of the same type at the moment of this
			// call.
			hashMap.put(DatabaseFields.INVOICE_NUMBER, generateNewInvoiceIDForTransType(transType,context));
			hashMap.put(DatabaseFields.INVOICE_COMPANY_ID, "");
			hashMap.put(DatabaseFields.INVOICE_CLIENT_ID, "");
			hashMap.put(DatabaseFields.INVOICE_DATE, new Date());
			hashMap.put(DatabaseFields.INVOICE_SHIPPING_VALUE, "0.0");
			// Unlike the loaded branch, this puts an Integer rather than a String. Consumers call
			// toString() before parsing, so both forms are accepted.
			hashMap.put(DatabaseFields.INVOICE_DISCOUNT_TYPE, Constants.DISC_TYPE_PERCENT);
			hashMap.put(DatabaseFields.INVOICE_DISCOUNT_VALUE, "0.0");
			// A due-date type of -1 marks "no due date". fetchDueAndBalanceInfoForClient counts
			// such invoices as currently due, and createInvoiceFromEstimateWithID clears the due
			// date for it.
			hashMap.put(DatabaseFields.INVOICE_DUE_DATE_TYPE,"-1");

			hashMap.put(DatabaseFields.INVOICE_PO_NUMBER,"");
			hashMap.put(InvoiceKeys.KEY_IS_ARCHIVED,"0");

			// Theme and default notes come from the settings table. If it had several rows the
			// last one would win; with none, the theme and notes keys stay unset.
			sql = "SELECT "+DatabaseFields.SET_DEFAULT_THEME+","
					+DatabaseFields.SET_INVOICE_NOTES+ ","
					+DatabaseFields.SET_ESTIMATE_NOTES
					+" FROM settings";

			Cursor c = db.database.rawQuery(sql, null);
			if(c!=null){
				try{
					while (c.moveToNext()) {
						// Stored here as an Integer, while the loaded branch stores a filtered
						// string; previewInvoice parses either through toString().
						hashMap.put(DatabaseFields.INVOICE_THEME, c.getInt(c.getColumnIndex(DatabaseFields.SET_DEFAULT_THEME)));
						// Only TRANS_TYPE_INVOICE takes the invoice notes; any other transType
						// value gets the estimate notes.
						if(transType==Constants.TRANS_TYPE_INVOICE){
							hashMap.put(DatabaseFields.INVOICE_NOTES, c.getString(
									c.getColumnIndex(DatabaseFields.SET_INVOICE_NOTES)));
						} else {
							hashMap.put(DatabaseFields.INVOICE_NOTES, c.getString(
									c.getColumnIndex(DatabaseFields.SET_ESTIMATE_NOTES)));
						}
					}
				}finally {
					c.close();
				}

			}
		}
		Log.d(Constants.LOG_TAG, hashMap.toString());
		return hashMap;
	}

	/**
	 * Returns the SIGN_DATA text of the last matching signature row, or null when the invoice has
	 * none, which fetchInvoiceInfo uses to decide whether to set the signature key.
	 */
	private String fetchSignatureDataForInvoiceID(Context context, String invID) {
		String base64SignData=null;

		ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
		/*Get Signature Data */
		String sql = "SELECT * FROM invoice_signature WHERE "+DatabaseFields.SIGN_INVOICE_ID+"=?";
		Cursor c = db.database.rawQuery(sql, new String[]{invID});

		if(c!=null){
			try{
				while(c.moveToNext()){
					base64SignData=c.getString(c.getColumnIndex(DatabaseFields.SIGN_DATA));
				}
			}finally {
				c.close();
			}
		}

		return base64SignData;
	}

	/**
	 * Builds the next number as prefix plus a zero-padded counter. Example: prefix INV and latest
	 * active invoice INV-041 gives digits 041, which parses to 41, increments to 42 and yields
	 * INV042. %03d pads to at least three digits, so 1234 stays 1234. Because Locale.getDefault()
	 * is used, the padded digits follow that locale's digit characters.
	 */
	public static String generateNewInvoiceIDForTransType(int transType, Context context){
		ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);

		String sql="SELECT "+DatabaseFields.SET_INVOICE_PREFIX
				+ ","+DatabaseFields.SET_ESTIMATE_PREFIX
				+" From settings";

		Cursor c = db.database.rawQuery(sql, null);
		// Used only when the settings query returns no row; a row present overrides both prefixes.
		String strInvPrefix="INV";
		String strEstPrefix="EST";
		if(c!=null){
			try{
				while (c.moveToNext()) {
					strInvPrefix = c.getString(c.getColumnIndex(DatabaseFields.SET_INVOICE_PREFIX));
					strEstPrefix = c.getString(c.getColumnIndex(DatabaseFields.SET_ESTIMATE_PREFIX));
				}
			}finally {
				c.close();
			}

		}


		// The latest transaction is chosen by highest inv_ID, not by highest number. The status=1
		// filter skips rows marked 9 by deleteInvoiceWithID.
		sql = "SELECT "+DatabaseFields.INVOICE_NUMBER+" FROM Invoice WHERE "
				+DatabaseFields.INVOICE_TYPE+"=? and "
				+DatabaseFields.INVOICE_STATUS+"=1 ORDER BY "+DatabaseFields.INVOICE_ID+" DESC LIMIT 0,1";
		c=db.database.rawQuery(sql, new String[]{Integer.toString(transType)});

		if(c!=null){
			try{
				while (c.moveToNext()) {
					String newNumberString=c.getString(c.getColumnIndex(DatabaseFields.INVOICE_NUMBER));
					// Every non-digit is stripped, so separators and the prefix vanish, and digits
					// are joined across gaps: A1-B2 becomes 12. A digit run too large for int
					// makes Integer.parseInt throw NumberFormatException.
					newNumberString=newNumberString.replaceAll("[^0-9]", "");

					// If the latest number has no digits at all, nothing is returned here. With
					// LIMIT 0,1 there is no further row, so control falls through to the
					// count-based numbering below.
					if(newNumberString.length()>0){
						int newID = Integer.parseInt(newNumberString);
						++newID;

						// Returning inside the try still runs the finally block, so the cursor is
						// closed on this path too.
						return (transType==Constants.TRANS_TYPE_INVOICE ? strInvPrefix : strEstPrefix)
								+String.format(Locale.getDefault(),"%03d", newID);
					}
				}
			}finally {
				c.close();
			}


		}

		// Fallback numbering: the count of active rows of this type plus one. Seven active
		// estimates give EST008; none gives EST001.
		sql = "SELECT count(*) as cnt FROM Invoice WHERE "
				+DatabaseFields.INVOICE_TYPE+"=? and "
				+DatabaseFields.INVOICE_STATUS+"=1";
		c=db.database.rawQuery(sql, new String[]{Integer.toString(transType)});

		int cntVal=0;
		if(c!=null){
			try{
				while (c.moveToNext()) {
					cntVal=c.getInt(c.getColumnIndex("cnt"));
				}
			}finally {
				c.close();
			}
		}
		++cntVal;
		return (transType==Constants.TRANS_TYPE_INVOICE ? strInvPrefix : strEstPrefix)
				+String.format(Locale.getDefault(),"%03d", cntVal);
	}

	private int fetchDefaultInvoiceTheme(Context context){
		ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
		String sql = "SELECT " + DatabaseFields.SET_DEFAULT_THEME + " FROM settings";
		Cursor c = db.database.rawQuery(sql, null);
		int invTheme = 0;
		if(c != null){
			try{
				while (c.moveToNext()) {
					invTheme=c.getInt(c.getColumnIndex(DatabaseFields.SET_DEFAULT_THEME));
				}
			}finally {
				c.close();
			}
		}

		return invTheme;
	}

	/**
	 * With search text, matches the client name or number with LIKE %text% among active rows of
	 * transType. Estimates ignore the status argument. For invoices, TRANS_STATUS_OPEN keeps rows
	 * where the grand total exceeds the amount paid, and any other value keeps fully paid ones.
	 * This query has no ORDER BY, unlike the overload it falls back to for empty search text,
	 * which lists newest first.
	 */
	public static ArrayList<HashMap> fetchTransactionsWithType(int transType, int type,String searchString, Context context){

		ArrayList<HashMap> transList = new ArrayList<HashMap>();

		searchString = CommonLib.filterInputString(searchString);
		if(searchString.length()>0){
			// The filtered text is wrapped in % on both sides, so the match can be anywhere in the
			// name or number.
			String wildCardString="%"+searchString+"%";

			ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);

			// The query ends in a space so that each appended AND/and fragment below joins without
			// further spacing.
			String sql =
					"SELECT inv_ID, inv_Number, inv_Date, inv_ClientID, inv_GrandTotal, client_Name, inv_Archived "
							+"from invoice left join clients"
							+" on inv_ClientID=client_ID"
							+" WHERE (client_Name like ? OR inv_Number like ?) AND inv_Status = 1 ";

			Cursor c=null;
			if(transType==Constants.TRANS_TYPE_ESTIMATE){
				c=db.database.rawQuery(sql + "and inv_Type=?",
						new String[]{wildCardString,wildCardString, Integer.toString(transType)});
			} else {
				if(type == Constants.TRANS_STATUS_OPEN)
					c=db.database.rawQuery(sql+"AND inv_GrandTotal > inv_TotalPaid and inv_Type=?",
						new String[]{wildCardString,wildCardString, Integer.toString(transType)});
				else
					c=db.database.rawQuery(sql+"AND inv_GrandTotal <= inv_TotalPaid and inv_Type=?",
							new String[]{wildCardString,wildCardString, Integer.toString(transType)});
			}

			if(c!=null){
				// Client names are loaded once per call into an ID-to-name map instead of being
				// read from the joined client_Name column.
				HashMap clientList = fetchClientDetails(context);
				try{
					while (c.moveToNext()) {
						HashMap mapItem = new HashMap<String, String>();
						mapItem.put(DatabaseFields.INVOICE_ID, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_ID)));

						String clientID = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_CLIENT_ID));
						mapItem.put(DatabaseFields.INVOICE_CLIENT_ID, clientID);
						// Rows whose client ID is missing from the clients table fall back to
						// NO_CLIENT_NAME_TEXT.
						String clientName=Constants.NO_CLIENT_NAME_TEXT;
						if(clientList.get(clientID)!=null){
							clientName=clientList.get(clientID).toString();
						}

						mapItem.put(DatabaseFields.CLIENT_NAME, clientName);
						mapItem.put(DatabaseFields.INVOICE_NUMBER, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_NUMBER)));

						double grandTotal = c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_GRAND_TOTAL));
						mapItem.put(DatabaseFields.INVOICE_GRAND_TOTAL, CommonLib.fetchPlainStringFromDouble(grandTotal));

						mapItem.put(DatabaseFields.INVOICE_DATE, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DATE)));
						mapItem.put(DatabaseFields.INVOICE_ARCHIVED, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_ARCHIVED)));

						transList.add(mapItem);
					}
				}finally {
					c.close();
				}
			}
		}else {
			return fetchTransactionsWithType(transType, type, context);
		}
		return transList;
	}

	/**
	 * Same row shape as the search overload, but reads every column of active rows of transType
	 * straight from invoice, ordered by inv_ID descending. Status filtering applies only to
	 * non-estimates: TRANS_STATUS_OPEN means grand total above total paid, anything else means
	 * paid in full.
	 */
	private static ArrayList<HashMap> fetchTransactionsWithType(int transType, int status, Context context){

		ArrayList<HashMap> transList = new ArrayList<HashMap>();

		ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);

		String sql = "SELECT * FROM invoice WHERE inv_Status = 1 ";

		Cursor c=null;
		if(transType==Constants.TRANS_TYPE_ESTIMATE){
			c=db.database.rawQuery(sql + "and inv_Type=? ORDER BY inv_ID DESC", new String[]{Integer.toString(transType)});
		} else {
			if(status == Constants.TRANS_STATUS_OPEN)
				c=db.database.rawQuery(sql+"and inv_Type=? and inv_GrandTotal > inv_TotalPaid ORDER BY inv_ID DESC", new String[]{Integer.toString(transType)});
			else
				c=db.database.rawQuery(sql+"and inv_Type=? and inv_GrandTotal <= inv_TotalPaid  ORDER BY inv_ID DESC", new String[]{Integer.toString(transType)});
		}



		if(c!=null){
			HashMap clientList = fetchClientDetails(context);
			try{
				while (c.moveToNext()) {
					HashMap mapItem = new HashMap<String, String>();
					mapItem.put(DatabaseFields.INVOICE_ID, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_ID)));

					String clientID = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_CLIENT_ID));
					mapItem.put(DatabaseFields.INVOICE_CLIENT_ID, clientID);
					String clientName=Constants.NO_CLIENT_NAME_TEXT;
					if(clientList.get(clientID)!=null){
						clientName=clientList.get(clientID).toString();
					}

					mapItem.put(DatabaseFields.CLIENT_NAME, clientName);
					mapItem.put(DatabaseFields.INVOICE_NUMBER, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_NUMBER)));
					Log.d(Constants.LOG_TAG,"GT: "+c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_GRAND_TOTAL)));
					double grandTotal = c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_GRAND_TOTAL));
					mapItem.put(DatabaseFields.INVOICE_GRAND_TOTAL, CommonLib.fetchPlainStringFromDouble(grandTotal));

					mapItem.put(DatabaseFields.INVOICE_DATE, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DATE)));
					mapItem.put(DatabaseFields.INVOICE_ARCHIVED, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_ARCHIVED)));

					transList.add(mapItem);
				}
			}finally {
				c.close();
			}
		}
		return transList;
	}

	/**
	 * Builds the WHERE clause piece by piece and collects the bound values in argList in the same
	 * order as the ? placeholders appear. Example: search ac, not archived, transType T, no client
	 * or company filter gives args %ac%, %ac%, 0, T. Rows also carry due date, due-date type and
	 * total paid, and the client name comes from the left join itself.
	 */
	public static ArrayList<HashMap>
	fetchTransactionsWithType(
			int transType,
			int status,
			String searchString,
			String clientFilter,
			String companyID,
			boolean isArchived,
			int sortField, int sortOrder,
			Context context){


		ArrayList<HashMap> transList = new ArrayList<HashMap>();

		ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
		ArrayList<String> argList = new ArrayList<String>();

		String sql =
				"SELECT "
						+DatabaseFields.INVOICE_ID+","
						+DatabaseFields.INVOICE_NUMBER+","
						+DatabaseFields.INVOICE_DATE+","
						+DatabaseFields.INVOICE_CLIENT_ID+","
						+DatabaseFields.INVOICE_GRAND_TOTAL+","
						+DatabaseFields.INVOICE_ARCHIVED+","
						+DatabaseFields.CLIENT_NAME+","
						+DatabaseFields.INVOICE_DUE_DATE+","
						+DatabaseFields.INVOICE_DUE_DATE_TYPE+","
						+DatabaseFields.INVOICE_TOTAL_PAID
						+" from invoice left join clients"
						+" on  "+DatabaseFields.INVOICE_CLIENT_ID+"="+DatabaseFields.CLIENT_ID
						+" WHERE ";


		//filter out for client and invoice number

		searchString = CommonLib.filterInputString(searchString);
		if(searchString.length()>0){
			String wildCardString="%"+searchString+"%";

			// This clause ends in AND because the archived condition below is always appended;
			// moving or removing that condition would leave a dangling AND.
			sql = sql.concat("("+DatabaseFields.CLIENT_NAME+" like ? OR "+DatabaseFields.INVOICE_NUMBER+" like ?) AND ");
			argList.add(wildCardString);
			argList.add(wildCardString);
		}



		sql = sql.concat (DatabaseFields.INVOICE_ARCHIVED+"=? ");
		// isArchived becomes 1 or 0, and the query returns only rows whose archived column equals
		// that value, so archived and active lists never overlap.
		argList.add(Integer.toString(isArchived ? 1 : 0));

		sql = sql.concat("AND "+DatabaseFields.INVOICE_STATUS+"=1 ");
		sql = sql.concat ("AND "+DatabaseFields.INVOICE_TYPE+"=? ");
		argList.add(Integer.toString(transType));

		clientFilter = CommonLib.filterInputString(clientFilter);
		if(clientFilter.length()>0){
			sql = sql.concat ("AND "+DatabaseFields.INVOICE_CLIENT_ID+"=? ");
			argList.add(clientFilter);
		}

		companyID = CommonLib.filterInputString(companyID);
		if(companyID.length()>0){
			sql = sql.concat ("AND "+DatabaseFields.INVOICE_COMPANY_ID+"=? ");
			argList.add(companyID);
		}

		// Archived lists and estimates show every row regardless of payment; only active invoice
		// lists are split into open (grand total above paid) and paid.
		if(isArchived || transType==Constants.TRANS_TYPE_ESTIMATE){
			/*No need to Apply Status Filters */
		} else {
			if(status == Constants.TRANS_STATUS_OPEN)
				sql = sql.concat(
						"AND "+DatabaseFields.INVOICE_GRAND_TOTAL+" > "+DatabaseFields.INVOICE_TOTAL_PAID+" ");
			else
				sql = sql.concat ("AND "+DatabaseFields.INVOICE_GRAND_TOTAL+" <= "+DatabaseFields.INVOICE_TOTAL_PAID+" ");
		}

		String sortFieldString="";
		// Any sortOrder other than SORT_ORDER_DESC sorts ascending.
		String sortOrderString = sortOrder==Constants.SORT_ORDER_DESC ? "DESC" : "ASC";

		// Only the invoice-number and invoice-date fields are recognised; any other sortField
		// sorts by number. The ORDER BY text is therefore always one of two column constants and
		// never caller input.
		if(sortField == Constants.SORT_FIELD_INVOICE_NUMBER)
			sortFieldString = DatabaseFields.INVOICE_NUMBER;
		else if(sortField == Constants.SORT_FIELD_INVOICE_DATE){
			sortFieldString = DatabaseFields.INVOICE_DATE;
		} else {
			sortFieldString = DatabaseFields.INVOICE_NUMBER;
		}

		sql = sql.concat ("ORDER BY ").concat(sortFieldString).concat(" ").concat(sortOrderString);
		Log.d(Constants.LOG_TAG,sql);
		// rawQuery takes a String array, so the collected arguments are copied across in
		// placeholder order.
		String[] sqlArgs =  new String[argList.size()];
		for(int i=0; i<argList.size(); i++)
			sqlArgs[i]=argList.get(i);

		Cursor c=db.database.rawQuery(sql, sqlArgs);

		if(c!=null){
			try{
				while (c.moveToNext()) {
					HashMap<String, String> mapItem = new HashMap<String, String>();
					mapItem.put(DatabaseFields.INVOICE_ID, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_ID)));
					mapItem.put(DatabaseFields.INVOICE_NUMBER, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_NUMBER)));
					mapItem.put(DatabaseFields.INVOICE_DATE, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DATE)));

					String clientID = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_CLIENT_ID));
					mapItem.put(DatabaseFields.INVOICE_CLIENT_ID, clientID);

					double grandTotal = c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_GRAND_TOTAL));
					mapItem.put(DatabaseFields.INVOICE_GRAND_TOTAL, CommonLib.fetchPlainStringFromDouble(grandTotal));
					mapItem.put(DatabaseFields.INVOICE_ARCHIVED, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_ARCHIVED)));

					String clientName=Constants.NO_CLIENT_NAME_TEXT;
					// A null client name means the left join found no client for this row's client
					// ID; such rows show NO_CLIENT_NAME_TEXT.
					if (c.getString(c.getColumnIndex(DatabaseFields.CLIENT_NAME)) != null){
						clientName=c.getString(c.getColumnIndex(DatabaseFields.CLIENT_NAME));
					}
					mapItem.put(DatabaseFields.CLIENT_NAME, clientName);


					mapItem.put(DatabaseFields.INVOICE_DUE_DATE, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DUE_DATE)));
					mapItem.put(DatabaseFields.INVOICE_DUE_DATE_TYPE, c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DUE_DATE_TYPE)));

					double totalPaid = c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_TOTAL_PAID));
					mapItem.put(DatabaseFields.INVOICE_TOTAL_PAID, CommonLib.fetchPlainStringFromDouble(totalPaid));

					transList.add(mapItem);
				}
			}finally {
				c.close();
			}
		}
		return transList;
	}


	/**
	 * Returns the client's name, email, phone and three address lines. When no row matches, the
	 * map is empty and every lookup on it yields null, which replaceClientDetails passes through
	 * fetchFilteredString.
	 */
	private static HashMap<String, String> fetchClientAllDetails(String clientID, Context context){
		HashMap<String, String> hashMap = new HashMap<String, String>();

		String sql="SELECT * FROM clients WHERE "+DatabaseFields.CLIENT_ID+"=?";
		ExternalDbOpenHelper db=ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
		Cursor c = db.database.rawQuery(sql, new String[]{clientID});

		if(c!=null){
			try{
				while (c.moveToNext()) {
					hashMap.put(DatabaseFields.CLIENT_NAME, c.getString(c.getColumnIndex(DatabaseFields.CLIENT_NAME)));
					hashMap.put(DatabaseFields.CLIENT_EMAIL, c.getString(c.getColumnIndex(DatabaseFields.CLIENT_EMAIL)));
					hashMap.put(DatabaseFields.CLIENT_PHONE, c.getString(c.getColumnIndex(DatabaseFields.CLIENT_PHONE)));
					hashMap.put(DatabaseFields.CLIENT_ADDRESS1, c.getString(c.getColumnIndex(DatabaseFields.CLIENT_ADDRESS1)));
					hashMap.put(DatabaseFields.CLIENT_ADDRESS2, c.getString(c.getColumnIndex(DatabaseFields.CLIENT_ADDRESS2)));
					hashMap.put(DatabaseFields.CLIENT_ADDRESS3, c.getString(c.getColumnIndex(DatabaseFields.CLIENT_ADDRESS3)));
				}
			}finally {
				c.close();
			}
		}
		return hashMap;
	}



	/**
	 * Maps every client ID to its name for the list methods. If a client ID repeated, the later
	 * name would replace the earlier.
	 */
	private static HashMap<String, String> fetchClientDetails(Context context){
		HashMap<String, String> hashMap = new HashMap<String, String>();
		ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);

		String sql="SELECT "
				+DatabaseFields.CLIENT_ID+","
				+DatabaseFields.CLIENT_NAME
				+" FROM clients";

		Cursor c = db.database.rawQuery(sql, null);
		if(c!=null){
			try{
				while (c.moveToNext()) {
					hashMap.put(c.getString(c.getColumnIndex(DatabaseFields.CLIENT_ID)),
							c.getString(c.getColumnIndex(DatabaseFields.CLIENT_NAME)));
				}
			}finally {
				c.close();
			}
		}

		return hashMap;
	}

	/**
	 * The invoice row is kept but marked with status 9, which hides it from every query here that
	 * filters on status=1. Its item, signature, tax and payment rows are deleted outright, so the
	 * marked row cannot be rendered with its details again.
	 */
	public static void deleteInvoiceWithID(String invoiceID, Context context){
		ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
		String sql = "UPDATE Invoice SET "+DatabaseFields.INVOICE_STATUS+"=9 WHERE "+DatabaseFields.INVOICE_ID+"=?";
		db.database.execSQL(sql, new String[]{invoiceID});

		sql = "DELETE FROM invoice_items WHERE "+DatabaseFields.II_INVOICE_ID+"=?";
		db.database.execSQL(sql, new String[]{invoiceID});

		sql = "DELETE FROM invoice_signature WHERE "+DatabaseFields.SIGN_INVOICE_ID+"=?";
		db.database.execSQL(sql, new String[]{invoiceID});

		sql = "DELETE FROM invoice_taxes WHERE "+DatabaseFields.INV_TAX_INVOICE_ID+"=?";
		db.database.execSQL(sql, new String[]{invoiceID});

		sql = "DELETE FROM payments WHERE "+DatabaseFields.PAYMENT_INVOICE_ID+"=?";
		db.database.execSQL(sql, new String[]{invoiceID});
	}

	/**
	 * flagValue is written as given; the filtered list overload matches the archived column
	 * against 1 or 0.
	 */
	public static void archiveInvoiceWithID(String invoiceID, String flagValue, Context context){
		ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
		String sql="UPDATE Invoice SET "+DatabaseFields.INVOICE_ARCHIVED+"=?"
				+" WHERE "+DatabaseFields.INVOICE_ID+"=?";
		db.database.execSQL(sql, new String[]{flagValue,invoiceID});
	}

	/**
	 * Changes only the type column in place, keeping the estimate's number, date and ID.
	 * createInvoiceFromEstimateWithID instead makes a new invoice with a fresh number and leaves
	 * the estimate as it is.
	 */
	public static void convertEstimateToInvoice(String invoiceID, Context context){
		ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);

		String sql="UPDATE Invoice SET "+DatabaseFields.INVOICE_TYPE+"=?"
				+" WHERE "+DatabaseFields.INVOICE_ID+"=?";
		db.database.execSQL(sql, new String[]{
				Integer.toString(Constants.TRANS_TYPE_INVOICE),
				invoiceID});
	}

	/**
	 * Creates the preview folder under the app's internal files directory when it is absent, and
	 * returns the path of the preview HTML file inside it; the file itself is not created here.
	 */
	public static File fetchPreviewHTMLFilePath(Context context){

		File previewHTMLFile = new File(context.getFilesDir(), Constants.INV_PREVIEW_FOLDER_NAME);
		if(!previewHTMLFile.exists()){
			previewHTMLFile.mkdir();
		}
		previewHTMLFile=new File(previewHTMLFile, Constants.INV_PREVIEW_HTML_NAME);

		return previewHTMLFile;
	}

	/**
	 * Uses the same folder as the invoice preview but a separate statement file name, so the two
	 * outputs do not overwrite each other.
	 */
	public static File fetchStatementHTMLFilePath(Context context){

		File previewHTMLFile = new File(context.getFilesDir(), Constants.INV_PREVIEW_FOLDER_NAME);
		if(!previewHTMLFile.exists()){
			previewHTMLFile.mkdir();
		}
		previewHTMLFile=new File(previewHTMLFile, Constants.STMT_HTML_HTML_NAME);

		return previewHTMLFile;
	}

	/**
	 * Renders invInfo into a full HTML string. invInfo must carry theme, number, subtotal, grand
	 * total, discount value and type, shipping, the item and tax arrays, the taxable amount and,
	 * for invoices, total paid and total due. Dates must be Date objects. Steps run in a fixed
	 * order: items fill before the colspan token, and company info before the style, which is
	 * applied last.
	 */
	public static String previewInvoice(Context context, HashMap<String, Object> invInfo, int transType){

		int theme=Integer.parseInt(invInfo.get(DatabaseFields.INVOICE_THEME).toString());
		int normalColspan=normalColSpanForTheme(theme);


		Log.d(Constants.LOG_TAG, "Theme: "+theme);
		// Themes are zero-based, while asset files start at 1: theme 0 reads index1.html, theme 4
		// reads index5.html.
		String INDEX_FILE_NAME = "index"+(theme+1)+".html";
		String indexContent = "";

		// A read failure is only logged, leaving the template as the empty string for the steps
		// below.
		try {
			indexContent = readFromAssets(context, INDEX_FILE_NAME);
		} catch (IOException e) {
			Log.d(Constants.LOG_TAG,"Exception: "+e.toString());
		}

		// This label is used only when settings has no row; otherwise the configured invoice or
		// estimate title replaces it.
		String indexHTMLHeadValue = transType==Constants.TRANS_TYPE_INVOICE ? "Invoice" : "Estimate";

		ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);

		String sql = "SELECT "+DatabaseFields.SET_INVOICE_TITLE+","
				+DatabaseFields.SET_ESTIMATE_TITLE
				+" FROM settings";
		Cursor c = db.database.rawQuery(sql, null);
		if(c!=null){
			try{
				while (c.moveToNext()) {
					indexHTMLHeadValue = transType==Constants.TRANS_TYPE_INVOICE ?
							c.getString(c.getColumnIndex(DatabaseFields.SET_INVOICE_TITLE)) :
							c.getString(c.getColumnIndex(DatabaseFields.SET_ESTIMATE_TITLE));
				}
			}finally {
				c.close();
			}
		}

		/*Fill Various Places !*/

		indexContent = indexContent.replace(PreviewDefines.ROW_TRANS_TYPE_VALUE,
				indexHTMLHeadValue);

		// String.replace swaps every literal occurrence of the token, so a placeholder used
		// several times in a template is filled everywhere.
		indexContent=indexContent.replace(PreviewDefines.ROW_INVOICE_NUMBER_VALUE,
				invInfo.get(DatabaseFields.INVOICE_NUMBER).toString());

		String poNumberString = CommonLib.fetchFilteredString(invInfo.get(DatabaseFields.INVOICE_PO_NUMBER));
		// Pattern used throughout: a non-empty value replaces its token, and an empty one cuts out
		// the whole marked block, including its label, through replaceContentBetweenTags.
		if(poNumberString.length()>0){
			indexContent = indexContent.replace(PreviewDefines.ROW_PO_NUMBER_VALUE,
					poNumberString);
		} else {
			String startTag=PreviewDefines.BLOCK_PO_NUMBER_START;
			String endTag=PreviewDefines.BLOCK_PO_NUMBER_END;
			String replacementString="";
			indexContent = replaceContentBetweenTags(startTag, endTag, indexContent, replacementString);
		}

		String invoiceNotesTag = CommonLib.fetchFilteredString(invInfo.get(DatabaseFields.INVOICE_NOTES));
		// Converted so that line breaks typed into the notes survive as HTML line breaks.
		invoiceNotesTag = invoiceNotesTag.replace("\n", "<br />");

		if(invoiceNotesTag.length()>0){
			indexContent = indexContent.replace(PreviewDefines.ROW_INVOICE_NOTES_VALUE, invoiceNotesTag);
		} else {
			String startTag=PreviewDefines.BLOCK_INVOICE_NOTES_START;
			String endTag=PreviewDefines.BLOCK_INVOICE_NOTES_END;
			String replacementString="";
			indexContent = replaceContentBetweenTags(startTag, endTag, indexContent, replacementString);
		}

		/*Fill CLient Info */
		indexContent = replaceClientDetails(indexContent, invInfo, context);


		String invDateString = CommonLib.getDisplayStringFromDate((Date)invInfo.get(DatabaseFields.INVOICE_DATE));


		// The due-date block appears only when fetchInvoiceInfo (or the caller) stored a parsed
		// due date under this key.
		if(invInfo.get(DatabaseFields.INVOICE_DUE_DATE)!=null){
			String invDueDateString = CommonLib.getDisplayStringFromDate((Date)invInfo.get(DatabaseFields.INVOICE_DUE_DATE));
			indexContent=indexContent.replace(PreviewDefines.ROW_INV_DUE_DATE_VALUE, invDueDateString);
		} else {
			String startTag=PreviewDefines.BLOCK_INV_DUE_DATE_START;
			String endTag=PreviewDefines.BLOCK_INV_DUE_DATE_END;
			String replacementString="";
			indexContent = replaceContentBetweenTags(startTag, endTag, indexContent, replacementString);
		}

		indexContent=indexContent.replace(PreviewDefines.ROW_INV_DATE_VALUE, invDateString);

		/* Replace Items Here */
		HashMap<String, String> itemRowHTMLAndColspan = replaceItemRows(
				indexContent,(ArrayList) invInfo.get(Constants.KEY_INV_ITEM_ARRAY), normalColspan,context);
		// replaceItemRows returns both the rewritten HTML and the colspan value, which is needed
		// further down for the colspan token.
		indexContent = itemRowHTMLAndColspan.get(Constants.KEY_HTML_CONTENT);


		// The stored plain strings are parsed back to double and then formatted as currency for
		// display.
		String subTotalString = CommonLib.formatCurrencyDouble(Double.parseDouble(invInfo.get(DatabaseFields.INVOICE_SUBTOTAL).toString()));
		indexContent=indexContent.replace(PreviewDefines.ROW_SUBTOTAL_VALUE, subTotalString);



		String grandTotalString = CommonLib.formatCurrencyDouble(Double.parseDouble(invInfo.get(DatabaseFields.INVOICE_GRAND_TOTAL).toString()));
		indexContent=indexContent.replace(PreviewDefines.ROW_GRANDTOTAL_VALUE, grandTotalString);


		indexContent=replaceGeneralDiscount(indexContent,invInfo);

		indexContent = replaceTaxRows(indexContent, (ArrayList)invInfo.get(Constants.KEY_INV_TAX_ARRAY),invInfo);


		String invShippingValueString = CommonLib.fetchFilteredString(invInfo.get(DatabaseFields.INVOICE_SHIPPING_VALUE));
		// Only a shipping amount above zero shows the shipping row; zero or negative removes the
		// block. The value must parse as a double.
		if(Double.parseDouble(invShippingValueString)>0){
			invShippingValueString = CommonLib.formatCurrencyDouble(Double.parseDouble(invShippingValueString));
			indexContent=indexContent.replace(PreviewDefines.ROW_SHIPPING_VALUE, invShippingValueString);
		} else{
			String startTag=PreviewDefines.BLOCK_SHIPPING_START;
			String endTag=PreviewDefines.BLOCK_SHIPPING_END;
			String replacementString="";
			indexContent = replaceContentBetweenTags(startTag, endTag, indexContent, replacementString);
		}

		// Invoices show amount paid and amount due; any other transType drops both blocks.
		if(transType==Constants.TRANS_TYPE_INVOICE){

			String invTotalPaidString = CommonLib.formatCurrencyDouble(Double.parseDouble(invInfo.get(DatabaseFields.INVOICE_TOTAL_PAID).toString()));
			indexContent=indexContent.replace(PreviewDefines.ROW_TOTAL_PAID_VALUE, invTotalPaidString);

			String invTotalDueString = CommonLib.formatCurrencyDouble(Double.parseDouble(invInfo.get(Constants.KEY_INVOICE_TOTAL_DUE).toString()));
			indexContent=indexContent.replace(PreviewDefines.ROW_TOTAL_DUE_VALUE, invTotalDueString);
		} else {
			String startTag=PreviewDefines.BLOCK_AMOUNT_PAID_START;
			String endTag=PreviewDefines.BLOCK_AMOUNT_PAID_END;
			String replacementString="";
			indexContent = replaceContentBetweenTags(startTag, endTag, indexContent, replacementString);

			startTag=PreviewDefines.BLOCK_AMOUNT_DUE_START;
			endTag=PreviewDefines.BLOCK_AMOUNT_DUE_END;
			replacementString="";
			indexContent = replaceContentBetweenTags(startTag, endTag, indexContent, replacementString);
		}


		String itemColspanValue = itemRowHTMLAndColspan.get(Constants.KEY_COL_SPAN_VALUE);
		// Filled only now, after replaceItemRows has chosen between the normal colspan and one
		// extra column for the discount.
		indexContent=indexContent.replace(PreviewDefines.ROW_ITEM_COLSPAN_VALUE, itemColspanValue);

		Object businessIDObj = invInfo.get(DatabaseFields.INVOICE_COMPANY_ID);
		// When no company ID is present, business 1 is used.
		String businessID = businessIDObj!=null ? businessIDObj.toString() : "1";
		indexContent = replaceCompanyInfo(indexContent, context, businessID);


		/*If Signature Exists - Replace Signature*/
		String base64SignString = CommonLib.fetchFilteredString(invInfo.get(Constants.KEY_INV_SIGNATURE_BASE64));
		if(base64SignString.length()>0){
			// Turns the stored base64 text into a PNG data URI that can be set directly as an
			// image source.
			base64SignString = "data:image/png;base64,"+base64SignString;
			indexContent=indexContent.replace(PreviewDefines.ROW_INVOICE_SIGN_VALUE, base64SignString);
		} else {
			String startTag=PreviewDefines.BLOCK_INVOICE_SIGN_START;
			String endTag=PreviewDefines.BLOCK_INVOICE_SIGN_END;
			String replacementString="";
			indexContent = replaceContentBetweenTags(startTag, endTag, indexContent, replacementString);
		}


		/*Include Appropriate styles*/
		indexContent = applyStyleToTemplateWithIndex(context, theme, indexContent);

		return indexContent;
	}

	/**
	 * Themes 0, 1, 2, 5 and 8 have their own base colspan; every other theme uses the theme-1
	 * value.
	 */
	private static int normalColSpanForTheme(int theme) {
		switch (theme){
			case 0:
				return PreviewDefines.NORMAL_COLSPAN_THEME_1;
			case 1:
				return PreviewDefines.NORMAL_COLSPAN_THEME_2;
			case 2:
				return PreviewDefines.NORMAL_COLSPAN_THEME_3;
			case 5:
				return PreviewDefines.NORMAL_COLSPAN_THEME_6;
			case 8:
				return PreviewDefines.NORMAL_COLSPAN_THEME_9;
			default:
				return PreviewDefines.NORMAL_COLSPAN_THEME_1;
		}
	}

	/**
	 * Fills company tokens from the business row for businessID. Each value is converted with
	 * toString(), so a business row with that ID must exist and its columns must be non-null.
	 */
	private static String replaceCompanyInfo(String indexContent, Context context, String businessID) {
		HashMap businessDetails = fetchBusinessDetails(context, businessID);
		String companyName = businessDetails.get(DatabaseFields.BUSINESS_COMPANY_NAME).toString();

		String companyEmailValue = businessDetails.get(DatabaseFields.BUSINESS_COMPANY_EMAIL).toString();
		String companyPhoneValue = businessDetails.get(DatabaseFields.BUSINESS_COMPANY_PHONE).toString();
		// Joins the three address lines into HTML with <br /> separators and drops empty lines.
		String companyAddressValue = combineAddress(
				businessDetails.get(DatabaseFields.BUSINESS_COMPANY_ADD1).toString(),
				businessDetails.get(DatabaseFields.BUSINESS_COMPANY_ADD2).toString(),
				businessDetails.get(DatabaseFields.BUSINESS_COMPANY_ADD3).toString());
		String businessNumber = businessDetails.get(DatabaseFields.BUSINESS_BUS_NUMBER).toString();
		if(businessNumber.length()>0){
			indexContent = indexContent.replace(PreviewDefines.ROW_BUSINESS_NUMBER_VALUE, businessNumber);
		} else {
			String startTag=PreviewDefines.BLOCK_BUSINESS_NUMBER_START;
			String endTag=PreviewDefines.BLOCK_BUSINESS_NUMBER_END;
			String replacementString="";
			indexContent = replaceContentBetweenTags(startTag, endTag, indexContent, replacementString);
		}


		if(companyPhoneValue.length()>0){
			indexContent=indexContent.replace(PreviewDefines.ROW_COMPANY_PHONE_VALUE, companyPhoneValue);
		} else {
			String startTag=PreviewDefines.BLOCK_COMPANY_PHONE_START;
			String endTag=PreviewDefines.BLOCK_COMPANY_PHONE_END;
			String replacementString="";
			indexContent = replaceContentBetweenTags(startTag, endTag, indexContent, replacementString);
		}


		if(companyAddressValue.length()>0){
			indexContent=indexContent.replace(PreviewDefines.ROW_COMPANY_ADDRESS_VALUE, companyAddressValue);
		} else {
			String startTag=PreviewDefines.BLOCK_COMPANY_ADDRESS_START;
			String endTag=PreviewDefines.BLOCK_COMPANY_ADDRESS_END;
			String replacementString="";
			indexContent = replaceContentBetweenTags(startTag, endTag, indexContent, replacementString);
		}

		// Name and email have no removable block; they are always substituted, even when empty.
		indexContent=indexContent.replace(PreviewDefines.ROW_COMPANY_NAME_VALUE, companyName);
		indexContent=indexContent.replace(PreviewDefines.ROW_COMPANY_EMAIL_VALUE, companyEmailValue);



		String companyLogoValue = businessDetails.get(DatabaseFields.BUSINESS_COMPANY_LOGO).toString();
		// A non-empty logo becomes a PNG data URI; an empty one removes the logo block.
		if(companyLogoValue.length()>0){
			companyLogoValue= "data:image/png;base64,"+companyLogoValue;

			indexContent=indexContent.replace(PreviewDefines.ROW_COMPANY_LOGO_VALUE, companyLogoValue);
		} else {
			String startTag=PreviewDefines.BLOCK_COMPANY_LOGO_START;
			String endTag=PreviewDefines.BLOCK_COMPANY_LOGO_END;
			String replacementString="";
			indexContent = replaceContentBetweenTags(startTag, endTag, indexContent, replacementString);
		}

		return indexContent;
	}

	/**
	 * Clones the row found between the tax markers once per tax with a positive percentage,
	 * skipping zero or negative ones. Every tax applies to the same taxable amount, so taxes do
	 * not compound. Example: 8.25 on a taxable 200 gives 16.5 and the label Name (8.25%); 10 gives
	 * (10.0%) because %s prints the double as-is. An empty array removes the section.
	 */
	private static String replaceTaxRows(String indexHTMLString, ArrayList transTaxArray, HashMap<String, Object> invInfo) {
		String tagStart=PreviewDefines.BLOCK_TAX_TEMPLATE_START;
		String tagEnd=PreviewDefines.BLOCK_TAX_TEMPLATE_END;

		// The template row is read before replacement, since replaceContentBetweenTags removes the
		// markers together with the content.
		String rowContent = fetchContentBetweenTags(tagStart, tagEnd, indexHTMLString);
		if(transTaxArray.size()>0){
			String replacementContent = "";
			double subTotal = Double.parseDouble(invInfo.get(Constants.KEY_INV_TAXABLE_AMOUNT).toString());
			for(int i=0; i<transTaxArray.size(); i++){
				HashMap taxHM = (HashMap) transTaxArray.get(i);
				double taxPercentage = Double.parseDouble(taxHM.get(DatabaseFields.INV_TAX_PERCENTAGE).toString());
				if(taxPercentage>0){
					String taxItemContent = rowContent.replace(PreviewDefines.ROW_GENRAL_TAX_HEAD, taxHM.get(DatabaseFields.INV_TAX_TAX_NAME).toString()
							+ String.format(Locale.getDefault()," (%s%%)", taxPercentage));
					taxItemContent = taxItemContent.replace(PreviewDefines.ROW_GENRAL_TAX_VALUE,
							CommonLib.formatCurrencyDouble((taxPercentage/100)*subTotal));
					replacementContent = replacementContent.concat(taxItemContent);
				}
			}

			indexHTMLString = replaceContentBetweenTags(tagStart, tagEnd, indexHTMLString, replacementContent);
		} else {
			indexHTMLString = replaceContentBetweenTags(tagStart, tagEnd, indexHTMLString, "");
		}
		return indexHTMLString;
	}

	/**
	 * Expands the item row template once per item and returns the HTML with the colspan. If any
	 * item has a discount above zero, the discount column is kept and the colspan becomes normal
	 * plus one. Otherwise the discount header is cut from the page and the discount cell from the
	 * row template before cloning.
	 */
	private static HashMap<String, String> replaceItemRows(String indexHTMLString, ArrayList itemArray, int normalColspan, Context context) {
		String tagStart=PreviewDefines.BLOCK_ITEM_TEMPLATE_START;
		String tagEnd=PreviewDefines.BLOCK_ITEM_TEMPLATE_END;

		String rowContent = fetchContentBetweenTags(tagStart, tagEnd, indexHTMLString);

		boolean hasDiscount=false;
		String invcColspan=Integer.toString(normalColspan);
		// The first discounted item settles the decision, so the scan stops there.
		for(int j=0; j<itemArray.size(); j++){
			HashMap discHM = (HashMap) itemArray.get(j);
			double itemDisc = Double.parseDouble(discHM.get(DatabaseFields.II_ITEM_DISCOUNT).toString());
			if(itemDisc>0){
				hasDiscount=true;
				invcColspan = Integer.toString(normalColspan + 1);
				break;
			}
		}

		String replacementContent = "";
		if(!hasDiscount){
			indexHTMLString = replaceContentBetweenTags(PreviewDefines.BLOCK_ITEM_DISCOUNT_HEAD_START, PreviewDefines.BLOCK_ITEM_DISCOUNT_HEAD_END, indexHTMLString, "");
			rowContent = replaceContentBetweenTags(PreviewDefines.BLOCK_ITEM_DISCOUNT_BODY_START, PreviewDefines.BLOCK_ITEM_DISCOUNT_BODY_END, rowContent, "");
		}

		if(itemArray.size()>0){
			for(int i=0; i<itemArray.size(); i++){
				HashMap itemHM = (HashMap) itemArray.get(i);
				String itemName = itemHM.get(DatabaseFields.II_ITEM_NAME).toString();
				String itemDesc = CommonLib.fetchFilteredString(itemHM.get(DatabaseFields.II_ITEM_DESC));
				double itemPrice = Double.parseDouble(itemHM.get(DatabaseFields.II_ITEM_PRICE).toString());
				String itemQuantity = itemHM.get(DatabaseFields.II_ITEM_QUANTITY).toString();

				double tmpItemDisc = Double.parseDouble(itemHM.get(DatabaseFields.II_ITEM_DISCOUNT).toString());
				int tmpItemDiscType = Integer.parseInt(itemHM.get(DatabaseFields.II_ITEM_DISCOUNT_TYPE).toString());

				double itemTotal = Double.parseDouble(itemHM.get(DatabaseFields.II_ITEM_TOTAL).toString());

				/*Calculate item Discount*/
				String finalItemDiscString = "";

				// A percentage discount is shown as an amount of price times quantity: 10 on price
				// 25 and quantity 4 is 10, followed by a line reading (10.0%). A fixed discount is
				// shown as the amount itself.
				if(tmpItemDiscType == Constants.DISC_TYPE_PERCENT){
					double itmDsc = (tmpItemDisc/100)*itemPrice*Double.parseDouble(itemQuantity);
					finalItemDiscString = CommonLib.formatCurrencyDouble(itmDsc);
					finalItemDiscString = finalItemDiscString + "<br />" + String.format(Locale.getDefault(), "(%s%%)", tmpItemDisc);
				} else {
					finalItemDiscString = CommonLib.formatCurrencyDouble(tmpItemDisc);
				}

				// Checked after the type branch, so a zero discount shows - whatever its type.
				if(tmpItemDisc==0){
					finalItemDiscString = "-";
				}

				// The unit price goes through the three-digit currency formatter, while the total
				// goes through the ordinary one. The total is the stored item total and is not
				// recomputed from price, quantity and discount.
				String itemPriceString = CommonLib.threeDigitsFormatCurrencyDouble(itemPrice);
				String itemTotalString = CommonLib.formatCurrencyDouble(itemTotal);
				/*Now Replace */
				String sequenceString = String.format(Locale.getDefault(),"%02d", i+1);

				String itemContent = rowContent.replace(PreviewDefines.ROW_ITEM_SEQUENCE_VALUE, sequenceString);
				itemContent = itemContent.replace(PreviewDefines.ROW_ITEM_NAME_VALUE, itemName);
				itemContent = itemContent.replace(PreviewDefines.ROW_ITEM_DESCRIPTION_VALUE, itemDesc);
				itemContent = itemContent.replace(PreviewDefines.ROW_ITEM_DISC_VALUE, finalItemDiscString);
				itemContent = itemContent.replace(PreviewDefines.ROW_ITEM_PRICE_VALUE, itemPriceString);
				itemContent = itemContent.replace(PreviewDefines.ROW_ITEM_QTY_VALUE, itemQuantity);
				itemContent = itemContent.replace(PreviewDefines.ROW_ITEM_TOTAL_VALUE, itemTotalString);

				replacementContent = replacementContent.concat(itemContent);
			}
			indexHTMLString = replaceContentBetweenTags(tagStart, tagEnd, indexHTMLString, replacementContent);
		} else {
			indexHTMLString = replaceContentBetweenTags(tagStart, tagEnd, indexHTMLString, "");
		}

		HashMap<String, String> itemSectionHM = new HashMap<String, String>();
		itemSectionHM.put(Constants.KEY_HTML_CONTENT, indexHTMLString);
		itemSectionHM.put(Constants.KEY_COL_SPAN_VALUE, invcColspan);
		return itemSectionHM;
	}


	/**
	 * A positive discount fills the label and amount; zero or negative removes the block. Percent
	 * type: subtotal 300 at 5 gives 15 and the label Discount (5.0%). Any other type shows the
	 * value itself under Discount. The discount type must parse as an int.
	 */
	private static String replaceGeneralDiscount(String indexContent, HashMap<String, Object> invoiceInfo) {
		double subTotal = Double.parseDouble(invoiceInfo.get(DatabaseFields.INVOICE_SUBTOTAL).toString());

		double discValue = Double.parseDouble(CommonLib.fetchFilteredString(invoiceInfo.get(DatabaseFields.INVOICE_DISCOUNT_VALUE)));
		int discType = Integer.parseInt(invoiceInfo.get(DatabaseFields.INVOICE_DISCOUNT_TYPE).toString());

		if(discValue>0){
			String finalDiscountString = "";
			String discLabel = "";
			if(discType==Constants.DISC_TYPE_PERCENT){
				finalDiscountString = CommonLib.formatCurrencyDouble(subTotal*(discValue/100));
				discLabel = String.format(Locale.getDefault(), "Discount (%s%%)", discValue);
			} else {
				finalDiscountString = CommonLib.formatCurrencyDouble(discValue);
				discLabel = "Discount";
			}

			indexContent = indexContent.replace(PreviewDefines.ROW_GENRAL_DISCOUNT_HEAD, discLabel);
			indexContent = indexContent.replace(PreviewDefines.ROW_GENRAL_DISCOUNT_VALUE, finalDiscountString);

		} else{
			String startTag=PreviewDefines.BLOCK_GENERAL_DISCOUNT_START;
			String endTag=PreviewDefines.BLOCK_GENERAL_DISCOUNT_END;
			String replacementString="";
			indexContent = replaceContentBetweenTags(startTag, endTag, indexContent, replacementString);
		}
		return indexContent;
	}

	/**
	 * With no client ID, all three client blocks are removed. Otherwise name, email and address
	 * are each shown or removed on their own, so a client without email still shows name and
	 * address.
	 */
	private static String replaceClientDetails(String indexHTMLContent, HashMap<String, Object> invoiceInfo, Context context){
		String clientID = CommonLib.fetchFilteredString(invoiceInfo.get(DatabaseFields.INVOICE_CLIENT_ID));
		if(clientID.length()>0){
			HashMap<String, String> clientDetails = fetchClientAllDetails(clientID, context);

			String clientNameValue = CommonLib.fetchFilteredString(clientDetails.get(DatabaseFields.CLIENT_NAME));
			String clientEmailValue = CommonLib.fetchFilteredString(clientDetails.get(DatabaseFields.CLIENT_EMAIL));
			String clientAddressValue = combineAddress(
					CommonLib.fetchFilteredString(clientDetails.get(DatabaseFields.CLIENT_ADDRESS1)),
					CommonLib.fetchFilteredString(clientDetails.get(DatabaseFields.CLIENT_ADDRESS2)),
					CommonLib.fetchFilteredString(clientDetails.get(DatabaseFields.CLIENT_ADDRESS3)));

			if(clientNameValue.length()>0){
				indexHTMLContent = indexHTMLContent.replace(PreviewDefines.ROW_CLIENT_NAME_VALUE, clientNameValue);
			} else {
				String startTag=PreviewDefines.BLOCK_CLIENT_NAME_START;
				String endTag=PreviewDefines.BLOCK_CLIENT_NAME_END;
				String replacementString="";
				indexHTMLContent = replaceContentBetweenTags(startTag, endTag, indexHTMLContent, replacementString);
			}

			if(clientEmailValue.length()>0){
				indexHTMLContent = indexHTMLContent.replace(PreviewDefines.ROW_CLIENT_EMAIL_VALUE, clientEmailValue);
			} else {
				String startTag=PreviewDefines.BLOCK_CLIENT_EMAIL_START;
				String endTag=PreviewDefines.BLOCK_CLIENT_EMAIL_END;
				String replacementString="";
				indexHTMLContent = replaceContentBetweenTags(startTag, endTag, indexHTMLContent, replacementString);
			}

			if(clientAddressValue.length()>0){
				indexHTMLContent = indexHTMLContent.replace(PreviewDefines.ROW_CLIENT_ADDRESS_VALUE, clientAddressValue);
			} else {
				String startTag=PreviewDefines.BLOCK_CLIENT_ADDRESS_START;
				String endTag=PreviewDefines.BLOCK_CLIENT_ADDRESS_END;
				String replacementString="";
				indexHTMLContent = replaceContentBetweenTags(startTag, endTag, indexHTMLContent, replacementString);
			}

		} else {
			String startTag=PreviewDefines.BLOCK_CLIENT_NAME_START;
			String endTag=PreviewDefines.BLOCK_CLIENT_NAME_END;
			String replacementString="";
			indexHTMLContent = replaceContentBetweenTags(startTag, endTag, indexHTMLContent, replacementString);

			startTag=PreviewDefines.BLOCK_CLIENT_EMAIL_START;
			endTag=PreviewDefines.BLOCK_CLIENT_EMAIL_END;
			replacementString="";
			indexHTMLContent = replaceContentBetweenTags(startTag, endTag, indexHTMLContent, replacementString);

			startTag=PreviewDefines.BLOCK_CLIENT_ADDRESS_START;
			endTag=PreviewDefines.BLOCK_CLIENT_ADDRESS_END;
			replacementString="";
			indexHTMLContent = replaceContentBetweenTags(startTag, endTag, indexHTMLContent, replacementString);
		}

		return indexHTMLContent;
	}

	/**
	 * Each argument must be non-null. Non-empty lines are joined with newlines, trimmed, and the
	 * newlines become <br />. Example: 1 Main St, empty, Springfield gives 1 Main St<br
	 * />Springfield. An empty first line is absorbed by the trim, so empty, B, empty gives B.
	 */
	public static String combineAddress(String address1, String address2, String address3){
		if(address2.length()>0){
			address1 = address1.concat("\n"+address2).trim();
		}
		if(address3.length()>0){
			address1 = address1.concat("\n"+address3).trim();
		}

		address1 = address1.trim();

		address1 = address1.replace("\n", "<br />");

		return address1;
	}

	/**
	 * Only reports the current state and never requests the permission. On API 23 and above the
	 * runtime grant of WRITE_EXTERNAL_STORAGE is checked.
	 */
	public static boolean isStoragePermissionGranted(Activity activity) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				Log.d(Constants.LOG_TAG,"Permission is granted");
				return true;
			} else {

				Log.d(Constants.LOG_TAG,"Permission is revoked");
				return false;
			}
		}
		else { //permission is automatically granted on sdk<23 upon installation
			Log.d(Constants.LOG_TAG,"Permission is granted");
			return true;
		}
	}

	/**
	 * Returns the trimmed text between the first startTag and the first endTag after it. Both tags
	 * must occur in that order, or substring receives an index it cannot use.
	 */
	public static String fetchContentBetweenTags(String startTag, String endTag, String indexHTMLString) {

		String rowContent = indexHTMLString.substring(indexHTMLString.indexOf(startTag)+startTag.length());
		rowContent = rowContent.substring(0,rowContent.indexOf(endTag));

		rowContent = rowContent.trim();
		return rowContent;
	}

	/**
	 * The tags become part of a regular expression, so any regex metacharacters in them take
	 * effect. The lazy .*? pairs each start with the nearest following end, and every pair is
	 * replaced together with its markers. Templates loaded through readFromAssets contain no line
	 * breaks, so . matches across what were separate lines in the file.
	 */
	public static String replaceContentBetweenTags(String startTag, String endTag, String mainString, String replacementString) {
		// replaceAll treats $ and \ in the replacement as special. Quoting keeps currency signs,
		// backslashes and base64 text literal.
		replacementString = Matcher.quoteReplacement(replacementString);
		return mainString.replaceAll(startTag + ".*?" + endTag, replacementString);
	}

	private static void outputToFile(String filePath, String fileContent, String encoding){
		File fOut = new File(Environment.getExternalStorageDirectory()+"/"+filePath);

		Log.d(Constants.LOG_TAG,fOut.getAbsolutePath());
		try {
			fOut.createNewFile();
			try {
				FileOutputStream outB = new FileOutputStream(fOut);
				outB.write(fileContent.getBytes(encoding));
				outB.close();
				Log.d(Constants.LOG_TAG,"HURRAY FILE DONE"+fOut.getCanonicalPath());
			}catch (FileNotFoundException ex){
				Log.d(Constants.LOG_TAG,"FF NOT EX");
			}
		} catch (IOException e) {
			Log.d(Constants.LOG_TAG,"Could Not Write");
		}
	}

	/**
	 * Returns an empty map when no business row matches companyID, so callers that call toString()
	 * on its values need an existing row.
	 */
	private static HashMap fetchBusinessDetails(Context context, String companyID){
		HashMap hashMap = new HashMap();

		String sql="SELECT "
				+DatabaseFields.BUSINESS_COMPANY_NAME+","
				+DatabaseFields.BUSINESS_REP_NAME+","
				+DatabaseFields.BUSINESS_COMPANY_PHONE+","
				+DatabaseFields.BUSINESS_COMPANY_EMAIL+","
				+DatabaseFields.BUSINESS_COMPANY_ADD1+","
				+DatabaseFields.BUSINESS_COMPANY_ADD2+","
				+DatabaseFields.BUSINESS_COMPANY_ADD3+","
				+DatabaseFields.BUSINESS_COMPANY_LOGO+","
				+DatabaseFields.BUSINESS_BUS_NUMBER
				+" FROM business WHERE "+DatabaseFields.BUSINESS_ID+"=?";
		ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
		Cursor c = db.database.rawQuery(sql, new String[]{companyID});
		if(c!=null){
			// moveToFirst followed by isAfterLast tests whether the query returned any row; only
			// the first row is read.
			c.moveToFirst();
			if(c.isAfterLast()==false){
				String companyName = c.getString(c.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_NAME));
				String repName = c.getString(c.getColumnIndex(DatabaseFields.BUSINESS_REP_NAME));
				String companyPhone = c.getString(c.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_PHONE));
				String companyEmail = c.getString(c.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_EMAIL));

				String companyAdd1 = c.getString(c.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_ADD1));
				String companyAdd2 = c.getString(c.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_ADD2));
				String companyAdd3 = c.getString(c.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_ADD3));

				String companyLogo = c.getString(c.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_LOGO));
				String businessNo = c.getString(c.getColumnIndex(DatabaseFields.BUSINESS_BUS_NUMBER));

				hashMap.put(DatabaseFields.BUSINESS_COMPANY_NAME, companyName);
				hashMap.put(DatabaseFields.BUSINESS_REP_NAME, repName);
				hashMap.put(DatabaseFields.BUSINESS_COMPANY_PHONE, companyPhone);
				hashMap.put(DatabaseFields.BUSINESS_COMPANY_EMAIL,companyEmail);
				hashMap.put(DatabaseFields.BUSINESS_COMPANY_ADD1,companyAdd1);
				hashMap.put(DatabaseFields.BUSINESS_COMPANY_ADD2,companyAdd2);
				hashMap.put(DatabaseFields.BUSINESS_COMPANY_ADD3, companyAdd3);

				hashMap.put(DatabaseFields.BUSINESS_COMPANY_LOGO,companyLogo);
				hashMap.put(DatabaseFields.BUSINESS_BUS_NUMBER,businessNo);

			}
			c.close();
		}

		return hashMap;
	}

	/**
	 * Reads an asset as UTF-8 and joins its lines without line separators, which keeps the marker
	 * regexes in replaceContentBetweenTags on a single line.
	 */
	public static String readFromAssets(Context context, String filename) throws IOException {
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(context.getAssets().open(filename), "UTF-8"));

		// read the whole file, line by line
		StringBuilder sb = new StringBuilder();
		String mLine = reader.readLine();
		while (mLine != null) {
			sb.append(mLine);
			mLine = reader.readLine();
		}
		reader.close();

		return sb.toString();
	}

	/**
	 * Uses the same zero-to-one-based shift as previewInvoice, so theme 0 loads style1.css. Each
	 * <style>…</style> pair is replaced by one holding the file's CSS. If the file cannot be read,
	 * the template is returned unchanged.
	 */
	private static String applyStyleToTemplateWithIndex(Context context, int themeIndex, String indexContent){
		themeIndex+=1;

		String styleFileName="style"+themeIndex+".css";

		try {
			String style = readFromAssets(context,styleFileName);
			indexContent = replaceContentBetweenTags("<style>", "</style>", indexContent, "<style>"+style+"</style>");
		} catch (IOException e) {
			Log.d(Constants.LOG_TAG,"Exception: "+e.toString());
		}

		return indexContent;
	}

	/**
	 * An active subscription in the default preferences allows creation at once; a failing
	 * preference read is printed and treated as not subscribed. Otherwise every row in invoice is
	 * counted, whatever its type or status, including rows marked deleted. Creation is refused
	 * once that count reaches MAX_ALLOWED_INVOICES_FOR_FREE.
	 */
	public static boolean shouldAllowCreatingNewTransactionWithType(Activity activity, int transType) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		try{
			if(prefs.getInt(Constants.KEY_SUB_PREF, Constants.SUBSCRIPTION_NOT_ACTIVE)==Constants.SUBSCRIPTION_ACTIVE){
				return true;
			}
		} catch (Exception e){
			e.printStackTrace();
		}



		ExternalDbOpenHelper db=ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
		String sql = "SELECT count(*) as cnt from invoice";
		Cursor c = db.database.rawQuery(sql, null);

		boolean allowInsertion=true;

		if(c!=null){
			try{
				while (c.moveToNext()) {
					int invCnt = c.getInt(0);
					if(invCnt>=Constants.MAX_ALLOWED_INVOICES_FOR_FREE){
						allowInsertion=false;
					}
				}
			}finally {
				c.close();
			}
		}
		return allowInsertion;

	}

	/**
	 * Copies the transaction estmID into a new invoice row, then its items, signature and taxes,
	 * and finally sets date, number, type, total paid and due date on the copy. Payments are not
	 * copied. Returns the new row ID as a string, or an empty string after showing an error when
	 * the copy could not be inserted.
	 */
	public static String createInvoiceFromEstimateWithID(String estmID, Activity activity) {
		ExternalDbOpenHelper db=ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
		String newInvID="";

		// The number is generated before the copy is inserted, so the new row does not affect the
		// last-number or count calculation.
		String invNo = generateNewInvoiceIDForTransType(Constants.TRANS_TYPE_INVOICE,activity);

		String defInvNotes = "";


		String sql="SELECT "+DatabaseFields.SET_INVOICE_NOTES
				+","+DatabaseFields.SET_ESTIMATE_NOTES
				+" From settings";
		Cursor c=db.database.rawQuery(sql, null);
		if(c!=null){
			try{
				while (c.moveToNext()) {
					// Only the invoice notes are kept from settings; they replace the notes when
					// the source is an estimate.
					defInvNotes=c.getString(c.getColumnIndex(DatabaseFields.SET_INVOICE_NOTES));
				}
			}finally {
				c.close();
			}
		}

		sql="SELECT * " +
				"from invoice " +
				"WHERE "+DatabaseFields.INVOICE_ID+"=?";
		c=db.database.rawQuery(sql,new String[]{estmID});
		if(c!=null){
			try{
				while (c.moveToNext()){
					String invoiceNumber = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_NUMBER));
					String invoiceDate = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DATE));
					String invoicePONumber = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_PO_NUMBER));
					String invoiceClientID = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_CLIENT_ID));
					double tmpDouble = c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_SUBTOTAL));
					String invoiceSubtotal = CommonLib.fetchPlainStringFromDouble(tmpDouble);
					String invoiceDiscountType = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DISCOUNT_TYPE));
					tmpDouble = c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_DISCOUNT_VALUE));
					String invoiceDiscountValue = CommonLib.fetchPlainStringFromDouble(tmpDouble);
					tmpDouble = c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_SHIPPING_VALUE));
					String invoiceShippingValue = CommonLib.fetchPlainStringFromDouble(tmpDouble);
					tmpDouble = c.getDouble(c.getColumnIndex(DatabaseFields.INVOICE_GRAND_TOTAL));
					String invoiceGrandTotal = CommonLib.fetchPlainStringFromDouble(tmpDouble);
					String invoiceDueDateType = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DUE_DATE_TYPE));
					String invoiceNotes = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_NOTES));
					String invoiceType = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_TYPE));
					// An estimate source gets due-date type -1 and the default invoice notes. A
					// source that is already an invoice keeps its own values.
					if(invoiceType.equals(String.valueOf(Constants.TRANS_TYPE_ESTIMATE))){
						invoiceDueDateType = "-1";
						invoiceNotes = defInvNotes;
					}
					String invoiceDueDate = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DUE_DATE));
					String invoiceTheme = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_THEME));
					String invoiceStatus = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_STATUS));
					String invoiceCompanyID = c.getString(c.getColumnIndex(DatabaseFields.INVOICE_COMPANY_ID));

					ContentValues hasRowValue = new ContentValues();
					hasRowValue.put(DatabaseFields.INVOICE_NUMBER,invoiceNumber);
					hasRowValue.put(DatabaseFields.INVOICE_DATE,invoiceDate);
					hasRowValue.put(DatabaseFields.INVOICE_PO_NUMBER,invoicePONumber);
					hasRowValue.put(DatabaseFields.INVOICE_CLIENT_ID,invoiceClientID);
					hasRowValue.put(DatabaseFields.INVOICE_SUBTOTAL,invoiceSubtotal);
					hasRowValue.put(DatabaseFields.INVOICE_DISCOUNT_TYPE,invoiceDiscountType);
					hasRowValue.put(DatabaseFields.INVOICE_DISCOUNT_VALUE,invoiceDiscountValue);
					hasRowValue.put(DatabaseFields.INVOICE_SHIPPING_VALUE,invoiceShippingValue);
					hasRowValue.put(DatabaseFields.INVOICE_GRAND_TOTAL,invoiceGrandTotal);
					hasRowValue.put(DatabaseFields.INVOICE_NOTES,invoiceNotes);
					hasRowValue.put(DatabaseFields.INVOICE_DUE_DATE,invoiceDueDate);
					hasRowValue.put(DatabaseFields.INVOICE_THEME,invoiceTheme);
					hasRowValue.put(DatabaseFields.INVOICE_TYPE,invoiceType);
					hasRowValue.put(DatabaseFields.INVOICE_STATUS,invoiceStatus);
					// The copy starts as unpaid regardless of the source's amount paid.
					hasRowValue.put(DatabaseFields.INVOICE_TOTAL_PAID,"0");
					hasRowValue.put(DatabaseFields.INVOICE_DUE_DATE_TYPE,invoiceDueDateType);
					hasRowValue.put(DatabaseFields.INVOICE_COMPANY_ID,invoiceCompanyID);
					long insertedID = db.database.insert("invoice",null,hasRowValue);

					// SQLiteDatabase.insert returns -1 on failure, so only a positive row ID
					// counts as success.
					if(insertedID>0){
						newInvID = Long.toString(insertedID);
					}
				}
			}finally {
				c.close();
			}

		}

		if(newInvID.equals("")){
			CommonLib.showGenericError("There was an error. Please try again!",activity);
			return newInvID;
		} else {
			sql  = "SELECT * FROM invoice_items WHERE "+DatabaseFields.II_INVOICE_ID+"=?";
			c = db.database.rawQuery(sql, new String[]{estmID});

			if(c!=null){
				try{
					while (c.moveToNext()){
						String iiItemID = c.getString(c.getColumnIndex(DatabaseFields.II_ITEM_ID));
						String iiItemName = c.getString(c.getColumnIndex(DatabaseFields.II_ITEM_NAME));
						String iiItemDesc = c.getString(c.getColumnIndex(DatabaseFields.II_ITEM_DESC));

						double tmpDbl = c.getDouble(c.getColumnIndex(DatabaseFields.II_ITEM_PRICE));
						String iiItemPrice = CommonLib.fetchPlainStringFromDouble(tmpDbl);
						tmpDbl = c.getDouble(c.getColumnIndex(DatabaseFields.II_ITEM_QUANTITY));
						String iiItemQuantity = CommonLib.fetchPlainStringFromDouble(tmpDbl);
						tmpDbl = c.getDouble(c.getColumnIndex(DatabaseFields.II_ITEM_DISCOUNT));
						String iiItemDiscount = CommonLib.fetchPlainStringFromDouble(tmpDbl);
						String iiItemDiscType = c.getString(c.getColumnIndex(DatabaseFields.II_ITEM_DISCOUNT_TYPE));
						tmpDbl = c.getDouble(c.getColumnIndex(DatabaseFields.II_ITEM_TOTAL));
						String iiItemTotal = CommonLib.fetchPlainStringFromDouble(tmpDbl);
						String iiItemTaxable = c.getString(c.getColumnIndex(DatabaseFields.II_ITEM_TAXABLE));
						String iiItemOrder = c.getString(c.getColumnIndex(DatabaseFields.II_ITEM_ORDER));
						String iiItemStatus = c.getString(c.getColumnIndex(DatabaseFields.II_ITEM_STATUS));

						/*Handle Row Insertion*/
						ContentValues hasRowValue = new ContentValues();
						// Item rows keep the source's item ID, order and status and are linked to
						// the new invoice only through II_INVOICE_ID.
						hasRowValue.put(DatabaseFields.II_ITEM_ID,iiItemID);
						hasRowValue.put(DatabaseFields.II_ITEM_NAME,iiItemName);
						hasRowValue.put(DatabaseFields.II_INVOICE_ID,newInvID);
						hasRowValue.put(DatabaseFields.II_ITEM_DESC,iiItemDesc);
						hasRowValue.put(DatabaseFields.II_ITEM_PRICE,iiItemPrice);
						hasRowValue.put(DatabaseFields.II_ITEM_QUANTITY,iiItemQuantity);
						hasRowValue.put(DatabaseFields.II_ITEM_DISCOUNT,iiItemDiscount);
						hasRowValue.put(DatabaseFields.II_ITEM_DISCOUNT_TYPE,iiItemDiscType);
						hasRowValue.put(DatabaseFields.II_ITEM_TOTAL,iiItemTotal);
						hasRowValue.put(DatabaseFields.II_ITEM_TAXABLE,iiItemTaxable);
						hasRowValue.put(DatabaseFields.II_ITEM_ORDER,iiItemOrder);
						hasRowValue.put(DatabaseFields.II_ITEM_STATUS,iiItemStatus);
						Log.d(Constants.LOG_TAG,"Content Values");
						Log.d(Constants.LOG_TAG,hasRowValue.toString());
						db.database.insert("invoice_items",null,hasRowValue);
					}
				}finally {
					c.close();
				}

			}


			/*Copy the signature to the new invoice*/
			sql = "SELECT * FROM invoice_signature"
					+" WHERE "+DatabaseFields.SIGN_INVOICE_ID+"=?";
			c = db.database.rawQuery(sql, new String[]{estmID});
			if(c!=null){
				try{
					while (c.moveToNext()){
						String signData = c.getString(c.getColumnIndex(DatabaseFields.SIGN_DATA));

						ContentValues hasRowValue = new ContentValues();
						hasRowValue.put(DatabaseFields.SIGN_INVOICE_ID,newInvID);
						hasRowValue.put(DatabaseFields.SIGN_DATA,signData);

						db.database.insert("invoice_signature",null,hasRowValue);
					}
				}finally {
					c.close();
				}

			}


			sql = "SELECT * FROM invoice_taxes WHERE "
					+DatabaseFields.INV_TAX_INVOICE_ID+"=?";
			c = db.database.rawQuery(sql, new String[]{estmID});
			if(c!=null){
				try{
					while (c.moveToNext()){
						String invTaxID = c.getString(c.getColumnIndex(DatabaseFields.INV_TAX_TAX_ID));
						String invTaxTaxName = c.getString(c.getColumnIndex(DatabaseFields.INV_TAX_TAX_NAME));
						double tmpDouble = c.getDouble(c.getColumnIndex(DatabaseFields.INV_TAX_PERCENTAGE));
						String invTaxPercentage = CommonLib.fetchPlainStringFromDouble(tmpDouble);
						String invTaxStatus = c.getString(c.getColumnIndex(DatabaseFields.INV_TAX_STATUS));

						ContentValues hasRowValue = new ContentValues();
						hasRowValue.put(DatabaseFields.INV_TAX_TAX_ID,invTaxID);
						hasRowValue.put(DatabaseFields.INV_TAX_INVOICE_ID,newInvID);
						hasRowValue.put(DatabaseFields.INV_TAX_TAX_NAME,invTaxTaxName);
						hasRowValue.put(DatabaseFields.INV_TAX_PERCENTAGE,invTaxPercentage);
						hasRowValue.put(DatabaseFields.INV_TAX_STATUS,invTaxStatus);

						db.database.insert("invoice_taxes",null,hasRowValue);
					}
				}finally {
					c.close();
				}
			}

			// The new invoice is dated today, not with the estimate's date.
			String todaysDateString = CommonLib.databaseFormatStringFromDate(new Date());


			sql = "SELECT "+DatabaseFields.INVOICE_DUE_DATE
					+","+DatabaseFields.INVOICE_DUE_DATE_TYPE
					+" FROM Invoice WHERE "+DatabaseFields.INVOICE_ID+"=?";
			// The due-date type is read from the copy, so an estimate's -1 override applies here
			// too.
			c = db.database.rawQuery(sql, new String[]{newInvID});

			int dueDateType=0;
			String newDueDate="";
			if(c!=null){
				try{
					while (c.moveToNext()){
						dueDateType=c.getInt(c.getColumnIndex(DatabaseFields.INVOICE_DUE_DATE_TYPE));
						newDueDate=c.getString(c.getColumnIndex(DatabaseFields.INVOICE_DUE_DATE));
					}
				}finally {
					c.close();
				}
			}
			// A positive due-date type is a number of days from today: 30 gives today plus 30
			// days. Type -2 keeps the stored fixed due date text. Any other value, such as -1 or
			// 0, clears the due date.
			if(dueDateType>0){
				Date dueDate = CommonLib.addDaysToDate(new Date(), dueDateType);
				newDueDate = CommonLib.databaseFormatStringFromDate(dueDate);
			} else if (dueDateType==-2){
				//Keep the fixed due date
				CommonLib.dateFromDatabaseFormatString(newDueDate);
			} else {
				newDueDate= "";
			}


			String updateSql = "UPDATE invoice"
					+" SET "
					+DatabaseFields.INVOICE_DATE+"=?, "
					+DatabaseFields.INVOICE_NUMBER+"=?,"
					+DatabaseFields.INVOICE_TYPE+"=?,"
					+DatabaseFields.INVOICE_TOTAL_PAID+"=?,"
					+DatabaseFields.INVOICE_DUE_DATE+"=?"
					+" WHERE "+DatabaseFields.INVOICE_ID+"=?";
			// Double.toString(0) writes 0.0 as the amount paid.
			db.database.execSQL(updateSql,
					new String[]{todaysDateString,
					invNo,
					Integer.toString(Constants.TRANS_TYPE_INVOICE),
					Double.toString(0),
					newDueDate,
					newInvID});

		}
		return newInvID;

	}

	/**
	 * Ages a client's unpaid active invoices for one company. Each invoice adds its amount due
	 * (grand total minus paid) to the balance. Those with a positive due go to current or to the
	 * overdue buckets of 1 to 30, 31 to 60, 61 to 90 and over 90 days. The map holds
	 * currency-formatted amounts and counts as strings.
	 */
	public static HashMap<String, String> fetchDueAndBalanceInfoForClient(String clientID, String companyID, Activity activity) {

		HashMap<String, String> stmtHashMap = new HashMap<String, String>();

		BigDecimal overDueAmount = new BigDecimal("0");
		BigDecimal balanceAmount = new BigDecimal("0");
		BigDecimal currentDueAmount = new BigDecimal("0");
		int currentDueCount=0;

		BigDecimal oneThirtyDueAmount = new BigDecimal("0");
		int oneThirtyDueCount=0;

		BigDecimal thirtySixtyDueAmount = new BigDecimal("0");
		int thirtySixtyDueCount=0;

		BigDecimal sixtyNinetyDueAmount = new BigDecimal("0");
		int sixtyNinetyDueCount=0;

		BigDecimal ninetyPlusDueAmount = new BigDecimal("0");
		int ninetyPlusDueCount=0;

		Date today = new Date();

		Calendar c = Calendar.getInstance();
		c.setTime(today);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);

		ExternalDbOpenHelper db=ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
		String sql="SELECT "
				+DatabaseFields.INVOICE_DATE+","
				+DatabaseFields.INVOICE_GRAND_TOTAL+","
				+DatabaseFields.INVOICE_TOTAL_PAID+","
				+DatabaseFields.INVOICE_DUE_DATE+","
				+DatabaseFields.INVOICE_DUE_DATE_TYPE
				+" FROM invoice"
				+" WHERE "+DatabaseFields.INVOICE_CLIENT_ID+"=?"
				+" AND "+DatabaseFields.INVOICE_COMPANY_ID+"=?"
				+" AND ("+DatabaseFields.INVOICE_TOTAL_PAID+" != "+DatabaseFields.INVOICE_GRAND_TOTAL+")"
				+" AND "+DatabaseFields.INVOICE_TYPE+"=?"
				+" AND "+DatabaseFields.INVOICE_STATUS+"=1";
		// Rows where paid equals the grand total are excluded in SQL; only invoice-type, status 1
		// rows are aged.
		Cursor cur = db.database.rawQuery(sql, new String[]{clientID,companyID,Integer.toString(Constants.TRANS_TYPE_INVOICE)});
		if(cur!=null){
			try{
				while(cur.moveToNext()){
					String strGrandTotal =
							CommonLib.fetchPlainStringFromDouble(cur.getDouble(cur.getColumnIndex(DatabaseFields.INVOICE_GRAND_TOTAL)));
					String strTotalPaid = CommonLib.fetchPlainStringFromDouble(cur.getDouble(cur.getColumnIndex(DatabaseFields.INVOICE_TOTAL_PAID)));

					// Both values go through plain-string BigDecimal, so the subtraction is exact
					// in decimal and not subject to binary double error.
					BigDecimal tempDue = new BigDecimal(strGrandTotal)
							.subtract(new BigDecimal(strTotalPaid));

					// Only a positive due is bucketed. An overpaid invoice (negative due) still
					// reaches the balance addition below and lowers the balance.
					if(tempDue.doubleValue()>0){
						int dueDateType = cur.getInt(cur.getColumnIndex(DatabaseFields.INVOICE_DUE_DATE_TYPE));

						Date dueDate;

						// Type -1 means no due date, so the invoice counts as currently due
						// without any date arithmetic.
						if(dueDateType == -1){
							currentDueAmount = currentDueAmount.add(tempDue).setScale(2,BigDecimal.ROUND_HALF_EVEN);
							currentDueCount++;

						} else {
							// Type 0 ages from the invoice date; any other type uses the stored
							// due date.
							dueDate = CommonLib.dateFromDatabaseFormatString(cur.getString(cur.getColumnIndex(DatabaseFields.INVOICE_DATE)));
							if (dueDateType != 0) {
								dueDate = CommonLib.dateFromDatabaseFormatString(cur.getString(cur.getColumnIndex(DatabaseFields.INVOICE_DUE_DATE)));
							}

							long diff = dueDate.getTime() - today.getTime();
							// Integer division truncates toward zero: a due date 45 days back
							// gives -45 and lands in the 31 to 60 bucket. A due date only 10 hours
							// back gives 0 and still counts as current.
							int totalDays = (int) (diff / (1000*60*60*24));

							Log.d(Constants.LOG_TAG,"Total Days: "+totalDays);
							if(totalDays>=0){
								currentDueAmount = currentDueAmount.add(tempDue).setScale(2, BigDecimal.ROUND_HALF_EVEN);
								currentDueCount++;
							} else {
								overDueAmount = overDueAmount.add(tempDue).setScale(2, BigDecimal.ROUND_HALF_EVEN);
								int totalOverdueDays = totalDays*-1;
								// Boundaries are inclusive at the top: exactly 30 days overdue is
								// in the first bucket, and 31 is in the next.
								if(totalOverdueDays <=30){
									oneThirtyDueAmount = oneThirtyDueAmount.add(tempDue).setScale(2, BigDecimal.ROUND_HALF_EVEN);
									oneThirtyDueCount++;
								} else if(totalOverdueDays<=60){
									thirtySixtyDueAmount = thirtySixtyDueAmount.add(tempDue).setScale(2, BigDecimal.ROUND_HALF_EVEN);
									thirtySixtyDueCount++;

								}else if(totalOverdueDays <= 90){
									sixtyNinetyDueAmount= sixtyNinetyDueAmount.add(tempDue).setScale(2, BigDecimal.ROUND_HALF_EVEN);
									sixtyNinetyDueCount++;

								} else {
									ninetyPlusDueAmount = ninetyPlusDueAmount.add(tempDue).setScale(2, BigDecimal.ROUND_HALF_EVEN);
									ninetyPlusDueCount++;

								}
							}
						}




					}
					// Each addition is rounded to two decimals with half-even rounding, so the
					// balance matches the sum of displayed two-decimal amounts.
					balanceAmount = balanceAmount.add(tempDue).setScale(2,BigDecimal.ROUND_HALF_EVEN);

				}
			}finally {
				cur.close();
			}
		}
		// The amounts are handed back as currency-formatted strings, so this map serves display;
		// callers that compute need the raw invoice values.
		stmtHashMap.put(InvoiceKeys.KEY_OVERDUE_AMOUNT,CommonLib.formatCurrencyDouble(overDueAmount.doubleValue()));
		stmtHashMap.put(InvoiceKeys.KEY_BALANCE_AMOUNT,CommonLib.formatCurrencyDouble(balanceAmount.doubleValue()));
		stmtHashMap.put(InvoiceKeys.KEY_CURRENT_DUE_AMOUNT,CommonLib.formatCurrencyDouble(currentDueAmount.doubleValue()));
		stmtHashMap.put(InvoiceKeys.KEY_CURRENT_DUE_COUNT,Integer.toString(currentDueCount));

		stmtHashMap.put(InvoiceKeys.KEY_ONE_THIRTY_DUE_AMOUNT,CommonLib.formatCurrencyDouble(oneThirtyDueAmount.doubleValue()));
		stmtHashMap.put(InvoiceKeys.KEY_ONE_THIRTY_DUE_COUNT,Integer.toString(oneThirtyDueCount));

		stmtHashMap.put(InvoiceKeys.KEY_THIRTY_SIXTY_DUE_AMOUNT,CommonLib.formatCurrencyDouble(thirtySixtyDueAmount.doubleValue()));
		stmtHashMap.put(InvoiceKeys.KEY_THIRTY_SIXTY_DUE_COUNT,Integer.toString(thirtySixtyDueCount));

		stmtHashMap.put(InvoiceKeys.KEY_SIXTY_NINETY_DUE_AMOUNT,CommonLib.formatCurrencyDouble(sixtyNinetyDueAmount.doubleValue()));
		stmtHashMap.put(InvoiceKeys.KEY_SIXTY_NINETY_DUE_COUNT,Integer.toString(sixtyNinetyDueCount));

		stmtHashMap.put(InvoiceKeys.KEY_NINETY_PLUS_DUE_AMOUNT,CommonLib.formatCurrencyDouble(ninetyPlusDueAmount.doubleValue()));
		stmtHashMap.put(InvoiceKeys.KEY_NINETY_PLUS_DUE_COUNT,Integer.toString(ninetyPlusDueCount));

		return stmtHashMap;
	}

}
