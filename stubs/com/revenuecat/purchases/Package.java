// Stand-in for the purchases service's SDK (see Purchases): a package and the entitlement it grants.
package com.revenuecat.purchases;

public final class Package {

    /**
     * The real Package names no entitlement.
     */
    final String identifier;
    final String entitlement;

    Package(String identifier, String entitlement) {
        this.identifier = identifier;
        this.entitlement = entitlement;
    }
}
