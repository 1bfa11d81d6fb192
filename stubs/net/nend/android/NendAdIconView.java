/*
 * Stand-in for the Nend ad SDK's icon view (the SDK is not served here). It is an empty view that
 * the layout can inflate, and it shows no ad.
 */
package net.nend.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NendAdIconView extends View {
    public NendAdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconSpaceEnabled(boolean enabled) {
    }

    public void setTitleVisible(boolean visible) {
    }
}
