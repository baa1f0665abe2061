// Stand-in for the purchases service's SDK (see Purchases): the logged-in customer.
package com.revenuecat.purchases;

public final class CustomerInfo {

    /**
     * Holds only the user id; the real CustomerInfo also carries entitlements.
     */
    final String appUserId;

    CustomerInfo(String appUserId) {
        this.appUserId = appUserId;
    }
}
