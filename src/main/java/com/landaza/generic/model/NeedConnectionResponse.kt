/*
 * Gson model that maps the JSON field connexionObligatoire to a mandatory-connection flag.
 */
package com.landaza.generic.model

import com.google.gson.annotations.SerializedName

data class NeedConnectionResponse(
        @SerializedName("connexionObligatoire")
        val isConnectionMandatory: Boolean
)
