/*
 * Receives install attribution from the AppsFlyer SDK, keeps it in the store named by
 * PREF_APPSFLYER_NAME, and turns it into analytics events and an Attribution object. startTracking
 * first checks that the library is present, that consent was given, a probability gate and the
 * configured key. It then registers a conversion listener and starts the SDK. The first new
 * payload goes through handleInstallConversion into recordConversionMessage,
 * reportClickToInstallTime and resolveSalePoint, and then triggers a config fetch and a broadcast
 * to this package. The store holds all shared state: the raw JSON payload, a recorded flag, the
 * click-report flag, the sale point, the AppsFlyer id and the first callback time, and
 * getAttributionInfo later rebuilds attribution from the stored JSON.
 */
package com.tormerio.app.analytics.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.app.framework.AppInfoProvider;
import com.tormerio.app.framework.AppManager;
import com.tormerio.app.framework.FrameworkPermissions;
import net.vallara.land.utils.AppInfo;
import net.vallara.land.utils.Logger;
import com.tormerio.remoteconfig.TimeUtils;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperStore;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose instance methods are used only from the conversion callback; the other entry
 * points are static and read the shared store directly.
 */
public class AppsFlyerPublisher {

    /**
     * Once true, handleInstallConversion skips all of its reporting, so those attribution events
     * go out at most once for this store.
     */
    private static final String RECORDED_KEY = "libappframework_key_appsflyer_recorded";
    /**
     * Holds the product version taken from the ad-set name: empty means not yet resolved, and "0"
     * means resolution ran but found no version.
     */
    private static final String FLURRY_SALE_POINT = "libappframework_key_adset_salepoint";
    /**
     * Every read and write in this class uses this store name; getSalePoint spells the same name
     * as a literal.
     */
    private static final String PREF_APPSFLYER_NAME = "Appsflyer_SharedPreference";

    // Click time to Install(Registration) time
    private static final String[] clickToInstallRanges = {
            "s_0-10", "s_10-20", "s_20-30", "s_30-uplimit-60",
            "m_1-5", "m_5-10", "m_10-60", "m_60-uplimit-1440",
            "d_1-2", "d_2-uplimit-1000"
    };

    /**
     * Each entry is unit_low-high, where unit is s, m or d and getTimeRangeLabel scales the bounds
     * to seconds. A middle "uplimit" token marks an open-ended bucket, and the token after it is
     * the upper bound. "downlimit" matches any negative value, and entries are tried in order, so
     * the first hit wins.
     */
    private static final String[] clickToDownloadRanges = {
            "s_downlimit-0",
            "s_0-5", "s_5-10", "s_10-15", "s_15-30", "s_30-60",
            "s_60-uplimit-" + Integer.MAX_VALUE
    };

    /**
     * Application context captured on the first getInstance call; contexts passed on later calls
     * are ignored.
     */
    private Context context;
    private boolean started = false;

    /**
     * Lazily created; volatile so that the double-checked lock in getInstance publishes the
     * reference to other threads.
     */
    private static volatile AppsFlyerPublisher instance;

    /**
     * Cached copy of the stored id, filled on the first non-empty read in getAppsFlyerId and not
     * refreshed afterwards within the process.
     */
    private static String appsFlyerId;
    /**
     * Cached first callback time in millis; 0 doubles as the not-yet-loaded marker.
     */
    private static long appsFlyerTime;

    public static AppsFlyerPublisher getInstance(Context context) {
        if (instance == null) {
            synchronized (AppsFlyerPublisher.class) {
                if (instance == null) {
                    instance = new AppsFlyerPublisher();
                    instance.context = context.getApplicationContext();
                }
            }
        }
        return instance;
    }

    private static boolean isAppsFlyerAvailable() {
        try {

            // Touching the class literal forces the class to load, which raises
            // NoClassDefFoundError when the AppsFlyer library is absent at runtime; that error
            // becomes false.
            AppsFlyerLib.class.getName();
            return true;
        } catch (NoClassDefFoundError e) {

            return false;
        }
    }

    /**
     * Users who accepted consent start tracking; others have AppsFlyer tracking stopped. Both
     * branches run only in the main process.
     */
    public static void updateTrackingState() {
        Context context = AppManager.getInstance().getContext();
        if (AppInfoProvider.getInstance().isConsentAccepted()) {
            if (AppInfo.isMainProcess(context)) {
                startTracking();
            }
        } else {
            if (AppInfo.isMainProcess(context)) {
                AppsFlyerLib.getInstance().stopTracking(true, context);
            }
        }
    }

    public static String getAppsFlyerId() {
        // An empty value counts as unset, so each call rereads the store and returns "" until
        // startTracking has stored an id.
        if (TextUtils.isEmpty(appsFlyerId)){
            appsFlyerId = HyperDataStore.createStore(PREF_APPSFLYER_NAME).getString("LIBAPPFRAMEWORKAPPFLYERID","");
        }
        return appsFlyerId;
    }

    public static long getFirstRecordTime() {
        // The conversion callback writes the stored value only once; until then each call rereads
        // the store and gets 0.
        if (appsFlyerTime == 0){
            appsFlyerTime = HyperDataStore.createStore(PREF_APPSFLYER_NAME).getLong("LIBAPPFRAMEWORKAPPFLYERTIME",0);
        }
        return appsFlyerTime;
    }

    /**
     * Appsflyer第二次统计的方法
     */
    public static void startTracking() {
        // Checks
        if (!isAppsFlyerAvailable()) {
            return;
        }
        if (! AppInfoProvider.getInstance().isConsentAccepted()) {
            return;
        }
        // Percentage read from config, defaulting to 100.
        int sendProbability = ConfigManager.getInstance().getInt(100, "libCommons", "Analytics", "FlyerSendProbability");
        // Test-user token gate: with the default probability of 100, every token (0 to 999)
        // starts tracking; a probability of 0 blocks it for every user.
        if (AppInfoProvider.getInstance().getTestUserToken() >= 10 * sendProbability) {
            // Example: a probability of 30 gives a threshold of 300, so token 299 continues while
            // token 300 returns here.
            return;
        }
        // An empty key only logs a warning, so no listener is registered and the SDK is not
        // started.
        final String appsFlyerKey = ConfigManager.getInstance().getString("libCommons", "Analytics", "FlyerKey");
        if (TextUtils.isEmpty(appsFlyerKey)) {
            Logger.warn("AppsFlyerPublisher", "Can not start Tracking: Flyer key Empty.");
        } else {

            // Init Appsflyer2
            AppsFlyerLib.getInstance().waitForCustomerUserId(true);
            // 推送 SenderID
            String pushSenderId = ConfigManager.getInstance().getString("libFramework", "Push", "SenderID");
            // Uninstall tracking is turned on only when a push sender id is configured.
            if (!TextUtils.isEmpty(pushSenderId)) {
                AppsFlyerLib.getInstance().enableUninstallTracking(pushSenderId);
            }

            final HyperStore hyperStore = HyperDataStore.createStore(PREF_APPSFLYER_NAME);
            // Keeps the stored id in step with the SDK's current UID and rewrites it only when it
            // differs; the static cache in getAppsFlyerId is not updated here.
            String lastId = hyperStore.getString("LIBAPPFRAMEWORKAPPFLYERID", "");
            String nowId = AppsFlyerLib.getInstance().getAppsFlyerUID(AppManager.getInstance().getContext());
            if (!TextUtils.equals(lastId,nowId)){
                hyperStore.put("LIBAPPFRAMEWORKAPPFLYERID",AppsFlyerLib.getInstance().getAppsFlyerUID(AppManager.getInstance().getContext()));
            }

            // These callbacks are the only path into handleInstallConversion. All four log, but
            // only the data-loaded callback stores data or reports anything beyond a failure
            // event.
            AppsFlyerLib.getInstance().registerConversionListener(AppManager.getInstance().getContext(), new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> map) {
                    if (Logger.isDebuggable()) {
                        Logger.debug("AppsFlyerPublisher", "onInstallConversionDataLoaded" + map.toString());
                    }
                    HyperStore store = HyperDataStore.createStore(PREF_APPSFLYER_NAME);
                    // The first callback time is written once and never overwritten;
                    // getFirstRecordTime reads it.
                    if (!store.contains("LIBAPPFRAMEWORKAPPFLYERTIME")){
                        store.put("LIBAPPFRAMEWORKAPPFLYERTIME",System.currentTimeMillis());
                    }

                    // Payload that recordConversionMessage stored as JSON, or "" if none has been
                    // stored yet.
                    String oldMessage = store.getString("libAppFramework_AppsFlyerPublisher","");

                    // 对比新老数据，如果新老数据相同，认为无新投放信息，不进行后续处理
                    if (TextUtils.equals(new JSONObject(map).toString(), oldMessage))
                        return;

                    // recordConversionMessage stores a payload only on the first run, so a later,
                    // different payload also reaches this line. handleInstallConversion then
                    // returns at once behind its recorded flag, but the config fetch and the
                    // broadcast still run.
                    AppsFlyerPublisher.getInstance(AppManager.getInstance().getContext()).handleInstallConversion(map);
                    // 需要在配置表获取失败的地方来分析接入Appsflyer配置表的失败率
                    try {
                        // If fetch throws, the broadcast is skipped and the exception is reported
                        // as a failure event with its stack trace.
                        ConfigManager.getInstance().fetch();
                        sendResultBroadcast();
                    } catch (Exception e) {
                        AnalyticsTracker.logEvent("Appsflyer_onInstallConversionFailure", "refreshconfig", Log.getStackTraceString(e));
                    }
                }

                @Override
                public void onInstallConversionFailure(String fail_Reason) {
                    Logger.debug("onInstallConversionFailure", fail_Reason);

                    // An empty reason is replaced by a fixed marker so the event value is never
                    // blank.
                    AnalyticsTracker.logEvent("Appsflyer_onInstallConversionFailure", "fail_Reason", TextUtils.isEmpty(fail_Reason) ? "empty_failreason" : fail_Reason);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                    Logger.debug("onAppOpenAttribution", map.toString());
                }

                @Override
                public void onAttributionFailure(String s) {
                    Logger.debug("onAttributionFailure", s);
                }
            });
            // Casts the AppManager context to Application, so that context must be the Application
            // object or this throws ClassCastException.
            AppsFlyerLib.getInstance().startTracking((Application)AppManager.getInstance().getContext(), appsFlyerKey);

            // Supplies the customer user id on a separate thread; because
            // waitForCustomerUserId(true) was set above, the SDK holds its reporting until this id
            // arrives.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppsFlyerLib.getInstance().setCustomerIdAndTrack(AppInfoProvider.getInstance().getUniqueId(),AppManager.getInstance().getContext());
                }
            }).start();

            Logger.debug("AppsFlyerPublisher", "Start Tracking");
        }
    }

    /**
     * Runs its reporting only while RECORDED_KEY is false and then sets the flag. Each step has
     * its own catch that logs the stack trace as a failure event and lets the next step run.
     */
    private void handleInstallConversion(Map<String, String> attributionData) {
        HyperStore hyperStore = HyperDataStore.createStore(PREF_APPSFLYER_NAME);
        // Log event if needed
        if (! hyperStore.getBoolean(RECORDED_KEY, false)) {
            try {
                recordConversionMessage(attributionData);
            } catch (Exception e) {
                AnalyticsTracker.logEvent("Appsflyer_onInstallConversionFailure", "recordFlyerMessage", Log.getStackTraceString(e));
            }
            try {
                // resolveSalePoint shares this try block, so an exception in the click report
                // skips sale-point resolution.
                reportClickToInstallTime(attributionData);
                resolveSalePoint(attributionData);
            } catch (Exception e) {
                AnalyticsTracker.logEvent("Appsflyer_onInstallConversionFailure", "logAppsFlyerEvent", Log.getStackTraceString(e));
            }
			try {
			    // Start Appsflyer report to flurry
                Map<String, String> params = new HashMap<String, String>();
                // The af_ prefixed key wins; the unprefixed key is used when the prefixed one is
                // missing or empty.
                String adSetId = attributionData.get("af_adset_id");
                if (TextUtils.isEmpty(adSetId)) {
                    adSetId = attributionData.get("adset_id");
                }
                if (!TextUtils.isEmpty(adSetId)) {
                    params.put("adset_id", adSetId);
                }
                String adSet = attributionData.get("af_adset");
                if (TextUtils.isEmpty(adSet)) {
                    adSet = attributionData.get("adset");
                }
                if (!TextUtils.isEmpty(adSet)) {
                    params.put("adset", adSet);
                }

                if (attributionData!=null){ // 记录AppsFlyer原始数据
                    try {
                        // Flattens the payload for the event; two entries become {a:1,b:2} once
                        // the trailing comma is removed.
                        StringBuilder sb = new StringBuilder();
                        for (Map.Entry entry : attributionData.entrySet()) {
                            sb.append(entry.getKey() + ":" + entry.getValue() + ",");
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(sb.length() - 1);//移除最后的逗号
                            params.put("result", "{" + sb + "}");
                        } else {
                            params.put("result","no value");
                        }
                    } catch (Exception e) {
                       // ignore
                    }
                }

                // Each field that could not be parsed adds the raw ad-set name, or adset_null, so
                // the event shows which names did not parse.
                if ("unknown".equals(parseAdSetAge(adSet))) {
                    Logger.debug("AppsFlyerPublisher", "AdSet_Age_Unknown");
                    params.put("adset_age", TextUtils.isEmpty(adSet) ? "adset_null" : adSet);
                }
                if (AppsFlyerAttribution.Attribution.Gender.UNKNOWN == parseAdSetGender(adSet)) {
                    Logger.debug("AppsFlyerPublisher", "AdSet_Gender_Unknown");
                    params.put("adset_gendor", TextUtils.isEmpty(adSet) ? "adset_null" : adSet);
                }
                // 判断是否从adset_name中获取到salepoint
                if ("0".equals(getSalePoint()) || TextUtils.isEmpty(getSalePoint())) {
                    Logger.debug("AppsFlyerPublisher", "AdSet_SalePoint_Unknown");
                    // resolveSalePoint has already run above, so "0" here means parsing found no
                    // version.
                    params.put("adset_sale_point", TextUtils.isEmpty(adSet) ? "adset_null" : adSet);
                }
                AnalyticsTracker.logEvent("APPSFLYER_CALLBACK_RESULT", params);

            } catch (Exception e) {
                AnalyticsTracker.logEvent("Appsflyer_onInstallConversionFailure", "logflurry", Log.getStackTraceString(e));
            }
            // Set even when every step above threw, so a failed run is not repeated.
            HyperDataStore.createStore(PREF_APPSFLYER_NAME).put(RECORDED_KEY, true);
        }

    }

    private void resolveSalePoint(Map<String, String> conversionData) {
        // Returns early for a null or empty map; the next check also skips when a sale point is
        // already stored, including "0", so only the first resolution counts.
        if (conversionData == null || conversionData.size() == 0) {
            return;
        }

        // 判断是否已经从Appsflyer解析获取到SalePoint，如果不是，则进行解析
        if (TextUtils.isEmpty(getSalePoint())) {
            String adset = conversionData.get("af_adset");
            // A literal "null" af_adset, in any case, also falls back to the unprefixed key.
            if (TextUtils.isEmpty(adset) || "null".equalsIgnoreCase(adset)) {
                adset = conversionData.get("adset");
            }
            if (!TextUtils.isEmpty(adset)) {
                String salePoint = extractProductVersion(adset);
                Map<String, String> eventValues = new HashMap<>();
                eventValues.put("AdSet", adset);
                eventValues.put("SalePoint", salePoint);
                AnalyticsTracker.logEvent("ResolvedSalePoint", eventValues);

                // Stores "0" as well when no version was found, which marks the sale point as
                // resolved.
                HyperDataStore.createStore(PREF_APPSFLYER_NAME).put(FLURRY_SALE_POINT, salePoint);
            }
        }
    }

    /**
     * Takes the run of digits and dots right after the first "prd" and returns it only if it is a
     * complete dotted number. Example: "x_prd2.5y" gives the run "2.5", which matches whole, so
     * the result is "2.5". "prd3." gives "3.", where the regex finds only "3", the comparison
     * fails and "0" is returned. The result is also "0" when "prd" is absent or is followed by a
     * non-digit.
     */
    private String extractProductVersion(String adset) {

        int startIdx = adset.indexOf("prd");
        if (startIdx != -1) {
            String productVersion = adset.substring(startIdx+3);
            if (!TextUtils.isEmpty(productVersion)) {
                StringBuilder result = new StringBuilder();

                // Stops at the first character that is neither a digit nor a dot.
                for (char c : productVersion.toCharArray()) {
                    if ((c >= '0' && c <= '9') || c == '.') {
                        result.append(c);
                    } else {
                        break;
                    }
                }

                String regex = "((\\d+\\.)+\\d+)|\\d+";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(result.toString());
                if (m.find()) {
                    // find may match only a prefix, so this equality check turns it into a
                    // whole-string match.
                    if (result.toString().equals(m.group(0))) {
                        return result.toString();
                    }
                }
            }
        }

        return "0";
    }

    /**
     * Appsflyer统计Click和Install时间差.
     *
     * @param conversionData attribution datas from Appsflyer
     */
    private void reportClickToInstallTime(Map<String, String> conversionData) {
        // Sends two lib_1 events that bucket the seconds from click to install and from click to
        // this package's first install time, guarded by HasReportAppsflyerClickEvent.
        if (conversionData == null || conversionData.size() == 0) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both times are parsed as UTC in the pattern above; parse with a ParsePosition returns
        // null on bad text instead of throwing.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        HyperStore preferences = HyperDataStore.createStore(PREF_APPSFLYER_NAME);
        if (preferences.getBoolean("HasReportAppsflyerClickEvent", false)) {
            return;
        }

        String clickTimeStr = conversionData.get("click_time");
        String installTimeStr = conversionData.get("install_time");
        Logger.debug("AppsFlyerPublisher", "ClickTime: " + clickTimeStr);
        Logger.debug("AppsFlyerPublisher", "InstallTime: " + installTimeStr);

        if (!TextUtils.isEmpty(clickTimeStr) && !TextUtils.isEmpty(installTimeStr)) {

            long firstInstallTime;
            try {
                // The package's first install time passes through TimeUtils.normalizeMillis; if
                // the package is not found, the method returns without setting the flag.
                firstInstallTime = TimeUtils.normalizeMillis(AppManager.getInstance().getContext().getPackageManager().getPackageInfo(AppManager.getInstance().getContext().getPackageName(), 0).firstInstallTime);
                Logger.debug("AppsFlyerPublisher", "FirstInstallTime: " + sdf.format(firstInstallTime));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.debug("AppsFlyerPublisher", "FirstInstallTime: No Value");
                e.printStackTrace();
                return;
            }

            // Resolve
            Date clickTime = sdf.parse(clickTimeStr, new ParsePosition(0));
            if (clickTime == null){
                Logger.debug("AppsFlyerPublisher", "ClickTimeNoResolved: " + clickTimeStr);
            }

            Date installTime = sdf.parse(installTimeStr, new ParsePosition(0));
            if (installTime == null){
                Logger.debug("AppsFlyerPublisher", "InstallTimeNoResolved: " + installTimeStr);
            }

            // If either time did not parse, no event is sent and the flag stays false, so a later
            // call may report again.
            if (clickTime != null && installTime != null) {

                // Integer division truncates: 59999 ms becomes 59 seconds. Example: an install 90
                // seconds after the click maps to m_1-5, since 60 <= 90 < 300.
                long timeInterval_ClickToInstall = (installTime.getTime() - clickTime.getTime()) / 1000;               // In Seconds
                // Negative when the package was installed before the click; the downlimit bucket
                // catches that case.
                long timeInterval_ClickToDownload = (firstInstallTime - clickTime.getTime()) / 1000;      // In Seconds


                // Click To Install Time Interval
                String timeRange = getTimeRangeLabel(timeInterval_ClickToInstall, clickToInstallRanges);
                if (TextUtils.isEmpty(timeRange)){
                    Logger.debug("AppsFlyerPublisher", "ClickToInstallTime - empty: " + timeInterval_ClickToInstall);
                } else {
                    Logger.debug("AppsFlyerPublisher", "ClickToInstallTime: " + timeRange);
                }

                Map<String, Object> eventValues = new HashMap<>();
                // An interval that matches no bucket puts an empty label into the event instead of
                // skipping it.
                eventValues.put("clicktoinstall", timeRange);
                AnalyticsTracker.logEventToAppsFlyer("lib_1", eventValues);

                // Click To Download Time Interval
                String timeRange_ClickToDownload = getTimeRangeLabel(timeInterval_ClickToDownload, clickToDownloadRanges);
                if (TextUtils.isEmpty(timeRange_ClickToDownload)){
                    Logger.debug("AppsFlyerPublisher", "ClickToDownloadTime - empty: " + timeInterval_ClickToDownload);
                } else {
                    Logger.debug("AppsFlyerPublisher", "ClickToDownloadTime: " + timeRange_ClickToDownload);
                }

                Map<String, Object> clickToDownloadValues = new HashMap<>();
                clickToDownloadValues.put("clicktodownloadtime", timeRange_ClickToDownload);
                AnalyticsTracker.logEventToAppsFlyer("lib_1", clickToDownloadValues);

                preferences.put("HasReportAppsflyerClickEvent", true);
            }
        }
    }

    // - x-y
    // s_x-y m_x-y d_x-y
    private String getTimeRangeLabel(long timeValue, String[] ranges) {

        // Scans ranges in order and returns the first label whose scaled bounds [low, high)
        // contain the value, or "" when none do. With clickToInstallRanges, negative values and
        // values of 1000 days or more fall through to "".
        String result = "";
        for (String range : ranges) {
            // tags[0] is the unit and tags[1] holds the bounds, which are split on '-'.
            String[] tags = range.split("_");
            String[] values = tags[1].split("-");
            if (values[0].equals("downlimit")) {
                if (timeValue < 0){
                    return range;
                }
            } else {
                long timeLimit_Down = Long.valueOf(values[0]);
                // With three tokens the middle one is the uplimit marker, so the third token is
                // the upper bound; s_30-uplimit-60 gives 30 and 60.
                long timeLimit_Up = Long.valueOf(values.length == 2 ? values[1] : values[2]);

                if ("s".equals(tags[0])) {
                    if (timeValue >= timeLimit_Down && timeValue < timeLimit_Up) {
                        // The label is rebuilt from the first two tokens only, so 45 seconds
                        // returns s_30-uplimit, while a downlimit entry returns its whole string.
                        return tags[0] + "_" + values[0] + "-" + values[1];
                    }
                } else if ("m".equals(tags[0])) {
                    // Minutes: bounds are multiplied by 60, so m_5-10 covers 300 to 599 seconds.
                    if (timeValue >= 60 * timeLimit_Down && timeValue < 60 * timeLimit_Up) {
                        return tags[0] + "_" + values[0] + "-" + values[1];
                    }
                } else if ("d".equals(tags[0])) {
                    // Days: bounds are multiplied by 86400, so d_1-2 covers 86400 to 172799
                    // seconds.
                    if (timeValue >= 60 * 60 * 24 * timeLimit_Down && timeValue < 60 * 60 * 24 * timeLimit_Up) {
                        return tags[0] + "_" + values[0] + "-" + values[1];
                    }
                }
            }
        }

        return result;
    }

    /**
     * Writes the payload as JSON under the key that the conversion listener compares against and
     * getAttributionInfo reads back, then reports a subset of campaign fields; a null or empty map
     * stores nothing.
     */
    private void recordConversionMessage(Map<String, String> conversionData) {
        if (conversionData == null || conversionData.size() == 0) {
            return;
        }
        HyperStore preferences = HyperDataStore.createStore(PREF_APPSFLYER_NAME);
        JSONObject attributionMessage = new JSONObject(conversionData);
        preferences.put("libAppFramework_AppsFlyerPublisher", attributionMessage.toString());
        Logger.debug("AppsFlyerPublisher", "Record message: " + attributionMessage.toString());

        // Report to analytics
        Map<String, String> event = new HashMap<>();
        String status = conversionData.get("af_status");
        if (!TextUtils.isEmpty(status)) {
            event.put("af_status", status);
        }
        String mediaSource = conversionData.get("media_source");
        if (!TextUtils.isEmpty(mediaSource)) {
            event.put("media_source", mediaSource);
        }
        String campaignId = conversionData.get("af_c_id");
        if (TextUtils.isEmpty(campaignId)) {
            campaignId = conversionData.get("campaign_id");

        }
        if (!TextUtils.isEmpty(campaignId)) {
            event.put("campaign_id", campaignId);
        }
        String campaign = conversionData.get("campaign");
        if (!TextUtils.isEmpty(campaign)) {
            event.put("campaign", campaign);
        }
        String agency = conversionData.get("agency");
        if (!TextUtils.isEmpty(agency)) {
            event.put("agency", agency);
        }
        String siteId = conversionData.get("af_siteid");
        if (!TextUtils.isEmpty(siteId)) {
            event.put("af_siteid", siteId);
        }
        String channel = conversionData.get("af_channel");
        if (!TextUtils.isEmpty(channel)) {
            event.put("af_channel", channel);
        }

        // Sent only when at least one field was present and non-empty.
        if (event.size() > 0) {
            AnalyticsTracker.logEvent("AppsFlyerDeepLinkEvent", event);
        }
    }

    private static void sendResultBroadcast() {
        // setPackage limits delivery to this app's own receivers, and receivers must hold the
        // framework permission; any failure in sending is swallowed.
        Intent resultIntent = new Intent("hs.app.appsflyer.result");
        resultIntent.setPackage(AppManager.getInstance().getContext().getPackageName());
        try {
            AppManager.getInstance().getContext().sendBroadcast(resultIntent, FrameworkPermissions.getFrameworkPermission(AppManager.getInstance().getContext()));
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Rebuilds attribution from the stored JSON. If nothing is stored or the JSON does not parse,
     * it returns a fresh Attribution with none of these setters called, and only the parsed path
     * marks it as attributed.
     */
    public static AppsFlyerAttribution.Attribution getAttributionInfo(Context context) {
        HyperStore preferences = HyperDataStore.createStore(PREF_APPSFLYER_NAME);
        String messageString = preferences.getString("libAppFramework_AppsFlyerPublisher", null);
        JSONObject message = null;
        if (messageString != null) {
            try {
                message = new JSONObject(messageString);
            } catch (JSONException e) {
                // Ignore
            }
        }
        // Parse
        AppsFlyerAttribution.Attribution attribution = new AppsFlyerAttribution.Attribution();
        if (message != null) {
            // Case-insensitive match to ORGANIC or NON_ORGANIC; any other value, including a
            // missing one, gives UNKNOWN.
            attribution.setOrganicType(parseOrganicType(message.optString("af_status", "")));
            attribution.setMediaSource(message.optString("media_source", ""));

            String campaignId = message.optString("af_c_id", "");
            if (TextUtils.isEmpty(campaignId)) {
                campaignId = message.optString("campaign_id", "");
            }
            attribution.setCampaignId(campaignId);

            attribution.setCampaign(message.optString("campaign", ""));

            attribution.setAgency(message.optString("agency", ""));

            String adSet = message.optString("af_adset", "");
            if (TextUtils.isEmpty(adSet)) {
                adSet = message.optString("adset", "");
            }

            attribution.setAdgroup(message.optString("adgroup", ""));
            attribution.setAdgroupId(message.optString("adgroup_id", ""));
            attribution.setChannel(message.optString("af_channel", ""));

            attribution.setPaid(message.optBoolean("is_paid", false));
            attribution.setFacebook(message.optBoolean("is_fb", false));

            attribution.setAdSetAge(parseAdSetAge(adSet));
            attribution.setAdSetGender(parseAdSetGender(adSet));
            // Add sale point
            String salePoint = getSalePoint();
            // An unresolved sale point reads as "" and is reported as "0", the same value
            // resolveSalePoint stores when it finds no version.
            if (TextUtils.isEmpty(salePoint)) {
                salePoint = "0";
            }
            attribution.setSalePoint(salePoint);

            String adId = message.optString("af_ad_id", "");
            if (TextUtils.isEmpty(adId)) {
                adId = message.optString("ad_id", "");
            }
            attribution.setAdId(adId);

            attribution.setAdSet(adSet);

            String adSetId = message.optString("af_adset_id", "");
            if (TextUtils.isEmpty(adSetId)) {
                adSetId = message.optString("adset_id", "");
            }
            attribution.setAdSetId(adSetId);

            attribution.setRawData(message);

            // optString without a default returns "" for a missing key, so a missing channel never
            // counts as search.
            attribution.setSearch("search".equalsIgnoreCase(message.optString("af_channel")) || "uac_search".equalsIgnoreCase(message.optString("af_channel")));
            // Attribution data exists here.
            attribution.setAttributed(true);
        }

        return attribution;
    }

    private static String parseAdSetAge(String adSet) {
        String result = "unknown";
        if (TextUtils.isEmpty(adSet)) {
            return result;
        }
        // Spaces are removed and the name is wrapped in dashes so tokens at either end still have
        // delimiters. A three-part bracket group returns its first two parts: "US [18-24-F]"
        // becomes -US[18-24-F]-, giving 18-24.
        adSet = "-" + adSet.replaceAll(" ", "") + "-";
        if (adSet.contains("[") && adSet.contains("]")) {
            String[] middle = adSet.substring(adSet.indexOf("[") + 1, adSet.indexOf("]")).split("-");
            if (middle.length == 3) {
                return middle[0] + "-" + middle[1];
            }
        }

        // Fallback: the first one- or two-digit number between - or + signs, returned without its
        // leading sign. "US-25+-M" becomes -US-25+-M-, matches -25+ and returns 25+; with no match
        // the result is "unknown".
        Pattern pattern = Pattern.compile("(-|\\+)[0-9]{1,2}(-|\\+)");
        Matcher matcher = pattern.matcher(adSet);
        if (matcher.find()) {
            String age = matcher.group(0);
            if (age.startsWith("-") || age.startsWith("+")) {
                return age.substring(1);
            }
            return age;
        }

        return result;
    }

    private static String getSalePoint() {
        // Same name as PREF_APPSFLYER_NAME, written as a literal.
        HyperStore hyperStore = HyperDataStore.createStore("Appsflyer_SharedPreference");
        return hyperStore.getString(FLURRY_SALE_POINT, "");
    }

    private static AppsFlyerAttribution.Attribution.Gender parseAdSetGender(String adSet) {
        if (TextUtils.isEmpty(adSet)) {
            return AppsFlyerAttribution.Attribution.Gender.UNKNOWN;
        }

        // Checks run in order: the third part of a three-part bracket group (F or M, any case),
        // then two CJK characters in the cleaned name, then a delimited male token, then a
        // delimited female token. "US-M-18" becomes -US-M-18-, matches -M- and gives MALE.
        adSet = "-" + adSet.replaceAll(" ", "") + "-";

        if (adSet.contains("[") && adSet.contains("]")) {
            String[] middle = adSet.substring(adSet.indexOf("[") + 1, adSet.indexOf("]")).split("-");
            if (middle.length == 3) {
                if ("F".equals(middle[2].toUpperCase())) {
                    return AppsFlyerAttribution.Attribution.Gender.FEMALE;
                } else if ("M".equals(middle[2].toUpperCase())) {
                    return AppsFlyerAttribution.Attribution.Gender.MALE;
                }
            }
        }

        String undirtyedString = adSet.replaceAll("[^(a-zA-Z0-9\\u4e00-\\u9fa5)]", "");
        if (undirtyedString != null) {
            if (undirtyedString.contains("男")) {
                return AppsFlyerAttribution.Attribution.Gender.MALE;
            } else if (undirtyedString.contains("女")) {
                return AppsFlyerAttribution.Attribution.Gender.FEMALE;
            }
        }

        Pattern pattern = Pattern.compile("(-|\\+)(M|m|male|Male|MALE)(-|\\+)");
        Matcher matcher = pattern.matcher(adSet);
        if (matcher.find()) {
            return AppsFlyerAttribution.Attribution.Gender.MALE;
        }

        // Accepts W as well as F forms; it runs after the male pattern, so a name that contains
        // both -M- and -F- gives MALE.
        pattern = Pattern.compile("(-|\\+)(W|w|F|f|Female|female|FEMALE)(-|\\+)");
        matcher = pattern.matcher(adSet);
        if (matcher.find()) {
            return AppsFlyerAttribution.Attribution.Gender.FEMALE;
        }
        return AppsFlyerAttribution.Attribution.Gender.UNKNOWN;
    }

    private static AppsFlyerAttribution.Attribution.OrganicType parseOrganicType(String status) {
        if ("non-organic".equalsIgnoreCase(status)) {
            return AppsFlyerAttribution.Attribution.OrganicType.NON_ORGANIC;
        } else if ("organic".equalsIgnoreCase(status)) {
            return AppsFlyerAttribution.Attribution.OrganicType.ORGANIC;
        } else {
            return AppsFlyerAttribution.Attribution.OrganicType.UNKNOWN;
        }
    }


}
