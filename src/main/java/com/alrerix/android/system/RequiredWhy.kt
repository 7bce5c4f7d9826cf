/*
 * Enum of three plain constants, Unsupported, Waiting and Urgent, carrying no data.
 */
package com.alrerix.android.system

enum class RequiredWhy {
    Unsupported,

    Waiting,

    Urgent,
}
