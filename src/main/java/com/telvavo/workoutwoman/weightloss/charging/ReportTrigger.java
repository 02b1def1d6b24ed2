/*
 * Holds a report's activation time, display interval and an optional Condition, assembled through
 * Builder. The constructor adds configured hour counts to the builder's base time and converts
 * them to milliseconds. Each readiness check forwards to the Condition and answers true when none
 * was set.
 */
package com.telvavo.workoutwoman.weightloss.charging;

import net.vallara.land.config.ConfigManager;

final class ReportTrigger {

    /**
     * 构造器类
     */
    public static class Builder {

        /* 激活时间 */
        private long activateTime = 0;
        /* 进行判断的条件 */
        private Condition condition = null;

        /**
         * 配置条件
         *
         * @param condition 条件
         * @return 调用方法本身
         */
        public Builder setCondition(Condition condition) {
            // Leaving the condition null makes every check on the built trigger return true.
            this.condition = condition;
            return this;
        }

        /**
         * 配置激活时间
         *
         * @param delayTime 激活时间（毫秒）
         * @return 调用方法本身
         */
        public Builder setActivateTime(long delayTime) {
            // This value is only a base; the constructor adds the configured activation hours to
            // it.
            this.activateTime = delayTime;
            return this;
        }

        /**
         * 创建类方法
         *
         * @return 新创建的Trigger
         */
        public ReportTrigger build() {
            // ConfigManager is read inside this call, so configuration values are fixed when the
            // trigger is built.
            return new ReportTrigger(this);
        }
    }

    /**
     * 条件类
     */
    public interface Condition {

        /**
         * 是否激活
         *
         * @return 是否激活
         */
        boolean isActivated();

        /**
         * 到上次显示的时间间隔是否ok
         *
         * @return 能不能显示
         */
        boolean isIntervalReady();

        /**
         * 是否满足增加的条件
         *
         * @return 是否满足
         */
        boolean isConditionMet();

        /**
         * 场景物料是否准备完成
         *
         * @return 是否准备完成
         */
        boolean isSceneReady();

        /**
         * 广告是否准备完成
         *
         * @return 广告是否准备完成
         */
        boolean isAdReady();
    }

    /* 激活时间（毫秒） */
    long activateTime;
    /* 进行判断的条件 */
    Condition condition;
    /* 充电内容间隔时间 */
    long chargeInterval;


    /**
     * 默认构造方法
     *
     * @param builder 构造器
     */
    public ReportTrigger(Builder builder) {
        condition = builder.condition;
        // Multiplying by the long 3600000L turns hours into milliseconds in long arithmetic,
        // avoiding int overflow. With a base of 0 and 6 configured hours, activateTime is
        // 21,600,000.
        activateTime = builder.activateTime + ConfigManager.getInstance().getInt(6, new String[]{"Application", "CableReportNoAD", "ActivateChargingTime"}) * 3600000L;
        // With 4 configured hours, the interval is 4 × 3,600,000 = 14,400,000 ms.
        chargeInterval = ConfigManager.getInstance().getInt(4, new String[]{"Application", "CableReportNoAD", "ChargeInterval"}) * 3600000L;
    }

    /**
     * 是否激活
     *
     * @return 是否激活
     */
    boolean isActivated() {
        // Every check below follows this pattern, forwarding to the condition when one is set and
        // passing otherwise.
        if (condition != null) {
            return condition.isActivated();
        }
        return true;
    }

    /**
     * 到上次显示的时间间隔是否ok
     *
     * @return 能不能显示
     */
    boolean isIntervalReady() {
        if (condition != null) {
            return condition.isIntervalReady();
        }
        return true;
    }

    /**
     * 触发条件是否满足
     *
     * @return 是否满足
     */
    boolean isConditionMet() {
        if (condition != null) {
            return condition.isConditionMet();
        }
        return true;
    }

    /**
     * 场景物料是否准备完成
     *
     * @return 是否准备完成
     */
    boolean isSceneReady() {
        if (condition != null) {
            return condition.isSceneReady();
        }
        return true;
    }

    /**
     * 广告是否可以显示
     *
     * @return 是否能显示
     */
    boolean isAdReady() {
        if (condition != null) {
            return condition.isAdReady();
        }
        return true;
    }
}
