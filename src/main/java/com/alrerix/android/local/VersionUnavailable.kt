/*
 * A distinct IllegalStateException with the fixed message "version_unavailable", so callers can
 * catch this case by type.
 */
package com.alrerix.android.local

class VersionUnavailable : IllegalStateException("version_unavailable")
