/*
 * Holds a shared file's id, optional display name, and path or URI string.
 */
package app.lormetec

class SharedFileInfo(val id: String, val name: String?, val path: String)
