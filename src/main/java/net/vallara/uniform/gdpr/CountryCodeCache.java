/*
 * Owns the country-code entry in the "framework_location" store and a TelephonyManager, both
 * obtained from UniformManager's context when the singleton is first built. detectCountryCode
 * prefers the SIM country, then the network country, and writes back only a non-empty result, so a
 * failed detection never erases an earlier code. GdprManager calls it when the locale country is
 * outside the EEA.
 */
package net.vallara.uniform.gdpr;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperStore;
import net.vallara.uniform.UniformManager;

/**
 * Singleton that keeps the last detected country code in the "framework_location" store, so one
 * is available before detection runs again.
 */
public class CountryCodeCache {

    private HyperStore prefs;
    private TelephonyManager telephonyManager;
    private volatile String countryCode;

    static CountryCodeCache instance;

    /**
     * Synchronized so concurrent first calls build one instance; the constructor needs
     * UniformManager's context to be set already.
     */
    public static synchronized CountryCodeCache getInstance(){
        if(instance == null){
            instance = new CountryCodeCache();
        }
        return instance;
    }

    private CountryCodeCache(){
        Context context = UniformManager.getInstance().getContext();
        prefs = HyperDataStore.createStore("framework_location");
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        countryCode = loadCountryCode();
        if(!TextUtils.isEmpty(countryCode)){
            countryCode = countryCode.toUpperCase();
        }
    }

    private String loadCountryCode(){
        return prefs.getString("hs.app.countrycode.PREF_KEY_COUNTRYCODE", "");
    }
    private void saveCountryCode(String cc){
        if(!TextUtils.isEmpty(cc)){
            prefs.putString("hs.app.countrycode.PREF_KEY_COUNTRYCODE", cc);
        }
    }

    /**
     * Returns "" when there is no telephony service or both ISO codes are empty; the result is
     * trimmed but not uppercased.
     */
    public String detectCountryCode() {
        String countryCode = "";
        if (telephonyManager!=null) {
            if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                countryCode = telephonyManager.getSimCountryIso().trim();
            } else if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                countryCode = telephonyManager.getNetworkCountryIso().trim();
            }
        }
        saveCountryCode(countryCode);
        return countryCode;
    }
}
