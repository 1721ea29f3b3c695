/*
 * Stand-in for the nend ad SDK, which no registry here serves: the base of its video ads. See
 * NendAdRewardedVideo for what the stand-in does.
 */
package net.nend.android;

public abstract class NendAdVideo<T extends NendAdVideo<T, L>, L> {
    protected L adListener;

    public void setAdListener(L listener) {
        adListener = listener;
    }
}
