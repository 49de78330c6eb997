/*
 * A ListView with the three standard view constructors so that layouts can inflate it; it adds no
 * behaviour.
 */
package com.eldeto.core.frame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView of the home screen's pages (layout fragment_list).
 */
public class ObservableListView extends ListView {

	public ObservableListView(Context context) {
		super(context);
	}

	/**
	 * This constructor is the one used when inflating from XML.
	 */
	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
