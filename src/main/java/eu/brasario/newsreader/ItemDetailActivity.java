/*
 * Shows one news item full-screen by hosting an ItemDetailFragment, whose WebView loads the item's
 * page. onCreate builds the toolbar and share button and adds the fragment only on first creation,
 * passing along the item index from the launching intent. The activity then reaches into the
 * fragment's WebView: back presses walk its history, and both the share button and the share menu
 * entry send its title and URL through a system chooser. The remaining lifecycle overrides only
 * log whether the fragment is visible before delegating to the superclass.
 */
package eu.brasario.newsreader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import eu.brasario.newsreader.common.Helpers;
import eu.brasario.newsreader.endpointmgr.EndpointListActivity;
import eu.brasario.newsreader.preferencies.PrefsActivity;

/**
 * An activity representing a single Item detail screen.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link ItemDetailFragment}.
 */
public class ItemDetailActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ItemDetailFragment.Callbacks {

    /**
     * Tag for every log line, built from the class name.
     */
    private final String LOG_TAG = ItemDetailActivity.class.getSimpleName();
    /**
     * Set by launchWebViewFragment, or on recreation to the fragment the fragment manager restored;
     * null until then, so every use checks for null before touching it or its WebView.
     */
    private ItemDetailFragment fragment;
    /**
     * Holds the item index under ItemDetailFragment.ARG_ITEM_ID; it is filled when the fragment is
     * created or when state is restored, and onSaveInstanceState copies the index back out of it.
     */
    private Bundle bundle;
    /**
     * Anchor view for snackbar messages raised by shareSite.
     */
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate() called: fragment: " + ((fragment!=null) ? fragment.isVisible() : "null"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // Shows the up arrow; pressing it reaches onOptionsItemSelected as android.R.id.home,
        // which closes this activity.
        ab.setDisplayHomeAsUpEnabled(true);
        final FloatingActionButton fab = findViewById(R.id.fab_share);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareSite();
            }
        });
        // On recreation the fragment manager restores the fragment it already holds, so adding
        // another here would stack a second detail fragment in the container.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            launchWebViewFragment();
        } else {
            fragment = (ItemDetailFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
        }
    }

    /**
     * Copies the list index from the intent extra into a new argument bundle, falling back to 0,
     * so a launch with no extra opens the first headline. The same bundle is kept in a field so
     * the index can be saved with the instance state later.
     */
    private void launchWebViewFragment() {
        bundle = new Bundle();
        bundle.putInt(ItemDetailFragment.ARG_ITEM_ID, getIntent().getIntExtra(ItemDetailFragment.ARG_ITEM_ID, 0));
        fragment = new ItemDetailFragment();
        fragment.setArguments(bundle);
        // Adds rather than replaces, relying on the caller to run this only when the container is
        // still empty.
        getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, fragment).commit();
    }

    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "onStart() called: fragment: " + ((fragment!=null) ? fragment.isVisible() : "null"));
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume() called: fragment: " + ((fragment!=null) ? fragment.isVisible() : "null"));
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy() called: fragment: " + ((fragment!=null) ? fragment.isVisible() : "null"));
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause() called: fragment: " + ((fragment!=null) ? fragment.isVisible() : "null"));
        super.onPause();
    }

    @Override
    protected void onResumeFragments() {
        Log.d(LOG_TAG, "onResumeFragments() called: fragment: " + ((fragment!=null) ? fragment.isVisible() : "null"));
        super.onResumeFragments();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        Log.d(LOG_TAG, "onCreateView() called: fragment: " + ((fragment!=null) ? fragment.isVisible() : "null"));
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onRestart() {
        Log.d(LOG_TAG, "onRestart() called: fragment: " + ((fragment!=null) ? fragment.isVisible() : "null"));
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onRestoreInstanceState() called: fragment: " + ((fragment!=null) ? fragment.isVisible() : "null"));
        super.onRestoreInstanceState(savedInstanceState);
        // Keeps the restored state so a later onSaveInstanceState can write the item index out
        // again.
        bundle = savedInstanceState;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "onSaveInstanceState() called: fragment: " + ((fragment!=null) ? fragment.isVisible() : "null"));
        super.onSaveInstanceState(outState);
        // bundle stays null if neither launchWebViewFragment nor onRestoreInstanceState has run,
        // and then no index is saved.
        if (bundle != null) {
            outState.putInt(ItemDetailFragment.ARG_ITEM_ID, bundle.getInt(ItemDetailFragment.ARG_ITEM_ID));
        }
    }

    /**
     * The back key first walks the WebView's history and is consumed while there is a page to go
     * back to. Back once the history is empty reaches finish(); every key is then handed to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebView webView = fragment != null ? fragment.getWebView() : null;
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the main activity's action menu, hiding sync and showing settings and share for
        // this screen.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        menu.findItem(R.id.menu_sync).setVisible(false);
        menu.findItem(R.id.menu_settings).setVisible(true);
        menu.findItem(R.id.menu_share).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch breaks and then falls through to the superclass, so the method returns
        // whatever the superclass returns even for handled items.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_settings:
                Intent newIntent = new Intent();
                newIntent.setClass(this, PrefsActivity.class);
                // Settings and endpoint screens are both started with request code 0; this class
                // does not override onActivityResult.
                startActivityForResult(newIntent, 0);
                break;
            case R.id.menu_share:
                shareSite();
                break;
            case R.id.menu_endpoints:
                Intent endIntent = new Intent();
                endIntent.setClass(this, EndpointListActivity.class);
                startActivityForResult(endIntent, 0);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts only while the fragment is visible and has a WebView, so a share tap before the page
     * view exists does nothing. The page title goes out as the subject and the current URL as the
     * text, both read at tap time, so after in-page navigation the shared link is the page being
     * shown.
     */
    private void shareSite() {
        if (fragment != null && fragment.isVisible()) {
            WebView webView = fragment != null ? fragment.getWebView() : null;
            if (webView != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                try {
                    startActivity(Intent.createChooser(sendIntent, this.getResources().getString(R.string.menu_share)));
                } catch (ActivityNotFoundException ex) {
                    Helpers.showSnackMessage(coordinatorLayout, "There are no email clients installed.");
                }
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The returned id is not used, so every drawer entry behaves the same: the drawer closes
        // and the selection is reported as handled.
        menuItem.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Called by the fragment after every finished or failed page load with the WebView's back and
     * forward state; this activity takes no action on it.
     */
    @Override
    public void onPageLoaded(boolean canGoBack, boolean canGoForward) {

    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "onStop() called: fragment: " + ((fragment!=null) ? fragment.isVisible() : "null"));
        super.onStop();
    }
}
