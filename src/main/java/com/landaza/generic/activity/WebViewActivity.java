/*
 * Shows a web page passed in by intent extras inside a WebView and keeps the app's session, file
 * uploads and downloads working around it. onCreate reads the URLs and flags, wires a
 * WebViewClient for load state, errors and link interception, a WebChromeClient for file pickers
 * and a download listener, then loads the tokenised URL unless it is intercepted first. Pickers,
 * login and the storage permission return through onActivityResult and onRequestPermissionsResult,
 * which read the callbacks, back URL and download details that the listeners stored in fields
 * earlier. The toolbar menu offers history navigation and sharing of the raw URL.
 */
package com.landaza.generic.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.landaza.generic.R;
import com.landaza.generic.extensions.FragmentManagerExtKt;
import com.landaza.generic.interfaces.ReconnectionInterface;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.EventLogManager;
import com.landaza.generic.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kotlin.Unit;

public class WebViewActivity extends BaseActivity {

    /**
     * Origin tags compared against comingFrom() to decide which analytics event, if any, a PDF
     * download or a share logs.
     */
    public static final String COMING_FROM_NEWS = "coming.from.news";
    public static final String COMING_FROM_ACTIVITIES = "coming.from.activities";
    public static final String COMING_FROM_BENEFITS = "coming.from.benefits";
    public static final String COMING_FROM_ORDERS = "coming.from.orders";
    public static final String COMING_FROM_ACCOUNT = "coming.from.account";

    private static final String BACK_URL_PARAM = "back_url";
    private MenuItem mPreviousItem;
    private MenuItem mNextItem;
    private MenuItem mShareItem;
    private String mUrlWithToken;
    private String mRawUrl;
    private String mTitle;
    private boolean mNextAndPrevious;
    private boolean mShare;
    /**
     * The download details are kept in fields rather than passed along, so a download put on hold
     * for the storage permission can be retried from onRequestPermissionsResult with the same
     * values.
     */
    private String mCurrentDownloadTreatedUrl = "";
    private String mCurrentDownloadUrl = "";
    private String mCurrentDownloadMimeType = "";
    private String mCurrentDownloadUserAgent = "";
    private String mCurrentDownloadContentDisposition = "";
    /**
     * Pending single-file upload callback from the legacy openFileChooser path; answered and
     * cleared in onActivityResult for request code 2.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending multi-file upload callback from onShowFileChooser; answered and cleared for request
     * code 6, or dropped if the picker cannot be started.
     */
    public ValueCallback<Uri[]> mUploadMessageArray;

    protected WebView mWebView;

    /**
     * Absolute URL to reopen after an in-app login, built by buildBackUrl and used in
     * onActivityResult for request code 3.
     */
    private String mBackUrl;

    /**
     * Starts from a stored preference that defaults to true, so the first finished page triggers
     * one extra reload, after which the preference is saved as false.
     */
    boolean mReload;

    /**
     * Set when a deep link is loaded, so the next finished page clears the history and Back does
     * not return to the start page.
     */
    boolean mClearHistory = false;

    /**
     * Reset on every page start and set only by the offline error branch, so onPageFinished keeps
     * the WebView hidden behind the blocking error.
     */
    boolean mError = false;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        }

        mTitle = getIntent().getStringExtra("OpenWebViewTitleIntent");
        mRawUrl = getIntent().getStringExtra("OpenWebViewUrlRawIntent");
        mUrlWithToken = getIntent().getStringExtra("OpenWebViewUrlWithTokenIntent");
        mNextAndPrevious = getIntent().getBooleanExtra("OpenWebViewWithNextAndPreviousIntent", false);
        mShare = getIntent().getBooleanExtra("OpenWebViewWithShareIntent", false);
        setTitle(mTitle);

        final ProgressBar bar = findViewById(R.id.progressbar);

        // Read before the WebViewClient is installed because onPageFinished decides from it
        // whether to reload or to reveal the page.
        mReload = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key.Webview.Should.Reload", true);

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Clears the error from an earlier load so a successful retry can make the WebView
                // visible again.
                mError = false;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                String deepLinkUrl = null;
                // The deep link extra is removed once read, so it is followed only on the first
                // finished page and not on later loads.
                if (getIntent() != null && getIntent().hasExtra("DeepLinkExtraUrl")) {
                    deepLinkUrl = getIntent().getStringExtra("DeepLinkExtraUrl");
                    getIntent().removeExtra("DeepLinkExtraUrl");
                }
                // Only an http or https link on the same host as the tokenised URL is followed;
                // any other deep link is ignored and the normal finish handling runs.
                if (deepLinkUrl != null && isSameHost(deepLinkUrl)) {
                    mWebView.loadUrl(deepLinkUrl);
                    mClearHistory = true;
                } else {
                    if (mClearHistory) {
                        mClearHistory = false;
                        mWebView.clearHistory();
                    }

                    // On the first finish the page is reloaded once and the progress bar stays up;
                    // the second finish reaches the else branch and reveals the page.
                    if (mReload) {
                        mWebView.reload();
                        mReload = false;
                        PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this).edit().putBoolean("key.Webview.Should.Reload", false).apply();
                    } else {
                        bar.setVisibility(View.GONE);
                        if (!mError) {
                            mWebView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // When the device is offline the page is hidden and a blocking dialog offers a
                // retry, which reloads the URL that failed, or a quit that closes the screen.
                if (!NetworkUtils.isConnected(WebViewActivity.this)) {
                    mError = true;
                    mWebView.setVisibility(View.INVISIBLE);
                    FragmentManagerExtKt.showNoInternetBlockingError(getSupportFragmentManager(), () -> {
                        bar.setVisibility(View.VISIBLE);
                        mWebView.loadUrl(failingUrl);
                        return Unit.INSTANCE;
                    }, getString(R.string.splash_screen_quit), () -> {
                        finish();
                        return Unit.INSTANCE;
                    });
                } else {
                    // When online, only code 401 is handled: the session is renewed and the page
                    // reloaded, or the user is logged out if renewal fails; any other code is
                    // ignored.
                    if (errorCode == 401) {
                        ConnectionManager.tryReconnect(WebViewActivity.this, new ReconnectionInterface() {
                            @Override
                            public void onSuccess() {
                                mWebView.reload();
                            }

                            @Override
                            public void onFailure() {
                                ConnectionManager.logOut(WebViewActivity.this);
                            }
                        });
                    }
                }
            }

            @SuppressWarnings("deprecation")
            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Forwards the newer error callback to the legacy overload so both API levels
                // share one handling path.
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            @TargetApi(23)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse resp) {
                // HTTP statuses, 401 among them, come here and not to onReceivedError: same handling
                onReceivedError(view, resp.getStatusCode(), resp.getReasonPhrase(), req.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the activity has taken over the URL and the WebView does
                // not load it.
                return interceptUrlIfNeeded(url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
                startActivityForResult(Intent.createChooser(i, ""), 2);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Any earlier request still waiting is answered with null before the new callback
                // is stored, so only one upload is pending at a time.
                if (mUploadMessageArray != null) {
                    mUploadMessageArray.onReceiveValue(null);
                    mUploadMessageArray = null;
                }

                mUploadMessageArray = filePathCallback;

                Intent intent = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    intent = fileChooserParams.createIntent();

                    // Each accept type is turned into a MIME type by extension, with a leading dot
                    // removed first, for example ".pdf" becomes "pdf" and then "application/pdf";
                    // i advances for every entry so each result stays at the position of its
                    // source.
                    if (fileChooserParams.getAcceptTypes().length > 0) {
                        String[] acceptTypes = new String[fileChooserParams.getAcceptTypes().length];
                        int i = 0;

                        for (String acceptType : fileChooserParams.getAcceptTypes()) {
                            if (acceptType.length() > 1 && TextUtils.equals(acceptType.substring(0, 1), ".")) {
                                String acceptTypeTreated = acceptType.substring(1);
                                String extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(acceptTypeTreated);
                                if (extension != null) {
                                    acceptTypes[i] = extension;
                                }
                            } else if (acceptType.length() > 0) {
                                String extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(acceptType);
                                if (extension != null) {
                                    acceptTypes[i] = extension;
                                }
                            }

                            i++;
                        }


                        // The type is widened to any file while EXTRA_MIME_TYPES carries the list,
                        // letting the picker filter on several types at once.
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
                    }
                }

                try {
                    startActivityForResult(intent, 6);
                } catch (ActivityNotFoundException e) {
                    mUploadMessageArray = null;
                    FragmentManagerExtKt.showSimpleError(getSupportFragmentManager(), "Cannot open file chooser");

                    return false;
                }

                return true;
            }
        });

        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // The '?' is replaced with '/' and the URL is encoded before the extension lookup; if
            // encoding throws, the empty string is kept and the extension check sees an empty URL.
            String rawUrlForMimeType = "";
            try {
                rawUrlForMimeType = URLEncoder.encode(url.replace("?", "/"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Only files whose extension is doc, pdf, odt, jpg, png, csv or xls are downloaded;
            // any other download request from the page is ignored.
            if (shouldDownloadFile(rawUrlForMimeType)) {
                mCurrentDownloadUrl = url;
                mCurrentDownloadTreatedUrl = rawUrlForMimeType;
                mCurrentDownloadUserAgent = userAgent;
                mCurrentDownloadContentDisposition = contentDisposition;
                // The MIME type comes from the extension of the treated URL, not from the mimetype
                // the WebView reported.
                mCurrentDownloadMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mCurrentDownloadTreatedUrl));

                downloadFile();
            }
        });

        if (!interceptUrlIfNeeded(mUrlWithToken)) {
            mWebView.loadUrl(mUrlWithToken);
        }
    }

    /**
     * Used both for the first URL in onCreate and for every link the page navigates to, so mailto
     * and tel links and the login redirect are handled the same way in both cases.
     */
    protected boolean interceptUrlIfNeeded(String url) {
        // mailto and tel link should be opened outside the webview
        if (url.startsWith("mailto") || url.startsWith("tel")) {
            Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(callIntent);
            return true;
            // check if we are redirected to log in page and not connected : we log in and come back to former url.
        } else if (url.contains("login_site.php") && !ConnectionManager.isUserConnected(this)) {
            buildBackUrl(Uri.parse(url));
            Bundle bundle = new Bundle();
            bundle.putBoolean("LoginInTheMiddleOfTheApp", true);
            LoginDelegate.Companion.startLoginActivityForResult(this, 3, bundle, 0, null);
            return true;
        }

        return false;
    }

    private void downloadFile() {
        // First check whether WRITE_EXTERNAL_STORAGE permission is granted.
        // If user has accepted, downloadManager is used.
        if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Runs with the values the download listener stored; both the first attempt and the
            // retry after the permission grant reach this point.
            DownloadManager.Request request;
            request = new DownloadManager.Request(Uri.parse(mCurrentDownloadUrl));
            request.setMimeType(mCurrentDownloadMimeType);
            // The WebView's cookies and user agent are copied onto the request so the download
            // manager fetches the file with the same session as the page.
            String cookies = CookieManager.getInstance().getCookie(mCurrentDownloadUrl);
            request.addRequestHeader("cookie", cookies);
            request.addRequestHeader("User-Agent", mCurrentDownloadUserAgent);
            request.setDescription(getString(R.string.webview_download_description));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file name is guessed from the treated URL, the content disposition and the MIME
            // type, and the file is saved to the public Downloads folder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(mCurrentDownloadTreatedUrl, mCurrentDownloadContentDisposition, mCurrentDownloadMimeType));
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(request);
            logPdfDownloadIfNeeded();
        } else {
            // Request code 1 is the one onRequestPermissionsResult checks before retrying the
            // download.
            ActivityCompat.requestPermissions(WebViewActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    private void logPdfDownloadIfNeeded() {
        // Only PDF downloads are logged, and only for the news and activities origins; other
        // origins log nothing.
        if (TextUtils.equals(mCurrentDownloadMimeType, "application/pdf")) {
            if (TextUtils.equals(comingFrom(), COMING_FROM_NEWS)) {
                EventLogManager.INSTANCE.logNewsPdfDownloaded(mCurrentDownloadUrl);
            } else if (TextUtils.equals(comingFrom(), COMING_FROM_ACTIVITIES)) {
                EventLogManager.INSTANCE.logActivitiesPdfDownloaded(mCurrentDownloadUrl);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // A denied or cancelled request leaves grantResults empty or not granted, and the
            // download is then silently skipped.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If user accepts the permission, download can finally start
                downloadFile();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Takes the treated URL from the download listener; a null extension counts as not
     * downloadable.
     */
    private boolean shouldDownloadFile(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension != null && (extension.equals("doc") || extension.equals("pdf") || extension.equals("odt") || extension.equals("jpg") || extension.equals("png") || extension.equals("csv") || extension.equals("xls"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 3 is the login started by interceptUrlIfNeeded: success with a back URL
        // reopens it, while a failed login or an empty back URL closes the screen.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK && !TextUtils.isEmpty(mBackUrl)) {
                // login was ok, we add token and load the url
                if (isSameHost(mBackUrl)) {
                    addTokenToBackUrl();
                }
                mWebView.loadUrl(mBackUrl);
            } else {
                finish();
            }

        } else if (Build.VERSION.SDK_INT >= 21) {
            if (requestCode == 6) {
                if (null == mUploadMessageArray) {
                    return;
                }

                // parseResult turns the picker result into the Uri array the page expects, or null
                // when the user cancelled.
                mUploadMessageArray.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));

                mUploadMessageArray = null;
            }
        } else {
            if (requestCode == 2) {
                if (null == mUploadMessage) return;

                // A cancelled or empty result is passed on as null so the page still gets an
                // answer for its upload request.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else {
                FragmentManagerExtKt.showSimpleError(getSupportFragmentManager(), getString(R.string.image_upload_failed_error));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_navigation, menu);

        // Kept in fields because onPrepareOptionsMenu sets their visibility and relies on this
        // method having run first.
        mPreviousItem = menu.findItem(R.id.previous);
        mNextItem = menu.findItem(R.id.next);
        mShareItem = menu.findItem(R.id.share);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The intent flags decide visibility each time the menu is prepared; hidden items can
        // never be selected.
        mPreviousItem.setVisible(mNextAndPrevious);
        mNextItem.setVisible(mNextAndPrevious);
        mShareItem.setVisible(mShare);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.next:
                // Forward and back use the WebView history and do nothing at either end of it.
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
                return true;
            case R.id.previous:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
                return true;
            case R.id.share:
                // Only shares from the activities origin are logged; the raw URL is shared in
                // every case.
                if (TextUtils.equals(comingFrom(), COMING_FROM_ACTIVITIES)) {
                    EventLogManager.INSTANCE.logActivityShared(mRawUrl);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, mRawUrl);
                // create intent to view the url
                Intent viewMapIntent = new Intent(Intent.ACTION_VIEW);
                // Adding a view intent for the same URL lets the chooser offer opening it in a
                // browser as well as sending it as text.
                viewMapIntent.setData(Uri.parse(mRawUrl));
                // offer the view intent as an extra choice in the chooser
                Intent[] extraIntents = new Intent[]{viewMapIntent};
                Intent shareIntent = new Intent(Intent.ACTION_CHOOSER);
                shareIntent.putExtra(Intent.EXTRA_INTENT, sendIntent);
                shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.webview_share));
                startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private String comingFrom() {
        // Returns null when the extra is absent, which matches none of the origin tags, so nothing
        // is logged.
        return getIntent().getStringExtra("OpenWebiewWithComingFromIntent");
    }

    private void buildBackUrl(final Uri url) {
        StringBuilder builder = new StringBuilder();
        builder.append(url.getScheme());
        builder.append("://");
        builder.append(url.getAuthority());
        String base = builder.toString();
        String back_url = url.getQueryParameter(BACK_URL_PARAM);
        if (back_url != null) {
            builder.append(back_url);
        }
        String result = builder.toString();
        // If appending back_url changes the parsed authority, only the base scheme and authority
        // are kept, so the back URL stays on the login page's host.
        if (back_url != null && !TextUtils.equals(Uri.parse(result).getAuthority(), url.getAuthority())) {
            result = base;
        }
        mBackUrl = result;
    }

    private boolean isSameHost(String url) {
        if (url == null || mUrlWithToken == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only http and https URLs can match; other schemes, a null URL or no starting URL all
        // give false.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = uri.getHost();
        // Hosts are compared case-insensitively and ports are not compared.
        return host != null && host.equalsIgnoreCase(Uri.parse(mUrlWithToken).getHost());
    }

    private void addTokenToBackUrl() {
        // An existing "token=" has the current token inserted right after it, for example
        // "?token=" becomes "?token=T"; otherwise "token=T" is appended after "&", or after "?" when
        // the URL has no query yet.
        if (mBackUrl.contains("token=")) {
            mBackUrl = mBackUrl.replace("token=", "token=" + ConnectionManager.getToken(this));
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(mBackUrl);
            builder.append(mBackUrl.contains("?") ? "&token=" : "?token=");
            builder.append(ConnectionManager.getToken(this));
            mBackUrl = builder.toString();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and only closes the screen once there is nothing
        // left to go back to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The close icon leaves the screen at once, whatever the page history holds.
        finish();
        return false;
    }
}
