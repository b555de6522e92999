/*
 * Adapts a list of folders to an ExpandableListView: a group row per folder showing its name and a
 * child row per file showing its title, both from stock single-text layouts. The list is held by
 * reference and read on every call, so changes to it or to a folder's files appear only after the
 * list view is told the data changed.
 */
package in.gartatix.vidlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The file browser's adapter: a group per folder, named after it, and a child per file, its title.
 */
public class CFolderAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater mInflater;
    private final List<CFolder> mFolders;

    public CFolderAdapter(Context context, List<CFolder> folders) {
        mInflater = LayoutInflater.from(context);
        mFolders = folders;
    }

    @Override
    public int getGroupCount() {
        return mFolders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mFolders.get(groupPosition).get_files().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mFolders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mFolders.get(groupPosition).get_files().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, which shift when folders or files move; hasStableIds returns false to
        // match.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return textView(android.R.layout.simple_expandable_list_item_1, convertView, parent,
                mFolders.get(groupPosition).get_name());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return textView(android.R.layout.simple_list_item_1, convertView, parent,
                mFolders.get(groupPosition).get_files().get(childPosition).get_videoName());
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View textView(int layout, View convertView, ViewGroup parent, String text) {
        // Reuses the recycled row when there is one, else inflates the layout; both stock layouts
        // have a TextView as their root, which the cast relies on.
        TextView tv = (TextView) (convertView != null ? convertView : mInflater.inflate(layout, parent, false));
        tv.setText(text);
        return tv;
    }
}
