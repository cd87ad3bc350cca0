package eu.brasario.newsreader.endpointmgr;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import eu.brasario.newsreader.R;

/**
 * A list fragment representing a list of endpoints. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which endpoint is
 * currently being viewed in a {@link EndpointDetailFragment}.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class EndpointListFragment extends Fragment {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The current activated item position.
     */
    private static int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Several fields are static, so their values outlive this instance and carry over to the next
     * fragment created in the same process.
     */
    private ExpandableListView listView;
    private View rootView;
    private static String feedTitle;

    private EndpointManager endpointManager;
    /**
     * The adapter is static so that notifyListChanged can reach it without a fragment instance;
     * the newest onCreateView replaces it.
     */
    private static ExpEndpointListAdapter listAdapter;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(int clickedPosition);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int clickedPosition) { }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.endpoint_list_view, null);
        endpointManager = new EndpointManager(getActivity());
        ((EndpointListActivity)getActivity()).setEntpointManager(endpointManager);
        listView = rootView.findViewById(R.id.endpointListView);
        listAdapter = new ExpEndpointListAdapter(getActivity(),
                inflater, endpointManager, listView, mCallbacks);
        listView.setAdapter(listAdapter);
        // expand all group items
        listView.expandGroup(0);
        listView.expandGroup(2);
        listView.expandGroup(1);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // set the title in the actionbar
        getActivity().setTitle(feedTitle);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        } else {
            // restore activated position from last instance
            if (mActivatedPosition != ListView.INVALID_POSITION) {
                setActivatedPosition(mActivatedPosition);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The default is INVALID_POSITION, so an unselected list writes nothing and the key check
        // on restore fails.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on multiple choice mode on the list, so list items are
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // The flag is not read; multiple choice is always turned on.
        listView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
    }

    private void setActivatedPosition(int position) {
        if (listView != null) {
            // Clearing uses the previous position, which has to be read before it is overwritten
            // below.
            if (position == ListView.INVALID_POSITION) {
                listView.setItemChecked(mActivatedPosition, false);
                listView.setSelectionFromTop(mActivatedPosition, 0);
            } else {
                listView.setItemChecked(position, true);
                // The chosen row is placed 80 pixels from the top of the list.
                listView.setSelectionFromTop(position, 80);
            }
        }
        mActivatedPosition = position;
    }

    public static void notifyListChanged(){
        if(listAdapter != null) {
            // Both notifications are sent, so observers hear of changed data and of invalid data
            // alike.
            listAdapter.notifyDataSetChanged();
            listAdapter.notifyDataSetInvalidated();
        }
    }

    public ExpEndpointListAdapter getListAdapter(){
        return listAdapter;
    }

}
