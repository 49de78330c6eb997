package com.eldeto.core.frame.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter over the given list (add, remove and sort change that list) whose rows are made
 * by newView and filled by bindView; a recycled row is only filled again.
 */
public abstract class BindableAdapter<T> extends ArrayAdapter<T> {

	private final LayoutInflater mInflater;

	public BindableAdapter(Context context, List<T> list) {
		super(context, 0, list);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {
		if(view == null){
			view = newView(mInflater, position, container);
		}
		bindView(getItem(position), position, view);
		return view;
	}

	public abstract View newView(LayoutInflater inflater, int position, ViewGroup container);

	public abstract void bindView(T item, int position, View view);
}
