package com.solreno.wdt.events

import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher

/**
 * The event set class of each class that takes editor events: IMGLYEvents finds it here,
 * walking up the class hierarchy.
 */
object EventAccessorMap {
  @JvmField
  val eventSetClasses: Map<Class<*>, Class<*>> = mapOf(EditorShowState::class.java to EditorShowStateEvents::class.java)
}

/** EditorShowState's handlers: the image rect follows the source's size and the stage's. */
class EditorShowStateEvents : ImglyEventDispatcher.EventSet {
  override fun onEvent(target: Any, event: String) {
    if (event == LoadState.Event.SOURCE_INFO || event == EditorShowState.Event.CHANGE_SIZE) {
      (target as EditorShowState).invalidateImageRect(target.getStateModel(LoadState::class.java))
    }
  }
}
