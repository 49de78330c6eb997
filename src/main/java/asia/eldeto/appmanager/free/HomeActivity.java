/*
 * Adds ads and backup-service wiring to the shared home screen. onCreate picks up the ad panel and
 * creates either a banner or an interstitial, depending on a boolean kept in the default shared
 * preferences (true means banner, and true is the default). The banner follows the activity
 * lifecycle through AdManager's pause, resume and destroy calls. The interstitial is shown after
 * view changes and after uninstall or detail screens finish. The info dialog's ad panel opens a
 * chooser that stores the ad type or opens a store listing. Backup calls are passed to
 * BackUpService's static methods.
 */
package asia.eldeto.appmanager.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import asia.eldeto.appmanager.core.BaseHomeActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.app.VersionSuportUtility;
import com.eldeto.core.frame.view.BaseNavigationAdapter;

import java.util.ArrayList;

public class HomeActivity extends BaseHomeActivity {

    /**
     * Counts finished uninstall or detail screens so the first one shows no interstitial.
     */
    private int delayAdCounter = 0;

    @Override
    public void onShowHelp() {
        Intent show_help = new Intent(getApplicationContext(), HelpActivity.class);
        startActivity(show_help);
    }

    @Override
    public void onRestartActivity() {
        // Every activity in this task is finished first, then HomeActivity starts in a new,
        // cleared task. The current navigation id goes with it so the same page is shown again.
        ActivityCompat.finishAffinity(this);
        Intent restartIntent = new Intent(this, HomeActivity.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        restartIntent.putExtra(NAVIGATION_ID_KEY, getViewPagerAdapter().getNavigationId());
        startActivity(restartIntent);
    }

    @Override
    public int getInfoMessageRes() {
        return R.string.info_message;
    }

    @Override
    public int getInfoContactRes() {
        return R.string.info_contact;
    }

    @Override
    public void setInfoAd(View ad_panel, MaterialDialog dialog) {
        // The dialog argument is not used here. A click on the panel only opens the ad type
        // chooser.
        if (ad_panel != null) {
            ad_panel.setVisibility(View.VISIBLE);
            ad_panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAdType();
                }
            });
        }
    }

    @Override
    public int getAppNameRes() {
        return R.string.app_name;
    }

    @Override
    public boolean isBackUpServiceStarting() {
        return BackUpService.starting();
    }

    @Override
    public boolean onBackUpServiceUpdate(ArrayList<String> packages, ArrayList<String> sourceDir) {
        return BackUpService.update(packages);
    }

    @Override
    public Intent createBackUpServiceIntent() {
        return new Intent(getApplicationContext(), BackUpService.class);
    }

    @Override
    public void onBackUpServiceStop() {
        BackUpService.stop();
    }

    @Override
    protected BaseNavigationAdapter createNavigationAdapter() {
        return new NavigationAdapter(getApplicationContext(), getSupportFragmentManager());
    }

    /**
     * Stays null when the layout has no content_ad_panel ViewGroup. In that case no banner is
     * created, and mAdView stays null too; AdManager's lifecycle calls return early on null.
     */
    private ViewGroup rootAd;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View v = findViewById(R.id.content_ad_panel);
        if(v != null && v instanceof ViewGroup)
            rootAd = (ViewGroup)v;
        createAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.onAdResume(mAdView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdManager.onAdPause(mAdView);
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed and any AdView under the panel is detached before the base class
        // runs its own teardown.
        AdManager.onAdDestroy(rootAd, mAdView);
        super.onDestroy();
    }

    @Override
    public void onUninstallAndDetailFinish() {
        super.onUninstallAndDetailFinish();
        // Example: the first call sees 0 and only raises the counter to 1. The second and later
        // calls try the interstitial. openInterstitial does nothing unless one is loaded.
        if (delayAdCounter >= 1) {
            AdManager.openInterstitial();
        }
        delayAdCounter++;
    }

    @Override
    public void changeShowViewAfter() {
        super.changeShowViewAfter();
        AdManager.openInterstitial();
    }

    private void createAds() {
        // This is read only here, and createAds runs only from onCreate. A type picked in the
        // chooser therefore takes effect the next time the activity is created.
        boolean type = getAdType();

        if(type) {
            if (rootAd != null) {
                rootAd.setVisibility(View.VISIBLE);
                mAdView = AdManager.createAdView(this, rootAd);
            }
        } else {
            if (rootAd != null) {
                // With interstitials the panel is hidden, so no empty banner space is left. The
                // interstitial is only loaded now and is shown later by openInterstitial.
                rootAd.setVisibility(View.GONE);
            }
            AdManager.createInterstitialAd(this);
        }
    }

    private static final String AD_TYPE_KEY = "AD_TYPE_KEY";

    /**
     * Uses apply, so the value is written in the background. getAdType still sees it at once
     * through the same SharedPreferences.
     */
    public void setAdType(boolean banner) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(AD_TYPE_KEY, banner);
        e.apply();
    }

    public boolean getAdType() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sp.getBoolean(AD_TYPE_KEY, true);
    }

    private void selectAdType() {
        CharSequence[] lists;
        String[] adList = getResources().getStringArray(R.array.ad_list);
        lists = new CharSequence[adList.length];
        for (int i = 0; i < adList.length; i++) {
            // Each entry of the ad_list array may hold HTML markup, which is turned into styled
            // text for the dialog.
            lists[i] = Html.fromHtml(adList[i]);
        }
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(VersionSuportUtility.fromHtml(getString(R.string.ad_select_title)))
                .items(lists)
                .itemsCallbackSingleChoice(getAdType() == false ? 0 : 1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                setAdType(false);
                                Toast.makeText(getApplicationContext(), getString(R.string.ad_selected_interstitial), Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                setAdType(true);
                                Toast.makeText(getApplicationContext(), getString(R.string.ad_selected_banner), Toast.LENGTH_SHORT).show();
                                break;
                            // Item 2 selects no ad type; it opens the Play listing for
                            // "asia.eldeto.appmanager", when a handler exists.
                            case 2:
                                Intent in = Utilty.createIntentForPackageGooglePlay(getPackageManager(), "asia.eldeto.appmanager");
                                if (in != null) {
                                    startActivity(in);
                                }
                                break;
                        }
                        // Returning true accepts the selection for every row, including the store
                        // row and any row beyond 2.
                        return true;
                    }
                })
                .build();

        dialog.show();

    }
}
