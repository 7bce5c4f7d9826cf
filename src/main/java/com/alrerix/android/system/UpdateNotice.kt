/*
 * Declares three bare constants, None, Inline and Important, with no fields or behavior.
 */
package com.alrerix.android.system

/** How (and whether) to surface a fresh release. */
enum class UpdateNotice {
    None,

    Inline,

    Important,
}
