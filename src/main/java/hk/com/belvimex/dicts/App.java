/*
 * Application that swaps its base context for one built by LocaleHelper, so app-wide resources
 * follow that locale, and calls LocaleHelper again after each configuration change.
 */
package hk.com.belvimex.dicts;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class App extends Application{

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.createLocalizedContext(base));
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        LocaleHelper.createLocalizedContext(this);
    }


}
