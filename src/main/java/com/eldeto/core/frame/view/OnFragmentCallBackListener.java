/*
 * Contract the hosting activity fulfils for its list fragments: they ask it for the app list and
 * whether they are the current page, and they hand it UI changes, backup requests and navigation
 * to the backup settings.
 */
package com.eldeto.core.frame.view;

import android.support.v4.app.Fragment;

import com.eldeto.core.frame.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * AbsHomeFragment casts its Activity to this type when it attaches.
 */
public interface OnFragmentCallBackListener {

    /**
     * アプリ一覧を取得する
     * @return List<AppInfo>
     */
    List<AppInfo> getDatas();

    /**
     * 今のページが指定Fragmentかどうか取得
     * @param fragment
     * @return
     */
    boolean getCurrentPage(Fragment fragment);

    /**
     * ActionBarを再表示させる
     */
    void showActionBar();

    /**
     * BottomToolBarを表示
     */
    void showFooterButton(boolean show);

    /**
     * アンインストール後、詳細画面を閉じる為にイベントを投げる
     */
    void onUninstallAndDetailFinish();

    /**
     * バックアップを実行する
     *
     * @param packages
     * @param sourceDir
     */
    void onBackUpApps(ArrayList<String> packages, ArrayList<String> sourceDir);

    /**
     * バックアップ設定画面へ遷移する
     */
    void onRequestBackUpSetting();
}
