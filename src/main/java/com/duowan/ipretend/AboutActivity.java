/*
 * Fills the about screen's version text with this app's versionName from the package manager,
 * formatted together with the app name into one string resource.
 */
package com.duowan.ipretend;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/** Shows the app's name and version. */
public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
    }

    @Override
    protected void initView() {
        // Stays empty when the package lookup fails, so the text is still set, just without a
        // version number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findView(R.id.activity_about_version_tv)).setText(getString(R.string.activity_about_version, getString(R.string.app_name), version));
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
    }
}
