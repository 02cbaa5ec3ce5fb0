/*
 * Shows a looping video with weekly and yearly subscription offers, sets up in-app billing through
 * IabHelper, and records in KeyStorage whether either subscription is owned. onCreate starts
 * setup; a successful setup registers a purchase-update receiver and queries inventory, and
 * mGotInventoryListener fills in prices, saves the flag and leaves. A button press starts a
 * purchase flow whose result comes back through onActivityResult to the helper and then to
 * PurchaseFinishListener. mHelper is set to null in onDestroy, and each async callback checks it
 * to detect teardown. mIsNeedLaunchMain decides whether leaving opens MainActivity or just
 * finishes so the caller gets a result.
 */
package com.dalsatro.freevipvpn.screen.subscribe;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalsatro.freevipvpn.Delegate;
import com.dalsatro.freevipvpn.R;
import com.dalsatro.freevipvpn.repository.KeyStorage;
import com.dalsatro.freevipvpn.screen.MainActivity;
import com.dalsatro.freevipvpn.screen.privacy.PrivacyActivity;
import com.dalsatro.freevipvpn.screen.subscribe.purchase.IabBroadcastReceiver;
import com.dalsatro.freevipvpn.screen.subscribe.purchase.IabHelper;
import com.dalsatro.freevipvpn.screen.subscribe.purchase.IabResult;
import com.dalsatro.freevipvpn.screen.subscribe.purchase.Inventory;
import com.dalsatro.freevipvpn.screen.subscribe.purchase.Purchase;
import com.dalsatro.freevipvpn.screen.subscribe.purchase.SkuDetails;
import com.dalsatro.freevipvpn.utils.YandexHelper;
import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Currency;

import javax.inject.Inject;

public class SubscribeActivity extends AppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener, View.OnClickListener {

    static final String TAG = "SubscriptionActivity";
    /**
     * Intent extra key written by makeIntent and read in onCreate; when absent, the value defaults
     * to true.
     */
    private static final String EXTRA_MAIN = "main";
    public static final String EXTRA_TYPE = "type";
    /**
     * When a result with this request code arrives, the activity finishes only if KeyStorage
     * already reports a subscription.
     */
    public static final int RC_WATCH_VIDEO = 100;

    /**
     * Both SKUs are requested in the inventory query. Any purchase whose SKU is not SKU_YEAR is
     * treated as weekly when looking up its price.
     */
    static final String SKU_YEAR = "sub_year";
    static final String SKU_WEEK = "sub_week";

    /**
     * Passed to launchSubscriptionPurchaseFlow; onActivityResult forwards results to the helper
     * only when they carry this code.
     */
    public static final int RC_PURCHASE = 10001;

    /**
     * True means every exit path starts MainActivity before finishing; false means the activity
     * just finishes, with RESULT_OK after a purchase or a confirmed subscription.
     */
    private boolean mIsNeedLaunchMain = true;
    /**
     * Computed from inventory or forced to true after a purchase, then persisted by save().
     */
    private boolean mIsSubscribe = false;
    private VideoView mVideoView;
    private ProgressBar mProgressBar;
    private LinearLayout mScreenMain;
    private ImageView mIvClose;
    private TextView mTvWeek;
    private TextView mTvYear;
    private TextView mTvText;
    private TextView mTvPrice;
    /**
     * Inventory from the last successful query; handlePurchase needs it to read price and currency
     * and reports no revenue while it is null.
     */
    private Inventory mInventory;
    /**
     * Set to null in onDestroy; the setup, inventory and purchase callbacks test for null to see
     * whether the activity was torn down while they were pending.
     */
    private IabHelper mHelper;
    /**
     * Created only after setup succeeds, so it stays null on failure and onDestroy then skips
     * unregistering.
     */
    private IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Filled by the application's component at the start of onCreate, before any code below reads
     * it.
     */
    @Inject
    KeyStorage keyStorage;

    /**
     * Builds the launch intent carrying the flag that decides whether closing this screen opens
     * MainActivity.
     */
    public static Intent makeIntent(AppCompatActivity context, boolean isNeedLaunchMain){
        Intent intent = new Intent(context, SubscribeActivity.class);
        intent.putExtra(EXTRA_MAIN, isNeedLaunchMain);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((Delegate) getApplicationContext())
                .getComponent()
                .inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        // Defaults to true, so an intent without the extra behaves as if MainActivity should
        // follow.
        mIsNeedLaunchMain = getIntent().getBooleanExtra(EXTRA_MAIN, true);

        mVideoView = findViewById(R.id.videoView);
        mProgressBar = findViewById(R.id.pbLoading);
        mScreenMain = findViewById(R.id.llMain);
        mTvWeek = findViewById(R.id.tvWeek);
        mTvYear = findViewById(R.id.tvYear);
        mTvText = findViewById(R.id.tvText);
        mIvClose = findViewById(R.id.ivClose);
        mTvPrice = findViewById(R.id.tvPrice);

        findViewById(R.id.tvPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrivacyClick();
            }
        });

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity();
            }
        });

        // All three buttons share this activity's onClick; only btnSubscribeYear selects the
        // yearly SKU, and both week buttons buy SKU_WEEK.
        findViewById(R.id.btnSubscribeWeek).setOnClickListener(SubscribeActivity.this);
        findViewById(R.id.btnSubscribeWeek2).setOnClickListener(SubscribeActivity.this);
        findViewById(R.id.btnSubscribeYear).setOnClickListener(SubscribeActivity.this);

        // Plays the raw resource named subscribe; the completion listener rewinds to 0 and
        // restarts it, so the video loops.
        mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/subscribe"));
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mVideoView.seekTo(0);
                mVideoView.start();
            }
        });

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";


        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        // Setup shows the progress bar and hides the offer until inventory arrives or setup fails.
        startHelperSetup();

    }

    @Override
    protected void onResume() {
        super.onResume();
        YandexHelper.INSTANCE.reportScreen("Subscribe Screen");
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Below API level N the video is paused here; from N on it keeps playing until onStop
        // stops playback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            mVideoView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mVideoView.stopPlayback();
    }

    private void startHelperSetup(){
        Log.d(TAG, "Starting setup.");
        // The wait screen also hides the close icon, so during setup the user can leave only with
        // back.
        setWaitScreen(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // If setup fails, the screen is left at once through launchActivity and the error
                // is only logged.
                if (!result.isSuccess()) {
                    launchActivity();
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // A null helper means onDestroy ran while setup was pending, so nothing more is
                // registered or queried.
                if (mHelper == null) {
                    launchActivity();
                    return;
                }

                // Important: Dynamically register for broadcast messages about updated purchases.
                // We register the receiver here instead of as a <receiver> in the Manifest
                // because we always query purchases at startup, so therefore we can ignore
                // any broadcasts sent while the app isn't running.
                mBroadcastReceiver = new IabBroadcastReceiver(SubscribeActivity.this);
                // The receiver is registered only after setup succeeds; it reacts to this
                // purchase-update action by calling receivedBroadcast.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

                // Listing both SKUs makes their details, including prices, come back in the
                // inventory for the labels.
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add(SKU_YEAR);
                skuList.add(SKU_WEEK);

                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    // Results arrive in mGotInventoryListener; if another async helper operation
                    // is running, the call throws instead and the screen is left.
                    mHelper.queryInventoryAsync(true, null, skuList, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    launchActivity();
                    setWaitScreen(false);
                    complain("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        launchActivity();
    }

    public void onPrivacyClick(){
        startActivity(new Intent(this, PrivacyActivity.class));
    }

    /**
     * The choice between opening MainActivity and just finishing comes from the intent extra read
     * in onCreate.
     */
    private void launchActivity(){
        if (mIsNeedLaunchMain) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null when setup failed, because the receiver is created only on success.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            // Nulling the helper after disposal is what makes pending callbacks return early.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Handles both the startup query and queries triggered by receivedBroadcast. When the
        // helper is gone, it opens MainActivity only if mIsNeedLaunchMain is set; otherwise it
        // returns and leaves the screen as it is.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                if (mIsNeedLaunchMain){
                    startActivity(new Intent(SubscribeActivity.this, MainActivity.class));
                    finish();
                }
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                // When MainActivity is not to be launched, a failed query reveals the offer so the
                // user can still buy or close.
                complain("Failed to query inventory: " + result);
                if (mIsNeedLaunchMain){
                    startActivity(new Intent(SubscribeActivity.this, MainActivity.class));
                    finish();
                } else {
                    setWaitScreen(false);
                }
                return;
            }

            // Either details object may be null if the store returned nothing for that SKU. Each
            // label updates only for its own SKU, and mTvText needs both.
            SkuDetails detailsYear = inventory.getSkuDetails(SKU_YEAR);
            SkuDetails detailsWeek = inventory.getSkuDetails(SKU_WEEK);

            if (detailsYear != null){
                // Price text from the store comes first, then the string resource; for a price of
                // 9.99 the label reads 9.99/ followed by that resource text.
                mTvYear.setText(String.format("%s/%s", detailsYear.getPrice(), getString(R.string.subscribe_year_cost)));
            }

            if (detailsWeek != null){
                mTvWeek.setText(String.format("%s/%s", detailsWeek.getPrice(), getString(R.string.subscribe_week_cost)));
                mTvPrice.setText(String.format(getString(R.string.subscribe_price), detailsWeek.getPrice()));
            }

            if (detailsYear != null && detailsWeek != null){
                mTvText.setText(String.format(getString(R.string.subscribe_text), detailsWeek.getPrice(), detailsYear.getPrice()));
            }

            mInventory = inventory;

            Purchase purchaseYear = inventory.getPurchase(SKU_YEAR);
            Purchase purchaseWeek = inventory.getPurchase(SKU_WEEK);
            // The user counts as subscribed if either SKU has a purchase in the inventory that
            // passes verifyDeveloperPayload.
            mIsSubscribe = (purchaseYear != null && verifyDeveloperPayload(purchaseYear)) || (purchaseWeek != null && verifyDeveloperPayload(purchaseWeek));

            // Runs after every successful query, so a false result also overwrites a previously
            // stored true.
            save();

            // With the launch flag set, MainActivity opens whether or not the user is subscribed.
            // Otherwise, a subscriber gets RESULT_OK and a non-subscriber sees the offer.
            if (mIsNeedLaunchMain){
                startActivity(new Intent(SubscribeActivity.this, MainActivity.class));
                finish();
            } else {
                if (mIsSubscribe){
                    setResult(RESULT_OK);
                    finish();
                } else {
                    setWaitScreen(false);
                }
            }

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Reports a purchase as revenue to AppMetrica, using the price from the cached inventory. The
     * price is given in micros, so 4990000 means 4.99 in the SKU's currency code. Nothing is sent
     * if no inventory is cached or it has no details for the SKU. The receipt carries the
     * purchase's original JSON and its signature.
     */
    void handlePurchase(Purchase purchase){
        String sku = SKU_WEEK;
        if (purchase.getSku().equals(SKU_YEAR)){
            sku = SKU_YEAR;
        }
        if (mInventory != null) {
            if (mInventory.getSkuDetails(sku) != null) {
                SkuDetails skuDetails = mInventory.getSkuDetails(sku);
                Revenue.Receipt receipt = Revenue.Receipt.newBuilder()
                        .withData(purchase.getOriginalJson())
                        .withSignature(purchase.getSignature()).build();
                // The payload's OrderID field holds the SKU string, not an order number.
                Revenue revenue = Revenue.newBuilderWithMicros(skuDetails.getPriceAmountMicros(),
                        Currency.getInstance(skuDetails.getPriceCurrencyCode()))
                        .withProductID(purchase.getSku())
                        .withQuantity(1)
                        .withReceipt(receipt)
                        .withPayload("{\"OrderID\":\"" + purchase.getSku() + "\", \"source\":\"Google Play\"}").build();

                YandexMetrica.reportRevenue(revenue);
            }
        }
    }

    /**
     * Called by the receiver on a purchase update; the re-query goes through
     * mGotInventoryListener, which can save the flag and navigate away just as at startup.
     */
    @Override
    public void receivedBroadcast() {
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "subscribe button clicked.");
        // The wait screen stays until PurchaseFinishListener or the catch below restores it.
        setWaitScreen(true);

        Log.d(TAG, "Launching no ads purchasing.");
        String sku = SKU_WEEK;
        if (v.getId() == R.id.btnSubscribeYear){
            sku = SKU_YEAR;
        }

        try {
            // Passes an empty string as the extra payload argument to the helper; the outcome
            // arrives through onActivityResult and then PurchaseFinishListener.
            mHelper.launchSubscriptionPurchaseFlow(this, sku, RC_PURCHASE, new PurchaseFinishListener(), "");
        } catch (Exception e) {
            complain("Error launching purchase flow. Another async operation in progress.");
            setWaitScreen(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results with other request codes are ignored and not passed to super.
        if (requestCode == RC_WATCH_VIDEO) {
            // After the video screen returns, this screen closes only if a subscription is already
            // stored; otherwise it stays open.
            if (keyStorage.isSubscribe()){
                finish();
            }
        } else if (requestCode == RC_PURCHASE) {
            // Pass on the activity result to the helper for handling
            if (mHelper == null) return;

            // handleActivityResult returns false when the helper did not consume the result, and
            // only then does super get it.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * true hides the offer and the close icon and shows the spinner; false does the reverse.
     */
    private void setWaitScreen(boolean set) {
        mScreenMain.setVisibility(set ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(set ? View.VISIBLE : View.GONE);
        mIvClose.setVisibility(set ? View.GONE : View.VISIBLE);
    }

    /**
     * Logs only; the user sees no message for any billing error.
     */
    void complain(String message) {
        Log.e(TAG, "****Error: " + message);
    }

    /**
     * Persists the current mIsSubscribe, whatever its value, so callers set the flag first.
     */
    void save() {
        keyStorage.setSubscribe(mIsSubscribe);
    }

    private boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    /**
     * Receives the purchase outcome once the helper has handled the RC_PURCHASE result. Failures
     * are reported to analytics and the offer is shown again. On success, a yearly or weekly
     * purchase is recorded and the screen is left.
     */
    private class PurchaseFinishListener implements IabHelper.OnIabPurchaseFinishedListener {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                YandexHelper.INSTANCE.reportSubscribe("Subscribe failed");
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // A purchase of any other SKU falls through without saving, reporting or changing the
            // screen.
            if (purchase.getSku().equals(SKU_YEAR) || purchase.getSku().equals(SKU_WEEK)) {
                // give user access to premium content and update the UI
                if (!verifyDeveloperPayload(purchase)) {
                    complain("Error purchasing. Authenticity verification failed.");
                    setWaitScreen(false);
                    return;
                }

                // The flag is set before save() so that true is stored; handlePurchase only
                // reports revenue and does not touch it.
                mIsSubscribe = true;
                handlePurchase(purchase);
                save();

                if (purchase.getSku().equals(SKU_YEAR)){
                    YandexHelper.INSTANCE.reportSubscribe("Subscribe Year");
                } else {
                    YandexHelper.INSTANCE.reportSubscribe("Subscribe Week");
                }

                // Exits the same way as the inventory path: open MainActivity, or return RESULT_OK
                // to the caller.
                if (mIsNeedLaunchMain) {
                    startActivity(new Intent(SubscribeActivity.this, MainActivity.class));
                    finish();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

}
