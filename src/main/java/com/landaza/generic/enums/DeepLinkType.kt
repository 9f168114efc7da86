/*
 * Actions a deep link can request, each identified by its typeName string.
 */
package com.landaza.generic.enums

/**
 * Deeplink action type
 */
enum class DeepLinkType(val typeName: String) {

    OPEN_TAB("openTab"),
    APP_PAGE("appPage"),
    SHOP_PAGE("shopPage"),
    EXTERNAL_LINK("externalLink");
}
