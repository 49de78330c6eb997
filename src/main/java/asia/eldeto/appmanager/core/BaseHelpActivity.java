/*
 * Shows a help screen as an animated expandable list with five groups, built from string
 * resources. Each group has a child list holding at most the one message returned by
 * getHelpChildString for its index. Tapping a group header expands or collapses it with animation.
 */
package asia.eldeto.appmanager.core;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.idunnololz.widgets.AnimatedExpandableListView;
import com.eldeto.core.frame.view.ThemeMainActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseHelpActivity extends ThemeMainActivity{

	private List<String> group;
	private List<List<String>> child;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the inflated views. A
		// getMyTheme() value of 0 selects the light help theme.
		setTheme(getMyTheme() == 0 ? R.style.HelpTheme : R.style.HelpTheme_Dark);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		ActionBar bar = getSupportActionBar();
		if(bar != null){
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeButtonEnabled(true);
		}
		
		final AnimatedExpandableListView listView = (AnimatedExpandableListView) findViewById(R.id.help_list);
		if(listView != null){
			listView.setLastGroupAnimation(true);
			listView.setAnimationDelay(200);
			if(group == null){
				group = new ArrayList<String>();
				group.add(getString(R.string.help_common_title));
				group.add(getString(R.string.help_user_title));
				group.add(getString(R.string.help_system_title));
				group.add(getString(R.string.help_apk_title));
				group.add(getString(R.string.help_other_title));
			}
			if(child == null){
				child = new ArrayList<List<String>>();
				child.add(createHelpChild(0));
				child.add(createHelpChild(1));
				child.add(createHelpChild(2));
				child.add(createHelpChild(3));
				// Flag 4 has no case in getHelpChildString. The "other" group therefore stays
				// empty unless a subclass overrides that method.
				child.add(createHelpChild(4));
			}
			HelpExpandableAdapter adapter = new HelpExpandableAdapter(this, group, child);
			listView.setAdapter(adapter);
			listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					
					if (listView.isGroupExpanded(groupPosition)) {
						listView.collapseGroupWithAnimation(groupPosition);
					} else {
						listView.expandGroupWithAnimation(groupPosition);
					}
					// Returning true consumes the click, so the list's own expand toggle does not
					// run as well as the animated one.
					return true;
				}
			});
		}
	}
	
	public String getHelpChildString(int flag){
		switch (flag){
		case 0: return getString(R.string.help_common_message);
		case 1: return getString(R.string.help_user_message);
		case 2: return getString(R.string.help_system_message);
		case 3: return getString(R.string.help_apk_message);
		}
		return null;
	}
	
	private List<String> createHelpChild(int flag){
		List<String> child = new ArrayList<String>();
		String mes = getHelpChildString(flag);
		if(mes != null) child.add(mes);
		return child;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button closes the activity.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
