/*
 * Prefixes relative paths with this module's composeResources folder, then reads the bytes or
 * resolves a URI.
 */
package talnolio.foundation.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/talnolio.foundation.generated.resources/" + path)

  /**
   * A path such as fonts/b.ttf resolves under
   * composeResources/talnolio.foundation.generated.resources/fonts/b.ttf.
   */
  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
    getResourceUri("composeResources/talnolio.foundation.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
