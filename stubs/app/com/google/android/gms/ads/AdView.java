// Stand-in for Google Mobile Ads' banner AdView (no ad service here): a plain banner that shows
// "Ad" once a request has been loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    private AdRequest mLoadedRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the request and shows "Ad"; the real AdView fetches an ad.
     */
    public void loadAd(AdRequest request) {
        mLoadedRequest = request;
        setText("Ad");
    }

    public AdRequest getLoadedRequest() {
        return mLoadedRequest;
    }
}
