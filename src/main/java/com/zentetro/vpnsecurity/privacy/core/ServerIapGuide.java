/*
 * Five constants: four combine a first or second VIP tab with or without a trial, and NONE.
 */
package com.zentetro.vpnsecurity.privacy.core;

public enum ServerIapGuide {
    VIP_TAB_FIRST_WITH_TRIAL, VIP_TAB_FIRST_WITHOUT_TRIAL, VIP_TAB_SECOND_WITH_TRIAL, VIP_TAB_SECOND_WITHOUT_TRIAL, NONE
}
