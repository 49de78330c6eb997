package com.eldeto.core.frame.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import asia.eldeto.appmanager.core.R;

/**
 * Home screen frame: a toolbar and a pager whose pages are the group of the current navigation id.
 * The navigation id is kept in the instance state, so a recreated screen shows the same group, and
 * a theme restart hands it on in its intent.
 */
public abstract class BaseViewPagerTabListViewActivity extends ThemeMainActivity {

	/** Key of the navigation id in the instance state, and in the intent of a theme restart. */
	public static final String NAVIGATION_ID_KEY = "NAVIGATION_ID_KEY";

	protected BaseNavigationAdapter mPagerAdapter;
	protected ViewPager mPager;
	private Toolbar mToolbar;

	protected abstract BaseNavigationAdapter createNavigationAdapter();
	protected abstract int initFirstNavigationPage();
	protected abstract void initActionBar(int navigation_id, Toolbar toolbar);
	protected abstract void initView(int navigation_id, Bundle savedInstanceState);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The home theme must be set before super.onCreate so it applies to the window.
		setTheme(getMyTheme() == 0 ? R.style.AppTheme : R.style.AppTheme_Dark);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		int navigation_id;
		if(savedInstanceState != null && savedInstanceState.containsKey(NAVIGATION_ID_KEY)){
			navigation_id = savedInstanceState.getInt(NAVIGATION_ID_KEY);
		}else if(getIntent() != null && getIntent().hasExtra(NAVIGATION_ID_KEY)){
			navigation_id = getIntent().getIntExtra(NAVIGATION_ID_KEY, 0);
		}else{
			navigation_id = initFirstNavigationPage();
		}
		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		mPager = (ViewPager)findViewById(R.id.pager);
		mPagerAdapter = createNavigationAdapter();
		mPagerAdapter.setNavigationId(navigation_id);
		mPager.setAdapter(mPagerAdapter);
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The floating button follows the checks of the page that comes on screen.
				AbsHomeFragment<?> page = mPagerAdapter.getItemAt(position);
				if(page != null && page.isAdded()){
					page.refreshShowFooterButton();
				}
			}
		});
		initActionBar(navigation_id, mToolbar);
		initView(navigation_id, savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mPagerAdapter != null){
			outState.putInt(NAVIGATION_ID_KEY, mPagerAdapter.getNavigationId());
		}
	}

	public BaseNavigationAdapter getViewPagerAdapter(){
		return mPagerAdapter;
	}

	public ViewPager getViewPager(){
		return mPager;
	}

	/**
	 * Puts the pages of the group naviId into the pager and shows its first page.
	 */
	protected void changeSpinner(int naviId){
		mPagerAdapter.setNavigationId(naviId);
		mPagerAdapter.notifyDataSetChanged();
		mPager.setCurrentItem(0, false);
	}

	public void showToolbar(){
		if(mToolbar != null && mToolbar.getVisibility() != View.VISIBLE){
			mToolbar.setVisibility(View.VISIBLE);
		}
	}
}
