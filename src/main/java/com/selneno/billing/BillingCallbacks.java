package com.selneno.billing;

/**
 * Told when the store's billing connection is ready.
 */
public interface BillingCallbacks
{
    void onBillingReady();
}
