/*
 * Stand-in for the in-app billing helper (see IabHelper): the purchases that a query found.
 */
package ixbedor.net.tabatatimer.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = new HashMap<>(purchases);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
