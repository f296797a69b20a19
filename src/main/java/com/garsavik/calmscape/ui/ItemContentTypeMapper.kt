/*
 * Maps a lazy-grid index to the content type of items[i].
 */
package com.garsavik.calmscape.ui

internal class ItemContentTypeMapper(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override operator fun invoke(i: Int): Any? = contentType(items[i])
}
