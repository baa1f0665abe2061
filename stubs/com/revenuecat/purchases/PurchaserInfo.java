// Stand-in for the purchases service's SDK (see Purchases): the entitlements after a purchase.
package com.revenuecat.purchases;

import java.util.Map;

public final class PurchaserInfo {

    private final Map<String, EntitlementInfo> entitlements;

    PurchaserInfo(Map<String, EntitlementInfo> entitlements) {
        this.entitlements = entitlements;
    }

    /**
     * A plain Map, where the real SDK returns an EntitlementInfos object.
     */
    public Map<String, EntitlementInfo> getEntitlements() {
        return entitlements;
    }

    public static final class EntitlementInfo {
        private final boolean active;

        EntitlementInfo(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }
    }
}
