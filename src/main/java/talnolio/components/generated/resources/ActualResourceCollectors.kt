/*
 * Backs the string-keyed lookup maps on Res for each resource category: every private delegate
 * creates one empty mutable map on first read, and the matching public property returns that same
 * instance typed as a read-only Map.
 */
package talnolio.components.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy block runs once, under Kotlin's default synchronised mode, so every read of
 * allDrawableResources sees one shared map.
 */
private val allDrawableResourcesDelegate = lazy { mutableMapOf<String, DrawableResource>() }

/**
 * Callers get no mutation methods through Map, and nothing here adds entries, so lookups find
 * nothing.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

private val allStringResourcesDelegate = lazy { mutableMapOf<String, StringResource>() }

public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

private val allStringArrayResourcesDelegate = lazy { mutableMapOf<String, StringArrayResource>() }

public val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate = lazy { mutableMapOf<String, PluralStringResource>() }

public val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelegate

private val allFontResourcesDelegate = lazy { mutableMapOf<String, FontResource>() }

public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
