package app.permission

/**
 * Interface for making runtime permission requests.
 */
interface PermissionRequester {
    /**
     * Requests permissions to be granted to this application.
     *
     * @param permissions The requested permissions.
     * @param requestCode Application specific request code to match with a result.
     * @param callback The callback to receive the permission request result
     */
    fun requestPermissions(
        permissions: Array<out String>,
        requestCode: Int,
        callback: PermissionCallback
    )

    /**
     * Gets whether you should show UI with rationale for requesting a permission.
     *
     * @param permission A permission your app wants to request.
     * @return Whether you can show permission rationale UI.
     */
    fun shouldShowRequestPermissionRationale(permission: String): Boolean
}
