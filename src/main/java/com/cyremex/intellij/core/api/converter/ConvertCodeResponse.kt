package com.cyremex.intellij.core.api.converter

import com.google.gson.annotations.SerializedName

/**
 * The converter service's answer to a code conversion or an API key check.
 */
class ConvertCodeResponse(
        @SerializedName("success") val isSuccess: Boolean = false,
        val status: String? = null,
        val message: String? = null,
        val convertedResponse: String? = null
)
