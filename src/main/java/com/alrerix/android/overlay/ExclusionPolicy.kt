/*
 * Decides whether a package is excluded by lowercasing its name and checking it against fixed
 * lists, caller-supplied sets and substring rules. Blank names are always excluded.
 */
package com.alrerix.android.overlay

import java.util.Locale

/**
 * Decides which packages are excluded: the default packages, the additional and
 * user-blocked ones, and any package whose name contains a protected name.
 */
data class ExclusionPolicy(
    val additional: Set<String> = emptySet(),
    val userBlocked: Set<String> = emptySet(),
) {
    fun excludes(packageName: String): Boolean {
        // Lowercasing with Locale.ROOT keeps matching independent of the device locale. Entries in
        // additional and userBlocked therefore match only if they are already lowercase.
        val normalized = packageName.lowercase(Locale.ROOT)
        if (normalized.isBlank() || normalized in DEFAULT_PACKAGES) return true
        // The substring rule catches names that no set lists: com.example.mybanking contains bank,
        // so it is excluded.
        return normalized in additional || normalized in userBlocked ||
            PROTECTED_NAMES.any(normalized::contains)
    }

    companion object {
        val DEFAULT_PACKAGES = setOf(
            "com.bancomer.mbanking",
            "com.santander.app",
            "com.citibanamex.banamexmobile",
            "com.chase.sig.android",
            "com.infonow.bofa",
            "com.wf.wellsfargomobile",
            "com.nu.production",
            "com.klar",
            "com.revolut.revolut",
            "com.paypal.android.p2pmobile",
            "com.x8bit.bitwarden",
            "com.onepassword.android",
            "com.agilebits.onepassword",
            "com.lastpass.lpandroid",
            "com.dashlane",
            "com.keepersecurity.keeper",
            "com.keepassdroid",
            "keepass2android.keepass2android",
            "proton.android.pass",
            "com.google.android.apps.authenticator2",
            "com.azure.authenticator",
            "com.authy.authy",
            "com.google.android.apps.walletnfcrel",
            "com.samsung.android.spay",
            "com.samsung.android.samsungpass",
            "com.mercadopago.wallet",
            "com.android.systemui",
        )
        /**
         * These are matched with contains against the lowercased name, so a short entry also
         * matches any package that merely includes it.
         */
        private val PROTECTED_NAMES = listOf(
            "bank", "banca", "bbva", "banamex", "santander", "banorte", "hsbc",
            "bitwarden", "password", "keepass", "dashlane", "keepersecurity", "authenticator",
        )
    }
}
