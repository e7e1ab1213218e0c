/* Stand-in for the V2ray library's utilities: the two that its callers use. */
package dev.dev7.lib.v2ray.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class Utilities {
    /** The folder the core reads geoip.dat and geosite.dat from. */
    public static String getUserAssetsPath(Context context) {
        return new File(context.getFilesDir(), "assets").getAbsolutePath();
    }

    /** A byte count as text, e.g. "1.50 KB", or "1.50 KB/s" when momentary. */
    public static String parseTraffic(long bytes, boolean inBits, boolean isMomentary) {
        double value = inBits ? bytes * 8.0 : bytes;
        String[] units = inBits ? new String[]{"b", "Kb", "Mb", "Gb"} : new String[]{"B", "KB", "MB", "GB"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]) + (isMomentary ? "/s" : "");
    }
}
