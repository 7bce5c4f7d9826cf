/*
 * Reads resource bytes or resolves URIs by prefixing a caller's relative path with this module's
 * composeResources directory.
 */
package talnolio.components.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * A path such as icons/a.xml is read from
   * composeResources/talnolio.components.generated.resources/icons/a.xml.
   */
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/talnolio.components.generated.resources/" + path)

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
    getResourceUri("composeResources/talnolio.components.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
