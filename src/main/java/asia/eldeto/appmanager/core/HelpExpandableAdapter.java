/*
 * Feeds an ExpandableListView from two parallel lists that the caller passes in and the adapter
 * keeps as given. Group rows use the platform's expandable item layout, and child rows use the
 * plain one-line layout with their text rendered through VersionSuportUtility.fromHtml. Children
 * can't be selected, so the list only expands and collapses.
 */
package asia.eldeto.appmanager.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.eldeto.core.frame.app.VersionSuportUtility;

import java.util.List;

/**
 * Help topics: group i is the title group.get(i), its rows the messages child.get(i), which may
 * hold HTML.
 */
public class HelpExpandableAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater mInflater;
	private final List<String> mGroup;
	/**
	 * Must hold at least as many entries as mGroup, since the child count is looked up by group
	 * position and a shorter list throws IndexOutOfBoundsException.
	 */
	private final List<List<String>> mChild;

	public HelpExpandableAdapter(Context context, List<String> group, List<List<String>> child) {
		mInflater = LayoutInflater.from(context);
		mGroup = group;
		mChild = child;
	}

	@Override
	public int getGroupCount() {
		return mGroup.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChild.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return mGroup.get(groupPosition);
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return mChild.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is the position within its group, so children of different groups share ids 0, 1,
		// 2 and so on.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only its text1 is overwritten.
		View view = convertView != null ? convertView
				: mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(getGroup(groupPosition));
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(VersionSuportUtility.fromHtml(getChild(groupPosition, childPosition)));
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows never react to taps.
		return false;
	}
}
