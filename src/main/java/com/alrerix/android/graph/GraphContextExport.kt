package com.alrerix.android.graph

/** Hard cap on exported context PDF pages. */
const val MAX_CONTEXT_PDF_PAGES = 1000
