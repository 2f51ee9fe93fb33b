// Stand-in for Google's ad service, which is not served: it initialises nothing and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
