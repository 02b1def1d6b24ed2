/*
 * Copies known keys from old SharedPreferences files into HyperDataStore stores once, called from
 * UniformManager.initialize after the store layer is set up. Each block opens a
 * SharedPrefsMigrator for one source and destination pair and copies the listed keys with the
 * matching typed getter. Absent keys are skipped. A flag file in the files directory marks
 * completion, so later launches return at the second check.
 */
package net.vallara.uniform;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class PreferenceMigrator {
    static void migrateLegacyPreferences(Context context) {
        if (new File(context.getFilesDir(), "mmkv/HSGdprConsent").exists()) {
            // migration has already been done
            return;
        }

        File migrationFlagFile = new File(context.getFilesDir(), "Migrate6.0Flag");
        if (migrationFlagFile.exists()) {
            return;
        }

        // Reused for each store. The one-argument constructor reads the default preferences file,
        // and the two-argument one reads a separately named file.
        SharedPrefsMigrator migrator;

        // migrate "framework_session"
        migrator = new SharedPrefsMigrator(context, "framework_session");
        migrator.copyLong("lib_app_active_on_day");
        migrator.copyLong("hs.app.session.first_session_start_time");
        migrator.copyLong("hs.app.session.last_session_end_time");
        migrator.copyFloat("hs.app.session.total_usage_seconds");
        migrator.copyString("hs.app.session.LAST_VERSION_INFO");
        migrator.copyInt("hs.app.session.total_session_count");

        // migrate "HSGdprConsent"
        migrator = new SharedPrefsMigrator(context, "HSGdprConsent", "HSGdprConsent");
        migrator.copyInt("GdprUserState");
        migrator.copyInt("GrantedState");

        // migrate "framework_application"
        migrator = new SharedPrefsMigrator(context, "framework_application", "framework_application");
        migrator.copyString("hs.app.application.uniqueId");

        // migrate "framework_push"
        migrator = new SharedPrefsMigrator(context, "framework_push");
        migrator.copyBoolean("hs.app.push.device_token_invalid");
        migrator.copyString("hs.app.push.device_token");
        migrator.copyString("hs.app.push.device_token_server");
        migrator.copyString("hs.app.push.device_token_server_version");

        // migrate "framework_config"
        migrator = new SharedPrefsMigrator(context, "framework_config");
        migrator.copyString("hs.commons.config.remote.file.last.modify.info");
        migrator.copyString("hs.app.config.LAST_VERSION_INFO");
        migrator.copyBoolean("is_new_user_level_mode_4.7");

        // migrate "framework_analytics"
        migrator = new SharedPrefsMigrator(context, "framework_analytics");
        migrator.copyBoolean("HSAnalyticsAppOpenHasReportedKey");

        // migrate "Appsflyer_SharedPreference"
        migrator = new SharedPrefsMigrator(context, "Appsflyer_SharedPreference");
        migrator.copyString("libappframework_key_adset_salepoint");
        migrator.copyString("libAppFramework_AppsFlyerPublisher");

        // migrate "framework_location"
        migrator = new SharedPrefsMigrator(context, "framework_location");
        migrator.copyString("hs.app.countrycode.PREF_KEY_COUNTRYCODE");
        migrator.copyString("LastAppDeviceLocationProvider");
        migrator.copyLong("LastAppDeviceLocationTime");
        migrator.copyFloat("LastAppDeviceLocationLatitude");
        migrator.copyFloat("LastAppDeviceLocationLongitude");
        migrator.copyFloat("LastAppDeviceLocationCityLastLatitude");
        migrator.copyFloat("LastAppDeviceLocationCityLastLongitude");

        // The flag is written only after every copy has run, so a crash partway through repeats
        // the whole copy on the next launch, putting the source values again. If creating the file
        // fails, the stack trace is printed and migration runs again on the next start.
        try {
            migrationFlagFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
