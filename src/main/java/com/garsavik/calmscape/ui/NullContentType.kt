package com.garsavik.calmscape.ui

/**
 * Every item gets a null content type, whatever its value.
 */
internal object NullContentType : (Any?) -> Any? {
  override operator fun invoke(item: Any?): Any? = null
}
