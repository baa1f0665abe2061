// Stand-in for the purchases service's SDK (see Purchases): an error it answers with.
package com.revenuecat.purchases;

public final class PurchasesError {

    /**
     * Only a message; the real error also carries a code.
     */
    final String message;

    PurchasesError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
