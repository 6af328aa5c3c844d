/*
 * Starts the two-step billing price query. run asks the billing client for subscription details of
 * subsSkus; the answer goes to InAppQueryListener, which then asks for in-app details of
 * productSkus. SkuResponseMerger joins both lists and reports them to listener with sku.
 */
package hk.com.belvimex.dicts;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;

class SubsQueryTask implements Runnable {
    final DictionaryManager manager;
    final ArrayList subsSkus;
    final ArrayList productSkus;
    /**
     * Comma-separated dictionary id groups, index-aligned with productSkus.
     */
    final ArrayList skuGroups;
    final DictionaryManager.PurchaseListener listener;
    final String sku;

    SubsQueryTask(DictionaryManager dictionaryManager, ArrayList subs, ArrayList products, ArrayList groups, DictionaryManager.PurchaseListener listener, String sku) {
        this.manager = dictionaryManager;
        this.subsSkus = subs;
        this.productSkus = products;
        this.skuGroups = groups;
        this.listener = listener;
        this.sku = sku;
    }

    @Override
    public void run() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(this.subsSkus).setType(BillingClient.SkuType.SUBS);
        this.manager.billingClient.querySkuDetailsAsync(params.build(), new InAppQueryListener(this));
    }
}
