// Stand-in for the Tray preference library, which no registry here serves: only what the app
// calls (CommonLib.migrateAllPrefToDefault). It reads the app's own Tray items, kept as strings in
// the private preference file STORE_NAME.
package net.grandcentrix.tray;

import android.content.Context;

import net.grandcentrix.tray.core.TrayItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class AppPreferences {

    public static final String STORE_NAME = "tray_app_preferences";

    private final Context context;

    public AppPreferences(Context context) {
        this.context = context;
    }

    public Collection<TrayItem> getAll() {
        ArrayList<TrayItem> items = new ArrayList<>();
        // Real Tray reads a ContentProvider database; this stub reads SharedPreferences.
        Map<String, ?> stored = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            items.add(new TrayItem(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return items;
    }
}
