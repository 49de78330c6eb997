package com.eldeto.core.frame.view;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: keeps the light or dark theme choice in the default SharedPreferences.
 * It sets no theme itself, so a theme a subclass sets before super.onCreate stays.
 */
public abstract class ThemeMainActivity extends AppCompatActivity {

	private static final String THEME_DARK_KEY = "THEME_DARK_KEY";

	/**
	 * 0 for the light theme, 1 for the dark one.
	 */
	public int getMyTheme(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getBoolean(THEME_DARK_KEY, false) ? 1 : 0;
	}

	public void setMyTheme(boolean dark){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean(THEME_DARK_KEY, dark);
		e.apply();
	}
}
