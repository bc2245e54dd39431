package com.solreno.wdt.events

/**
 * The event set class of each class that takes editor events: IMGLYEvents finds it here,
 * walking up the class hierarchy.
 */
object EventAccessorMap {
  @JvmField
  val eventSetClasses: Map<Class<*>, Class<*>> = mapOf()
}
