package com.alrerix.android.overlay

internal object BubbleVisibility {
    /** Root package of the app's own family of packages. */
    const val BASE_PACKAGE = "com.alrerix.android"

    private val RUNNING = setOf(CompanionStage.IDLE, CompanionStage.LISTENING, CompanionStage.PROCESSING)

    /** True while any companion process is idle, listening or processing. */
    fun active(processes: List<CompanionProcess>): Boolean =
        processes.any { it.stage in RUNNING }

    /**
     * True when any IME window in [imeBounds] is at least [minHeight] tall. [minHeight] is
     * supplied by the caller.
     */
    fun keyboardShown(imeBounds: List<IntRange>, minHeight: Int): Boolean =
        imeBounds.any { it.last - it.first >= minHeight }

    /**
     * [selection]: an editable field has selected text, which shows the bubble even without a
     * keyboard. Sensitive fields and excluded apps always hide it; a keyboard alone only shows it
     * on a supported field.
     */
    fun visible(
        support: FieldSupport,
        blocked: Boolean,
        keyboard: Boolean,
        active: Boolean,
        selection: Boolean = false,
    ): Boolean =
        !blocked && support != FieldSupport.SENSITIVE && support != FieldSupport.EXCLUDED_APP && (
            active ||
                selection ||
                (keyboard && support == FieldSupport.SUPPORTED)
        )

    /**
     * The gate used without the service. With the own app in front, the bubble shows while
     * [listening], or for [practice] unless [hidden]; elsewhere it shows while [active] or unless
     * [hidden].
     */
    fun visibleWithoutService(
        hidden: Boolean,
        ownAppInFront: Boolean,
        practice: Boolean,
        active: Boolean,
        listening: Boolean = false,
    ): Boolean =
        if (ownAppInFront) {
            listening || (!hidden && practice)
        } else {
            active || !hidden
        }

    /** True when a listening process is one that [holds] claims by its id. */
    fun listening(processes: List<CompanionProcess>, holds: (String) -> Boolean): Boolean =
        processes.any { it.stage == CompanionStage.LISTENING && holds(it.id) }

    /** Packages under [BASE_PACKAGE] count as one family. */
    fun ownFamily(app: String?, self: String): Boolean =
        app != null && family(app) == family(self)

    private fun family(app: String): String =
        if (app == BASE_PACKAGE || app.startsWith("$BASE_PACKAGE.")) BASE_PACKAGE else app

    /** A non-empty selection in a field that is supported or read-only. */
    fun usableSelection(start: Int, end: Int, support: FieldSupport): Boolean =
        start >= 0 &&
            end >= 0 &&
            start != end &&
            (support == FieldSupport.SUPPORTED || support == FieldSupport.READ_ONLY)
}
