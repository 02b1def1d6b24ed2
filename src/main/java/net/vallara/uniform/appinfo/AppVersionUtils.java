/*
 * Static helpers that read the installed app's version code and name from PackageManager, caching
 * them per process. They also compare those values against versions recorded by SessionManager and
 * VersionManager, and pack dotted version names into comparable ints. isUpdateRequired passes
 * UniformManager's context to getVersionCode, and isRemoteVersionNewer falls back to parseVersion
 * when VersionManager has no version code.
 */
package net.vallara.uniform.appinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import net.vallara.land.utils.AppVersionInfo;
import net.vallara.land.utils.Logger;
import net.vallara.land.version.VersionManager;
import net.vallara.uniform.UniformManager;
import net.vallara.uniform.session.SessionManager;

public class AppVersionUtils {
	/**
	 * -1 marks "not read yet"; getVersionCode only trusts cached values of 0 or more.
	 */
	private static int cachedVersionCode = -1;
	private static String cachedVersionName = null;
	
	public static boolean isSessionGranted() {
		return (SessionManager.getInstance().isSessionStarted() && SessionManager.getInstance().getSessionCount() == 1);
	}
	
	public static boolean isConfigFlagOn(){ return (VersionManager.getInstance().getCurrentVersion().flag == 1);}
	
	/**
	 * True only when a session is started, a last version record exists and the installed code is
	 * higher, e.g. installed 12 against stored 10; an equal or lower code, or a missing
	 * precondition, gives false.
	 */
	public static boolean isUpdateRequired() {
		if (!SessionManager.getInstance().isSessionStarted()) {
			return false;
		}
		AppVersionInfo lastUpdatedVersion = SessionManager.getInstance().getLastVersionInfo();
		if(lastUpdatedVersion == null){
			return false;
		}
		Context context = UniformManager.getInstance().getContext();
		if(getVersionCode(context) > lastUpdatedVersion.appVersionCode){
			return true;
		}
		return false;
	}

	public static boolean isRemoteVersionNewer() {
		int currentVersion = VersionManager.getInstance().getCurrentVersion().versionCode;
		int lastVersion = VersionManager.getInstance().getLastVersion().versionCode;
		// fall back to comparing version names when a version code is missing
		if (currentVersion == -1 || lastVersion == -1) {
			currentVersion = parseVersion(VersionManager.getInstance().getCurrentVersion().versionName);
			lastVersion = parseVersion(VersionManager.getInstance().getLastVersion().versionName);
		}
		// Example of the fallback: names "1.3.0" and "1.2.9" give 1003000 > 1002009, so true; if
		// both names parse to 0 the result is false.
		return currentVersion > lastVersion;
	}

	
	/**
	 * After the first successful lookup the cache answers; if the package lookup fails before any
	 * success, the returned value is the initial -1.
	 */
	public static int getVersionCode(Context context){
		if(cachedVersionCode >= 0){
			return cachedVersionCode;
		}
		int versionCode = 0;
		PackageManager pm = context.getPackageManager();
		try {
			versionCode = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS).versionCode;
			cachedVersionCode = versionCode;
			return versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return cachedVersionCode;
	}

	/**
	 * An empty or missing version name returns null, and because isEmpty fails the cache check,
	 * the next call queries PackageManager again.
	 */
	public static String getVersionName(Context context) {
		if(!TextUtils.isEmpty(cachedVersionName)){
			return cachedVersionName;
		}

		PackageManager pm = context.getPackageManager();
		try {
			cachedVersionName = pm.getPackageInfo(context.getPackageName(),  PackageManager.GET_CONFIGURATIONS).versionName;
			if(cachedVersionName == null || cachedVersionName.length() <= 0){
				return null;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return cachedVersionName;
	}


	public static String getOsVersion(){
		return android.os.Build.VERSION.RELEASE;
	}

	
	/**
	 * Packs major.minor.patch into one int, e.g. "1.2.3" gives 1*10^6 + 2*10^3 + 3 = 1002003.
	 * Empty input or fewer than three parts gives 0, and parts after the third are ignored.
	 */
	public static int parseVersion(String version) {
		int versionNum = 0;
		if (TextUtils.isEmpty(version)) {
			return versionNum;
		}
		String[] strVersion = version.split("[.]");
		if (strVersion.length < 3) {
			return versionNum;
		}
		for (int i = 0; i < 3; i++) {
			// Only the leading digits of each part are used, so a suffix such as a pre-release tag is dropped.
			strVersion[i] = strVersion[i].replaceAll("[^0-9].*", "");
			if (strVersion[i].isEmpty()) {
				strVersion[i] = "0";
			}
			// Parts longer than three digits keep their first three, e.g. "1.2345.0" gives 1*10^6
			// + 234*10^3 = 1234000, keeping every part below 1000 and the total within int range.
			if (strVersion[i].length() > 3) {
				Logger.errorDefault("Each number of version must < 1000 : current:" + version);
				strVersion[i] = strVersion[i].substring(0, 3);
			}
		}
		versionNum = versionNum + Integer.valueOf(strVersion[0]) * 1000 * 1000;
		versionNum = versionNum + Integer.valueOf(strVersion[1]) * 1000;
		versionNum = versionNum + Integer.valueOf(strVersion[2]);
		return versionNum;
	}
}
