/*
 * Manages the endpoint screen: it shows the endpoint list and opens detail or search views for it.
 * In two-pane mode those views are fragments swapped into one detail container; otherwise each
 * opens as its own activity. Options-menu and navigation-drawer choices share one dispatcher,
 * which adds, saves or deletes endpoints, starts a search, steps the search WebView or leaves the
 * screen. mTwoPane is fixed in onCreate. The menu item fields stay null until onCreateOptionsMenu
 * runs, and endpointManager stays null until the list fragment hands it over. The list is saved on
 * back or Up only if it changed.
 */
package eu.brasario.newsreader.endpointmgr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import eu.brasario.newsreader.ItemDetailActivity;
import eu.brasario.newsreader.ItemListActivity;
import eu.brasario.newsreader.R;
import eu.brasario.newsreader.helpers.TwoPainModeHelper;

/**
 * An activity representing a list of endpoints. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of endpoints, which when touched,
 * lead to a {@link EndpointDetailActivity} representing
 * endpoint details. On tablets, the activity presents the list of endpoints and
 * endpoint details side-by-side using two vertical panes.
 * <p/>
 */
public class EndpointListActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, EndpointListFragment.Callbacks,
        EndpointSearchFragment.Callbacks {

    private final String TAG = ItemDetailActivity.class.getSimpleName();

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    /**
     * Set only in two-pane mode, so in single-pane mode refreshList does nothing.
     */
    private EndpointListFragment endpointListFragment;
    /**
     * Holds the detail fragment created most recently; save and delete act on it only while it is
     * visible.
     */
    private EndpointDetailFragment endpointDetailFragment;
    /**
     * Holds the search fragment created most recently in two-pane mode; the WebView back and
     * forward actions read their WebView from it.
     */
    private EndpointSearchFragment endpointSearchFragment;
    /**
     * EndpointListFragment supplies this in its onCreateView through setEntpointManager; until
     * then it is null and saveEndpointList skips the save.
     */
    private EndpointManager endpointManager;

    /**
     * These menu items are null until onCreateOptionsMenu runs, which is why every setter below
     * checks for null.
     */
    private MenuItem menuItemSave;
    private MenuItem menuItemDelete;
    private MenuItem menuBack;
    private MenuItem menuForward;

    private FloatingActionButton fab;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TwoPainModeHelper painModeHelper = new TwoPainModeHelper(this);
        if (painModeHelper.isTwoPane()) {
            setContentView(R.layout.activity_endpoint_twopane);
            mTwoPane = true;
            // The lookup has to follow setContentView, because the list fragment comes from the
            // two-pane layout inflated just above.
            endpointListFragment = (EndpointListFragment) getSupportFragmentManager().findFragmentById(R.id.endpoint_list);
            endpointListFragment.setActivateOnItemClick(true);
            // Passing -1 adds no item_id argument, so the detail pane starts without an existing
            // endpoint, just as the add menu action does.
            startDetailDialog(-1);
        } else {
            setContentView(R.layout.activity_endpoint_list);
        }
        setTitle(getResources().getString(R.string.manage_endpoints_list_label));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The layout may lack the search button; the error is then only logged, and search stays
        // reachable through the menu.
        fab = findViewById(R.id.fab_search);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startEndpointSearch();
                }
            });
        } else {
            Log.e(TAG, "fab == null - search fab will not work!");
        }
        DrawerLayout drawer = findViewById(R.id.endpoint_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the toolbar's drawer icon to the drawer; syncState makes the icon match
        // the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        } else {
            Log.e(TAG, "navigationView == null - navigation will not work!");
        }
    }

    /**
     * Callback method from {@link EndpointListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(int position) {
        // show the detail view for the selected item
        startDetailDialog(position);

        // hide WebView back and forward menu items when no WebView is active
        if (menuBack != null) menuBack.setVisible(false);
        // The detail view replaces any search page, so the WebView back and forward items no
        // longer apply.
        if (menuForward != null) menuForward.setVisible(false);
    }

    public void startEndpointSearch() {
        showSearchInfoDialog();
    }

    private void showSearchInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.endpoint_search_dlg_title));
        builder.setMessage(getResources().getString(R.string.endpoint_search_dlg_txt));
        builder.setPositiveButton(getResources().getString(R.string.endpoint_search_dlg_google),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Search always starts at this fixed URL, which is passed on under the
                        // start_url key.
                        showSearchPage("http://www.google.com");
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showSearchPage(String startUrl) {

        // Two-pane mode replaces whatever is in the detail container, detail or search, with a new
        // search fragment; single-pane mode starts EndpointSearchActivity with the same key as an
        // extra.
        if (mTwoPane) {
            Bundle arguments = new Bundle();
            arguments.putString("start_url", startUrl);
            endpointSearchFragment = new EndpointSearchFragment();
            endpointSearchFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.endpoint_detail_container, endpointSearchFragment)
                    .commit();
        } else {
            Intent detailIntent = new Intent(this, EndpointSearchActivity.class);
            detailIntent.putExtra("start_url", startUrl);
            startActivity(detailIntent);
        }
    }

    /**
     * Example: position 3 puts item_id=3 into the fragment arguments or intent extras, while any
     * negative position leaves the key out. In two-pane mode the replace drops a search fragment
     * from the container, but endpointSearchFragment still refers to it.
     */
    private void startDetailDialog(int position) {

        if (mTwoPane) {
            Bundle arguments = new Bundle();
            if (position >= 0) {
                arguments.putInt("item_id", position);
            }
            endpointDetailFragment = new EndpointDetailFragment();
            endpointDetailFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.endpoint_detail_container, endpointDetailFragment)
                    .commit();
        } else {
            Intent detailIntent = new Intent(this, EndpointDetailActivity.class);
            if (position >= 0) {
                detailIntent.putExtra("item_id", position);
            }
            startActivity(detailIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.endpoint_activity_actions, menu);
        menuItemSave = menu.findItem(R.id.menu_save_endpoint);
        // Save and delete start hidden and appear only through enableMenuItemSave and
        // enableMenuItemDelete; back and forward stay as the menu defines them until onPageLoaded
        // or onItemSelected changes them.
        menuItemSave.setVisible(false);
        menuItemDelete = menu.findItem(R.id.menu_delete_endpoint);
        menuItemDelete.setVisible(false);
        menuBack = menu.findItem(R.id.menu_back);
        menuForward = menu.findItem(R.id.menu_forward);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The drawer and the options menu share onMenuSelected, so the same item id acts the same
        // from both.
        return onMenuSelected(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuSelected(item);
    }

    private boolean onMenuSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.menu_add_endpoint:
                startDetailDialog(-1);
                break;
            case R.id.menu_save_endpoint:
                addOrUpdateItem();
                break;
            case R.id.menu_delete_endpoint:
                deleteItem();
                break;
            case R.id.menu_search_endpoint:
                startEndpointSearch();
                break;
            case R.id.menu_back:
                goBackOnWebView();
                break;
            case R.id.menu_forward:
                goForwardOnWebView();
                break;
            case android.R.id.home:
                // The list is saved before navigating up to ItemListActivity, so changes are kept
                // when this screen closes.
                saveEndpointList();
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                Intent parentIntent = new Intent(this, ItemListActivity.class);
                NavUtils.navigateUpTo(this, parentIntent);
                break;
            default:
                break;
        }
        // It returns true even for ids that match no case, so every item counts as handled.
        return true;
    }

    /**
     * called when back button is pressed
     */
    @Override
    public void onBackPressed() {
        // The save must run before super.onBackPressed, which finishes the activity.
        saveEndpointList();
        super.onBackPressed();
    }

    public boolean isTwoPane() {
        return mTwoPane;
    }

    public void setEntpointManager(EndpointManager endpointManager) {
        this.endpointManager = endpointManager;
    }

    /**
     * EndpointManager itself decides whether anything changed and needs writing.
     */
    private void saveEndpointList() {
        if (endpointManager != null) {
            endpointManager.saveEndpointListIfChanged();
        }
    }

    public void enableMenuItemSave(boolean enable) {
        if (menuItemSave != null) {
            menuItemSave.setVisible(enable);
        }
    }

    public void enableMenuItemDelete(boolean enable) {
        if (menuItemDelete != null) {
            menuItemDelete.setVisible(enable);
        }
    }

    private void addOrUpdateItem() {
        // Only a visible detail fragment is asked. If a search page has replaced it, saving does
        // nothing, and the list refreshes only when addOrUpdateEndpoint reports success.
        if (endpointDetailFragment != null && endpointDetailFragment.isVisible()) {
            if (endpointDetailFragment.addOrUpdateEndpoint()) {
                refreshList();
            }
        }
    }

    /**
     * Reloads the adapter's data through updateEndpointList. Only the two-pane layout holds a list
     * fragment reference here.
     */
    void refreshList() {
        if (endpointListFragment != null) {
            endpointListFragment.getListAdapter().updateEndpointList();
        }
    }

    private void deleteItem() {
        if (endpointDetailFragment != null && endpointDetailFragment.isVisible()) {
            // As with saving, the list refreshes only when deleteEndpoint returns true.
            if (endpointDetailFragment.deleteEndpoint()) {
                refreshList();
            }
        }
    }

    @Override
    public void onPageLoaded(boolean canGoBack, boolean canGoForward) {

        // In two-pane mode both items follow the loaded page's history. Outside it, the back item
        // is hidden whatever the page reports.
        if (menuBack != null && mTwoPane) {
            menuBack.setVisible(canGoBack);
            menuForward.setVisible(canGoForward);
        } else if (menuBack != null) {
            menuBack.setVisible(false);
        }
    }

    private void goBackOnWebView() {
        // Does nothing outside two-pane mode or before any search fragment exists; canGoBack keeps
        // goBack from being called with no history.
        if (mTwoPane) {
            WebView webView = null;
            if (endpointSearchFragment != null) {
                webView = endpointSearchFragment.getWebView();
            }
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            }
        }
    }

    private void goForwardOnWebView() {
        // Mirrors goBackOnWebView for the forward direction, guarded by canGoForward.
        if (mTwoPane) {
            WebView webView = null;
            if (endpointSearchFragment != null) {
                webView = endpointSearchFragment.getWebView();
            }
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
            }
        }
    }
}
