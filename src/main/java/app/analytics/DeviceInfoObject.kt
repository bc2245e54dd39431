/*
 * Carries nullable text describing the app build and version and the device's system, hardware,
 * memory and battery state for analytics payloads.
 */
package app.analytics

data class DeviceInfoObject(val appBuild: String?,
                            val appVersion: String?,
                            val systemVersion: String?,
                            val manufacturer: String?,
                            val os: String?,
                            val id: String?,
                            val model: String?,
                            val memoryInfo: String?,
                            val batteryInfo: String?)
