/*
 * Joins relative paths onto one fixed composeResources folder, then either reads that file's bytes
 * in a suspend call or returns its URI. The nested objects are empty namespaces.
 */
package ellaria.app.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/ellaria.app.generated.resources/$path")
  /**
   * Uses the same prefix as readBytes, so both resolve a given path to the same resource. The path
   * is appended as given, with no checks.
   */
  @ExperimentalResourceApi
  public fun getUri(path: String): String = getResourceUri("composeResources/ellaria.app.generated.resources/$path")

  public object drawable

  public object array

  public object font

  public object plurals

  public object string
}
