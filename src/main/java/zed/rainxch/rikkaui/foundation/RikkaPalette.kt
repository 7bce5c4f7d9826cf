/*
 * Lists the built-in color palettes, each with a display label, and maps a palette plus a
 * dark-mode flag to its RikkaColors set.
 */
package zed.rainxch.rikkaui.foundation

/**
 * Predefined Rikka color palettes.
 *
 * Each palette provides light and dark variants.
 */
enum class RikkaPalette(val label: String) {
    Zinc("Zinc"),

    Slate("Slate"),

    Stone("Stone"),

    Gray("Gray"),

    Neutral("Neutral");

    /**
     * The when has no else branch, so adding a constant won't compile until a branch is added
     * here; for example, Slate with isDark true gives slateDark.
     */
    fun resolve(isDark: Boolean): RikkaColors =
        when (this) {
            Zinc -> if (isDark) RikkaPalettes.zincDark else RikkaPalettes.zincLight
            Slate -> if (isDark) RikkaPalettes.slateDark else RikkaPalettes.slateLight
            Stone -> if (isDark) RikkaPalettes.stoneDark else RikkaPalettes.stoneLight
            Gray -> if (isDark) RikkaPalettes.grayDark else RikkaPalettes.grayLight
            Neutral -> if (isDark) RikkaPalettes.neutralDark else RikkaPalettes.neutralLight
        }
}
