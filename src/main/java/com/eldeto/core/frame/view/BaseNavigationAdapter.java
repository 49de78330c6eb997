package com.eldeto.core.frame.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import asia.eldeto.appmanager.core.BaseApkFragment;
import asia.eldeto.appmanager.core.BaseAppFragment;
import asia.eldeto.appmanager.core.R;

import com.eldeto.core.frame.model.AppInfo;

/**
 * Pager adapter over the page group of the navigation id: 0 user apps, 1 enabled and disabled
 * system apps, 2 APK files. Each page's item id is its resource id, so a page keeps its own
 * fragment whatever group was shown before.
 */
public abstract class BaseNavigationAdapter extends FragmentPagerAdapter {

	private static final int[][] PAGES = {
		{R.id.fragment_user},
		{R.id.fragment_system_enable, R.id.fragment_system_disable},
		{R.id.fragment_apk}};
	private static final int[][] TITLES = {
		{R.string.page_title_user},
		{R.string.page_title_system_enable, R.string.page_title_system_disable},
		{R.string.page_title_apk}};

	private final Context mContext;
	private int mNavigationId = 0;
	/**
	 * The pages the pager holds now, by position; restored pages are put here as the pager takes
	 * them back.
	 */
	private final SparseArray<AbsHomeFragment<?>> mFragments = new SparseArray<AbsHomeFragment<?>>();

	public BaseNavigationAdapter(Context context, FragmentManager fm) {
		super(fm);
		mContext = context;
	}

	public abstract AbsHomeFragment<?> getFragment(int resId);

	public int getNavigationId(){
		return mNavigationId;
	}

	public void setNavigationId(int navigationId){
		mNavigationId = navigationId;
	}

	@Override
	public Fragment getItem(int position) {
		return getFragment(PAGES[mNavigationId][position]);
	}

	@Override
	public long getItemId(int position) {
		return PAGES[mNavigationId][position];
	}

	@Override
	public int getCount() {
		return PAGES[mNavigationId].length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mContext.getString(TITLES[mNavigationId][position]);
	}

	/**
	 * Groups share no page, so after a group change no held page keeps its place.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object fragment = super.instantiateItem(container, position);
		mFragments.put(position, (AbsHomeFragment<?>)fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if(mFragments.get(position) == object){
			mFragments.remove(position);
		}
		super.destroyItem(container, position, object);
	}

	public AbsHomeFragment<?> getItemAt(int position){
		return mFragments.get(position);
	}

	public SparseArray<AbsHomeFragment<?>> getFragments(){
		return mFragments;
	}

	public void loadingCompleteDataSet(){
		for(int i=0;i<mFragments.size();i++){
			mFragments.valueAt(i).loadingCompleteDataSet();
		}
	}

	public void backUpCompleteDataSet(){
		for(int i=0;i<mFragments.size();i++){
			mFragments.valueAt(i).backUpCompleteDataSet();
		}
	}

	public void changeBackupPath(){
		for(int i=0;i<mFragments.size();i++){
			if(mFragments.valueAt(i) instanceof BaseApkFragment){
				((BaseApkFragment)mFragments.valueAt(i)).changeBackupPath();
			}
		}
	}

	public void dataUninstallRemoveAppInfo(AppInfo info){
		for(int i=0;i<mFragments.size();i++){
			if(mFragments.valueAt(i) instanceof BaseAppFragment){
				((BaseAppFragment)mFragments.valueAt(i)).dataRemove(info);
			}
		}
	}

	public void dataAddAppInfo(AppInfo info){
		for(int i=0;i<mFragments.size();i++){
			if(mFragments.valueAt(i) instanceof BaseAppFragment){
				((BaseAppFragment)mFragments.valueAt(i)).dataAdd(info);
			}
		}
	}

	public void dataChangeAppInfo(AppInfo info){
		for(int i=0;i<mFragments.size();i++){
			if(mFragments.valueAt(i) instanceof BaseAppFragment){
				((BaseAppFragment)mFragments.valueAt(i)).dataChange(info);
			}
		}
	}
}
