package com.garsavik.calmscape.ui

/**
 * Every item gets a null key, whatever its value.
 */
internal object NullItemKey : (Any?) -> Any? {
  override operator fun invoke(item: Any?): Any? = null
}
