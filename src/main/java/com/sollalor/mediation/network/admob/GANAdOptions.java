package com.sollalor.mediation.network.admob;

import java.util.Collections;
import java.util.List;

/**
 * Settings of an AdMob native ad unit: its id and the layout the ad is shown in.
 */
public class GANAdOptions {
    private final String adUnitId;
    private final int templateLayout;

    private GANAdOptions(Builder builder) {
        adUnitId = builder.adUnitId;
        templateLayout = builder.templateLayout;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** No test devices are configured. */
    public List<String> getDeviceList() {
        // Always this empty list; the builder takes no devices.
        return Collections.emptyList();
    }

    /** 0 means the default template. */
    public int getTemplateLayout() {
        return templateLayout;
    }

    public static class Builder {
        /**
         * Stays null when never set; build() does not check it.
         */
        private String adUnitId;
        /**
         * 0 unless set, which selects the default template.
         */
        private int templateLayout;

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setTemplateLayout(int templateLayout) {
            this.templateLayout = templateLayout;
            return this;
        }

        public GANAdOptions build() {
            return new GANAdOptions(this);
        }
    }
}
