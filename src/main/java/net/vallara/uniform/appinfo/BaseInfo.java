/*
 * Holds three per-install values, loaded once during class initialization from the AppBasicInfo
 * file in the app's files directory: an installation UUID, an install time in milliseconds and a
 * test token. When that file is absent, the values are taken from the default shared preferences
 * or generated. They are then written to a temporary file, synced and renamed into place, so a
 * half-written file never appears under the final name. A read failure is only logged and leaves
 * the defaults of null and 0; a write failure keeps the generated values for this process only.
 */
package net.vallara.uniform.appinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;

import net.vallara.land.utils.Logger;
import net.vallara.uniform.UniformManager;

public class BaseInfo {

    private static int testToken = 0;
    private static String installationUuid;
    private static long installTime = 0;

    public static int getTestUserToken() {
        return testToken;
    }

    public static String getInstallationUuid() {
        return installationUuid;
    }

    static {
        // Runs on first use of the class, so UniformManager must already hold a context or
        // initialization fails.
        loadOrCreateBaseInfo(UniformManager.getInstance().getContext());
    }

    private static void loadOrCreateBaseInfo(Context context) {
        File basicFile = new File(context.getFilesDir(), "AppBasicInfo");
        if (!basicFile.exists()) {
            FileOutputStream fos = null;
            try {
                File tmpFile = new File(context.getFilesDir(), "AppBasicInfo.tmp");
                initBaseInfo(context);
                fos = new FileOutputStream(tmpFile);
                // The layout is three CRLF-terminated lines: UUID, install time, token.
                fos.write((installationUuid + '\r' + '\n' + installTime + '\r' + '\n' + testToken + '\r' + '\n').getBytes());
                fos.getFD().sync();
                fos.close();
                fos = null;
                // If the rename fails, the final file still does not exist, so the next process
                // start regenerates and rewrites it.
                if (!tmpFile.renameTo(basicFile)) {
                    throw new IOException("rename failed");
                }
            } catch (IOException ex) {
                Logger.error("updateShared", "updateSharedPreferencesFile Got exception:" + ex.getMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(basicFile);
                byte[] buffer = new byte[512];
                // One read of at most 512 bytes is assumed to return the whole file. An empty file
                // makes read return -1; the String constructor then throws and the exception is
                // logged.
                int bytes = fis.read(buffer);
                String ret = new String(buffer, 0, bytes);
                // split drops the trailing empty piece, so a well-formed file yields exactly three
                // parts; fewer leaves the fields unset.
                String[] ars = ret.split("" + '\r' + '\n');
                if (ars.length >= 3) {
                    installationUuid = ars[0];
                    installTime = Long.parseLong(ars[1]);
                    testToken = Integer.parseInt(ars[2]);
                }
            } catch (Exception ex) {
                Logger.error("updateShared", "readBaseInfoFromFile Got exception:" + ex.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static void initBaseInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        String tmpUuidString = pref.getString("hs.app.application.installation_uuid", "");
        if (TextUtils.isEmpty(tmpUuidString)) {
            tmpUuidString = UUID.randomUUID().toString();
        }
        installationUuid = tmpUuidString;

        long lastTime = pref.getLong("lib_app_install_time", 0L);
        if (lastTime == 0L) {
            lastTime = System.currentTimeMillis();
        }
        installTime = lastTime;

        // -1 marks a missing value. The replacement comes from a time-seeded Random, and
        // nextInt(1000) keeps it in 0..999.
        int testedToken = pref.getInt("hs.commons.config.Test_User_Token", -1);
        if (testedToken == -1) {
            Random ran = new Random(System.currentTimeMillis());
            testedToken = ran.nextInt(1000);
        }
        testToken = testedToken;
    }

}
