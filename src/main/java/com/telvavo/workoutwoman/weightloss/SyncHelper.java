/*
 * Clears the training repository cache and copies the tips database again when either the config
 * flag is on or the remote version is newer. Otherwise it does nothing.
 */
package com.telvavo.workoutwoman.weightloss;

import com.telvavo.workoutwoman.weightloss.database.TipsDbManager;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;

import net.vallara.uniform.appinfo.AppVersionUtils;

public class SyncHelper {
    public static void sync() {
        boolean needSync = AppVersionUtils.isConfigFlagOn() || AppVersionUtils.isRemoteVersionNewer();
        if (needSync) {
            TrainingRepository.getInstance().clearCache();
            TipsDbManager.copyTipsDatabase();
        }
    }
}
