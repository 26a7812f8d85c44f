/*
 * Wraps one BillingClient for an activity. The constructor builds it with this object as the
 * purchase listener and starts the connection at once. When setup answers OK, the listener hears
 * onBillingReady and then gets the in-app purchases already owned. Those go through the same
 * onPurchasesUpdated path as purchase-flow results, which forwards only OK results with a non-null
 * list. launchPurchase first looks up the product's details and starts the flow with the first
 * entry returned.
 */
package com.selneno.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.selneno.log.DebugLog;

import java.util.Collections;
import java.util.List;

/**
 * Connects to the store's billing service on creation and hands the listener the purchases it
 * owns and those the purchase flow returns.
 */
public class BillingHelper implements PurchasesUpdatedListener
{
    public interface BillingListener extends BillingCallbacks
    {
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    /**
     * Set from the setup answer; it stays -1 if setup never answers.
     */
    private int responseCode = -1;

    public BillingHelper(Activity activity, BillingListener listener)
    {
        this.activity = activity;
        this.listener = listener;
        // Because this object is the PurchasesUpdatedListener, purchase-flow results arrive in
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                responseCode = billingResult.getResponseCode();
                DebugLog.logMessage("Billing setup : " + responseCode);
                // On any other code, neither onBillingReady nor the owned-purchases query happens;
                // the code can still be read through getResponseCode.
                if (responseCode != BillingClient.BillingResponseCode.OK)
                    return;
                BillingHelper.this.listener.onBillingReady();
                // Only INAPP purchases are asked for here; subscriptions are not queried.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases)
                    {
                        // Sent through onPurchasesUpdated so that owned purchases meet the same OK
                        // and non-null check as new ones.
                        BillingHelper.this.onPurchasesUpdated(result, purchases);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // This is only logged: there is no reconnect, and responseCode keeps its last
                // value.
                DebugLog.logMessage("Billing service disconnected");
            }
        });
    }

    /**
     * -1 until the connection answers, then that answer's code.
     */
    public int getResponseCode()
    {
        return responseCode;
    }

    public void launchPurchase(String productId, String type)
    {
        // The query is for this single product; type is a BillingClient.SkuType value such as
        // INAPP.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(productId)).setType(type).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details)
            {
                DebugLog.logMessage("Sku details : " + result.getResponseCode());
                // An unknown product id comes back as an empty list and starts nothing. When
                // several details come back, only the first is used.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null && !details.isEmpty())
                    billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
    {
        // Failed or cancelled results, and a null list, are dropped without telling the listener.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            listener.onPurchasesUpdated(purchases);
    }
}
