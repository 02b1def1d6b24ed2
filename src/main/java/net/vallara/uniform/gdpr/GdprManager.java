/*
 * Decides whether the user falls under GDPR and whether they consented, and derives one
 * ConsentState from the two. Both inputs are static Booleans where null means unknown, persisted
 * as 1 for true and 2 for false in the "HSGdprConsent" store. init2 must run first, since it
 * assigns the store and dispatcher that the setters write through. A change by setGranted or
 * detection recomputes the state, posts callbacks to registered listeners on the main thread and
 * signals the dispatcher, whose listeners from init2 reload the stored values.
 */
package net.vallara.uniform.gdpr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import net.vallara.hyperdata.EventDispatcher;
import net.vallara.hyperdata.HyperDataListener;
import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperStore;
import net.vallara.land.consent.ConsentState;
import net.vallara.land.consent.ConsentStateListener;
import net.vallara.land.utils.AppInfo;
import net.vallara.land.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GdprManager {

    private static Boolean gdprUser;
    private static Boolean granted;
    private static ConsentState consentState = ConsentState.UNKNOWN;

    private HyperStore prefs;
    private EventDispatcher dataObserver;

    /**
     * EEA区国家的国际代码（EU + Liechtenstein + Norway + Iceland）
     */
    private static final String[] eeaCountryCodes = new String[]{"AT", "BE", "BG", "CY", "CZ", "DK", "EE", "FI", "DE", "HR", "FR", "GR", "HU", "IE", "IS", "IT", "LI", "LV", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB"};

    /**
     * Static and copy-on-write, so listeners added before init2 are kept and adding one during a
     * notification does not disturb an iteration.
     */
    private static final List<ConsentStateListener> listeners = new CopyOnWriteArrayList<>();

    public static GdprManager getInstance(){
        return GdprManager.ManagerHolder.instance;
    }

    private GdprManager(){}

    /**
     * With no stored GDPR status, detection runs synchronously on the calling thread. With one,
     * the stored state is applied at once, and detection repeats on a minimum-priority background
     * thread only in the main process, so the status can still be updated later.
     */
    public void init2(final Context context){
        prefs = HyperDataStore.createStore("HSGdprConsent");
        dataObserver = HyperDataStore.getDispatcher();
        Logger.debug("HSGDPR", "init() processName="+ AppInfo.getProcessName(context));

        loadGdprUser();
        loadGranted();
        if(gdprUser == null){
            detectGdprUser();
        }else {
            updateConsentState();
            if(AppInfo.isMainProcess(context)){
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        detectGdprUser();
                    }
                });
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }
        // Reacts to a signalled GdprUserState change by reloading only that value and recomputing;
        // listeners hear about it only if the derived state differs.
        dataObserver.addListener("GdprUserState", new HyperDataListener(){

            @Override
            public void onDataChanged(String key, Map<String, String> valueMap){
                ConsentState old = consentState;
                loadGdprUser();
                updateConsentState();
                Logger.debug("HSGDPR", "ContentObserver PREFS_KEY_GDPR_USER_STATE new consentState="+consentState);
                if(consentState != old)
                    notifyConsentChanged(old, consentState);
            }
        });

        dataObserver.addListener("GrantedState", new HyperDataListener(){

            @Override
            public void onDataChanged(String key, Map<String, String> valueMap){
                ConsentState old = consentState;
                loadGranted();
                updateConsentState();
                Logger.debug("HSGDPR", "ContentObserver PREFS_KEY_GRANTED_STATE new consentState="+consentState);
                if(consentState != old)
                    notifyConsentChanged(old, consentState);
            }
        });
    }

    /**
     * Writes and recomputes only when the choice differs from the current one. Notification
     * depends on the derived state: for a non-GDPR user the state stays ACCEPTED, so changing
     * granted is stored but nobody is notified.
     */
    public void setGranted(boolean toBeGranted){
        Logger.debug("HSGDPR", "setGranted="+toBeGranted);
        if(granted == null || granted != toBeGranted){
            granted = toBeGranted;
            prefs.putInt("GrantedState", granted ? 1 : 2);
            ConsentState old = consentState;
            updateConsentState();
            Logger.debug("HSGDPR", "setGranted consentState: old="+old+" new="+consentState);
            if(consentState != old){
                notifyConsentChanged(old, consentState);
                // If the dispatcher calls back the GrantedState listener from init2 in this
                // process, its reload finds the state already updated and does not notify a second
                // time.
                dataObserver.notifyChange("GrantedState", new HashMap<String, String>());
            }
        }
    }

    /**
     * Each listener gets its own main-thread post, so callbacks run later even when the change
     * happens on the main thread, and they run in registration order.
     */
    private void notifyConsentChanged(final ConsentState old, final ConsentState curr) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // iterate through copied list of listeners
        for (final ConsentStateListener i : new ArrayList<>(listeners)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    i.onConsentStateChanged(old, curr);
                }
            });


        }
    }

    public boolean isGdprUser(){
        return gdprUser != null && gdprUser;
    }

    public ConsentState getConsentState(){
        return consentState;
    }

    public void addListener(ConsentStateListener listener){
        listeners.add(listener);
    }

    private void setGdprUser(boolean toBeGdprUser){
        Logger.debug("HSGDPR", "setGdprUser="+toBeGdprUser);
        if(gdprUser == null || gdprUser != toBeGdprUser){
            gdprUser = toBeGdprUser;
            prefs.putInt("GdprUserState", gdprUser ? 1 : 2);
            ConsentState old = consentState;
            updateConsentState();
            Logger.debug("HSGDPR", "setGdprUser consentState: old="+old+" new="+consentState);
            if(consentState != old){
                notifyConsentChanged(old, consentState);
                dataObserver.notifyChange("GdprUserState", new HashMap<String, String>());
            }
        }
    }

    /**
     * Mapping: no status gives UNKNOWN; a GDPR user gives TO_BE_CONFIRMED until a choice exists,
     * then ACCEPTED or DECLINED; a non-GDPR user is ACCEPTED whatever granted holds.
     */
    private void updateConsentState() {
        ConsentState old = consentState;
        if(gdprUser == null){
            consentState = ConsentState.UNKNOWN;
        }else if(gdprUser){
            if(granted == null){
                consentState = ConsentState.TO_BE_CONFIRMED;
            }else if(granted){
                consentState = ConsentState.ACCEPTED;
            }else {
                consentState = ConsentState.DECLINED;
            }
        }else {
            consentState = ConsentState.ACCEPTED;
        }
        Logger.debug("HSGDPR", "updateConsentState: oldConsentState="+old+" consentState="+consentState);
    }

   /**
    * The locale alone can mark an EEA user, and only when it does not does the SIM or network code
    * decide. E.g. locale US with SIM "de" uppercases to DE and sets true, while an empty code sets
    * false. Either way setGdprUser stores a definite value, so the status is never left unknown
    * after detection.
    */
   private void detectGdprUser(){

        // 首先根据用户的locale识别是否是EEA用户
        String countryCode = Locale.getDefault().getCountry();
        Logger.debug("HSGDPR", "Locale.getDefault() - countryCode="+countryCode);
        if(isEeaCountry(countryCode)){
            setGdprUser(true);
        }else {
            countryCode = CountryCodeCache.getInstance().detectCountryCode();
            Logger.debug("HSGDPR", "SIMCard identifier: countryCode="+countryCode);
            setGdprUser(isEeaCountry(countryCode));
        }
    }

    /**
     * Matching is exact after uppercasing, so lower-case telephony codes still match.
     */
    private boolean isEeaCountry(String countryCode) {
        countryCode = countryCode.toUpperCase();
        for (String ecc : eeaCountryCodes) {
            if (TextUtils.equals(countryCode, ecc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 0, the default for a missing entry, and any value other than 1 or 2 map to null.
     */
    private void loadGdprUser(){
        int value = prefs.getInt("GdprUserState", 0);
        Logger.debug("HSGDPR", "loadGdprUser="+value);
        if(value == 1){
            gdprUser = true;
        }else if(value == 2){
            gdprUser = false;
        }else {
            gdprUser = null;
        }
    }
    private void loadGranted(){
        int value = prefs.getInt("GrantedState", 0);
        Logger.debug("HSGDPR", "loadGranted="+value);
        if(value == 1){
            granted = true;
        }else if(value == 2){
            granted = false;
        }else {
            granted = null;
        }
    }

    private static class ManagerHolder {
        private static GdprManager instance = new GdprManager();
    }

}
