/*
 * Final step of the price query. It turns the subscription details from the first query and the
 * in-app details from the second into PurchaseItem objects, subscriptions first. It then passes
 * them to the task's listener with the task's sku.
 */
package hk.com.belvimex.dicts;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class SkuResponseMerger implements SkuDetailsResponseListener {
    final InAppQueryListener inAppListener;
    /**
     * Holds the subscription details passed on by InAppQueryListener.
     */
    final List inAppSkus;

    SkuResponseMerger(InAppQueryListener inAppListener, List inAppSkus) {
        this.inAppListener = inAppListener;
        this.inAppSkus = inAppSkus;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        ArrayList<DictionaryManager.PurchaseItem> items = new ArrayList<DictionaryManager.PurchaseItem>();
        if (inAppSkus != null) {
            for (int i = 0; i < inAppSkus.size(); i++) {
                DictionaryManager.PurchaseItem item = new DictionaryManager.PurchaseItem();
                item.details = (SkuDetails) inAppSkus.get(i);
                item.subscription = true;
                DictionaryManager manager = inAppListener.task.manager;
                // Each subscription sku needs an entry in purchaseRecords. Its subs_duration goes
                // to position, trial_duration to quantity, and trial_is_months to owned, which
                // CatalogFragment reads to choose months or days.
                JSONObject purchaseRecord = (JSONObject) manager.purchaseRecords.get(item.details.getSku());
                item.position = purchaseRecord.optInt("subs_duration");
                item.quantity = purchaseRecord.optInt("trial_duration");
                item.owned = purchaseRecord.optBoolean("trial_is_months");
                items.add(item);
            }
        }
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                DictionaryManager.PurchaseItem item = new DictionaryManager.PurchaseItem();
                item.details = list.get(i);
                item.subscription = false;
                // productSkus and skuGroups are parallel lists: the group at the matching index is
                // split on commas into the dictionary ids this product unlocks, and with no match
                // skuIds is left unset.
                for (int j = 0; j < inAppListener.task.productSkus.size(); j++) {
                    if (inAppListener.task.productSkus.get(j).equals(item.details.getSku())) {
                        item.skuIds = ((String) inAppListener.task.skuGroups.get(j)).split(",");
                        break;
                    }
                }
                items.add(item);
            }
        }
        inAppListener.task.listener.onPurchases(items, inAppListener.task.sku);
    }
}
