// Replacement for com.treebo.internetavailabilitychecker (not served); see README.md.
package com.treebo.internetavailabilitychecker;

public interface InternetConnectivityListener {
    void onInternetConnectivityChanged(boolean isConnected);
}
