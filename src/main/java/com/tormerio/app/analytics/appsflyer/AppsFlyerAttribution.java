/*
 * Holds install attribution as a plain value object whose state is all in the nested Attribution
 * class. Each field starts at an empty string, UNKNOWN, false or null, and changes only through
 * its own setter. Anything the conversion data did not supply therefore still reads as that
 * default.
 */
package com.tormerio.app.analytics.appsflyer;

import org.json.JSONObject;

/**
 * Install attribution read back from the stored AppsFlyer conversion data (see
 * AppsFlyerPublisher.getAttributionInfo).
 */
public class AppsFlyerAttribution {

    /**
     * Filled field by field through setters that store their argument as given, with no checks and
     * no conversion.
     */
    public static class Attribution {

        /**
         * Type of adSetGender, which stays UNKNOWN until setAdSetGender is called.
         */
        public enum Gender {
            MALE, FEMALE, UNKNOWN
        }

        /**
         * Type of organicType; UNKNOWN is kept until a caller sets ORGANIC or NON_ORGANIC
         * explicitly.
         */
        public enum OrganicType {
            ORGANIC, NON_ORGANIC, UNKNOWN
        }

        private OrganicType organicType = OrganicType.UNKNOWN;
        /**
         * The string fields default to the empty string rather than null, so an unset field reads
         * as "". A setter can still store null, because none of them checks its argument.
         */
        private String mediaSource = "";
        private String campaignId = "";
        private String campaign = "";
        private String agency = "";
        private String adgroup = "";
        private String adgroupId = "";
        private String channel = "";
        /**
         * These flags stay false until their setters are called.
         */
        private boolean paid;
        private boolean facebook;
        private String adSetAge = "";
        private Gender adSetGender = Gender.UNKNOWN;
        private String salePoint = "";
        private String adId = "";
        private String adSet = "";
        private String adSetId = "";
        /**
         * Unlike the string fields, rawData starts as null, so it is null until setRawData is
         * called.
         */
        private JSONObject rawData;
        private boolean search;
        private boolean attributed;

        public void setOrganicType(OrganicType organicType) {
            this.organicType = organicType;
        }

        public void setMediaSource(String mediaSource) {
            this.mediaSource = mediaSource;
        }

        public void setCampaignId(String campaignId) {
            this.campaignId = campaignId;
        }

        public void setCampaign(String campaign) {
            this.campaign = campaign;
        }

        public void setAgency(String agency) {
            this.agency = agency;
        }

        public void setAdgroup(String adgroup) {
            this.adgroup = adgroup;
        }

        public void setAdgroupId(String adgroupId) {
            this.adgroupId = adgroupId;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setPaid(boolean paid) {
            this.paid = paid;
        }

        public void setFacebook(boolean facebook) {
            this.facebook = facebook;
        }

        public void setAdSetAge(String adSetAge) {
            this.adSetAge = adSetAge;
        }

        public void setAdSetGender(Gender adSetGender) {
            this.adSetGender = adSetGender;
        }

        public void setSalePoint(String salePoint) {
            this.salePoint = salePoint;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public void setAdSet(String adSet) {
            this.adSet = adSet;
        }

        public void setAdSetId(String adSetId) {
            this.adSetId = adSetId;
        }

        /**
         * Keeps a reference to the given object, so later changes to that JSONObject show through
         * this holder.
         */
        public void setRawData(JSONObject rawData) {
            this.rawData = rawData;
        }

        public void setSearch(boolean search) {
            this.search = search;
        }

        public void setAttributed(boolean attributed) {
            this.attributed = attributed;
        }
    }
}
