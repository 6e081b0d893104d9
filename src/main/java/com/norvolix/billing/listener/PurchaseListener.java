/*
 * Callback that receives a purchase's result together with the Purchase itself.
 */
package com.norvolix.billing.listener;

import com.norvolix.billing.Purchase;
import com.norvolix.billing.PurchaseResult;

public interface PurchaseListener {
    void onPurchaseFinished(PurchaseResult result, Purchase purchase);
}
