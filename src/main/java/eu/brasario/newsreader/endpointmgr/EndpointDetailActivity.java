/*
 * Hosts the endpoint detail fragment on its own screen and gives it the menu it can change. On
 * first creation the item id from the launching intent goes into the fragment's arguments; on
 * re-creation the restored fragment is looked up instead. The fragment calls enableMenuItemSave
 * and enableMenuItemDelete to show or hide the save and delete items. Save and delete pass the
 * work to the fragment and then close the screen. The up button and the back key both go through
 * the same check, which asks whether to save only while the save item is enabled.
 */
package eu.brasario.newsreader.endpointmgr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import eu.brasario.newsreader.R;

public class EndpointDetailActivity extends AppCompatActivity {

    private EndpointDetailFragment fragment;

    /**
     * The fragment can set these flags before the menu exists, so they are kept here and applied
     * when onCreateOptionsMenu builds the menu.
     */
    private boolean menuItemDeleteEnabled = false;
    private boolean menuItemSaveEnabled = false;

    /**
     * These stay null until onCreateOptionsMenu runs, which is why every setter checks for null
     * before touching them.
     */
    private MenuItem menuItemAdd;
    private MenuItem menuItemSearch;
    private MenuItem menuItemSave;
    private MenuItem menuItemDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_endpoint_detail);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // On re-creation the fragment manager restores the fragment itself, and the field takes it
        // from there.
        if (savedInstanceState == null) {
            // This is -1 when the intent carries no id, and the fragment treats any id below zero
            // as a new endpoint.
            int item_id = getIntent().getIntExtra(EndpointDetailFragment.ARG_ITEM_ID, -1);
            Bundle arguments = new Bundle();
            arguments.putInt(EndpointDetailFragment.ARG_ITEM_ID, item_id);
            fragment = new EndpointDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        } else {
            // The cast relies on the container holding the same EndpointDetailFragment type that
            // the first-creation branch added.
            fragment = (EndpointDetailFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.endpoint_activity_actions, menu);

        // Add and search come from the shared menu resource but have no use on this screen, so
        // they are hidden; each lookup is null-checked in case the resource lacks the item.
        menuItemAdd = menu.findItem(R.id.menu_add_endpoint);
        if (menuItemAdd != null) {
            menuItemAdd.setVisible(false);
        }
        menuItemSearch = menu.findItem(R.id.menu_search_endpoint);
        if (menuItemSearch != null) {
            menuItemSearch.setVisible(false);
        }
        menuItemSave = menu.findItem(R.id.menu_save_endpoint);
        if (menuItemSave != null) {
            menuItemSave.setVisible(menuItemSaveEnabled);
        }
        menuItemDelete = menu.findItem(R.id.menu_delete_endpoint);
        if (menuItemDelete != null) {
            menuItemDelete.setVisible(menuItemDeleteEnabled);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up is routed through the same save prompt as the back key, so neither one can
                // skip it.
                askIfSouldSaveAndFinish();
                return true;
            case R.id.menu_save_endpoint:
                addOrUpdateItem();
                // The activity closes right after delegating; addOrUpdateItem returns nothing, so
                // the fragment's outcome is not checked here.
                finish();
                return true;
            case R.id.menu_delete_endpoint:
                deleteItem();
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * To handle back key pressed programmatically
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            askIfSouldSaveAndFinish();
            return true; // This is important, otherwise Activity's onBackPressed() will also be called
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With save disabled nothing is pending, so the screen closes at once without a dialog.
     */
    private void askIfSouldSaveAndFinish(){
        if (menuItemSaveEnabled){
            askIfShouldSave();
        } else {
            finish();
        }
    }
    private void askIfShouldSave() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.endpoint_detail_dlg_ask_if_save_title));
        builder.setMessage(getResources().getString(R.string.endpoint_detail_dlg_ask_if_save_message));

        builder.setPositiveButton(getResources().getString(R.string.endpoint_detail_dlg_save_btn_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                addOrUpdateItem();
                dialog.cancel();
                finish();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.endpoint_detail_dlg_ask_if_save_continue), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        AlertDialog alert = builder.create();
        // Because the dialog cannot be cancelled, back and outside touches do nothing and the user
        // must press one of the two buttons, and both of them finish the activity.
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * The flag is stored for a menu built later; once the menu exists the visibility is also set
     * directly.
     */
    public void enableMenuItemSave(boolean enable) {
        menuItemSaveEnabled = enable;
        if (menuItemSave != null) {
            menuItemSave.setVisible(menuItemSaveEnabled);
        }
    }

    /**
     * The flag is stored for a menu built later; once the menu exists the visibility is also set
     * directly.
     */
    public void enableMenuItemDelete(boolean enable) {
        menuItemDeleteEnabled = enable;
        if (menuItemDelete != null) {
            menuItemDelete.setVisible(enable);
        }
    }

    private void addOrUpdateItem() {
        // Actions are dropped when the fragment is missing or not visible, so the activity may
        // still finish without anything being saved.
        if (fragment != null && fragment.isVisible()) {
            fragment.addOrUpdateEndpoint();
        }
    }

    private void deleteItem() {
        if (fragment != null && fragment.isVisible()) {
            fragment.deleteEndpoint();
        }
    }
}
