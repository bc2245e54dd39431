/*
 * Each create call returns a new FileEventHandlerImpl typed as FileEventHandler.
 */
package app.factory

import app.upload.FileEventHandlerImpl
import app.upload.bridge.FileEventHandler

object ServiceFactory {
    fun create(): FileEventHandler {
        return FileEventHandlerImpl()
    }
}
