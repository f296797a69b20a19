/*
 * Maps a lazy-grid index to the key computed from items[i].
 */
package com.garsavik.calmscape.ui

internal class ItemKeyMapper(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
  override operator fun invoke(i: Int): Any = key(items[i])
}
