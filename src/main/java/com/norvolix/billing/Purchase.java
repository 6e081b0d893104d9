/*
 * Holds the SKU of a finished purchase, handed with its PurchaseResult to a PurchaseListener.
 */
package com.norvolix.billing;

/**
 * A finished purchase of a subscription.
 */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
