/*
 * Lets any fragment check connectivity: it returns true only when the system reports an active
 * network that is connected, and treats no active network as offline.
 */
package com.weldeVio.Baseclass;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public boolean checkinternet() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
