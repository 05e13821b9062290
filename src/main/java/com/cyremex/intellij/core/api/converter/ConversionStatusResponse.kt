package com.cyremex.intellij.core.api.converter

import com.cyremex.intellij.core.data.ConversionStatus

/**
 * The converter service's answer about a file conversion: once it is completed, [response] is the address of the result zip.
 */
class ConversionStatusResponse(
        val success: Boolean = false,
        val status: ConversionStatus? = null,
        val response: String? = null,
        val currentlyConvertedFile: String? = null
)
