// Stand-in for the purchases service's SDK (see Purchases): the offerings of its catalogue.
package com.revenuecat.purchases;

import java.util.List;
import java.util.Map;

public final class Offerings {

    private final Map<String, Offering> all;

    Offerings(Map<String, Offering> all) {
        this.all = all;
    }

    /**
     * Lookup by identifier only; the real Offerings also exposes the current offering.
     */
    public Offering get(String identifier) {
        return all.get(identifier);
    }

    public static final class Offering {
        private final List<Package> availablePackages;

        Offering(List<Package> availablePackages) {
            this.availablePackages = availablePackages;
        }

        public List<Package> getAvailablePackages() {
            return availablePackages;
        }
    }
}
