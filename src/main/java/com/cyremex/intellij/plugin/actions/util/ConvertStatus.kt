/*
 * Conversion states whose constants carry a mutable file URL and converted-file name; toString
 * appends the URL when non-empty.
 */
package com.cyremex.intellij.plugin.actions.util

enum class ConvertStatus {
    Invalid,
    Converting,
    Success,
    OutOfTries;

    var fileUrl: String? = null

    var currentlyConvertedFile: String? = null

    override fun toString(): String {
        if (fileUrl?.isNotEmpty() == true) {
            return "$name : $fileUrl"
        }
        return name
    }
}
