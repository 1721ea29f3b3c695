/*
 * Stand-in for the nend ad SDK's rewarded video, which no registry here serves; the ad network
 * can't be had. It answers as an ad network with no ad to show: loadAd reports onFailedToLoad
 * with code 204 (no ad). Only a test's own call to grantNextReward makes the next load succeed;
 * showing that ad then plays it through and reports the granted reward.
 */
package net.nend.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class NendAdRewardedVideo extends NendAdVideo<NendAdRewardedVideo, NendAdRewardedListener> {
    private static final int NO_AD = 204;
    private static NendAdRewardItem nextReward;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NendAdRewardItem loadedReward;

    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
    }

    /** For tests: the next ad that loads grants this reward. */
    public static void grantNextReward(NendAdRewardItem reward) {
        nextReward = reward;
    }

    public void setUserId(String userId) {
    }

    public void loadAd() {
        loadedReward = nextReward;
        nextReward = null;
        handler.post(() -> {
            if (adListener == null) return;
            if (loadedReward == null) {
                adListener.onFailedToLoad(this, NO_AD);
            } else {
                adListener.onLoaded(this);
            }
        });
    }

    public boolean isLoaded() {
        return loadedReward != null;
    }

    public void showAd(Activity activity) {
        NendAdRewardItem reward = loadedReward;
        loadedReward = null;
        if (reward == null || adListener == null) return;
        handler.post(() -> {
            adListener.onShown(this);
            adListener.onStarted(this);
            adListener.onCompleted(this);
            adListener.onRewarded(this, reward);
            adListener.onClosed(this);
        });
    }

    public void releaseAd() {
        loadedReward = null;
        adListener = null;
    }
}
