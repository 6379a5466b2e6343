package com.jallazo.android.invoice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jallazo.android.invoice.common.InvoiceLib;

import java.io.IOException;

/**
 * One open database for the whole app. A new database is created from assets/schema.sql, the
 * schema as it stood before CommonLib.upgradeDatabaseVersion, which then adds the later columns
 * and the currency rows. The asset is read as one line and split at each semicolon, so it holds
 * no comments and no semicolon inside a statement.
 */
public class ExternalDbOpenHelper extends SQLiteOpenHelper {

    private static ExternalDbOpenHelper instance;

    public SQLiteDatabase database;
    private final Context context;

    private ExternalDbOpenHelper(Context context, String databaseName) {
        super(context, databaseName, null, 1);
        this.context = context;
        // Opening the database here runs onCreate on a fresh install. The schema work therefore
        // happens during the first getInstance call, on the calling thread.
        database = getWritableDatabase();
    }

    public static synchronized ExternalDbOpenHelper getInstance(Context context, String databaseName) {
        if (instance == null) {
            // The application context keeps the singleton from holding an activity. databaseName
            // only counts on the first call; later calls get that same instance.
            instance = new ExternalDbOpenHelper(context.getApplicationContext(), databaseName);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String schema;
        try {
            schema = InvoiceLib.readFromAssets(context, Constants.SCHEMA_ASSET_NAME);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + Constants.SCHEMA_ASSET_NAME, e);
        }
        for (String statement : schema.split(";")) {
            // This skips the blank piece after the last semicolon and any whitespace between
            // statements.
            if (statement.trim().length() > 0) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
