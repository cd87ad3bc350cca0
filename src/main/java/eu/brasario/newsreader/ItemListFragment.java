package eu.brasario.newsreader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.brasario.newsreader.data.Item;
import eu.brasario.newsreader.data.NewsProvider;

import java.util.Collections;
import java.util.List;

/**
 * A list fragment showing the headlines of NewsProvider's shared list: title, description and
 * whether the page is cached for offline reading.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks} interface.
 */
public class ItemListFragment extends ListFragment {

    /**
     * Static so that CachePage and ItemDetailFragment can refresh the rows without an instance;
     * the newest onCreate replaces it.
     */
    private static HeadlineAdapter listAdapter;

    /**
     * A callback interface that all activities containing this fragment must implement, to hear
     * which headline was tapped.
     */
    public interface Callbacks {
        /**
         * The position of the tapped headline in NewsProvider's list.
         */
        public void onItemSelected(int position);
    }

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int position) { }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listAdapter = new HeadlineAdapter(getActivity());
        setListAdapter(listAdapter);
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
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        mCallbacks.onItemSelected(position);
    }

    public static void notifyDataSetChanged() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads NewsProvider's list at every call, so a list set by CacheProvider shows after
     * notifyDataSetChanged.
     */
    private static class HeadlineAdapter extends BaseAdapter {
        private final Context context;

        HeadlineAdapter(Context context) {
            this.context = context;
        }

        private List<Item> getHeadLines() {
            List<Item> headLines = NewsProvider.getNewsProviderInstance(context).getHeadLines();
            return (headLines != null) ? headLines : Collections.<Item>emptyList();
        }

        @Override
        public int getCount() {
            return getHeadLines().size();
        }

        @Override
        public Item getItem(int position) {
            return getHeadLines().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_row, parent, false);
            }
            Item item = getItem(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
            ((TextView) convertView.findViewById(R.id.description)).setText(item.getDescription());
            convertView.findViewById(R.id.cached).setVisibility(item.isCached() ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
