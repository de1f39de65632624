/*
 * Starts crash reporting and then game analytics when the app process is created; the analytics
 * channel ID is read from this app's manifest meta-data through getMeta.
 */
package com.melvetro.game001;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TalkingDataGA;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext());
        // The analytics app ID comes from string resources, while the channel ID comes from the
        // TDGA_CHANNEL_ID meta-data entry, with an empty string as the default.
        TalkingDataGA.init(this, getResources().getString(R.string.APP_ID), getMeta("TDGA_CHANNEL_ID", ""));
    }

    // Reads a manifest meta-data value; falls back to the default if the package info is unavailable
    String getMeta(String _key, String _default) {
        String value = "";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The stored meta-data value is converted to text with String.valueOf, whatever its
            // type.
            value = String.valueOf(appInfo.metaData.get(_key));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            value = _default;
        }
        return value;
    }
}
