/*
 * Seven kinds; NoticeSeverityComparator ranks them by MeetingWatch.SEVERITY, not by this order.
 */
package com.alrerix.android.meeting

enum class NoticeKind { DECISION, OK, INFO, WARN, ERROR, END, NOTIFICATION }
