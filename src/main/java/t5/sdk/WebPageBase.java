/*
 * Base for SDK pages shown in a WebView, either inside an activity layout or wrapped in an alert
 * dialog. show first applies common WebView settings, then runs the subclass's initialize, builds
 * the dialog in dialogue mode, and finally loads the stored URL. Load progress goes to a spinner
 * dialog in dialogue mode, or otherwise to the hosting activity's title and progress bar.
 * HTMLFetcher is an alternative path: it downloads the page on a background thread and feeds the
 * text into the WebView, falling back to a plain URL load.
 */
package t5.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

abstract class WebPageBase implements IHtmlUI {
    private static final String logTag = "WebPageBase";
    /**
     * Fixed at construction; decides both the dialog wrapping in show and where progress is
     * reported.
     */
    private final boolean dialogueMode;
    private final Context context;

    protected WebView mWebView;
    protected String mLoadUrl;

    /**
     * Created for both modes but shown and dismissed only in dialogue mode.
     */
    protected final ProgressDialog mLoadingDialogue;
    protected static final String JAVA_SCRIPT_INTERFACE_IDENTIFIER = "nativeInterface";

    /**
     * The URL is loaded last, so subclass setup and the loading spinner are in place before any
     * progress callback arrives.
     */
    WebPageBase show(boolean show_icon) {
        configureWebView();
        initialize();

        if (dialogueMode) {
            showInDialogue();
        }

        mWebView.loadUrl(mLoadUrl);

        return this;
    }

    @SuppressWarnings("deprecation")
    protected void showInDialogue() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(mWebView);
        builder.setNeutralButton(UIText.closeText(), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                new DialogAcceptPurchase(context).show();
            }
        });

        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setIcon(IconManager.getIcon());
        dialog.setTitle(StringHelper.getApplicationName());

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Both the down and up events of back are consumed, but history moves only on
                // ACTION_UP, so one press goes back one page.
                if (keyCode != KeyEvent.KEYCODE_BACK)
                    return false;
                if (event.getAction() == KeyEvent.ACTION_UP)
                    goBackIfPossible();

                return true;
            }
        });

        dialog.show();

        // The check also guards direct calls from subclasses, so the spinner is only shown in
        // dialogue mode.
        if (dialogueMode) {
            mLoadingDialogue.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mLoadingDialogue.setMessage(UIText.loadingText());
            mLoadingDialogue.show();
        }
    }

    /**
     * Fetches the page on a worker thread in doInBackground; onPostExecute then runs on the UI
     * thread, where the WebView may be touched.
     */
    private class HTMLFetcher extends AsyncTask<Void, Void, Boolean> {

        private StringBuilder content;

        @Override
        protected void onPostExecute(Boolean ok) {
            // On success the downloaded text is loaded with the app's files directory as base; on
            // failure the WebView loads the URL itself.
            if (ok)
                mWebView.loadDataWithBaseURL(context.getFilesDir().getPath(),
                        content.toString(), Result.decodeString(""), T5Buyer.decodeString(""), null);
            else
                mWebView.loadUrl(mLoadUrl);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(mLoadUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod(Result.decodeString(""));

                urlConnection.connect();
                in = urlConnection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                // available() serves only as the starting capacity; the builder grows as lines are
                // appended.
                content = new StringBuilder(in.available());
                String line;

                // readLine drops line terminators, so lines are joined with nothing between them:
                // "a\nb" becomes "ab".
                while ((line = reader.readLine()) != null)
                    content.append(line);

                // The finally block still closes the stream and connection after this return; any
                // exception is logged and yields false.
                return true;
            } catch (Exception ex) {
                LogHelper.logError(logTag, T5Buyer.decodeString(""), ex);
            } finally {
                try {
                    if (in != null)
                        in.close();
                    if (urlConnection != null)
                        urlConnection.disconnect();
                } catch (Exception ex1) {
                }
            }

            return false;
        }
    }

    private void configureWebView() {
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Enable JS
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Enable Form saving; passwords are not saved
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(true);

        // Enable DOM Storage
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.requestFocus(View.FOCUS_DOWN);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);

                // In dialogue mode, progress drives the spinner dialog. Otherwise the context is
                // cast to Activity, whose progress bar runs 0 to 10000, so WebChromeClient's 0 to
                // 100 is scaled by 100: progress 50 gives 5000.
                if (dialogueMode) {
                    mLoadingDialogue.setProgress(progress * 100);

                    // At 100 the spinner opened by showInDialogue is dismissed.
                    if (progress == 100) {
                        mLoadingDialogue.dismiss();
                    } else {
                        mLoadingDialogue.setProgress(progress);
                    }
                } else {
                    ((Activity) getContext()).setTitle(UIText.loadingText());
                    ((Activity) getContext()).setProgress(progress * 100);

                    // When loading completes, the title set to the loading text is replaced by the
                    // application name.
                    if (progress == 100) {
                        ((Activity) getContext()).setTitle(StringHelper.getApplicationName());
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Gives the WebView focus on press and release, and returns false so the WebView still
        // handles the touch itself.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus())
                        v.requestFocus();

                    break;
                }

                return false;
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Download URLs that do not start with a decoded prefix are handed to another
                // activity through an intent with a decoded action; URLs with that prefix are
                // ignored.
                if (!url.startsWith(JavaScriptInterface.xorString(""))) {
                    Intent intent = new Intent(T5Buyer.decodeString(""));
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                }
            }
        });
    }

    protected WebPageBase(Context c, WebView webView, String address, boolean dialogue)  {
        context = c;
        dialogueMode = dialogue;
        mWebView = webView;
        mLoadUrl = address;
        mLoadingDialogue = new ProgressDialog(context);
    }

    /**
     * Defaults to embedded, non-dialog mode.
     */
    protected WebPageBase(Context c, WebView webView, String address) {
        this(c, webView, address, false);
    }

    abstract protected void initialize();
    abstract String getPageIdentifier();

    /**
     * Returns false when there is no history (or no WebView), which callers take as the signal to
     * close the page.
     */
    boolean goBackIfPossible() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return false;
    }

    protected boolean isInDialogue() {
        return dialogueMode;
    }

    protected Context getContext() {
        return context;
    }
}
