/*
 * Stand-in for the in-app billing helper (see IabHelper): one purchase of a SKU.
 */
package ixbedor.net.tabatatimer.util;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
