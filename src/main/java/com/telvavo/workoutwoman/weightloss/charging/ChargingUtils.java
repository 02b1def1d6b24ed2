/*
 * Configures ChargingManager from app settings, and provides the reflective keyguard check its
 * receivers use. init builds a ReportTrigger whose activate time is the first install time and
 * whose condition checks all return the remote flag from isNoAdEnabled, then hands it to
 * setConfig, which registers the receivers. init does nothing while the feature is disabled. stop
 * and setEnabled forward to the manager.
 */
package com.telvavo.workoutwoman.weightloss.charging;

import android.app.KeyguardManager;
import android.content.Context;

import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.vallara.land.config.ConfigManager;

public class ChargingUtils {
    private static final String TAG = ChargingUtils.class.getSimpleName();

    public static void init() {
        if (!ChargingManager.getInstance().isEnabled()) {
            return;
        }
        // All five Condition checks return the same isNoAdEnabled value, read afresh on each call.
        ReportTrigger config = new ReportTrigger.Builder()
                .setActivateTime(CommonUtils.getFirstInstallTime())
                .setCondition(new ReportTrigger.Condition() {
                    @Override
                    public boolean isActivated() {
                        return ChargingUtils.isNoAdEnabled();
                    }

                    @Override
                    public boolean isIntervalReady() {
                        return ChargingUtils.isNoAdEnabled();
                    }

                    @Override
                    public boolean isConditionMet() {
                        return ChargingUtils.isNoAdEnabled();
                    }

                    @Override
                    public boolean isSceneReady() {
                        return ChargingUtils.isNoAdEnabled();
                    }

                    @Override
                    public boolean isAdReady() {
                        return ChargingUtils.isNoAdEnabled();
                    }
                }).build();
        ChargingManager.getInstance().setConfig(config);
    }

    public static void stop() {
        ChargingManager.getInstance().stop();
    }

    public static void setEnabled(boolean enabled) {
        ChargingManager.getInstance().setEnabled(enabled);
    }

    public static boolean isNoAdEnabled() {
        // Reads the Application / CableReportNoAD / Enable path on every call, so a config change
        // applies to the next check.
        return ConfigManager.getInstance().getBoolean(true, new String[]{"Application", "CableReportNoAD", "Enable"});
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static boolean isKeyguardLocked(Context context, boolean def) {
        boolean result = def;
        KeyguardManager km = (KeyguardManager)
                context.getSystemService(Context.KEYGUARD_SERVICE);
        try {
            Method method = KeyguardManager.class.getDeclaredMethod("isKeyguardLocked");
            method.setAccessible(true);
            result = (boolean) method.invoke(km);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }
}
