/*
 * Carries only whether the store reported an error; a PurchaseListener receives it alongside the
 * Purchase.
 */
package com.norvolix.billing;

/**
 * The store's answer to a purchase.
 */
public class PurchaseResult {
    private final boolean error;

    public PurchaseResult(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }
}
