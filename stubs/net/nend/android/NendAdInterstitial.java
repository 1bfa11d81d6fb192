/*
 * Stand-in for the Nend ad SDK's interstitial (the SDK is not served here): only the listener
 * types and enums that the app implements. It shows no ad, so no value is ever reported.
 */
package net.nend.android;

public class NendAdInterstitial {
    public enum NendAdInterstitialClickType {
    }

    public enum NendAdInterstitialStatusCode {
    }

    public interface OnClickListener {
        void onClick(NendAdInterstitialClickType clickType);
    }

    public interface OnCompletionListener {
        void onCompletion(NendAdInterstitialStatusCode statusCode);
    }
}
