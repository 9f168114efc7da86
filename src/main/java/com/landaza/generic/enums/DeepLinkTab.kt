/*
 * Tabs a deep link can open, each matched by its tabName string.
 */
package com.landaza.generic.enums

/**
 * Deeplink tab type
 */
enum class DeepLinkTab(val tabName: String) {

    NEWS("news"),
    MY_CE("myCE"),
    SHOP("shop"),
    MY_FILES("myFiles"),
    MY_PROFILE("myProfile");
}
