/*
 * Splits the endpoint manager's flat endpoint list into groups for an ExpandableListView. Each
 * separator entry opens a group, and the non-separator entries after it become that group's
 * children. getData rebuilds the groups and a map from each endpoint's hash code to its flat-list
 * index. It runs in the constructor and again on every notifyDataSetChanged, which first calls
 * endpointManager.notifyChange. Child rows show name and URL with a checkbox that toggles
 * selection, and tapping a row reports the endpoint's flat index to the callbacks. The group at
 * position 1 drives the groups after it: collapsing it collapses them, and expanding it expands
 * them, except the first time.
 */
package eu.brasario.newsreader.endpointmgr;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import eu.brasario.newsreader.R;
import eu.brasario.newsreader.data.Endpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter class that holds the content for the ExpandableListView.
 */
class ExpEndpointListAdapter extends BaseExpandableListAdapter {

    private static final int VIEW_TYPE_GROUP_DEFAULT = 0;
    private static final int VIEW_TYPE_GROUP_SEPARATOR = 1;
    /**
     * Keyed by group position 0 to n-1 in list order, so get(groupPosition) works like an array
     * lookup.
     */
    private final SparseArray<EndpointListGroup> groups;
    public LayoutInflater inflater;
    private final FragmentActivity activity;
    private EndpointManager endpointManager;
    private EndpointListFragment.Callbacks callbacks;
    /**
     * Maps an endpoint hash code to its index in the manager's flat list; endpoints with equal
     * hash codes keep the later index.
     */
    private HashMap<Integer, Integer> epMap = new HashMap<Integer, Integer>();
    private ExpandableListView listView;
    /**
     * True until group 1 has been expanded once; the first expansion leaves lower groups alone.
     */
    private boolean isFirstExpandPrefefinedGroup;

    public ExpEndpointListAdapter(FragmentActivity activity, LayoutInflater inflater,
                                  final EndpointManager endpointManager, ExpandableListView listView, EndpointListFragment.Callbacks callbacks) {
        this.activity = activity;
        this.inflater = inflater;
        groups = new SparseArray<>();
        this.endpointManager = endpointManager;
        this.callbacks = callbacks;
        this.listView = listView;
        this.isFirstExpandPrefefinedGroup = true;
        // Groups are built once here. notifyDataSetChanged rebuilds them every time.
        getData();
    }

    /**
     * Rebuilds the groups before the observers, the list view among them, hear of the change.
     */
    @Override
    public void notifyDataSetChanged() {
        endpointManager.notifyChange();
        getData();
        super.notifyDataSetChanged();
    }

    public void getData() {
        EndpointListGroup currentGroup = null;
        int i = 0;
        int groupIndex = 0;
        groups.clear();
        epMap.clear();
        // Example: the list [S1, A, B, S2, C] gives group 0 = S1 with A and B, group 1 = S2 with
        // C, and maps A to 1, B to 2 and C to 4. Entries before the first separator are mapped but
        // belong to no group.
        for (Endpoint endpoint : endpointManager.getEndpointList()) {
            epMap.put(endpoint.hashCode(), i++);
            if (null != currentGroup && !endpoint.isSeparator()) {
                currentGroup.children.add(endpoint);
            } else if (endpoint.isSeparator()) {
                if (null != currentGroup) {
                    groups.append(groupIndex++, currentGroup);
                }
                // In this branch isSeparator() is already true, so the group's flag ends up true
                // only when the separator's language is empty; that flag picks the group view
                // type.
                currentGroup = new EndpointListGroup(endpoint.getName(), endpoint.getLanguage(), endpoint.isSeparator() && endpoint.getLanguage().isEmpty());
            }
        }
        // The last open group has no following separator, so it is stored after the loop. If the
        // list has no separator, no group is stored.
        if (null != currentGroup) {
            groups.append(groupIndex, currentGroup);
        }
    }


    @Override
    public int getGroupType(int groupPosition) {
        if (groups.get(groupPosition).isSeparator) {
            return VIEW_TYPE_GROUP_SEPARATOR;
        }

        return VIEW_TYPE_GROUP_DEFAULT;
    }

    @Override
    public int getGroupTypeCount() {
        // Two types, matching the constants 0 and 1 returned by getGroupType.
        return 2;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).children.get(childPosition);
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable because every group and child id is 0.
        return false;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Endpoint endpoint = (Endpoint) getChild(groupPosition, childPosition);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.endpoint, null);
        }
        TextView titleView = convertView.findViewById(R.id.title);
        TextView urlView = convertView.findViewById(R.id.url);
        CheckBox cbox = convertView.findViewById(R.id.checkBox);
        titleView.setText(endpoint.getName());
        urlView.setText(endpoint.getUrl());
        // The checkbox state and both listeners are set again on each bind because a recycled row
        // may still carry another endpoint.
        cbox.setChecked(endpoint.isSelected());
        cbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox c = (CheckBox) v;
                endpoint.setSelected(c.isChecked());
                // Changes the endpoint in place and tells the manager; the groups are not rebuilt.
                endpointManager.notifyChange();
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != endpoint) {
                    if (!endpoint.isSeparator()) {
                        // Reports the flat-list index rather than group and child positions, so
                        // the receiver can address the manager's list directly.
                        callbacks.onItemSelected(epMap.get(endpoint.hashCode()));
                    }
                }
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable by the list itself; the row's own click listener handles
        // taps.
        return false;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0l;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);

        // just collapse al lower groups when collapsing NON-prefedined
        if (groupPosition == 1) {
            int count = getGroupCount();
            for (int i = groupPosition + 1; i < count; i++) {
                listView.collapseGroup(i);
            }
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);

        // expand all groups when expanding NON-prefedined
        if (groupPosition == 1 && !isFirstExpandPrefefinedGroup) {
            int count = getGroupCount();
            for (int i = groupPosition + 1; i < count; i++) {
                listView.expandGroup(i);
            }
        }
        // the first expansion only clears the flag, lower groups stay as they are
        else if (groupPosition == 1) {
            isFirstExpandPrefefinedGroup = false;
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int groupType = getGroupType(groupPosition);
        String name = getGroupNameFromResources((EndpointListGroup) getGroup(groupPosition));

        // Groups whose separator has a language use the endpoint_separator layout, with a check
        // mark that follows the expanded state. Groups with an empty language use
        // endpoint_separator_main and show only the name.
        if (VIEW_TYPE_GROUP_DEFAULT == groupType) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.endpoint_separator, null);
            }
            ((CheckedTextView) convertView).setText(name);
            ((CheckedTextView) convertView).setChecked(isExpanded);
        }
        else if(VIEW_TYPE_GROUP_SEPARATOR == groupType){
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.endpoint_separator_main, null);
            }
            ((CheckedTextView) convertView).setText(name);
        }
        return convertView;
    }


    private String getGroupNameFromResources(EndpointListGroup group) {

        String name = group.getName();
        // A separator name found in the map is replaced by its string resource; any other name is
        // shown as stored.
        Integer id = EndpointManager.separatorResourceIdMap.get(name);
        if (null != id) {
            name = activity.getResources().getString(id.intValue());
        }
        return name;
    }

    public void updateEndpointList() {
        // Rereads the list in the manager before the groups are rebuilt from it.
        endpointManager.readEndpointList();
        this.notifyDataSetChanged();
    }

    /**
     * One separator's heading with the endpoints listed after it; isSeparator marks a separator
     * without a language.
     */
    class EndpointListGroup {
        private String name;
        private String language;
        private boolean isSeparator;
        public final List<Endpoint> children = new ArrayList<Endpoint>();

        public EndpointListGroup(String name, String language, boolean isSeparator) {
            this.name = name;
            this.language = language;
            this.isSeparator = isSeparator;
        }

        public String getName() {
            return name;
        }

    }
}
