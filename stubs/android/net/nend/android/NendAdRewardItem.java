/* Stand-in for the nend ad SDK (see NendAdRewardedVideo): the reward a watched video grants. */
package net.nend.android;

public final class NendAdRewardItem {
    private final String currencyName;
    private final int currencyAmount;

    public NendAdRewardItem(String currencyName, int currencyAmount) {
        this.currencyName = currencyName;
        this.currencyAmount = currencyAmount;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public int getCurrencyAmount() {
        return currencyAmount;
    }
}
