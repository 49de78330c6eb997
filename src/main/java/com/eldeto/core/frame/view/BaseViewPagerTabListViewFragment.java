package com.eldeto.core.frame.view;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import asia.eldeto.appmanager.core.R;

import com.eldeto.core.frame.widget.ObservableListView;

/**
 * A pager page: a list and an info text over it. Until the page sets its own adapter the list holds
 * an empty one, so the page always has an adapter, and the info text says loading; after that it
 * says that there is nothing to show while the adapter is empty.
 */
public abstract class BaseViewPagerTabListViewFragment<T> extends Fragment {

	protected ObservableListView mListView;
	protected TextView mInfoText;
	private float mInfoTextSize;
	private float mInfoTextScale = 1f;
	private BaseAdapter mLoadingAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateInfoText();
		}

		@Override
		public void onInvalidated() {
			updateInfoText();
		}
	};

	public abstract void initListView(Activity parent, ObservableListView listView);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		mListView = (ObservableListView)view.findViewById(R.id.list);
		mInfoText = (TextView)view.findViewById(R.id.info_text);
		mInfoTextSize = mInfoText.getTextSize();
		setInfoTextScale(mInfoTextScale);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mLoadingAdapter = new ArrayAdapter<T>(view.getContext(), 0);
		setAdapter(mLoadingAdapter);
		initListView(getActivity(), mListView);
	}

	@Override
	public void onDestroyView() {
		BaseAdapter adapter = getAdapter();
		if(adapter != null){
			adapter.unregisterDataSetObserver(mObserver);
		}
		super.onDestroyView();
	}

	public BaseAdapter getAdapter(){
		return mListView == null ? null : (BaseAdapter)mListView.getAdapter();
	}

	public void setAdapter(BaseAdapter adapter){
		BaseAdapter old = getAdapter();
		if(old != null){
			old.unregisterDataSetObserver(mObserver);
		}
		mListView.setAdapter(adapter);
		if(adapter != null){
			adapter.registerDataSetObserver(mObserver);
		}
		updateInfoText();
	}

	private void updateInfoText(){
		BaseAdapter adapter = getAdapter();
		if(adapter == null || adapter == mLoadingAdapter){
			setInfoText(R.string.list_loading);
		}else if(adapter.isEmpty()){
			setInfoText(R.string.list_empty);
		}else{
			hideInfoText();
		}
	}

	protected void setInfoText(int resId){
		if(mInfoText != null){
			mInfoText.setText(resId);
			mInfoText.setVisibility(View.VISIBLE);
		}
	}

	protected void hideInfoText(){
		if(mInfoText != null){
			mInfoText.setVisibility(View.GONE);
		}
	}

	/**
	 * Scales the info text from its size in the layout; the scale also applies to a view made later.
	 */
	public void setInfoTextScale(float scale){
		mInfoTextScale = scale;
		if(mInfoText != null){
			mInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.abs(mInfoTextSize * scale));
		}
	}
}
