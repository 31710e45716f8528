// Stand-in for the AppsFlyer attribution client's purchase validation listener (not available here).
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
