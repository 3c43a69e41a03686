/*
 * Resolves paths under a fixed composeResources prefix, as suspended byte reads or URIs, and
 * declares empty holder objects that resource extension properties hang off.
 */
package bravolia.shared.generated.resources

import androidx.compose.runtime.internal.StabilityInferred
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@StabilityInferred(parameters = 1)
object Res {
  /**
   * The path is appended verbatim, so it must be relative, without a leading slash.
   */
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/bravolia.shared.generated.resources/" + path)

  fun getUri(path: String): String =
      getResourceUri("composeResources/bravolia.shared.generated.resources/" + path)

  @StabilityInferred(parameters = 1)
  object drawable

  @StabilityInferred(parameters = 1)
  object string

  @StabilityInferred(parameters = 1)
  object array

  @StabilityInferred(parameters = 1)
  object plurals

  @StabilityInferred(parameters = 1)
  object font
}
