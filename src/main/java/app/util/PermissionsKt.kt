/*
 * Gives every PermissionHost a permissionRequester that returns PermissionFacade.getInstance() on
 * each read.
 */
package app.util

val PermissionHost.permissionRequester: PermissionFacade
    get() = PermissionFacade.getInstance()
