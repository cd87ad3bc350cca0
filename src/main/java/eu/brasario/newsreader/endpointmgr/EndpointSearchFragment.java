/*
 * Shows a web page in a WebView, starting from the URL given in the fragment arguments or a
 * default, and checks each page the WebView starts loading for a news feed. Every page start
 * launches an HttpProvider task on that URL with this fragment as its callback. When the result
 * carries a feed title, description and link, a dialog offers to save the URL as a new endpoint.
 * The host activity must implement Callbacks: onAttach enforces this, and onDetach swaps in a
 * no-op so later page-load reports go nowhere. onCreate reads the preferences and start URL that
 * onCreateView then uses.
 */
package eu.brasario.newsreader.endpointmgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eu.brasario.newsreader.R;
import eu.brasario.newsreader.data.Endpoint;
import eu.brasario.newsreader.data.HttpProvider;
import eu.brasario.newsreader.data.Item;
import eu.brasario.newsreader.data.NewsProvider;
import eu.brasario.newsreader.helpers.NetworkHelpers;

public class EndpointSearchFragment extends Fragment implements HttpProvider.Callbacks{

    private final String LOG_TAG = EndpointSearchFragment.class.getSimpleName();
    private SharedPreferences sharedPrefs;

    /**
     * Holds the task started for the most recent page start; each new page start replaces the
     * reference.
     */
    protected AsyncTask<String,Void,Boolean> httpGetter;
    private WebView webView;
    private Item item;

    public static final String ARG_START_URL = "start_url";
    /**
     * Starts as the no-op implementation, so WebView events that arrive before attach call
     * nothing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Used as-is when the arguments carry no ARG_START_URL entry.
     */
    private String startUrl = "http://google.com";
    private boolean networkAvailable;


    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of page
     * loads.
     */
    public interface Callbacks {
        /**
         * Callback for when a page has been loaded or failed to load.
         */
        public void onPageLoaded(boolean hasBack, boolean hasForward);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onPageLoaded(boolean hasBack, boolean hasForward) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EndpointSearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity context = getActivity();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        networkAvailable = NetworkHelpers. isNetworkAvailable(context, false);

        // A supplied start URL replaces the default; otherwise the default field value stays.
        if (getArguments().containsKey(ARG_START_URL)) {
            startUrl = getArguments().getString(ARG_START_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_detail, container, false);

        NewsProvider providerInstance = NewsProvider.getNewsProviderInstance(getActivity());
        providerInstance.getHeadLines();

        webView = rootView.findViewById(R.id.webPage);
        WebSettings webSettings = webView.getSettings();
        // setTextZoom exists from API 14 on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if(sharedPrefs!=null){
                // The zoom is a percentage read from preferences, 100 when unset; a stored 150
                // draws text one and a half times its normal size.
                webSettings.setTextZoom(sharedPrefs.getInt("webview_default_zoomfactor", 100));
            }
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(
                new WebViewClient() {
                    private boolean errorReceived = false;

                    @Override
                    public void onLoadResource(WebView view, String url) {
                        Log.d(LOG_TAG, "onLoadResource - url="+url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        Log.d(LOG_TAG, "onPageStarted - url="+url);
                        super.onPageStarted(view, url, favicon);
                        // The WebView can report a page start after the fragment has left its
                        // activity or while the activity is finishing; no HTTP task is started
                        // then.
                        final FragmentActivity activity = getActivity();
                        if (null==activity||activity.isFinishing()) {
                            return;
                        }
                        // Redirects and followed links each start a page, so each URL the browser
                        // visits gets its own check; the result comes back through
                        // onHttpGetResult.
                        httpGetter = new HttpProvider(activity, null, EndpointSearchFragment.this, true).execute(url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.d(LOG_TAG, "onPageFinished - url="+url);

                        // Tells the host whether the WebView history allows stepping back or
                        // forward from the page now shown.
                        mCallbacks.onPageLoaded(webView.canGoBack(), webView.canGoForward());
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Log.i(LOG_TAG, "onReceivedError - url: "+failingUrl+" code="+errorCode+" - "+description);
                        errorReceived =true;
                        // A failed load reports the same way as a finished one, so the host still
                        // gets current history flags.
                        mCallbacks.onPageLoaded(webView.canGoBack(), webView.canGoForward());
                    }
                });
        Log.d(LOG_TAG, "onCreate - webview - url="+startUrl);
        // Loading the start URL triggers onPageStarted, which starts the first feed check.
        webView.loadUrl(startUrl);


        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Failing here at attach time stops a host without the interface from getting further.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * Only the three-argument result below acts on the check; this variant does nothing.
     */
    @Override
    public void onHttpGetResult(boolean success, String link2check) {
    }

    @Override
    public void onHttpGetResult(final Boolean success, final String link2check, final NewsProvider newsProvider) {

        // The dialog shows all three fields, so it is offered only when the feed supplies every
        // one of them, and only while this fragment is still on screen.
        if(!isAdded() || null==newsProvider || newsProvider.getFeedLink()==null || newsProvider.getFeedTitle()==null || newsProvider.getFeedDescription()==null){
            return;
        }
        // create a choose dialog

        final EndpointListActivity endpointListActivity;
        // The list is refreshed after saving only when the host is an EndpointListActivity; in any
        // other host the endpoint is saved without a refresh.
        Activity activity = getActivity();
        if(activity instanceof EndpointListActivity){
            endpointListActivity = (EndpointListActivity)activity;
        }else{
            endpointListActivity=null;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.endpoint_detected_dlg_title));
        // The message lists title, description and link in that order, separated by blank lines,
        // followed by the bottom text from resources.
        String message = newsProvider.getFeedTitle()+"\n\n"+
                newsProvider.getFeedDescription()+"\n\n"+
                newsProvider.getFeedLink()+"\n\n"+
                getResources().getString(R.string.endpoint_detected_dlg_txt_bottom);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The activity is fetched again when the button is pressed, because the dialog
                // outlives this method.
                EndpointManager endpointManager = new EndpointManager(getActivity());
                // Saves the URL that was checked, not the feed link shown in the dialog, with the
                // feed title as the name and -1 as the id.
                endpointManager.addEndpoint(new Endpoint(-1, newsProvider.getFeedTitle(), link2check,true));
                if(null!=endpointListActivity){
                    endpointListActivity.refreshList();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Returns null until onCreateView has run.
     */
    public WebView getWebView() {
        return webView;
    }
}
