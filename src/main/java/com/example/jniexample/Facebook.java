/*
 * Wraps one rewarded video ad: OnCreate builds it, registers this object as its listener and
 * starts loading. ShowFacebookAds shows it only once loaded, and completing or closing the video
 * starts the next load. Completion sets a flag that isCompletedFacebookAds reads and clears, so
 * callers can poll for rewards.
 */
package com.example.jniexample;

import android.os.Bundle;
import android.util.Log;

import ads.Ad;
import ads.AdError;
import ads.RewardedVideoAd;
import ads.RewardedVideoAdListener;

public class Facebook implements RewardedVideoAdListener {
    private static final String TAG = "Facebook";
    private RewardedVideoAd rewardedVideoAd;
    public Main m_MainActivity;
    /**
     * Set by onRewardedVideoCompleted, cleared by isCompletedFacebookAds.
     */
    public boolean m_isCompletedFacebookAds = false;

    public Facebook(Main activity) {
        m_MainActivity = activity;
    }

    public void OnCreate(Bundle bundle) {
        rewardedVideoAd = new RewardedVideoAd(m_MainActivity, "YOUR_PLACEMENT_ID");
        rewardedVideoAd.setAdListener(this);
        rewardedVideoAd.loadAd();
    }

    public void ShowFacebookAds() {
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
            rewardedVideoAd.show();
        }
    }

    /**
     * Read-and-clear: after one completion the first call returns true and the next returns false
     * until another completion.
     */
    public boolean isCompletedFacebookAds() {
        boolean completed = m_isCompletedFacebookAds;
        if (completed)
            m_isCompletedFacebookAds = false;
        return completed;
    }

    /**
     * Dereferences the ad directly, so OnCreate must run before this is called.
     */
    public boolean isFacebookAds() {
        return rewardedVideoAd.isAdLoaded();
    }

    @Override
    public void onRewardedVideoCompleted() {
        m_isCompletedFacebookAds = true;
        // Reloads right away so a new ad can be ready for the next ShowFacebookAds call.
        rewardedVideoAd.loadAd();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onRewardedVideoClosed() {
        rewardedVideoAd.loadAd();
    }

    @Override
    public void onError(Ad ad, AdError error) {
        Log.d(TAG, "onError : " + error);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.d(TAG, "onAdLoaded : " + ad);
    }

    @Override
    public void onAdClicked(Ad ad) {
        
    }
}
