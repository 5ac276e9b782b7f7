/*
 * Hosts one WebView inside a pull-to-refresh container and sets it up from the bundled config.json
 * asset: start URL or deep-link URL, user agent, zoom, fonts, caching, window flags, the runtime
 * permissions to request, and a script that hides page elements by class or id. Downloads are
 * wired up only when the "writeGranted" preference is true. Otherwise a non-cancelable warning
 * dialog is shown, and onRequestPermissionsResult and onResume re-check the grant and call
 * setupDownloads again. AppUtils' static context and preferences are set first in onCreate, before
 * anything here reads them. showDownloadDialog derives and cleans a file name, while
 * getUniqueDownloadFile and showDownloadNotification are public helpers for picking a free name in
 * Downloads and announcing a saved file.
 */
package com.nh.webapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import lanlenor.AppChromeClient;
import lanlenor.DownloadClickListener;
import lanlenor.PermissionHelper;
import lanlenor.WebDownloadListener;
import lanlenor.AppWebViewClient;
import lanlenor.PermissionManager;
import lanlenor.ContextMenuItemClickListener;
import lanlenor.StoragePermissionClickListener;
import lanlenor.AppUtils;
import lanlenor.JsBridge;
import lanlenor.PullToRefreshListener;
import lanlenor.PermissionDialogListener;

import com.nh.webapp.sample.R;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Permission results with this code are handled as the storage grant, and only when
     * canDownload is set. Results with code 1 feed PermissionManager's pending and denied lists
     * instead.
     */
    public static final int DEFAULT_REQUEST_CODE = 0;
    public SwipeRefreshLayout swipeRefresh;
    public WebView webView;
    @SuppressLint("StaticFieldLeak")
    public MainActivity mainActivity;
    /**
     * Read from the required "canDownload" config key. It gates setupDownloads, the code-0 branch
     * of onRequestPermissionsResult and the storage check in onResume.
     */
    public boolean canDownload;
    /**
     * Pending WebView file-chooser callback. onActivityResult with request code 100 answers it and
     * then clears it, so each chooser gets exactly one reply.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public boolean desktopMode;
    public String webUrl;
    /**
     * Time of the last back press that showed the exit toast. A second press within 2000 ms of it
     * finishes the activity.
     */
    public long lastBackPressTime;
    /**
     * Filled once in onCreate and left empty when both hide settings are empty. For example, class
     * names "ad,banner" give a self-invoking function with two try blocks, each hiding only the
     * first element of that class.
     */
    public final StringBuilder hideScript = new StringBuilder();
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;

        // The context must be stored before the next line, because the preferences are looked up
        // through this reference.
        AppUtils.contextRef.set(this);
        AppUtils.prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.contextRef.get());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

        swipeRefresh = new SwipeRefreshLayout(this);
        swipeRefresh.setLayoutParams(layoutParams);
        webView = new WebView(this);
        webView.setLayoutParams(layoutParams);
        // Needed so a long press on the page reaches onCreateContextMenu.
        this.registerForContextMenu(webView);
        swipeRefresh.addView(webView);
        swipeRefresh.setOnRefreshListener(new PullToRefreshListener(this));
        setContentView(swipeRefresh);
        WebSettings settings = webView.getSettings();
        List<String> permissions = new ArrayList<>();

        // Stays null unless a deep link supplies a URL, and then falls back to webUrl.
        String targetUrl = null;
        boolean swipeRefreshEnabled;

        // Any JSONException, from a missing key or a wrong type, is rethrown unchecked. So every
        // key read in this block is required, and a bad config stops the activity at startup.
        try {
            String configJson = null;
            try {
                // Reads the whole asset into a buffer sized by available(). An IOException is
                // swallowed and leaves configJson as null.
                InputStream is = AppUtils.contextRef.get().getAssets().open("config.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                configJson = new String(buffer, StandardCharsets.UTF_8);
            } catch (IOException ex) {
                //ignored
            }
            JSONObject jsonObject = new JSONObject(configJson);

            webUrl = jsonObject.getString("webUrl");
            boolean deepLinkSupport = jsonObject.getBoolean("deepLinkSupport");
            // A deep link is used only for ACTION_VIEW intents with data. Any other launch, such
            // as from the launcher, loads webUrl.
            if (deepLinkSupport) {
                Intent intent = getIntent();
                String intentAction = intent.getAction();
                if (intentAction != null && intentAction.equals(Intent.ACTION_VIEW)) {
                    targetUrl = intent.getData().toString();
                }
            }
            if (targetUrl == null) {
                targetUrl = webUrl;
            }
            String userAgent = jsonObject.getString("userAgent");
            // The literal "notOverride" keeps the WebView's default user agent.
            if(!userAgent.equals("notOverride")) {
                settings.setUserAgentString(userAgent);
            }
            settings.setSupportZoom(jsonObject.getBoolean("supportZoom"));
            settings.setJavaScriptEnabled(jsonObject.getBoolean("javaScriptEnabled"));
            settings.setDomStorageEnabled(jsonObject.getBoolean("javaScriptEnabled"));
            if (jsonObject.getBoolean("fullscreen")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            desktopMode = jsonObject.getBoolean("desktopMode");
            // Makes the page honour its viewport width and zoom out to fit the screen, which gives
            // a desktop-style layout.
            if(desktopMode) {
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
            }
            // Form-data saving is set only up to API 26 (O).
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O ) {
                settings.setSaveFormData(true);
            }
            // Pinch zoom is kept working while the on-screen zoom buttons stay hidden.
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            // With cacheMode true, cached copies are used even when stale, and the network is hit
            // only for resources missing from the cache.
            settings.setCacheMode(jsonObject.getBoolean("cacheMode") ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
            // One fontSize value serves as the default, fixed and minimum size, so no text renders
            // smaller than it.
            settings.setDefaultFixedFontSize(jsonObject.getInt("fontSize"));
            settings.setDefaultFontSize(jsonObject.getInt("fontSize"));
            settings.setMinimumFontSize(jsonObject.getInt("fontSize"));
            canDownload = jsonObject.getBoolean("canDownload");
            swipeRefreshEnabled = jsonObject.getBoolean("swipeRefresh");
            // A brightness of 1F means full brightness, and it applies to this window only.
            if(jsonObject.getBoolean("maxBrightness")) {
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = 1F;
                getWindow().setAttributes(layout);
            }
            if(jsonObject.getBoolean("keepScreenOn")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // Location, camera and microphone permissions are collected here but requested only
            // after the page starts loading.
            boolean geolocationEnabled = jsonObject.getBoolean("geolocationEnabled");
            settings.setGeolocationEnabled(geolocationEnabled);
            if(geolocationEnabled) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if(jsonObject.getBoolean("cameraEnabled")) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if(jsonObject.getBoolean("microphoneEnabled")) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
                permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            }
            // FLAG_SECURE keeps this window out of screenshots and screen recordings.
            if(jsonObject.getBoolean("blockScreenshot")) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }

            String hideElementsByClassNames = jsonObject.getString("hideElementsByClassNames");
            String hideElementsByIds = jsonObject.getString("hideElementsByIds");
            if(!hideElementsByClassNames.isEmpty() || !hideElementsByIds.isEmpty()) {
                hideScript.append("(function() {");
                hideScript.append(" ");
                if (!hideElementsByClassNames.isEmpty()) {
                    // The split is on commas with no trimming, and each name is placed verbatim
                    // inside a single-quoted JS string. So "ad, banner" looks for the class "
                    // banner" with a leading space.
                    String[] classNames = hideElementsByClassNames.split(",");
                    for (String className : classNames) {
                        hideScript.append("try { document.getElementsByClassName('").append(className).append("')[0].style.display='none'; } catch (e) {}");
                    }
                }
                if (!hideElementsByIds.isEmpty()) {
                    String[] ids = hideElementsByIds.split(",");
                    for (String id : ids) {
                        hideScript.append("try { document.getElementById('").append(id).append("').style.display='none'; } catch (e) {}");
                    }
                }
                hideScript.append("})();");
            }

            // The darkMode key is read only when the WebView supports algorithmic darkening, so on
            // older WebViews its absence does not throw.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                boolean darkMode = jsonObject.getBoolean("darkMode");
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, darkMode);
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Always assigned by this point, because a config error leaves onCreate through the throw
        // above.
        if(!swipeRefreshEnabled) {
            swipeRefresh.setEnabled(false);
        }

        // Both clients are attached before loadUrl, so the very first page load already goes
        // through them.
        webView.setWebChromeClient(new AppChromeClient(this));
        webView.setWebViewClient(new AppWebViewClient(this));

        // Runs before the page loads and may show the storage warning dialog instead of enabling
        // downloads.
        setupDownloads();

        // Third-party cookies are allowed for this WebView only, on top of the app-wide accept
        // flag.
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.loadUrl(targetUrl);
        // Runtime prompts exist only from API 23 (M); on older versions, permissions are granted
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!permissions.isEmpty()) {
                // The list is copied into an array for the filter. PermissionManager.activity is
                // set first because the code-1 result handler builds its dialog with it.
                String[] permissionsArray = new String[permissions.size()];
                for (int i = 0; i < permissionsArray.length; i++) {
                    permissionsArray[i] = permissions.get(i);
                }
                PermissionManager.activity = mainActivity;
                PermissionHelper.requestPermissionsCode1(mainActivity, PermissionManager.filterPermissions(permissionsArray));
            }
        }
    }

    /**
     * While this is non-null, showWarningDialog returns early. Nothing in this class clears it, so
     * the warning is shown at most once per activity instance.
     */
    public AlertDialog permissionDialog;

    public final void showWarningDialog() {
        if(permissionDialog != null) {
            return;
        }
        // The dialog cannot be dismissed by back or an outside tap. Its only button hands off to
        // StoragePermissionClickListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.warning_title);
        builder.setMessage(R.string.memory_warning_message);
        builder.setPositiveButton(R.string.access,new StoragePermissionClickListener(this));
        permissionDialog = builder.show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 1 re-requests the permissions still pending, and code 100 is the file chooser's
        // result.
        if (requestCode == 1) {
            PermissionManager.requestPermissions(PermissionManager.pendingPermissions.toArray(new String[0]));
        } else if (requestCode == 100) {
            if (filePathCallback == null) {
                return;
            }
            // The parsed URIs go to the page and the callback is cleared, so a later chooser can
            // register a new one.
            Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Describes the element under the last touch, which decides which items the menu offers.
        WebView.HitTestResult result = webView.getHitTestResult();

        ContextMenuItemClickListener listener  = new ContextMenuItemClickListener(this ,result);
        // Images get items 0 and 3, and links get items 1, 2 and 3. The shared listener tells them
        // apart by item id, and any other hit type adds no items.
        switch (result.getType()) {
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                menu.add(0, 0, 0,R.string.menu_save_image).setOnMenuItemClickListener(listener);
                menu.add(0, 3, 0, R.string.menu_share_link).setOnMenuItemClickListener(listener);
                break;
            case WebView.HitTestResult.ANCHOR_TYPE:
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                menu.add(0, 1, 0, R.string.menu_copy_link).setOnMenuItemClickListener(listener);
                menu.add(0, 2, 0, R.string.menu_copy_link_text).setOnMenuItemClickListener(listener);
                menu.add(0, 3, 0, R.string.menu_share_link).setOnMenuItemClickListener(listener);
                break;

        }
    }

    public final void setupDownloads() {
        if (canDownload) {
            // The preference defaults to false. The "Android" JavaScript bridge is exposed only
            // together with the download listener.
            if (AppUtils.prefs.getBoolean("writeGranted", false)) {
                webView.setDownloadListener(new WebDownloadListener(this));
                webView.addJavascriptInterface(new JsBridge(this), "Android");
            } else {
                showWarningDialog();
            }
        }
    }
    public CookieManager cookieManager;
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is cancelled, counts as denied and brings the
        // warning back.
        if (requestCode == DEFAULT_REQUEST_CODE && canDownload) {
            boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            AppUtils.setWriteGranted(permissionGranted);
            if (!permissionGranted) {
                showWarningDialog();
            } else {
                setupDownloads();
            }
        } else if (requestCode == 1) {
            // Each denied permission becomes pending. When the system will no longer show a
            // rationale for it, it is also recorded as denied.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    PermissionManager.pendingPermissions.add(permission);
                    if(!shouldShowRequestPermissionRationale(permission)) {
                        PermissionManager.deniedPermissions.add(permission);
                    }
                }
            }
            // If anything is still pending, a non-cancelable dialog offers grant (listener mode 0)
            // or exit (listener mode 1).
            if(!PermissionManager.pendingPermissions.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PermissionManager.activity);
                builder.setCancelable(false);
                builder.setTitle(PermissionManager.activity.getString(R.string.PermissionRequester_warning_title));
                LinearLayout linearLayout = new LinearLayout(PermissionManager.activity);
                linearLayout.setPadding(40, 30, 40, 20);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                TextView warningMessage = new TextView(PermissionManager.activity);
                String message = PermissionManager.activity.getString(R.string.PermissionRequester_warning_message);
                warningMessage.setText(message);
                linearLayout.addView(warningMessage);
                builder.setView(linearLayout);
                builder.setPositiveButton(PermissionManager.activity.getString(R.string.PermissionRequester_grant_button), new PermissionDialogListener(0));
                builder.setNegativeButton(PermissionManager.activity.getString(R.string.PermissionRequester_exit_button), new PermissionDialogListener(1));
                builder.show();
            }
        }
        // The superclass is called for every request code, handled or not.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // For example, a press at 10000 ms shows the toast. A press at 11500 satisfies
            // 10000+2000 > 11500 and finishes, while a press at 12500 shows the toast again and
            // resets the timer.
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                finish();
            } else {
                String toastText = getString(R.string.backExit_toast);
                Toast.makeText(AppUtils.contextRef.get(), toastText, Toast.LENGTH_LONG).show();
                lastBackPressTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public final void onResume() {

        super.onResume();
        // From API 30 (R), all-files access is re-checked on every resume, so returning from
        // system settings updates the stored flag and enables downloads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && canDownload) {
            boolean granted = Environment.isExternalStorageManager();
            AppUtils.setWriteGranted(granted);
            if (!granted) {
                showWarningDialog();
            } else {
                setupDownloads();
            }
        }
    }

    // the " (n)" counter just before the extension
    public final Pattern numberSuffixPattern = Pattern.compile("\\s\\((\\d+)\\)(?=\\.[^.]*$|$)");

    public final void showDownloadNotification(String topLevelType, File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
        intent.setDataAndType(fileUri, topLevelType + "/*");
        PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, a notification needs a channel, so one is registered here before
        // the builder is attached to it below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel= lanlenor.NotificationChannelHelper.createChannel();
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(file.getName());
        String message = getString(R.string.file_downloaded);
        notificationBuilder.setContentText(message);
        notificationBuilder.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lanlenor.NotificationChannelHelper.applyChannel(notificationBuilder);
        }
        Notification notification = notificationBuilder.build();
        notificationManager.notify(1, notification);
    }

    public final File getUniqueDownloadFile(String fileName) {
        // The public Downloads folder is created if it does not exist yet.
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File newFile = new File(downloadsDir, fileName);
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }
        // A dot at index 0 does not count, so ".nomedia" has no extension. "report.pdf" splits
        // into "report" and ".pdf".
        int dot = fileName.lastIndexOf('.');
        String baseName = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        // The loop tries names until one is free. If "report.pdf" exists, the next try is "report
        // (1).pdf". If that exists too, the regex finds 1 and tries "report (2).pdf", and so on.
        while (newFile.exists()) {
            Matcher matcher = numberSuffixPattern.matcher(newFile.getName());
            if (matcher.find()) {
                int currentNumber = Integer.parseInt(matcher.group(1));
                String newFileName = baseName + " (" + (currentNumber + 1) + ")" + extension;
                newFile = new File(newFile.getParent(), newFileName);
            } else {
                String newFileName = baseName + " (" + 1 + ")" + extension;
                newFile = new File(newFile.getParent(), newFileName);
            }
        }
        return newFile;
    }

    public final void showDownloadDialog(String url, String contentDisposition, String mimeType, String userAgent, String defaultName) {
        String fileName;
        // A data: URL carries no usable name, so the caller's default is used.
        if (url.startsWith("data:")) {
            fileName = defaultName;
        } else {
            fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        }

        // A quoted filename in Content-Disposition overrides the guessed name.
        Pattern fileNamePattern = Pattern.compile("filename=\"(.+)\"");
        Matcher fileNameMatcher = fileNamePattern.matcher(contentDisposition);
        if (fileNameMatcher.find()) {
            fileName = fileNameMatcher.group(1);
        }

        try {
            String decodedUrl = URLDecoder.decode(url, "UTF-8");
            // A filename= query parameter in the decoded URL overrides both earlier names, but
            // only when an & follows it. "...?filename=a.pdf&x=1" gives "a.pdf".
            Pattern urlFileNamePattern = Pattern.compile("filename=(.+?)&");
            Matcher urlFileNameMatcher = urlFileNamePattern.matcher(decodedUrl);
            if (urlFileNameMatcher.find()) {
                fileName = urlFileNameMatcher.group(1);
            }
        } catch (Exception e) {
            // keep the name found so far
        }

        // If every source gives no name, the caller's default is used.
        if (fileName == null || fileName.isEmpty()) {
            fileName = defaultName;
        }

        // drop characters that are not allowed in file names
        String safeFileName = "";
        // Control characters below 0x20, DEL and the listed reserved characters are dropped, not
        // replaced. So "a:b?.txt" becomes "ab.txt".
        for (char c : fileName.toCharArray()) {
            if (c > 0x1f && c != 0x7f && c != '"' && c != '*' && c != '/' && c != ':' && c != '<'
                    && c != '\\' && c != '|' && c != '>' && c != '?') {
                safeFileName = safeFileName + c;
            }
        }

        // The cleaned name is shown in an editable field. DownloadClickListener gets the field
        // along with the URL, name, MIME type and user agent, and Cancel simply closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.fileDownloading_title2);
        RelativeLayout layout = new RelativeLayout(mainActivity);
        layout.setPadding(30, 0, 30, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final EditText editText = new EditText(mainActivity);
        editText.setLayoutParams(params);
        editText.setSingleLine(false);
        editText.setText(safeFileName);
        layout.addView(editText);
        builder.setView(layout);
        builder.setPositiveButton(R.string.yes, new DownloadClickListener(this, url, safeFileName, mimeType, userAgent, editText));
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
