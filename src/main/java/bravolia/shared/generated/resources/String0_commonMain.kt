/*
 * Declares a lazily built string resource keyed location and registers it, under that key, into a
 * caller-supplied map.
 */
package bravolia.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private val MD: String = "composeResources/bravolia.shared.generated.resources/"

@ResourceContentHash(hash = -273686793)
internal val Res.string.location: StringResource by lazy {
  // The empty qualifier set marks the default entry; 10 and 24 are byte offset and length in the
  // file.
  StringResource(
    id = "string:location",
    key = "location",
    items = setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 24),
    )
) }

@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  map.put("location", Res.string.location)
}
