/*
 * Builds lazy lookup maps on Res from resource keys to Compose resource objects, one per kind.
 * Drawables and strings are filled by collector functions that are handed the map to write into.
 * String arrays, plurals and fonts stay empty.
 */
package bravolia.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by
    lazy {
      // lazy runs this block once, on first read, so the collector runs a single time and later
      // reads share this map.
      val map = mutableMapOf<String, DrawableResource>()
      _collectCommonMainDrawable0Resources(map)
      map
    }

@OptIn(InternalResourceApi::class)
internal val Res.allStringResources: Map<String, StringResource> by
    lazy {
      val map = mutableMapOf<String, StringResource>()
      _collectCommonMainString0Resources(map)
      map
    }

/**
 * No collector is called here, so every lookup in this map misses.
 */
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by
    lazy {
      val map = mutableMapOf<String, StringArrayResource>()
      map
    }

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by
    lazy {
      val map = mutableMapOf<String, PluralStringResource>()
      map
    }

internal val Res.allFontResources: Map<String, FontResource> by
    lazy {
      val map = mutableMapOf<String, FontResource>()
      map
    }
