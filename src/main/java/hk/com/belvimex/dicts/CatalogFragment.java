/*
 * Builds and shows the store catalog in a WebView. A bundled HTML page is read from assets, then
 * marked sections are cut out and placeholders filled in, based on the locale, billing state,
 * registration key, subscription state and which dictionaries are owned. Links with the "oecd:"
 * scheme work as commands: they launch a purchase, refresh purchases, open pages or push a
 * DictEntryFragment, while any other link opens outside the app. onResume renders at once and asks
 * DictionaryManager for purchases. The answer comes back through onPurchases or onError2, each of
 * which sets the loading flag and renders again. The cached products and hasSubscription then
 * decide what the purchase links do.
 */
package hk.com.belvimex.dicts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the PurchaseListener in each purchase query, so DictionaryManager's results
 * come back to onPurchases and onError2 here.
 */
public class CatalogFragment extends Fragment implements DictionaryManager.PurchaseListener {

    private String pendingCode;
    /**
     * Latest product list from onPurchases, null until the first answer arrives; both the purchase
     * links and the rendering search it by skuIds or by the subscription flag.
     */
    List<DictionaryManager.PurchaseItem> products;
    private WebView webView;
    private TabLayout tabLayout;
    /**
     * True after onError2 and false after onPurchases; while true the page keeps the
     * store_load_failed block and drops the appstore_load_failed and loading_subscriptions blocks.
     */
    private boolean loading = false;
    /**
     * Recomputed on each render: true only when every dictionary has a key with no positive
     * expiry, and the subscribe link reads it to decide whether to show the confirm dialog.
     */
    private boolean hasSubscription = false;
    /**
     * Set once the user confirms the dialog, so later subscribe taps go straight to
     * launchPurchase; nothing in this class clears it.
     */
    private boolean subscribePending = false;

    /**
     * Opens the fixed page through whatever app handles the view intent; unlike the link handler,
     * this method does not catch a failure to find such an app.
     */
    public static void openFacebook(Context context) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://www.facebook.com/example.page"));
        context.startActivity(browserIntent);
    }

    /**
     * Returns the first available locale whose currency matches the code, so which locale formats
     * the price depends on the list order. Locales without a country make Currency.getInstance
     * throw, and those are skipped. Returns null when nothing matches.
     */
    private static Locale findLocaleByCurrency(String currencyCode) {
        for(Locale locale : Locale.getAvailableLocales()) {
            try {
                if (Currency.getInstance(locale).getCurrencyCode().equals(currencyCode))
                    return locale;
            }
            catch(Exception e) {}
        }
        return null;
    }

    /**
     * Intercepts every navigation in the catalog page and always returns true, so the WebView
     * itself never follows a link.
     */
    private WebViewClient linkClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Ordinary links go to an outside app; a failure to start one is swallowed, so the tap
            // just does nothing.
            if (!url.startsWith("oecd:")) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    getActivity().startActivity(browserIntent);
                } catch (Exception e) {

                }
                return true;
            }
            // Drops the five-character "oecd:" prefix, e.g. "oecd:managesubs" becomes
            // "managesubs".
            String param = url.substring(5);
            if (param.startsWith("buy?p=") || param.equals("subscribe")) {
                // For "oecd:buy?p=ABC" this gives "abc"; it is lower-cased because skuIds are
                // compared exactly.
                String sku = param.substring(6).toLowerCase();

                final DictionaryManager manager = ((MainActivity) getActivity()).getSettings();

                DictionaryManager.PurchaseItem purchaseItem = null;
                if (products != null) {
                    // Stops at the first hit: an in-app product whose skuIds contain the sku, or
                    // any subscription item when the command is "subscribe".
                    for (int i = 0; i < products.size() && purchaseItem == null; i++) {
                        if (!products.get(i).subscription) {
                            for (int j = 0; j < products.get(i).skuIds.length; j++) {
                                if (products.get(i).skuIds[j].equals(sku)) {
                                    purchaseItem = products.get(i);
                                    break;
                                }
                            }
                        } else if (param.equals("subscribe")) {
                            purchaseItem = products.get(i);
                        }
                    }
                }
                // When the subscription is picked while hasSubscription is true (every dictionary
                // already owned outright), the user must confirm first. The positive button sets
                // subscribePending and launches the purchase; the negative button only dismisses.
                if (purchaseItem != null && purchaseItem.subscription && hasSubscription && !subscribePending) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.already_purchased_all);

                    final DictionaryManager.PurchaseItem selected = purchaseItem;
                    builder.setPositiveButton(R.string.already_purchased_subscribe, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            subscribePending = true;
                            manager.launchPurchase(selected.details, null, CatalogFragment.this);
                        }
                    });
                    builder.setNegativeButton(R.string.already_purchased_decidelater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    return true;
                }

                // If no item matched, purchaseItem is null, so reading details throws; the
                // exception is caught and the tap has no effect.
                try {
                    manager.launchPurchase(purchaseItem.details, null, CatalogFragment.this);
                } catch(NullPointerException e) {

                }
            }
            else if (param.equals("refreshref")) {
                ((MainActivity)getActivity()).getSettings().checkAvailablePurchases(null, CatalogFragment.this);
            }
            else if (param.equals("managesubs")) {
                // Opens the store's subscription management page in an outside app.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                startActivity(browserIntent);
            }
            else if (param.equals("about")) {
                String aboutURI = getString(R.string.aboutdicts_uri);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(aboutURI));
                startActivity(intent);
            }
            else if (param.equals("privacy")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://www.publisher.example/privacy"));
                startActivity(browserIntent);
            }
            else if (param.equals("news")) {
                openFacebook(getActivity());
            }
            else if (param.equals("fb")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://www.facebook.com/example.page"));
                startActivity(browserIntent);
            }
            else if (param.equals("terms")) {
                String termsURI = getString(R.string.terms_uri);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(termsURI));
                startActivity(intent);
            }
            else if (param.equals("support")) {
                SettingsFragment.sendSupportEmail(getActivity());
            }
            else if (param.equals("copyright")) {
                // Builds the relative uri file:reference/about.html (no leading slash) for
                // DictEntryFragment to resolve.
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("file");
                builder.path("reference/about.html");

                // The page is shown in a DictEntryFragment with swiping off; replacing
                // R.id.content and adding to the back stack lets Back return to the catalog.
                DictEntryFragment frag = new DictEntryFragment();
                frag.setArguments(new Bundle());
                frag.getArguments().putParcelable("uri", builder.build());
                frag.getArguments().putString("dictid", "oalecd8");
                frag.getArguments().putBoolean("sepxref", true);
                frag.getArguments().putBoolean("no_swipe", true);

                FragmentTransaction tx = getFragmentManager().beginTransaction();
                tx.replace(R.id.content, frag);
                tx.addToBackStack(null);
                tx.commit();
            }
            else if (param.equals("faq.html")) {
                Uri uri = Uri.parse("file:///android_asset/catalog/faq.html");

                DictEntryFragment frag = new DictEntryFragment();
                frag.setArguments(new Bundle());
                frag.getArguments().putParcelable("uri", uri);
                frag.getArguments().putString("dictid", "oalecd8");
                frag.getArguments().putBoolean("sepxref", true);
                frag.getArguments().putBoolean("no_swipe", true);

                FragmentTransaction tx = getFragmentManager().beginTransaction();
                tx.replace(R.id.content, frag);
                tx.addToBackStack(null);
                tx.commit();
            }
            else if (param.equals("register_account")) {
                DictionaryManager manager = ((MainActivity)getActivity()).getSettings();
                String userKey = manager.getRegKey();
                String register = getString(R.string.register_url);
                // The registration key is appended as the code query parameter without URL
                // encoding.
                register += "?code=" + userKey;
                Uri uri = Uri.parse(register);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }
            else if (param.equals("recover_account")) {
                String recover = getString(R.string.recover_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(recover));
                startActivity(intent);
            }
            else if (param.equals("change_email")) {
                String changeEmail = getString(R.string.changeemail_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(changeEmail));
                startActivity(intent);
            }
            else if (param.equals("find_purchases")) {
                String findPurchases = getString(R.string.findpurchases_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(findPurchases));
                startActivity(intent);

            }
            // Commands, including unknown ones, are consumed here, so an "oecd:" link is never
            // loaded as a page.
            return true;
        }
    };

    /**
     * Rebuilds and loads the whole page. Returns silently unless the fragment is resumed and the
     * options menu has made tabLayout, which is why onResume, tab selection and both purchase
     * callbacks each call it again.
     */
    public void refreshContent() {
        if (!isResumed())
            return;
        if (tabLayout == null)
            return;

        String path;
        // Position 1 is the second tab, tagged "dict", which loads prods.html; any other position,
        // including -1 when nothing is selected, loads subs.html.
        boolean os8 = tabLayout.getSelectedTabPosition() == 1;
        if (os8) {
            path = "prods.html";
        } else {
            path = "subs.html";
        }

        // Lines are joined with no separator. A read failure keeps whatever was read, possibly
        // nothing, and processing goes on with that.
        StringBuffer sb = new StringBuffer();
        try {
            AssetManager am = getActivity().getAssets();
            String filepath = "catalog/" + path;
            InputStream is = am.open(filepath);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line = null;
            while((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        }
        catch(Exception e) {

        }
        // flatten the buffer
        String html = sb.toString().replaceAll("[\\n\\r]", " ");
        // now process naive ifdefs
        String locale = getString(R.string.addons_locale);
        // Keeps only the block for this build's locale; e.g. an addons_locale of "tc" removes the
        // en and sc blocks.
        if (!locale.equals("en"))
            html = removeSection(html, "en");
        if (!locale.equals("sc"))
            html = removeSection(html, "sc");
        if (!locale.equals("tc"))
            html = removeSection(html, "tc");
        if (!loading) {
            html = removeSection(html, "store_load_failed");
        }

        DictionaryManager settings = ((MainActivity)getActivity()).getSettings();
        // appstore_load_failed survives only when not loading and billing is not ready; the next
        // test keeps loading_subscriptions only when not loading and billing is ready.
        if (loading || settings.billingReady) {
            html = removeSection(html, "appstore_load_failed");
        }

        if (loading || !settings.billingReady) {
            html = removeSection(html, "loading_subscriptions");
        }

        // darkmode is always removed. A backgroundColor of 1 keeps the sepiamode block, and any
        // other value keeps lightmode.
        html = removeSection(html, "darkmode");
        if (settings != null && settings.getIntPref("backgroundColor") == 1)
            html = removeSection(html, "lightmode");
        else
            html = removeSection(html, "sepiamode");


        if (!settings.subsFromPlay)
            html = removeSection(html, "subscribed_this_platform");

        String key = settings.getRegKey();
        Date earliestDate = settings.getEarliestKeyDate();
        boolean isRegistered = settings.isRegistered();

        // With no current key, the expired key and its own registered flag are shown instead. A
        // non-positive earliest date is treated as no date, but only on the current-key path.
        if (key == null && settings.getExpiredRegkey() != null) {
            key = settings.getExpiredRegkey();
            isRegistered = settings.isExpiredRegkeyRegistered();
        }
        else if (earliestDate != null && earliestDate.getTime() <= 0L) {
            earliestDate = null;
        }

        // Names the block to remove. With no key, regkey_has goes and regkey_none stays. A
        // registered key removes regkey_unregistered, leaving regkey_registered; an unregistered
        // key does the opposite.
        String regkeySection = "regkey_has";
        if (key == null || key.length() == 0) {
        }
        else {
            html = removeSection(html, "regkey_none");
            html = html.replace("${regkey}", key);
            // regkey_expired stays only when the expired fallback key is being shown.
            if (settings.getRegKey() != null)
                html = removeSection(html, "regkey_expired");
            regkeySection = "regkey_registered";
            if (isRegistered) {
                regkeySection = "regkey_unregistered";
            }
        }

        html = removeSection(html, regkeySection);

        // The subscribed view needs both a key and an expiry date. Its status is the duration text
        // filled with getDirStamp, then the expires label and the date, with the newline turned
        // into <br/> for HTML.
        if (key != null && earliestDate != null) {
            html = removeSection(html, "not_subscribed");
            html = removeSection(html, "loading_subscriptions");
            String subsAddon = "";
            html = html.replace("${subscription_description}", subsAddon);

            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

            String valueStr = String.format(getString(R.string.addons_duration), settings.getDirStamp());
            String statusStr = valueStr +
                    "\n" +
                    getString(R.string.addons_expires) +
                    " " +
                    df.format(earliestDate);

            valueStr = statusStr.replace("\n", "<br/>");

            html = html.replace("${subscription_status}", valueStr);
        } else {
            html = removeSection(html, "subscribed");
            html = html.replace("${subscription_status}", "");
            // Uses the first subscription item in list order as the offer.
            DictionaryManager.PurchaseItem subscribeItem = null;
            if (products != null) {
                for (int i = 0; i < products.size(); i++ ) {
                    if (products.get(i).subscription) {
                        subscribeItem = products.get(i);
                        break;
                    }
                }
            }
            // With no offer, both the subscribed and the not_subscribed blocks are gone, and the
            // offer placeholders become empty.
            if (subscribeItem == null) {
                html = removeSection(html, "not_subscribed");
                html = html.replace("${subscription_description}", "");
                html = html.replace("${subscription_pricepermonth}", "");
                html = html.replace("${subscription_priceperday}", "");
            } else {
                html = removeSection(html, "loading_subscriptions");
                String subsAddon = "";
                // Trial text appears only when no skus have been purchased. owned picks the months
                // wording, and quantity is the trial length; both are filled from the purchase
                // record in SkuResponseMerger.
                if (settings.purchasedSkus.size() == 0) {
                    if (subscribeItem.owned) {
                        subsAddon += String.format(getString(R.string.trial_text_months), subscribeItem.quantity);
                    }
                    else {
                        subsAddon += String.format(getString(R.string.trial_text_days), subscribeItem.quantity);
                    }
                    subsAddon += " ";
                }

                String subscriptionText = getString(R.string.subscription_text);
                // The argument order follows the format string: if it contains "months", the price
                // goes first and the duration second; otherwise the duration goes first.
                if (subscriptionText.contains("months")) {
                    subsAddon += String.format(subscriptionText, subscribeItem.details.getPrice(), subscribeItem.position);
                }
                else {
                    subsAddon += String.format(subscriptionText, subscribeItem.position, subscribeItem.details.getPrice());
                }

                String subscriptionPrice = "";
                String subscriptionPricePerDay = "";
                // The position > 0 test avoids dividing by zero. E.g. 12,000,000 micros over 12
                // gives 1,000,000, so 1.00 per month and about 0.033 per day. The division is on
                // longs, so remainder micros are dropped before the float conversion.
                if (subscribeItem.position > 0) {
                    try {
                        String code = subscribeItem.details.getPriceCurrencyCode();
                        float value = (float) (subscribeItem.details.getPriceAmountMicros() / subscribeItem.position) / 1000000.0f;
                        // Any exception here, such as no locale being found for the currency,
                        // leaves both price strings empty.
                        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(findLocaleByCurrency(code));
                        subscriptionPrice = currencyFormatter.format(value);
                        subscriptionPricePerDay = currencyFormatter.format(value / 30.0f);
                    } catch (Exception e) { }
                }

                html = html.replace("${subscription_description}", subsAddon);
                html = html.replace("${subscription_pricepermonth}", subscriptionPrice);
                html = html.replace("${subscription_priceperday}", subscriptionPricePerDay);
            }
        }

        DateFormat df = DateFormat.getDateInstance();

        String[] dicts = settings.getSortedDicts(null, false);

        // Starts true and is cleared by any dictionary that has no key or whose key has a positive
        // expiry.
        hasSubscription = true;
        for (int i = 0; i < dicts.length; i++) {
            // Section names use the upper-cased id, e.g. "abc" gives purchased_ABC, while skuIds
            // are matched against the id unchanged.
            String sku = dicts[i].toUpperCase();
            DictionaryManager.PurchaseItem skuItem = null;
            if (products != null) {
                for (int k = 0; k < products.size() && skuItem == null; k++) {
                    if (!products.get(k).subscription) {
                        for (int j = 0; j < products.get(k).skuIds.length; j++) {
                            if (products.get(k).skuIds[j].equals(dicts[i])) {
                                skuItem = products.get(k);
                                break;
                            }
                        }
                    }
                }
            }
            if (skuItem != null) {
                // Only ids with a matching product get a real price; the ${price_...} placeholders
                // left over are later replaced with the addons_buy text.
                html = html.replace(String.format("${price_%s}", sku), skuItem.details.getPrice());
            }
            // There are three states. With no key, only not_purchased_ is kept. A key with a
            // positive expiry keeps subscribed_. A key with zero or negative expiry keeps
            // purchased_, and so does a failed expiry lookup, which leaves ms at 0.
            if (!settings.hasKey(dicts[i])) {
                hasSubscription = false;
                html = removeSection(html, "purchased_" + sku);
                html = removeSection(html, "subscribed_" + sku);
            }
            else {
                html = removeSection(html, "not_purchased_" + sku);
                long ms = 0;
                try {
                    ms = settings.getKeyExpiry(dicts[i]);
                } catch (Exception e) {

                }
                if (ms > 0L) {
                    hasSubscription = false;
                    html = removeSection(html, "purchased_" + sku);
                }
                else {
                    html = removeSection(html, "subscribed_" + sku);
                }
            }
        }

        // remove remnants of placeholders
        html = html.replaceAll("\\$\\{price_[^}]*\\}", getString(R.string.addons_buy));

        // The base URL makes relative images, scripts and links resolve inside the assets catalog
        // folder.
        webView.loadDataWithBaseURL("file:///android_asset/catalog/", html, "text/html", "UTF-8", null);
    }

    // Strips every <sectionName>...</sectionName> block from the page
    public String removeSection(String html, String sectionName) {
        // Tags are marked with '@' so that the lazy [^@]*? pattern cannot run past a closing tag
        // into another block; a block whose body contains '@' is not matched. Three passes peel
        // nested blocks of the same name: in "@<a>x@<a>y@</a>z@</a>", the first pass removes
        // "@<a>y@</a>" and the second removes the rest.
        html = html.replace(String.format("<%s>", sectionName), String.format("@<%s>", sectionName));
        html = html.replace(String.format("</%s>", sectionName), String.format("@</%s>", sectionName));
        html = html.replaceAll(String.format("@<%s>[^@]*?@</%s>", sectionName, sectionName), "");
        html = html.replaceAll(String.format("@<%s>[^@]*?@</%s>", sectionName, sectionName), "");
        html = html.replaceAll(String.format("@<%s>[^@]*?@</%s>", sectionName, sectionName), "");
        return html;
    }

    /**
     * Marks the store as failed, so the rerender keeps the store_load_failed block.
     */
    @Override
    public void onError2() {
        loading = true;
        refreshContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to run; until it does, tabLayout is null and
        // refreshContent returns early.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.actionbar_catalog, menu);

        MenuItem tabItem = menu.findItem(R.id.catalog_type);
        // The tab strip is the action view of the catalog_type menu item, and refreshContent reads
        // its selected position.
        tabLayout = (TabLayout) tabItem.getActionView();

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(android.R.color.holo_orange_light));
        // The listener is added before the tabs, so the selection changes made below already
        // trigger a render.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                refreshContent();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.addons_subscriptions);
        tab.setTag("subs");
        tabLayout.addTab(tab);

        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText(R.string.addons_dictionaries);
        tab2.setTag("dict");
        tabLayout.addTab(tab2);

        // Starts on the subscriptions tab, position 0, which maps to subs.html.
        tabLayout.selectTab(tab);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_content, container, false);
        webView = view.findViewById(R.id.webview);
        webView.setWebViewClient(linkClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Renders right away with the cached products, then asks for fresh ones; the answer
        // arrives later in onPurchases or onError2.
        refreshContent();
        ((MainActivity)getActivity()).getSettings().checkAvailablePurchases(pendingCode, this);
    }

    @Override
    public void onPurchases(List<DictionaryManager.PurchaseItem> products, String code) {
        MainActivity act = (MainActivity) getActivity();
        // The activity is null if the fragment was detached before the callback arrived, and then
        // the result is dropped.
        if (act == null)
            return;

        DictionaryManager settings = act.getSettings();
        loading = false;

        // Replaces the cached list; loading has just been cleared, so the rerender hides
        // store_load_failed.
        this.products = products;
        refreshContent();
    }
}
