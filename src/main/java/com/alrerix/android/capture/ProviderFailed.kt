/*
 * Unchecked failure with the fixed message "provider_failed".
 */
package com.alrerix.android.capture

class ProviderFailed : RuntimeException("provider_failed")
