/*
 * Contract for accepting a Listener callback through register.
 */
package app.callback

import app.listeners.Listener

interface CallbackRegistrar{
    fun register(callback: Listener)
}
