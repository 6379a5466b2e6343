// Stand-in for the Tray preference library (see AppPreferences): one stored key and its value.
package net.grandcentrix.tray.core;

public class TrayItem {

    private final String key;
    private final String value;

    /**
     * Real TrayItem also carries module and timestamps.
     */
    public TrayItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
