// Stand-in for the ad service the screens call: it loads nothing and hides the ad container.
package com.mivorio.dev603083.app934728;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
