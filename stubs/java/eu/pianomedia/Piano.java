// Stand-in for the Piano Media SDK (eu.pianomedia), which no package registry serves: it only keeps the context it is given.
package eu.pianomedia;

import android.content.Context;

public class Piano {

    private static Piano sInstance;

    private Context mContext;

    public static synchronized Piano getInstance() {
        if (sInstance == null) {
            sInstance = new Piano();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }
}
