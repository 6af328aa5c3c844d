/*
 * Second step of the price query. When the subscription details arrive, it starts the in-app query
 * for the task's productSkus and hands the subscription list on to a SkuResponseMerger, which
 * combines both answers.
 */
package hk.com.belvimex.dicts;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class InAppQueryListener implements SkuDetailsResponseListener {

    final SubsQueryTask task;

    InAppQueryListener(SubsQueryTask task) {
        this.task = task;
    }

    /**
     * The billing result is not checked; a null subscription list is passed on, and the merger
     * treats it as empty.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(task.productSkus).setType(BillingClient.SkuType.INAPP);
        task.manager.billingClient.querySkuDetailsAsync(params.build(), new SkuResponseMerger(this, skuDetailsList));
    }
}
