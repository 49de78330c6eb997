/*
 * Shows each failed backup's package name as a two-line row, with the app label looked up through
 * the PackageManager above the raw package name; BindableAdapter calls newView to make a row and
 * bindView to fill it.
 */
package asia.eldeto.appmanager.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.view.BindableAdapter;

import java.util.List;

/**
 * Rows of the packages whose backup failed: the app's label above its package name.
 */
public class BackUpErrorAdapter extends BindableAdapter<String> {

	private final PackageManager mPackageManager;

	/**
	 * The PackageManager is taken once here and reused for every row's label lookup.
	 */
	public BackUpErrorAdapter(Context context, List<String> packages) {
		super(context, packages);
		mPackageManager = context.getPackageManager();
	}

	@Override
	public View newView(LayoutInflater inflater, int position, ViewGroup container) {
		return inflater.inflate(android.R.layout.simple_list_item_2, container, false);
	}

	@Override
	public void bindView(String item, int position, View view) {
		((TextView) view.findViewById(android.R.id.text1)).setText(Utilty.getPackageLabel(mPackageManager, item));
		((TextView) view.findViewById(android.R.id.text2)).setText(item);
	}
}
