/*
 * Collects device, preference and local-database statistics into a JSON payload, posts it to a
 * flags endpoint, and writes the server's reply back into shared preferences, covering
 * entitlements, eligible SKU, backup trigger, upgrade flag, version notice, pin lock and currency
 * rates. Each public reporting method ends in prepareApiRequest, which picks one of two static
 * single-thread executors and builds the payload off the caller's thread. The reply arrives
 * through onTaskComplete, is handled on that same executor, and listener callbacks are then posted
 * to the main thread. A currency refresh listener gets at most one result per request, guarded by
 * a delivered flag and by a timeout posted on the main handler. Instance fields carry state from a
 * request to its reply, so starting a second request on the same instance before the first reply
 * arrives overwrites that state.
 */
package com.dalsaro.api;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.dalsaro.alarms.BackupAlarmService;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.databasemodel.Template;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.interfaces.TaskCompleteListener;
import com.dalsaro.subscription.BackendEntitlements;
import com.dalsaro.subscription.BackendGrantPolicy;
import com.dalsaro.subscription.BillingProtocol;
import com.dalsaro.util.MyNotifications;
import com.dalsaro.util.Utils;
import com.dalsaro.volley.ApiRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TaskCompleteListener handed to ApiRequest, so network results come back through
 * onTaskComplete or onErrorResponse on this instance.
 */
public class UpdateServerFlags implements TaskCompleteListener {
    private static final String TAG = "UpdateServerFlags";
    /**
     * Time after which a pending currency listener receives ERROR if no other result was delivered
     * first: 15000 ms is 15 seconds.
     */
    private static final long CURRENCY_REFRESH_TIMEOUT_MS = 15000;
    /**
     * Handler on the main looper; the timeout and every listener callback run through it, so
     * listeners are called on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Static executor shared by all instances; each runs one task at a time, so all non-currency
     * requests, and the replies to them, are handled in submission order.
     */
    private static final ExecutorService FLAGS_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Separate executor for currency requests, so a currency refresh is not queued behind a slow
     * general flags upload on FLAGS_EXECUTOR.
     */
    private static final ExecutorService CURRENCY_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Static lock around the read, check and write of flags_last_time, because the two executors
     * can run payload building at the same time.
     */
    private static final Object FLAGS_LAST_TIME_LOCK = new Object();
    /**
     * Holds the application context when one is available; null makes prepareApiRequest report
     * ERROR and send nothing.
     */
    private Context context;
    private ResponseListener responseListener;
    private RawResponseListener rawResponseListener;
    private CurrencyRefreshListener currencyRefreshListener;
    /**
     * Kept non-null by the constructors. Non-empty marks a currency-change call: the payload then
     * omits the device details and the reply handling skips the flags array.
     */
    private String fetchCurrency = "";
    /**
     * Computed per request in prepareApiRequest. It chooses the executor for both payload building
     * and reply handling, and it triggers currency code normalization before the currency map is
     * read.
     */
    private boolean currencyRequest;
    /**
     * Set once a currency result has been handed to the listener. Timeout, error and reply paths
     * may all try to report, and only the first one gets through.
     */
    private boolean currencyRefreshCallbackDelivered;
    /**
     * True after actList was put in the payload; the reply handler then clears the accountsAdded
     * preference so the same list is not sent again.
     */
    private boolean accountsListSent;

    /**
     * Stores the application context, so queued work and the long-lived executors reference it
     * rather than the caller's component.
     */
    public UpdateServerFlags(Context context,ResponseListener responseListener){
        this.context = getSafeContext(context);
        this.responseListener = responseListener;
    }

    /**
     * The raw listener receives the unparsed reply string on success and the error text on
     * failure.
     */
    public UpdateServerFlags(Context context, ResponseListener responseListener, RawResponseListener rawResponseListener){
        this.context = getSafeContext(context);
        this.responseListener = responseListener;
        this.rawResponseListener = rawResponseListener;
    }

    /**
     * A null currency becomes "" so the isEmpty checks used throughout never see null.
     */
    public UpdateServerFlags(Context context,ResponseListener responseListener,String fetchCurrency){
        this.context = getSafeContext(context);
        this.responseListener = responseListener;
        this.fetchCurrency = fetchCurrency == null ? "" : fetchCurrency;
    }

    /**
     * Combines a currency-change call with raw response delivery.
     */
    public UpdateServerFlags(Context context, ResponseListener responseListener, String fetchCurrency, RawResponseListener rawResponseListener){
        this.context = getSafeContext(context);
        this.responseListener = responseListener;
        this.fetchCurrency = fetchCurrency == null ? "" : fetchCurrency;
        this.rawResponseListener = rawResponseListener;
    }

    /**
     * With no currency listener, no timeout is posted and notifyCurrencyRefresh does nothing for
     * this request.
     */
    public void prepareApiRequest(String upd_flg) {
        prepareApiRequest(upd_flg, null);
    }

    // Report forms used by DatabaseManager: each sends its text as the flag.
    public void updateClientLogOnServer(String log) {
        prepareApiRequest(log);
    }

    public void logExceptionToServer(String message) {
        prepareApiRequest(message);
    }

    public void sendExceptionToServer(String message) {
        prepareApiRequest(message);
    }

    public void sendDBExceptionFlag(String message) {
        prepareApiRequest(message);
    }

    public void sendFlags(String flag) {
        prepareApiRequest(flag);
    }

    public void flagBugs(String bug) {
        prepareApiRequest(bug);
    }

    public void execute(String flag) {
        prepareApiRequest(flag);
    }

    // The text already carries its tag ("EXCEPTION nn: ..."), so the kind is not repeated.
    public void updateData(String data, String kind) {
        prepareApiRequest(data);
    }

    /**
     * Only the flag text is sent; kind is dropped.
     */
    public void postFlags(String kind, String flag) {
        prepareApiRequest(flag);
    }

    /**
     * As with updateData, kind is ignored and the message becomes the flag.
     */
    public void getMessage(String message, String kind) {
        prepareApiRequest(message);
    }

    public void postExceptionsToServer(String message) {
        prepareApiRequest(message);
    }

    public void callUpdateAPI(String message) {
        prepareApiRequest(message);
    }

    /**
     * Main entry point. It resets per-request currency state, decides whether this is a currency
     * request, arms the timeout when a listener is present, and queues payload building. A null
     * context ends the call at once with ERROR for the listener and no network traffic.
     */
    public void prepareApiRequest(String upd_flg, CurrencyRefreshListener currencyRefreshListener) {
        // Must be assigned before isCurrencyRequest runs, because that check treats any non-null
        // listener as making this a currency request.
        this.currencyRefreshListener = currencyRefreshListener;
        // Cleared so a reused instance can deliver a new currency result; without this, the first
        // request's delivery would block every later one.
        currencyRefreshCallbackDelivered = false;
        currencyRequest = isCurrencyRequest(upd_flg);
        debugLog("queued flag=" + sanitizeFlag(upd_flg)
            + ", currencyRequest=" + currencyRequest
            + ", hasCurrencyCallback=" + (currencyRefreshListener != null)
            + ", fetchCurrency=" + sanitizeFlag(fetchCurrency));
        if(context == null){
            debugLog("skipped: context is null, flag=" + sanitizeFlag(upd_flg));
            notifyCurrencyRefresh(CurrencyRefreshResult.ERROR);
            return;
        }
        // The timeout is never removed. If a real result was delivered first, the delivered flag
        // turns this later call into a no-op.
        if(currencyRefreshListener != null){
            MAIN_HANDLER.postDelayed(UpdateServerFlags.this::dispatchRefreshError, CURRENCY_REFRESH_TIMEOUT_MS);
        }
        // The executor is read after currencyRequest is set, so a currency request goes to
        // CURRENCY_EXECUTOR and everything else to FLAGS_EXECUTOR.
        getCurrentRequestExecutor().execute(() -> dispatchPrepareApiRequest(upd_flg));
    }

    /**
     * Runs on the chosen executor. It fills jsonArray with single-key objects, which go under
     * "name", and puts other fields directly on jsonObject. Any early return here sends nothing
     * and posts no success or error callback. A pending currency listener then receives either the
     * NO_CHANGE sent before the return or, for a throttled PING, ERROR from the timeout.
     */
    private void prepareApiRequestInternal(String upd_flg){
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        debugLog("building payload flag=" + sanitizeFlag(upd_flg)
            + ", thread=" + Thread.currentThread().getName());
        if(this.context == null){
            return;
        }
        try {
            // Because the timestamp is written for every request that passes the check, any flag
            // sent within the last 24 hours suppresses a PING. For example, a "new currency" call
            // at 09:00 blocks a PING until 09:00 the next day.
            synchronized (FLAGS_LAST_TIME_LOCK) {
                long flags_last_time = DataHolder.getInstance().getPreferences(this.context).getLong("flags_last_time", 0);
                //Check the entry conditons and return from here
                if ("PING".equalsIgnoreCase(upd_flg) && System.currentTimeMillis() - flags_last_time < (24*60*60*1000)) {
                    debugLog("skipped PING throttle");
                    return;
                }
                // apply updates the in-memory preferences at once, so the next request entering
                // the lock sees this time even before the disk write finishes.
                DataHolder.getInstance().getPreferences(this.context).edit().putLong("flags_last_time", System.currentTimeMillis()).apply();
            }
            // The device id is cached in preferences. On first use it comes from ANDROID_ID, and
            // if that lookup throws, the exception text is stored and sent as the id from then on.
            String deviceId = DataHolder.getInstance().getPreferences(this.context).getString("device id", "");
            if (deviceId.isEmpty()) {
                try {
                    deviceId = Settings.Secure.getString(this.context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                    deviceId = e.toString();
                }
                DataHolder.getInstance().getPreferences(this.context).edit().putString("device id", deviceId).apply();
            }
            jsonArray.put(new JSONObject().put("device_id", deviceId));
            jsonArray.put(new JSONObject().put("flag", upd_flg));
            boolean isConsentGiven = DataHolder.getInstance().getPreferences(this.context).getBoolean("isConsetGiven", false);
            boolean isConsentGivenWithoutSMS = DataHolder.getInstance().getPreferences(this.context).getBoolean("isConsetGivenWithoutSMS", false);
            // The prefSyncState preference is reported as offlinemode and later decides whether
            // the accounts list is uploaded.
            boolean isOfflineMode = DataHolder.getInstance().getPreferences(this.context).getBoolean("prefSyncState",false);
            jsonArray.put(new JSONObject().put("offlinemode", isOfflineMode));
            String currMap = "";

            // Normalization runs before the distinct currency map is read, so the map reflects the
            // normalized tables.
            if(currencyRequest){
                Utils.normalizeLegacyCurrencyCodesInTransactionTables(context);
            }

            currMap = DatabaseManager.getDataBaseManager(context).getDistintCurrencyMap("");
            // The requested code is canonicalized first. A non-empty but unsupported code returns
            // NO_CHANGE to the listener and sends nothing.
            String requestedCurrency = Utils.getCanonicalCurrencyCode(context, fetchCurrency);
            if(
                !requestedCurrency.isEmpty()
                    &&!Utils.isSupportedCurrencyCode(requestedCurrency)
            ){
                debugLog("unsupported fetch currency skipped, returning NO_CHANGE for "
                        + sanitizeFlag(requestedCurrency));
                notifyCurrencyRefresh(CurrencyRefreshResult.NO_CHANGE);
                return;
            }
            // For "new currency": if the code already appears in the map and the needed rates
            // exist locally, the request ends with NO_CHANGE. If the code appears but rates are
            // missing, the map is sent unchanged to fetch them. If the code is absent, it is
            // appended, for example "USD EUR" with INR becomes "USD EUR INR".
            if("new currency".equals(upd_flg)){
                // Matching is by substring occurrence in the space-separated map; an empty
                // requested code counts as zero occurrences.
                boolean currencyPresentInTransactions = countOccurrences(currMap, requestedCurrency) > 0;
                if(
                        currencyPresentInTransactions&&areRequiredCurrencyMappingsAvailable()
                ){
                    debugLog("new currency mapping already available, returning NO_CHANGE for " + sanitizeFlag(requestedCurrency));
                    notifyCurrencyRefresh(CurrencyRefreshResult.NO_CHANGE);
                    return;
                }
                if(!currencyPresentInTransactions){
                    currMap = appendCurrency(currMap,requestedCurrency);
                } else {
                    debugLog("new currency present without local mapping, fetching rates for "
                            + sanitizeFlag(requestedCurrency));
                }
            } else if(!requestedCurrency.isEmpty()){
                currMap = appendCurrency(currMap,requestedCurrency);
            }
            debugLog("currency map requested flag=" + sanitizeFlag(upd_flg)
                    + ", currMapPresent=" + (!currMap.isEmpty())
                    + ", fetchCurrency=" + sanitizeFlag(requestedCurrency));
            jsonArray.put(new JSONObject().put("currMap", currMap));
            String currency = DataHolder.getInstance().getPreferences(context).getString("currency","");
            String currencyBusiness = DataHolder.getInstance().getPreferences(context).getString("currencyBusiness","");
            jsonArray.put(new JSONObject().put("curr", currency));
            jsonArray.put(new JSONObject().put("currB", currencyBusiness));
            String appNotifListJson = DataHolder.getInstance().getPreferences(context).getString("app_notif_list_json","");
            boolean isSubscribedUser = Utils.isUserSubscribed(context);
            boolean isAuthorisedUser = Utils.isUserAuthorised(context);
            // A currency-change call sends only the currency fields built above plus the top-level
            // fields below. Device details, counts and accounts are all skipped.
            if (!fetchCurrency.isEmpty()) {
                //Change Currency Call, sent only currency related new Params
            }else {
                String country = DataHolder.getInstance().getPreferences(context).getString("country", "");
                jsonArray.put(new JSONObject().put("country", country));
                long activationDate = DataHolder.getInstance().getPreferences(context).getLong("activationDate",0);
                // With no stored activation date the default 0 makes the difference huge, so the
                // score update also runs when that date is missing and score B is still the -1
                // default.
                if(System.currentTimeMillis() - activationDate >= 86400000 && DataHolder.getInstance().getPreferences(context).getInt("personaPredictionScoreB",-1) == -1){
                    //Update persona prediction score B after one day
                    Utils.updatePersonaPreditionScoreB(context);
                }
                long purchaseTime = DataHolder.getInstance().getPreferences(context).getLong("purchaseTime", 0);
                boolean isBudgetAvailable = DataHolder.getInstance().getPreferences(context).getBoolean("isBudgetAvailable", false);
                long purchaseAckTime = DataHolder.getInstance().getPreferences(context).getLong("purchase_acknowledge_time", 0);
                boolean isAppFirstLaunch = DataHolder.getInstance().getPreferences(context).getBoolean("isAppFirstLaunch", true);
                boolean isSetupRunning = DataHolder.getInstance().getPreferences(context).getBoolean("isSetupRunning", true);
                boolean isLegacyAuth = DataHolder.getInstance().getPreferences(context).getBoolean("allowLegacyAuth", true);
                String visibleChartType = DataHolder.getInstance().getPreferences(context).getString("visibleChartType", "Pie Chart");
                long lastRefresh = DataHolder.getInstance().getPreferences(context).getLong("lastRefreshTime",0);
                long lastHomeRefreshTime = DataHolder.getInstance().getPreferences(context).getLong("last_home_refresh_time",0);
                long olderThanSixMonthStartTime = DataHolder.getInstance().getPreferences(context).getLong("olderThanSixMonthStartTime", 0);
                boolean isInstaAlertAvailable = Utils.isInstaAlertEnabled(context);
                boolean isCashAlertAvailable = Utils.isCashExpenseAlertEnabled(context);
                boolean isAutoBackup = DataHolder.getInstance().getPreferences(context).getBoolean("isCreateWeeklyBackup", false);
                long backupScheduledTime = DataHolder.getInstance().getPreferences(context).getLong("backupCreatedTime", 0);
                float latestAvg = DataHolder.getInstance().getPreferences(context).getFloat("latestSixMonthAvg", 0.0f);
                boolean notifAccess = Utils.isNotificationAccessEnabled(context);
                boolean readSmsPermission = Utils.hasPermission(context, Manifest.permission.READ_SMS);
                String pToken = DataHolder.getInstance().getPreferences(context).getString("token","");

                String utm_source = DataHolder.getInstance().getPreferences(context).getString("utm_source","");
                String utm_medium = DataHolder.getInstance().getPreferences(context).getString("utm_medium","");
                String utm_term = DataHolder.getInstance().getPreferences(context).getString("utm_term","");
                String utm_content = DataHolder.getInstance().getPreferences(context).getString("utm_content","");
                String utm_campaign = DataHolder.getInstance().getPreferences(context).getString("utm_campaign","");
                String utm_gclid = DataHolder.getInstance().getPreferences(context).getString("utm_gclid","");
                String referral_link = DataHolder.getInstance().getPreferences(context).getString("referral_link", "");
                String eligibleSKU = DataHolder.getInstance().getPreferences(context).getString("eligibleSKU", "");
                long trialDays = DataHolder.getInstance().getPreferences(context).getLong("trialDays", 0);

                jsonArray.put(new JSONObject().put("aDT", activationDate));
                jsonArray.put(new JSONObject().put("pDT",purchaseTime));
                // The purchase token, locale, attribution and usage fields are added only when the
                // consent preference is true.
                if (isConsentGiven) {
                    jsonArray.put(new JSONObject().put("pTkn", pToken));
                    jsonArray.put(new JSONObject().put("bFG", isBudgetAvailable));
                    jsonArray.put(new JSONObject().put("ackTime", purchaseAckTime));
                    jsonArray.put(new JSONObject().put("isUPGR", DataHolder.getInstance().getPreferences(this.context).getBoolean("isUpgradeUser",false)));
                    jsonArray.put(new JSONObject().put("locale", Locale.getDefault() + " " + Locale.getDefault().getCountry()));
                    jsonArray.put(new JSONObject().put("egbleSK", eligibleSKU));
                    jsonArray.put(new JSONObject().put("legacyAuth", isLegacyAuth));
                    jsonArray.put(new JSONObject().put("lstRfrsh", lastRefresh));
                    jsonArray.put(new JSONObject().put("lstAutoRfrsh", lastHomeRefreshTime));
                    jsonArray.put(new JSONObject().put("oldSiTm", olderThanSixMonthStartTime));
                    jsonArray.put(new JSONObject().put("chrtTyp", visibleChartType));
                    // The first-launch tracking string goes out here as FL_TRCK under consent. It
                    // is also sent later as FLtrack whenever isAppFirstLaunch is true, whatever
                    // the consent state.
                    if(isAppFirstLaunch){
                        jsonArray.put(new JSONObject().put("FL_TRCK", DataHolder.getInstance().getPreferences(context).getString("first_launch_tracking", "")));
                    }
                    jsonArray.put(new JSONObject().put("isIA", isInstaAlertAvailable));
                    jsonArray.put(new JSONObject().put("isCA", isCashAlertAvailable));
                    jsonArray.put(new JSONObject().put("auBkp", isAutoBackup));
                    jsonArray.put(new JSONObject().put("auBkpTm", backupScheduledTime));
                    jsonArray.put(new JSONObject().put("siMnAg", latestAvg));
                    jsonArray.put(new JSONObject().put("utm_source", utm_source));
                    jsonArray.put(new JSONObject().put("utm_medium", utm_medium));
                    jsonArray.put(new JSONObject().put("utm_term", utm_term));
                    jsonArray.put(new JSONObject().put("utm_content", utm_content));
                    jsonArray.put(new JSONObject().put("utm_campaign", utm_campaign));
                    jsonArray.put(new JSONObject().put("utm_gclid", utm_gclid));
                    jsonArray.put(new JSONObject().put("referral_link", referral_link));
                }
                // isSU and isAU appear both inside the array and again as top-level keys further
                // down.
                jsonArray.put(new JSONObject().put("isSU", isSubscribedUser));
                jsonArray.put(new JSONObject().put("isAU", isAuthorisedUser));
                // Version 2 is declared only when dedicated entitlements are in use; otherwise the
                // key is absent.
                if (BillingProtocol.usesDedicatedEntitlements()) {
                    jsonArray.put(new JSONObject().put("billingProtocolVersion", 2));
                }
                jsonArray.put(new JSONObject().put("trlDys", trialDays));
                jsonArray.put(new JSONObject().put("isFL", isAppFirstLaunch));
                jsonArray.put(new JSONObject().put("isSR", isSetupRunning));
                jsonArray.put(new JSONObject().put("rdsm", readSmsPermission));
                jsonArray.put(new JSONObject().put("apNoti", notifAccess));
                try {
                    jsonArray.put(new JSONObject().put("dVS", Build.VERSION.SDK_INT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both consent flags are always reported in this branch, even when they are false.
                jsonArray.put(new JSONObject().put("cnsnt", isConsentGiven));
                jsonArray.put(new JSONObject().put("cnsntWSM", isConsentGivenWithoutSMS));
                // Preference counters and table counts are added only with consent.
                if(isConsentGiven) {
                    long backupCalledTime = DataHolder.getInstance().getPreferences(context).getLong("BackupServiceCalled",0);
                    jsonArray.put(new JSONObject().put("bkupSS", backupCalledTime));
                    int monthStartDay = DataHolder.getInstance().getPreferences(context).getInt("monthStartDay",1);
                    jsonArray.put(new JSONObject().put("monSD", monthStartDay));
                    int predictS = DataHolder.getInstance().getPreferences(context).getInt("personaPredictionScoreS",-1);
                    jsonArray.put(new JSONObject().put("predictS", predictS));
                    int predictB = DataHolder.getInstance().getPreferences(context).getInt("personaPredictionScoreB",-1);
                    jsonArray.put(new JSONObject().put("predictB", predictB));
                    long appOpenCount = DataHolder.getInstance().getPreferences(context).getLong("appOpenCount", 0);
                    jsonArray.put(new JSONObject().put("openCnt", appOpenCount));
                    long manualUpdateCount = DataHolder.getInstance().getPreferences(context).getLong("manualUpdateCount", 0);
                    jsonArray.put(new JSONObject().put("manualCnt", manualUpdateCount));
                    //Network State Change
                    if(upd_flg.equalsIgnoreCase("Network State Change")){

                    } else {
                        try {
                            // Each table count has its own try, so a failing table only drops its
                            // own key and the rest of the payload still builds.
                            QueryBuilder<CashInFlow, Integer> cihPrepare = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCashInFlowDao().queryBuilder();
                            jsonArray.put(new JSONObject().put("cihN", cihPrepare.countOf()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            QueryBuilder<Transaction, Integer> exPrepare = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
                            jsonArray.put(new JSONObject().put("exN", exPrepare.countOf()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            QueryBuilder<Transfers, Integer> xerPrepare = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
                            jsonArray.put(new JSONObject().put("xerN", xerPrepare.countOf()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            QueryBuilder<Bills, Integer> blPrepare = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getBillDao().queryBuilder();
                            jsonArray.put(new JSONObject().put("blN", blPrepare.countOf()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Declared outside the try so the budget count below can reuse the same
                        // builder. If getting the builder fails, it stays null, the next block's
                        // exception is caught, and catNBud is left out.
                        QueryBuilder<Category, Integer> catPrepare = null;
                        try {
                            catPrepare = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCategoryDao().queryBuilder();
                            jsonArray.put(new JSONObject().put("catN", catPrepare.countOf()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            // where() adds a filter to the builder that has already produced the
                            // unfiltered catN, so this counts only categories whose
                            // category_budget is above 0.
                            jsonArray.put(new JSONObject().put("catNBud", catPrepare.where().gt("category_budget", 0).countOf()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            QueryBuilder<TransactionType, Integer> ttPrepare = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionTypesDao().queryBuilder();
                            jsonArray.put(new JSONObject().put("ttN", ttPrepare.countOf()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                        QueryBuilder<MerchantMapping, Integer> mmPrepare = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getMerchantMappingDao().queryBuilder();
                        jsonArray.put(new JSONObject().put("mmN", mmPrepare.countOf()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            QueryBuilder<TempSms, Integer> tmSms = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTempSmsDao().queryBuilder();
                            jsonArray.put(new JSONObject().put("tmpN", tmSms.countOf()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            // A fresh builder is used so the filter on column au equal to 4 does
                            // not alter the tmpN count taken just above.
                            QueryBuilder<TempSms, Integer> tmSms = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTempSmsDao().queryBuilder();
                            tmSms.where().eq("au",4);
                            jsonArray.put(new JSONObject().put("tmpDLN", tmSms.countOf()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            QueryBuilder<Template, Integer> tmpPrepare = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTemplateDao().queryBuilder();
                            jsonArray.put(new JSONObject().put("tplN", tmpPrepare.countOf()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    }
                //Only upload Accounts in case of Sync Cloud is off
                if(!isOfflineMode){
                    // Accounts are listed only when the table has rows and the accountsAdded
                    // preference is true. That preference stays true until a reply is processed,
                    // so the list is resent on each request until then.
                    try {
                        QueryBuilder<Accounts, Integer> acntPrepare = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getAccountsDao().queryBuilder();
                        if(acntPrepare.countOf() > 0 && DataHolder.getInstance().getPreferences(context).getBoolean("accountsAdded", false)) {
                            //New Accounts have been added prepare json to send it to server
                            //Prepare List of Accounts to Send it to server
                            List<Accounts> accountsList = acntPrepare.query();
                            JSONArray jsonArray1 = new JSONArray();
                            // A row whose JSON fails to build is skipped, and the other rows are
                            // still sent.
                            for (Accounts accounts : accountsList) {
                                try {
                                    JSONObject jsonObjectAccount = new JSONObject();
                                    jsonObjectAccount.put("acnt", accounts.getAccount());
                                    jsonObjectAccount.put("bank", accounts.getBankName());
                                    jsonObjectAccount.put("pa", accounts.getParentAccount());
                                    jsonObjectAccount.put("update", accounts.getLastUpdateDate());
                                    jsonObjectAccount.put("bal", accounts.getBalanceAmount());
                                    jsonObjectAccount.put("at", accounts.getAccountType());
                                    jsonObjectAccount.put("bcd", accounts.getBillCycleDay());
                                    jsonObjectAccount.put("curr", accounts.getCurrency());
                                    jsonObjectAccount.put("pd", accounts.getPeerDevice());
                                    jsonObjectAccount.put("hops", accounts.getHops());
                                    jsonObjectAccount.put("mnl", accounts.getIsManual());
                                    jsonArray1.put(jsonObjectAccount);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    new UpdateServerFlags(null,null).prepareApiRequest("upload acnt exception " + e);
                                }
                            }
                            // actList is placed on the top-level object, not inside the name
                            // array.
                            jsonObject.put("actList", jsonArray1);
                            // Set only after the list is in the payload; the reply handler uses it
                            // to clear accountsAdded.
                            accountsListSent = true;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if (isAppFirstLaunch) {
                    jsonArray.put(new JSONObject().put("FLtrack", DataHolder.getInstance().getPreferences(context).getString("first_launch_tracking", "")));
                }
                jsonArray.put(new JSONObject().put("inviteCode", DataHolder.getInstance().getPreferences(context).getString("invite_code", "")));
            }
            // Top-level fields are added after the array, so they are present in every sent
            // payload, including currency-change calls.
            jsonObject.put("name", jsonArray);
            jsonObject.put("cTm", System.currentTimeMillis());
            jsonObject.put("appVersion", Utils.getAppVersion(context));
            // The current installer is reported alongside the first one ever recorded;
            // getFirstInstallerSource stores the current value on first use.
            String installerSource = getInstallerSource(context);
            jsonObject.put("installerSource", installerSource);
            jsonObject.put("firstInstallerSource",
                getFirstInstallerSource(context, installerSource));
            // Reports the character length of the stored notification list JSON, not the number of
            // entries; an empty list stored as "{}" reports 2.
            jsonObject.put("appNotifCnt",appNotifListJson.length());
            // Failures in these three keys are swallowed so they cannot stop the request.
            try {
                jsonObject.put("abtest", Utils.getABTestUser(context));
                jsonObject.put("isSU", isSubscribedUser);
                jsonObject.put("isAU", isAuthorisedUser);
            }catch (Exception e){}
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no connection, onErrorResponse is called directly, giving the currency listener
        // ERROR and the raw listener the message text.
        if(Utils.isInternetAvailable(context)) {
            debugLog("enqueue network request flag=" + sanitizeFlag(upd_flg)
                    + ", payloadItems=" + jsonArray.length()
                    + ", hasAccountList=" + jsonObject.has("actList"));
            // This instance is passed as the listener, so the reply returns through onTaskComplete
            // or onErrorResponse.
            ApiRequest apiRequest = new ApiRequest(this, context);
            apiRequest.makeJsonRequest("https://flags.example/UpdateFlags.php", jsonObject);
        } else {
            debugLog("network unavailable flag=" + sanitizeFlag(upd_flg));
            onErrorResponse("Check Internet Connection");
        }
    }

    /**
     * Moves reply processing back onto the request's executor, off the delivery thread and in
     * order with other work of the same kind.
     */
    @Override
    public void onTaskComplete(String response) {
        debugLog("response received, currencyRequest=" + currencyRequest
            + ", thread=" + Thread.currentThread().getName());
        getCurrentRequestExecutor().execute(() -> dispatchHandleTaskComplete(response));
    }

    /**
     * Reports ERROR to the currency listener first, then posts the error text to the raw listener;
     * responseListener is not told about failures.
     */
    @Override
    public void onErrorResponse(String error) {
        debugLog("request error present=" + (error != null && !error.isEmpty()));
        notifyCurrencyRefresh(CurrencyRefreshResult.ERROR);
        MAIN_HANDLER.post(() -> dispatchErrorResponse(error));
    }

    /**
     * Processes a reply on the executor. It stores currency rates, then, for non-currency-change
     * calls, applies each element of the flags array to preferences. Callbacks are posted only at
     * the end, whether or not parsing succeeded.
     */
    private void handleTaskComplete(String response){
        debugLog("processing response, currencyRequest=" + currencyRequest
                + ", thread=" + Thread.currentThread().getName());
        CurrencyRefreshResult currencyRefreshResult = null;
        // Cleared before parsing, so even an unparseable reply marks the accounts list as
        // delivered.
        if(accountsListSent && context != null){
            accountsListSent = false;
            DataHolder.getInstance().getPreferences(context).edit().putBoolean("accountsAdded", false).apply();
        }
        try {
            // Invalid JSON jumps to the outer catch: the listener gets ERROR, and the success
            // callbacks still receive the raw string.
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.optJSONArray("flags");
            boolean usesLegacyEntitlements = BillingProtocol.usesLegacyEntitlements();
            try {
                // A non-empty currMap is stored and yields SUCCESS if the needed rates are now
                // available, otherwise ERROR. An empty currMap yields NO_CHANGE or ERROR on the
                // same test, but only when a listener is waiting.
                String currMapJson = jsonObject.optString("currMap", "");
                if(!currMapJson.isEmpty()){
                    debugLog("currency mapping response present, storing rates");
                    Utils.storeCurrencyInSharedPreferences(context,currMapJson);
                    // commit writes synchronously, so the refreshed marker is persisted before the
                    // result is computed and delivered.
                    DataHolder.getInstance().getPreferences(context).edit().putBoolean("currency_list_refreshed",true).commit();
                    currencyRefreshResult = areRequiredCurrencyMappingsAvailable()
                            ? CurrencyRefreshResult.SUCCESS
                            : CurrencyRefreshResult.ERROR;
                    debugLog("currency mapping stored, result=" + currencyRefreshResult);
                }else if(currencyRefreshListener != null){
                    currencyRefreshResult = areRequiredCurrencyMappingsAvailable()
                            ? CurrencyRefreshResult.NO_CHANGE
                            : CurrencyRefreshResult.ERROR;
                    debugLog("currency mapping empty, result=" + currencyRefreshResult);
                }
            } catch( Exception e){
                if(currencyRefreshListener != null){
                    currencyRefreshResult = CurrencyRefreshResult.ERROR;
                }
                debugLog("currency mapping processing failed: " + e.getClass().getSimpleName());
            }
            // Currency-change calls stop here; notification list, SKU, entitlement and other flag
            // commands are not applied for them.
            if(fetchCurrency.isEmpty()){
                try {
                    String appNotifListJson = jsonObject.optString("appNotifListJson", "");
                    if(!appNotifListJson.isEmpty()){
                        //validate json by converting to Map<String, String>
                        Gson gson = new Gson();
                        // Parsing into a map only serves to reject malformed JSON; a parse error
                        // is caught below and nothing is stored.
                        Map<String, String> appNotifMap = gson.fromJson(appNotifListJson, new TypeToken<Map<String, String>>(){}.getType());
                        //compare with existing app notif list length
                        String existingAppNotifListJson = DataHolder.getInstance().getPreferences(context).getString("app_notif_list_json", "");
                        // Replaces the stored list only if the new JSON has more characters. An
                        // existing 120-character list is kept against a 95-character one.
                        if(appNotifListJson.length() > existingAppNotifListJson.length()){
                            DataHolder.getInstance().getPreferences(context).edit().putString("app_notif_list_json", appNotifListJson).apply();
                            debugLog("app notification list stored, oldLength="
                                    + existingAppNotifListJson.length()
                                    + ", newLength=" + appNotifListJson.length());
                        } else {
                            debugLog("app notification list skipped, oldLength="
                                    + existingAppNotifListJson.length()
                                    + ", newLength=" + appNotifListJson.length());
                        }
                    }
                } catch (Exception e) {
                    debugLog("app notification list processing failed: "
                            + e.getClass().getSimpleName());
                }
                if(jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        long activationDate = jsonObject1.optLong("activationDate", 0);
                        // A flag counts as a command only when it is Boolean.TRUE; null or false
                        // values leave hasBackendEntitlementCommand false.
                        Boolean isPaidUserFlag = BackendGrantPolicy.flag(jsonObject1.opt("paidUser"));
                        Boolean isExpireSubsFlag = BackendGrantPolicy.flag(jsonObject1.opt("expireSubs"));
                        boolean hasBackendEntitlementCommand =
                                Boolean.TRUE.equals(isPaidUserFlag) ||
                                        Boolean.TRUE.equals(isExpireSubsFlag);
                        // A paid or expire command is blocked only under legacy entitlements when
                        // canAssignPlan refuses it for this activation date. Elements without such
                        // a command, or any element under v2, always pass.
                        boolean shouldApplyBackendCommand = !hasBackendEntitlementCommand
                                || !usesLegacyEntitlements
                                || BackendEntitlements.canAssignPlan(
                                DataHolder.getInstance().getPreferences(context),
                                activationDate);
                        String eligibleSku = jsonObject1.optString("elgbpro","");
                        int forceful = 0;
                        try{
                            // optInt returns 0 when the key is missing or not numeric, so forceful
                            // defaults to 0.
                            forceful = jsonObject1.optInt("forceful");
                        }catch (Exception e){}

                        // The eligible SKU is stored when commands may apply, the value is
                        // non-empty and not the literal text "null", and either the subscription
                        // screen has not been shown or forceful is 1.
                        if (shouldApplyBackendCommand
                                && !eligibleSku.isEmpty() && !eligibleSku.equalsIgnoreCase("null") &&
                                (!DataHolder.getInstance().getPreferences(context).getBoolean("subscription_shown", false) || forceful == 1)) {
                            DataHolder.getInstance().getPreferences(this.context).edit().putString("eligibleSKU", eligibleSku).apply();
                        }

                        try {
                            String backup = jsonObject1.optString("backup");
                            // A backup is queued only when the server says yes, weekly auto backup
                            // is on, and the last backup is more than 24 hours old. A failure to
                            // queue is reported as a flag through a separate instance.
                            if (backup.equalsIgnoreCase("yes")) {
                                //Create Weekly Backup
                                if (DataHolder.getInstance().getPreferences(context).getBoolean("isCreateWeeklyBackup", false)) {
                                    //If Auto Backup is enabled
                                    long lastBackupTime = DataHolder.getInstance().getPreferences(context).getLong("backupCreatedTime", 0);
                                    if (lastBackupTime < (System.currentTimeMillis() - (24 * 60 * 60 * 1000))) {
                                        //If last backup time is more than 24 hours, create a new backup
                                        Intent intent = new Intent(context, BackupAlarmService.class);
                                        try {
                                            BackupAlarmService.enqueueWork(context, intent);
                                        } catch (Exception e) {
                                            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                                            updateServerFlags.prepareApiRequest("USF Exception 2019");
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                        // The SKU is passed on to entitlement handling only for forceful elements;
                        // otherwise apply gets "".
                        String sku="";
                        if(forceful == 1 && !"null".equalsIgnoreCase(eligibleSku)){
                            sku = eligibleSku;
                        }
                        // Legacy protocol hands both flags to BackendEntitlements. Under v2, a
                        // paid or expire command is only logged and has no effect.
                        if (usesLegacyEntitlements) {
                            BackendEntitlements.apply(
                                    context,
                                    isPaidUserFlag,
                                    isExpireSubsFlag,
                                    activationDate,
                                    sku);
                        } else if (hasBackendEntitlementCommand) {
                            debugLog("v2 ignored legacy paid command");
                        }

                        // Uses the lock owned by BackendEntitlements, so this activation-date
                        // update does not interleave with entitlement changes made under the same
                        // lock.
                        synchronized (BackendEntitlements.LOCK){
                            // Because of short-circuit evaluation, enforce is called only under
                            // legacy entitlements and only when neither flag is TRUE. If any of
                            // the three holds, the activation date is left alone.
                            if(Boolean.TRUE.equals(isPaidUserFlag)
                                    ||Boolean.TRUE.equals(isExpireSubsFlag)
                                    ||(usesLegacyEntitlements && BackendEntitlements.enforce(context))){
                                //不做任何操作
                            }else if(!DataHolder.getInstance().getPreferences(context).getBoolean("isSubscribedUser",false)) {
                                // Using the server's value as the default means a missing stored
                                // date compares equal and is not written. With stored 1000 and
                                // server 2000, 2000 is written; with nothing stored, 2000 equals
                                // 2000 and nothing changes. The date therefore only moves forward.
                                long acvtivationDate = DataHolder.getInstance().getPreferences(context).getLong("activationDate", activationDate);
                                if (activationDate > acvtivationDate) {
                                    final SharedPreferences.Editor editor = DataHolder.getInstance().getPreferences(context).edit()
                                            .putLong("activationDate", activationDate);
                                    // isAuthorisedUser is granted along with the new date only
                                    // under legacy entitlements.
                                    if (BillingProtocol.usesLegacyEntitlements()) {
                                        editor.putBoolean("isAuthorisedUser", true);
                                    }
                                    editor.apply();
                                }
                            }
                        }

                        try {
                            try {
                                // getInt throws when upgrade is missing, and the catch leaves
                                // isUpgradeUser unchanged. Any present value other than 1 sets it
                                // to false.
                                int isUpgrade = jsonObject1.getInt("upgrade");
                                if (isUpgrade == 1) {
                                    DataHolder.getInstance().getPreferences(context).edit().putBoolean("isUpgradeUser", true).apply();
                                } else {
                                    DataHolder.getInstance().getPreferences(context).edit().putBoolean("isUpgradeUser", false).apply();
                                }
                            }catch (Exception e){}
                            //App Update Available for Current Version
                            int newAppVersionCode = jsonObject.optInt("appVer");
                            if(newAppVersionCode > 0) {
                                // The advertised version code is stored whether or not it is newer
                                // than the installed one.
                                DataHolder.getInstance().getPreferences(context).edit().putInt("versionCode", newAppVersionCode).apply();
                                long lastNotificationTime = DataHolder.getInstance().getPreferences(context).getLong("versionNotificationTime", 0);
                                // 7*24*60*60*1000 is 604,800,000 ms, which fits in an int. The
                                // notice is shown only if that long has passed and the advertised
                                // code exceeds the installed one.
                                if (System.currentTimeMillis() - lastNotificationTime > (7 * 24 * 60 * 60 * 1000)) {
                                    //Show Version Update Notificaiton once every 7 days
                                    if(newAppVersionCode > Utils.getAppVersion(context)){
                                        DataHolder.getInstance().getPreferences(context).edit().putLong("versionNotificationTime", System.currentTimeMillis()).apply();
                                        MyNotifications myNotifications = new MyNotifications();
                                        myNotifications.sendVersionUpdateNotification("New version of app is live on play store. Update Now!", context);
                                    }
                                }
                            }
                        }catch (Exception e){}
                        try {
                            // A value of 1 removes all custom imported transactions through
                            // DatabaseManager; a missing key yields 0 and does nothing.
                            int deleteUsfCustomTransaction = jsonObject1.optInt("bkupCustomFileDelete");
                            if (deleteUsfCustomTransaction == 1) {
                                DatabaseManager manager = DatabaseManager.getDataBaseManager(context);
                                manager.deleteAllCustomImportTransactions(true);
                            }
                        }catch (Exception e){
                        }
                        try {
                            // A value of 1 turns off the app lock preference; other values leave
                            // it as is.
                            int turnOffPinLock = jsonObject1.optInt("turnOffPinLock");
                            if (turnOffPinLock == 1) {
                                DataHolder.getInstance().getPreferences(context).edit().putBoolean("isLockEnabled", false).apply();
                            }
                        }catch (Exception e){
                        }
                    }

                }
            }
        } catch (Exception e) {
            if(currencyRefreshListener != null){
                currencyRefreshResult = CurrencyRefreshResult.ERROR;
            }
            debugLog("response processing failed: " + e.getClass().getSimpleName());
        }
        // A waiting listener that got no result on any path still receives ERROR.
        // notifyCurrencyRefresh ignores a null result when there is no listener.
        CurrencyRefreshResult finalCurrencyRefreshResult = currencyRefreshResult;
        if(currencyRefreshListener != null && finalCurrencyRefreshResult == null){
            finalCurrencyRefreshResult = CurrencyRefreshResult.ERROR;
        }
        notifyCurrencyRefresh(finalCurrencyRefreshResult);
        // Posted after the currency result, and main-looper posts run in order, so the currency
        // listener hears first.
        notifySuccessCallbacks(response);
    }

    /**
     * Any waiting listener, any non-empty fetchCurrency, or a currency-related flag text makes the
     * request a currency request.
     */
    private boolean isCurrencyRequest(String upd_flg){
        return currencyRefreshListener != null
                || (!fetchCurrency.isEmpty() || isCurrencyFlag(upd_flg));
    }

    /**
     * Matching ignores case; "currency changed" may appear anywhere, so "Currency Changed to EUR"
     * matches while "fetch currency" must match exactly.
     */
    private boolean isCurrencyFlag(String upd_flg){
        if(upd_flg == null){
            return false;
        }
        String flag = upd_flg.toLowerCase(Locale.US);
        return flag.equals("fetch currency")
                || flag.equals("new currency")
                || flag.contains("currency changed");
    }

    private void notifySuccessCallbacks(String response){
        MAIN_HANDLER.post(() -> dispatchSuccessCallbacks(response));
    }

    /**
     * Runs on the main thread: the raw listener gets the reply string first, then responseListener
     * gets onSuccess with the fixed code 9.
     */
    private void dispatchSuccessCallbacks(String response){
        debugLog("delivering success callbacks raw=" + (rawResponseListener != null)
                + ", response=" + (responseListener != null));
        if(rawResponseListener != null){
            rawResponseListener.onRawFlagsResponse(response);
        }
        if(responseListener != null){
            responseListener.onSuccess(9);
        }
    }

    /**
     * Only the raw listener learns of errors; the error text may be null.
     */
    private void dispatchErrorResponse(String error){
        if(rawResponseListener != null){
            rawResponseListener.onRawFlagsError(error);
        }
    }

    private void dispatchHandleTaskComplete(String response){
        handleTaskComplete(response);
    }

    /**
     * Timeout target; it does nothing if a result was already delivered.
     */
    private void dispatchRefreshError(){
        notifyCurrencyRefresh(CurrencyRefreshResult.ERROR);
    }

    private void dispatchPrepareApiRequest(String upd_flg){
        prepareApiRequestInternal(upd_flg);
    }

    /**
     * Trims both inputs and appends with one space unless the code is already present. For
     * example, (null, " INR ") gives "INR", ("USD EUR", "INR") gives "USD EUR INR", and ("USD
     * INR", "INR") stays "USD INR".
     */
    private static String appendCurrency(String currMap, String currency){
        if(currency == null || currency.trim().isEmpty()){
            return currMap == null ? "" : currMap.trim();
        }
        String normalizedCurrency = currency.trim();
        if(currMap == null || currMap.trim().isEmpty()){
            return normalizedCurrency;
        }
        String normalizedCurrMap = currMap.trim();
        if(countOccurrences(normalizedCurrMap,normalizedCurrency) > 0){
            return normalizedCurrMap;
        }
        return normalizedCurrMap + " " + normalizedCurrency;
    }

    /**
     * Counts literal, possibly overlapping-free substring occurrences by splitting. The limit -1
     * keeps trailing empty parts, so a match at the end still counts: "USD INR" split on "INR"
     * gives ["USD ", ""], which is 1. Pattern.quote stops characters in the code from acting as
     * regex syntax.
     */
    public static int countOccurrences(String currMap, String currency){
        if(currMap == null || currency == null || currency.isEmpty()){
            return 0;
        }
        return currMap.split(Pattern.quote(currency), -1).length - 1;
    }

    /**
     * A currency-change call needs only the rate between the requested code and the configured
     * currency; other calls need every mapping that Utils checks.
     */
    private boolean areRequiredCurrencyMappingsAvailable(){
        if(!fetchCurrency.isEmpty()){
            return Utils.isCurrencyMappingAvailable(
                    context,
                    Utils.getCanonicalCurrencyCode(context,fetchCurrency),
                    Utils.getConfiguredCurrency(context));
        }
        return Utils.areCurrencyMappingsAvailable(context);
    }

    /**
     * Delivers at most one result per request. The check-and-set runs under the instance lock
     * because the timeout fires on the main thread while replies and errors arrive on executor or
     * network threads. The listener is read inside the lock and posted to the main thread.
     */
    private void notifyCurrencyRefresh(CurrencyRefreshResult result){
        if(result == null || currencyRefreshListener == null){
            return;
        }
        CurrencyRefreshListener listener;
        synchronized (UpdateServerFlags.this){
            if(currencyRefreshCallbackDelivered){
                return;
            }
            currencyRefreshCallbackDelivered = true;
            listener = currencyRefreshListener;
        }
        debugLog("delivering currency result=" + result);
        MAIN_HANDLER.post(() -> dispatchCurrencyRefresh(
                listener,
                result));
    }

    /**
     * Re-read for the reply too, so onTaskComplete uses the executor that the current value of
     * currencyRequest selects.
     */
    private ExecutorService getCurrentRequestExecutor(){
        return currencyRequest ? CURRENCY_EXECUTOR : FLAGS_EXECUTOR;
    }

    private static void debugLog(String message){
    }

    /**
     * Turns line breaks into spaces and cuts the text to 80 characters, so a long or multi-line
     * flag stays on one short log line.
     */
    private static String sanitizeFlag(String flag){
        if(flag == null){
            return "";
        }
        String sanitized = flag.replace('\n', ' ').replace('\r', ' ');
        if(sanitized.length() > 80){
            sanitized = sanitized.substring(0, 80);
        }
        return sanitized;
    }

    /**
     * Prefers the application context and falls back to the given one when getApplicationContext
     * returns null.
     */
    private static Context getSafeContext(Context context){
        if(context == null){
            return null;
        }
        Context applicationContext = context.getApplicationContext();
        return applicationContext != null ? applicationContext : context;
    }

    /**
     * On Android R (API 30) and later it uses InstallSourceInfo, and earlier the older
     * PackageManager call. A null or blank installer, or any exception, gives "unknown".
     */
    private static String getInstallerSource(Context context){
        try {
            if(context == null){
                return "unknown";
            }
            PackageManager packageManager = context.getPackageManager();
            String installer = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                InstallSourceInfo installSourceInfo =
                        packageManager.getInstallSourceInfo(context.getPackageName());
                installer = installSourceInfo.getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(context.getPackageName());
            }
            return installer == null || installer.trim().isEmpty()
                    ? "unknown"
                    : installer;
        }catch (Exception e){
            return "unknown";
        }
    }

    /**
     * Returns the first installer ever recorded. The first call stores the current value, which is
     * "unknown" when blank, and later calls return that stored value even if the installer
     * changes. Exceptions return the current value without storing.
     */
    private static String getFirstInstallerSource(Context context, String currentInstallerSource){
        String installerSource = currentInstallerSource == null || currentInstallerSource.trim().isEmpty()
                ? "unknown"
                : currentInstallerSource;
        try {
            if(context == null){
                return installerSource;
            }
            String stored = DataHolder.getInstance()
                    .getPreferences(context)
                    .getString("firstInstallerSource", "");
            if(!stored.trim().isEmpty()){
                return stored;
            }
            DataHolder.getInstance()
                    .getPreferences(context)
                    .edit()
                    .putString("firstInstallerSource", installerSource)
                    .apply();
            return installerSource;
        }catch (Exception e){
            return installerSource;
        }
    }

    /**
     * Static, so the posted runnable carries only the captured listener and result, not this
     * instance.
     */
    private static void dispatchCurrencyRefresh(
            CurrencyRefreshListener currencyRefreshListener,
            CurrencyRefreshResult result){
        currencyRefreshListener.onCurrencyRefreshComplete(result);
    }

    /**
     * SUCCESS means rates arrived and the needed mappings now exist; NO_CHANGE means nothing had
     * to be fetched or stored; ERROR covers failures, missing mappings and the timeout.
     */
    public enum CurrencyRefreshResult {
        SUCCESS,
        NO_CHANGE,
        ERROR
    }

    /**
     * Called on the main thread, at most once per request.
     */
    public interface CurrencyRefreshListener {
        void onCurrencyRefreshComplete(CurrencyRefreshResult result);
    }

    /**
     * Both methods are called on the main thread; onRawFlagsResponse receives the reply even if it
     * could not be parsed.
     */
    public interface RawResponseListener {
        void onRawFlagsResponse(String response);
        void onRawFlagsError(String error);
    }

}
