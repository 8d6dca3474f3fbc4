/*
 * Adapts a list of CFolder objects to an expandable list view: each folder is a group row showing
 * its name and each CContentFile in it is a child row showing its display name. The adapter keeps
 * the caller's list by reference and reads it on every call, so counts and rows always come from
 * its current contents. Row views are reused through convertView, and text size, style and color
 * are set on every bind.
 */
package in.gartatix.vidlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

public class CFolderAdapter extends BaseExpandableListAdapter{
    // This is where the data is presented
    private List<CFolder> _lstFolders;

    private LayoutInflater _inflater;
    public CFolderAdapter(Context ctx, List<CFolder> lstData){
        // Save the data
        _lstFolders = lstData;
        _inflater = LayoutInflater.from(ctx);
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the display name, not the CContentFile, so getChild yields a String.
        CContentFile cf = _lstFolders.get(groupPosition).get_files().get(childPosition);
        return cf.get_videoName();
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions; since hasStableIds reports true, they stay valid only while the
        // order of folders and files does not change.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Or you can use some other layout file or just a TextView
        if (convertView == null) {
            // The platform layout's root is a TextView, which the cast below relies on; reused
            // views are assumed to come from the same layout.
            convertView = _inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView txtChild = (TextView) convertView;
        txtChild.setText(getChild(groupPosition, childPosition).toString());
        txtChild.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        txtChild.setTypeface(null, Typeface.ITALIC);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return _lstFolders.get(groupPosition).get_files().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return _lstFolders.get(groupPosition).get_name();
    }

    @Override
    public int getGroupCount() {
        return _lstFolders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // Or you can use some other layout file or just a TextView
        if (convertView == null) {
            // As with child rows, the cast below relies on this layout's root being a TextView.
            convertView = _inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        TextView txtGroup = (TextView) convertView;
        txtGroup.setText(getGroup(groupPosition).toString());
        txtGroup.setTextColor(Color.LTGRAY);

        txtGroup.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
