/*
 * Declares one lazily built DrawableResource per image in the package's composeResources drawable
 * folder, each exposed as an internal extension property on Res.drawable, plus a function that
 * copies all of them into a caller's map keyed by bare name. Every property builds its resource
 * from the shared MD path prefix plus a file name, and its id is "drawable:" followed by the
 * property name. No resource object exists until its property is first read, either directly or
 * through the collecting function. The function only adds these entries and leaves any other keys
 * in the caller's map untouched.
 */
package bravolia.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/bravolia.shared.generated.resources/"

@delegate:ResourceContentHash(hash = 434418356)
internal val Res.drawable.common_icon_add: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_add", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_add.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = -896701683)
internal val Res.drawable.common_icon_arrow: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_arrow", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_arrow.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 1441701555)
internal val Res.drawable.common_icon_close: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_close", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_close.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 2001158748)
internal val Res.drawable.common_icon_connect: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_connect", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_connect.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 1096411052)
internal val Res.drawable.common_icon_delete: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_delete", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_delete.svg", -1, -1))) }

/**
 * Colour variants such as this red delete icon are separate ids and separate files rather than
 * qualified items of common_icon_delete, so choosing between them is left to the caller.
 */
@delegate:ResourceContentHash(hash = -400735566)
internal val Res.drawable.common_icon_delete_red: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_delete_red", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_delete_red.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 1738928018)
internal val Res.drawable.common_icon_down_arrow: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_down_arrow", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_down_arrow.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = -1991375944)
internal val Res.drawable.common_icon_download: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_download", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_download.svg", -1, -1))) }

/**
 * Same pattern as the blue upload icon further down: the plain and blue download icons share no
 * ResourceItem, and each is loaded from its own SVG file.
 */
@delegate:ResourceContentHash(hash = 1636170637)
internal val Res.drawable.common_icon_download_blue: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_download_blue", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_download_blue.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 586990733)
internal val Res.drawable.common_icon_edit: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_edit", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_edit.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 1934599444)
internal val Res.drawable.common_icon_failed: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_failed", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_failed.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = -338845560)
internal val Res.drawable.common_icon_forced_defrost: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_forced_defrost", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_forced_defrost.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = -33231428)
internal val Res.drawable.common_icon_light_on_off: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_light_on_off", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_light_on_off.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 352869429)
internal val Res.drawable.common_icon_lock: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_lock", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_lock.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = -711394130)
internal val Res.drawable.common_icon_maximize: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_maximize", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_maximize.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = -1110587959)
internal val Res.drawable.common_icon_minimize: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_minimize", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_minimize.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 1999003967)
internal val Res.drawable.common_icon_on_off: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_on_off", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_on_off.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = -1707894354)
internal val Res.drawable.common_icon_ota: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_ota", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_ota.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 234796586)
internal val Res.drawable.common_icon_refresh: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_refresh", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_refresh.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 1860011707)
internal val Res.drawable.common_icon_restart: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_restart", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_restart.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = -840901664)
internal val Res.drawable.common_icon_save: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_save", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_save.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 1128547298)
internal val Res.drawable.common_icon_show_password: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_show_password", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_show_password.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 506364838)
internal val Res.drawable.common_icon_success: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_success", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_success.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = -1583905549)
internal val Res.drawable.common_icon_up_arrow: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_up_arrow", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_up_arrow.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 197170175)
internal val Res.drawable.common_icon_up_down_arrow: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_up_down_arrow", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_up_down_arrow.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 1380128218)
internal val Res.drawable.common_icon_upload: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_upload", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_upload.svg", -1, -1))) }

@delegate:ResourceContentHash(hash = 1862241125)
internal val Res.drawable.common_icon_upload_blue: DrawableResource by lazy { DrawableResource(id = "drawable:common_icon_upload_blue", items = setOf(ResourceItem(setOf(), "${MD}drawable/common_icon_upload_blue.svg", -1, -1))) }

/**
 * Here the id and property use underscores while the file name uses hyphens and an .xml extension,
 * so the id cannot be turned back into the path by simple substitution; the path string is the
 * only link to the file.
 */
@delegate:ResourceContentHash(hash = 379089144)
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy { DrawableResource(id = "drawable:compose_multiplatform", items = setOf(ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1))) }

/**
 * The only raster entry: its path ends in .png while the others point to .svg or .xml files, yet
 * it keeps the same one-item, no-qualifier shape.
 */
@delegate:ResourceContentHash(hash = -1722989277)
internal val Res.drawable.logo: DrawableResource by lazy { DrawableResource(id = "drawable:logo", items = setOf(ResourceItem(setOf(), "${MD}drawable/logo.png", -1, -1))) }

/**
 * Fills the given map with name-to-resource pairs, keyed by the property name without the
 * "drawable:" prefix, e.g. "logo" maps to the resource whose id is "drawable:logo". Reading each
 * Res.drawable property here forces its lazy initialisation, so one call creates every resource in
 * this file. put replaces any value already stored under the same key, so calling it twice, or
 * with a prefilled map, leaves this function's entries in place. Callers must opt in to
 * InternalResourceApi.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys are written as literal strings, so renaming a property without editing its key here
  // leaves the map name and the resource id out of step.
  map.put("common_icon_add", Res.drawable.common_icon_add)
  map.put("common_icon_arrow", Res.drawable.common_icon_arrow)
  map.put("common_icon_close", Res.drawable.common_icon_close)
  map.put("common_icon_connect", Res.drawable.common_icon_connect)
  map.put("common_icon_delete", Res.drawable.common_icon_delete)
  map.put("common_icon_delete_red", Res.drawable.common_icon_delete_red)
  map.put("common_icon_down_arrow", Res.drawable.common_icon_down_arrow)
  map.put("common_icon_download", Res.drawable.common_icon_download)
  map.put("common_icon_download_blue", Res.drawable.common_icon_download_blue)
  map.put("common_icon_edit", Res.drawable.common_icon_edit)
  map.put("common_icon_failed", Res.drawable.common_icon_failed)
  map.put("common_icon_forced_defrost", Res.drawable.common_icon_forced_defrost)
  map.put("common_icon_light_on_off", Res.drawable.common_icon_light_on_off)
  map.put("common_icon_lock", Res.drawable.common_icon_lock)
  map.put("common_icon_maximize", Res.drawable.common_icon_maximize)
  map.put("common_icon_minimize", Res.drawable.common_icon_minimize)
  map.put("common_icon_on_off", Res.drawable.common_icon_on_off)
  map.put("common_icon_ota", Res.drawable.common_icon_ota)
  map.put("common_icon_refresh", Res.drawable.common_icon_refresh)
  map.put("common_icon_restart", Res.drawable.common_icon_restart)
  map.put("common_icon_save", Res.drawable.common_icon_save)
  map.put("common_icon_show_password", Res.drawable.common_icon_show_password)
  map.put("common_icon_success", Res.drawable.common_icon_success)
  map.put("common_icon_up_arrow", Res.drawable.common_icon_up_arrow)
  map.put("common_icon_up_down_arrow", Res.drawable.common_icon_up_down_arrow)
  map.put("common_icon_upload", Res.drawable.common_icon_upload)
  map.put("common_icon_upload_blue", Res.drawable.common_icon_upload_blue)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  // Last entry; a new drawable property is reachable through the map only if a matching put is
  // added to this list as well.
  map.put("logo", Res.drawable.logo)
}
