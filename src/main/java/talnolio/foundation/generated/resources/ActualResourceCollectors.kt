/*
 * Supplies the actual resource maps on this module's Res, one per category. Each private delegate
 * creates one empty mutable map on first access, and the public extension property returns that
 * instance as a read-only Map.
 */
package talnolio.foundation.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Created on first read and reused after that, so every reader gets the same instance.
 */
private val allDrawableResourcesDelegate = lazy { mutableMapOf<String, DrawableResource>() }

public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

private val allStringResourcesDelegate = lazy { mutableMapOf<String, StringResource>() }

public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

private val allStringArrayResourcesDelegate = lazy { mutableMapOf<String, StringArrayResource>() }

public val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate = lazy { mutableMapOf<String, PluralStringResource>() }

public val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelegate

/**
 * The font map follows the same pattern: it is built lazily, keyed by String, and nothing here
 * adds entries to it.
 */
private val allFontResourcesDelegate = lazy { mutableMapOf<String, FontResource>() }

/**
 * Because the property is typed as Map, callers cannot add fonts through it.
 */
public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
