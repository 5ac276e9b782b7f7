/*
 * Static helpers shared by the listeners: a write-permission flag persisted in shared preferences,
 * a color parser for CSS strings returned by page scripts, and a clipboard copy with a toast. The
 * preference and clipboard methods use prefs and contextRef directly, so both must be set before
 * those methods run.
 */
package lanlenor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Toast;

import com.nh.webapp.sample.R;

import java.util.concurrent.atomic.AtomicReference;

public abstract class AppUtils {

    public static SharedPreferences prefs;
    public static final AtomicReference<Context> contextRef = new AtomicReference<>();

    public static void setWriteGranted(boolean granted) {
        prefs.edit().putBoolean("writeGranted", granted).apply();
        if (!granted) {
            String message = contextRef.get().getString(R.string.memory_access_message);
            // Only a denial shows the memory_access_message string, as a long toast.
            Toast.makeText(contextRef.get(), message, Toast.LENGTH_LONG).show();
        }
    }

    public static int parseColor(String statusColor) {
        // evaluateJavascript results arrive as JSON, so a string comes wrapped in quotes, which
        // are stripped first.
        statusColor = statusColor.replace("\"", "");
        if (!statusColor.startsWith("rgb")) {
            // Input such as #112233 or a color name goes to Color.parseColor, which throws on
            // anything it does not recognize.
            return Color.parseColor(statusColor);
        } else {
            // Worked example: rgba(10, 20, 30, 0.5) loses its parentheses and commas to become
            // rgba10 20 30 0.5, and dropping the letters leaves 10 20 30 0.5. That splits into
            // four parts, giving alpha round(0.5*255)=128. Values must be separated by single
            // spaces after the commas, as computed styles return them.
            statusColor = statusColor.replaceAll("[^\\w\\s.]", "");
            statusColor = statusColor.replaceAll("[a-z]", "");
            String[] parts = statusColor.split(" ");
            int alpha = (parts.length > 3) ? Math.round(Float.parseFloat(parts[3]) * 255) : 255;
            return Color.argb(alpha, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) contextRef.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is empty; only the text is used.
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        String message = contextRef.get().getString(R.string.copied_toast);
        Toast.makeText(contextRef.get(), message, Toast.LENGTH_LONG).show();
    }

}
