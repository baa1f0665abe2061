// Stand-in for the purchases service's SDK: the real one needs its server and the phone's store. It
// answers unpaid; only test code can set it to paid. Callbacks arrive on the main thread.
package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Purchases {

    // The service's catalogue, as its dashboard holds it: offering -> packages -> entitlement granted.
    private static final Offerings CATALOGUE = new Offerings(Map.of("Basic Messages",
            new Offerings.Offering(List.of(new Package("monthly", "unlimited_messages")))));
    private static final Set<String> knownUsers = new HashSet<>();
    private static Purchases sharedInstance;
    // Set only by test code; nothing in the app or this stand-in makes a purchase pay.
    private static boolean paid;

    private final PurchasesConfiguration configuration;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String appUserId;

    private Purchases(PurchasesConfiguration configuration) {
        this.configuration = configuration;
    }

    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases(configuration);
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases is not configured");
        }
        return sharedInstance;
    }

    public void logIn(String appUserId, LogInCallback callback) {
        mainHandler.post(() -> {
            if (appUserId == null || appUserId.trim().isEmpty()) {
                callback.onError(new PurchasesError("A blank app user id is not valid"));
                return;
            }
            this.appUserId = appUserId;
            boolean created = knownUsers.add(appUserId);
            callback.onReceived(new CustomerInfo(appUserId), created);
        });
    }

    public void getOfferings(ReceiveOfferingsListener listener) {
        // Always the fixed CATALOGUE and never onError, unlike the real SDK, which fetches
        // offerings from the service's servers and can fail.
        mainHandler.post(() -> listener.onReceived(CATALOGUE));
    }

    public void purchasePackage(Activity activity, Package packageToPurchase, MakePurchaseListener listener) {
        mainHandler.post(() -> {
            if (!paid || packageToPurchase == null) {
                listener.onError(new PurchasesError("The purchase was not paid"), false);
                return;
            }
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "order-" + System.currentTimeMillis())
                        .put("packageName", configuration.context.getPackageName())
                        .put("productId", packageToPurchase.identifier)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 1)
                        .put("purchaseToken", appUserId + ":" + packageToPurchase.identifier);
                // The Purchase gets an empty signature and a token built from the user id and
                // package id, where the real SDK takes both from the store's billing.
                listener.onCompleted(new Purchase(json.toString(), ""),
                        new PurchaserInfo(Map.of(packageToPurchase.entitlement, new PurchaserInfo.EntitlementInfo(true))));
            } catch (Exception e) {
                listener.onError(new PurchasesError(e.toString()), false);
            }
        });
    }
}
