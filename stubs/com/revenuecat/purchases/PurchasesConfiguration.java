// Stand-in for the purchases service's SDK (see Purchases): the app's key and context.
package com.revenuecat.purchases;

import android.content.Context;

public final class PurchasesConfiguration {

    final Context context;
    final String apiKey;

    private PurchasesConfiguration(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;

        /**
         * Takes only the context and key; the real Builder also offers options such as appUserID.
         */
        public Builder(Context context, String apiKey) {
            this.context = context;
            this.apiKey = apiKey;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(context, apiKey);
        }
    }
}
