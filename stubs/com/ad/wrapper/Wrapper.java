package com.ad.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for the ad wrapper's base class (the host program, not this project's). The host sets
 * {@link #activity} before {@code onCreate}; every ad call answers neutrally here.
 */
public class Wrapper {
    private static CacheCrossPromoInterface cacheCrossPromoInterface;

    public Activity activity;

    public static void setCacheCrossPromoInterface(CacheCrossPromoInterface cacheCrossPromo) {
        cacheCrossPromoInterface = cacheCrossPromo;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void changeVideo() {
    }

    public void ShowVideoBanner() {
    }

    public boolean hasCachedVideo() {
        return false;
    }

    public int GetVideoHeight() {
        return 0;
    }

    public int GetVideoWidth() {
        return 0;
    }

    public void changeInterstitial() {
    }

    public void ShowInterstitial() {
    }

    public boolean hasCachedInterstitial() {
        return false;
    }

    public void changeBanner() {
    }

    public View GetBanner() {
        return null;
    }

    public boolean hasCachedBanner() {
        return false;
    }

    public int GetBannerHeight() {
        return 0;
    }

    public int GetBannerWidth() {
        return 0;
    }
}
