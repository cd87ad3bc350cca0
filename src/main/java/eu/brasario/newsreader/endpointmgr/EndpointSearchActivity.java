package eu.brasario.newsreader.endpointmgr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import eu.brasario.newsreader.R;

/**
 * Hosts EndpointSearchFragment and passes the caller's "start_url" extra on to it.
 */
public class EndpointSearchActivity extends AppCompatActivity implements EndpointSearchFragment.Callbacks {

    private EndpointSearchFragment fragment;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_endpoint_search);
	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The fragment is created only on first launch. After recreation the field takes the one
		// the fragment manager restored.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
            arguments.putString("start_url", getIntent().getStringExtra("start_url"));
            fragment = new EndpointSearchFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.endpoint_search_container, fragment).commit();
		} else {
			fragment = (EndpointSearchFragment) getSupportFragmentManager().findFragmentById(R.id.endpoint_search_container);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        WebView webView = null;
		if(fragment != null){
			webView = fragment.getWebView();
		}
		// Back first walks the web view history. Back with no history left finishes the
		// activity.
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
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			return navigateBackToListView();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private boolean navigateBackToListView() {
		NavUtils.navigateUpTo(this, new Intent(this,EndpointListActivity.class));
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Returns true with no items added, so the options menu stays empty.
		 return true; 
	}

    @Override
    public void onPageLoaded(boolean canGoBack, boolean canGoForward) {}
}
