/*
 * Stand-in for the Nend ad SDK's icon loader (the SDK is not served here). It loads nothing: no
 * ad is fetched or shown.
 */
package net.nend.android;

import android.content.Context;

public class NendAdIconLoader {
    public NendAdIconLoader(Context context, int spotId, String apiKey) {
    }

    public void addIconView(NendAdIconView iconView) {
    }

    public void loadAd() {
    }
}
