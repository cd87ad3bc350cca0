/*
 * Edits one endpoint taken from the EndpointManager list, or builds a new one, and can be hosted
 * either by EndpointDetailActivity or by EndpointListActivity. onCreate sets exactly one of item
 * and newEndpoint from the position argument. Entering a URL and loading it runs HttpProvider in
 * the background, and onHttpGetResult marks the endpoint as tested, fills in the name and shows
 * the channel info. Save and delete visibility are pushed to whichever activity hosts the
 * fragment. addOrUpdateEndpoint and deleteEndpoint persist through EndpointManager, and in the
 * list host, closing the view with save enabled first asks whether to save.
 */
package eu.brasario.newsreader.endpointmgr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import eu.brasario.newsreader.R;
import eu.brasario.newsreader.data.Endpoint;
import eu.brasario.newsreader.data.HttpProvider;
import eu.brasario.newsreader.data.Item;
import eu.brasario.newsreader.data.NewsProvider;
import eu.brasario.newsreader.helpers.NetworkHelpers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EndpointDetailFragment extends Fragment implements HttpProvider.Callbacks {
    private final String LOG_TAG = EndpointDetailFragment.class.getSimpleName();

    /**
     * The value is used as a position in EndpointManager's endpoint list, not as an endpoint's own
     * id, and any negative value means a new endpoint.
     */
    public static final String ARG_ITEM_ID = "item_id";
    private EndpointManager epManager;

    /**
     * The endpoint this fragment is presenting.
     */
    private Endpoint item;

    /**
     * Non-null only while a new endpoint is being created; a successful load replaces it with one
     * built from the feed.
     */
    private Endpoint newEndpoint;

    private boolean networkAvailable;
    private ProgressDialog progressDialog;

    private EditText urlEditText;
    private EditText nameEditText;
    private TextView outputTextView;

    private SharedPreferences sharedPrefs;

    /**
     * Both hold the values loaded from an existing endpoint so edits can be detected, and both
     * stay null for a new endpoint.
     */
    protected String storedUrl = null;
    protected String storedTitle = null;
    /**
     * Kept so that onDestroyView can cancel a load that is still running.
     */
    protected AsyncTask<String, Void, Boolean> httpGetter;
    private String feedTitle;
    private List<Item> feedItems;

    /**
     * The value last sent to the host, after the predefined-endpoint override, which onDestroyView
     * reads to decide whether to prompt.
     */
    private boolean isMenuItemSaveEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        networkAvailable = NetworkHelpers.isNetworkAvailable(activity, false);

        epManager = new EndpointManager(getActivity());

        ArrayList<Endpoint> endpointList = epManager.getEndpointList();

        if (endpointList != null && endpointList.size() > 0) {
            // An id below zero means a new endpoint.
            if (getArguments().containsKey(ARG_ITEM_ID) && getArguments().getInt(ARG_ITEM_ID) >= 0) {
                // The argument must be a valid index into the list, because get throws for
                // anything past its end.
                item = endpointList.get(getArguments().getInt(ARG_ITEM_ID));
                storedUrl = item.getUrl();

                // Delete is offered for removable endpoints and for any endpoint the user added;
                // it is hidden only for a predefined one that is not removable.
                if (item.isRemoveable() || !item.isPredefined()) {
                    enableMenuItemDelete(true);
                }
                else {
                    enableMenuItemDelete(false);
                }
            } else {
                // The id is missing or negative, so a new endpoint is started and there is nothing
                // to delete.
                enableMenuItemDelete(false);
                newEndpoint = new Endpoint();
            }
        } else {
            // With no stored endpoint there is nothing to edit, only a new one to add.
            newEndpoint = new Endpoint();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_endpoint_detail, container, false);

        urlEditText = rootView.findViewById(R.id.endpoint_detail_dlg_url);
        nameEditText = rootView.findViewById(R.id.endpoint_detail_dlg_name);
        outputTextView = rootView.findViewById(R.id.endpoint_detail_dlg_output);

        // The dialog is cancelable, so the user can dismiss it while a load runs; loadFeed sets
        // its message to the URL.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(true);
        progressDialog.setTitle(R.string.progress_endpoint_loading_url);

        if (item != null) {
            urlEditText.setText(item.getUrl());
            storedUrl = item.getUrl();
            nameEditText.setText(item.getName());
            storedTitle = item.getName();
        }

        urlEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Save is turned off before loading, and only a successful result turns it
                    // back on.
                    enableMenuItemSave(false);
                    loadFeed();
                    handled = true;
                }
                return handled;
            }
        });

        urlEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The keyboard request is posted so it runs after the long-click is handled, and
                // returning false lets the default long-click behaviour go ahead.
                urlEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.showSoftInput(urlEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

                return false;
            }
        });

        urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A test counts only for the URL it loaded.
                Endpoint tested = (newEndpoint != null) ? newEndpoint : item;
                if (tested != null) {
                    tested.setSuccessfullyTested(false);
                }
                if (storedUrl != null) {
                    if (getEndpointUrl().equals(storedUrl)) {
                        enableMenuItemSave(true);

                    } else {
                        enableMenuItemSave(false);
                    }
                } else {
                    enableMenuItemSave(false);
                }
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For a new endpoint storedTitle is null, so name edits leave save untouched and
                // only the URL test controls it.
                if (storedTitle != null) {
                    if (!nameEditText.getText().toString().equals(storedTitle)) {
                        enableMenuItemSave(true);
                    } else {
                        enableMenuItemSave(false);
                    }
                }
            }
        });

        nameEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                nameEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

                return false;
            }
        });

        // to load the feed
        ImageButton loadButton = rootView.findViewById(R.id.endpoint_detail_dlg_load_btn);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFeed();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        FragmentActivity activity = getActivity();
        // Only the list host gets a prompt here; the detail activity asks on back and up itself.
        if (isMenuItemSaveEnabled && activity instanceof EndpointListActivity) {
            askIfShouldSave((EndpointListActivity)activity);
            // Resetting the flag hides the host's save item once this fragment's view is gone.
            enableMenuItemSave(false);
        }
        // A load still running has no view left to report to.
        if (httpGetter != null) {
            httpGetter.cancel(true);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onHttpGetResult(Boolean result, String url, NewsProvider newsProvider) {

        if (progressDialog != null) progressDialog.dismiss();
        String statusText = "Result: ";
        if (newsProvider != null) {
            if (newsProvider.getFeedTitle() == null && newsProvider.getFeedLink() == null && newsProvider.getFeedDescription() == null && newsProvider.getFeedCopyright() == null) {
                enableMenuItemSave(false);
                if (item != null) {
                    item.setSuccessfullyTested(false);
                }
                statusText += "ERROR\n";
                statusText += "Does not look like a valide RSS or Atom feed.\n\n";
                statusText += "If you are sure that the entered URL is a correct RSS/Atom URL please report en error.";
            } else {
                enableMenuItemSave(true);

                // The name is only prefilled when empty, so a name the user already typed is kept.
                if (nameEditText.getText().length() == 0) {
                    nameEditText.setText(newsProvider.getFeedTitle());
                }

                if (newEndpoint != null) {
                    // The new endpoint is rebuilt from the feed title and the current normalized
                    // URL with id -1; addOrUpdateEndpoint later overwrites the name with the
                    // field's text.
                    newEndpoint = new Endpoint(-1, newsProvider.getFeedTitle(), getEndpointUrl(), true);
                    newEndpoint.setSuccessfullyTested(true);
                } else {
                    // onCreate sets either newEndpoint or item, so item is non-null whenever
                    // newEndpoint is null.
                    item.setSuccessfullyTested(true);
                }

                statusText = "Channel Info:";
                statusText += "\n title: " + newsProvider.getFeedTitle();
                statusText += "\n description: " + newsProvider.getFeedDescription();
                statusText += "\n link: " + newsProvider.getFeedLink();
                statusText += "\n language: " + newsProvider.getFeedLanguage();
                statusText += "\n copyright: " + newsProvider.getFeedCopyright();
                statusText += "\n pubDate: " + newsProvider.getFeedPubDate();
                statusText += "\n lastBuildDate: " + newsProvider.getFeedLastBuildDate();

                // Long channel info can scroll inside the text view.
                outputTextView.setMovementMethod(new ScrollingMovementMethod());
            }
        } else {
            enableMenuItemSave(false);
            if (item != null) {
                item.setSuccessfullyTested(false);
            } else if (newEndpoint != null) {
                newEndpoint.setSuccessfullyTested(false);
            }
            statusText += "ERROR";
        }
        outputTextView.setText(statusText);
    }

    @Override
    public void onHttpGetResult(boolean result, String url) {
        // nothing to do
    }

    private void loadFeed() {
        // Hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);

        enableMenuItemSave(false);

        // The length check runs on the raw text, so a field holding only spaces passes and is
        // caught by the URL check.
        if (urlEditText.length() > 0) {
            String url = getEndpointUrl();
            if (progressDialog != null) {
                progressDialog.setMessage(url);
                progressDialog.show();
            }
            try {
                // validate the URL
                new URL(url);

                HttpProvider httpProvider = new HttpProvider(getActivity(), null, this, true);
                // The returned task is kept in httpGetter, and the result comes back through
                // onHttpGetResult on this fragment.
                httpGetter = httpProvider.execute(url);
            } catch (MalformedURLException e) {
                if (progressDialog != null) progressDialog.dismiss();
                Toast.makeText(getActivity(), getResources().getText(R.string.invalid_url_error), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), getResources().getText(R.string.empty_url_error), Toast.LENGTH_LONG).show();
        }
    }

    private String getEndpointUrl() {
        String url = urlEditText.getText().toString();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        return url;
    }

    public boolean addOrUpdateEndpoint() {
        String name = nameEditText.getEditableText().toString();

        if (newEndpoint != null) {
            // new Endpoint will only be created when it has been previously tested successfully,
            // which implies that the url has to valide
            if (newEndpoint.isSuccessfullyTested()) {
                newEndpoint.setName(name);
                epManager.addEndpoint(newEndpoint);
                return true;
            } else {
                Toast.makeText(getActivity(), getResources().getText(R.string.not_tested__url_error), Toast.LENGTH_LONG).show();
                // The toast is the only sign of the refusal, because this branch returns true as
                // well.
                return true;
            }
        } else if (item != null) {
            String url = getEndpointUrl();
            // With the URL unchanged only the name is updated, and the whole list is written out
            // again.
            if (storedUrl != null && storedUrl.equals(url)) {
                // If the url has not changed, then we neither need to test it nor add it
                item.setName(name);
                epManager.saveEndpointList();

                return true;
            } else if (item.isSuccessfullyTested()) {
                // A changed and tested URL is added as a separate endpoint with id -1, and the
                // existing item stays in the list as it was.
                Endpoint newItem = new Endpoint(-1, name, url, true);
                epManager.addEndpoint(newItem);

                return true;
            } else {
                Toast.makeText(getActivity(), getResources().getText(R.string.not_tested__url_error), Toast.LENGTH_LONG).show();
                return true;
            }
        }

        // This is reached only when onCreate has set neither item nor newEndpoint.
        return false;
    }

    public boolean deleteEndpoint() {
        boolean result = false;
        if (item != null) {
            // EndpointManager removes the item; save is then turned off because there is nothing
            // left to save.
            epManager.deleteEndpoint(item);
            enableMenuItemSave(false);
            result = true;
        }
        return result;
    }

    /**
     * Enable or disable save button
     */
    private void enableMenuItemSave(boolean enable) {
        // A predefined endpoint never gets save enabled, whatever is requested.
        if (item != null && item.isPredefined()) {
            isMenuItemSaveEnabled = false;
        } else {
            isMenuItemSaveEnabled = enable;
        }

        FragmentActivity activity = getActivity();
        // Any host other than EndpointDetailActivity is cast to EndpointListActivity, the only
        // other host this fragment addresses.
        if (activity instanceof EndpointDetailActivity) {
            ((EndpointDetailActivity)activity).enableMenuItemSave(isMenuItemSaveEnabled);
        } else {
            ((EndpointListActivity)activity).enableMenuItemSave(isMenuItemSaveEnabled);
        }
    }
    /**
     * Enable or disable delete button
     */
    private void enableMenuItemDelete(boolean enable) {
        FragmentActivity activity = getActivity();
        if (activity instanceof EndpointDetailActivity) {
            ((EndpointDetailActivity)activity).enableMenuItemDelete(enable);
        } else {
            ((EndpointListActivity)activity).enableMenuItemDelete(enable);
        }
    }

    /**
     * This is the list-host version of the prompt: saving refreshes the list instead of finishing,
     * and the dialog cannot be cancelled without choosing a button.
     */
    private void askIfShouldSave(final EndpointListActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.endpoint_detail_dlg_ask_if_save_title));
        builder.setMessage(getResources().getString(R.string.endpoint_detail_dlg_ask_if_save_message));

        builder.setPositiveButton(getResources().getString(R.string.endpoint_detail_dlg_save_btn_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                addOrUpdateEndpoint();
                dialog.cancel();

                activity.refreshList();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.endpoint_detail_dlg_ask_if_save_continue), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }
}
