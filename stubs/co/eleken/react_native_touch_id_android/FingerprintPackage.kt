// Stand-in for the React Native package of npm react-native-touch-id-android; see npm.NpmPackage.
package co.eleken.react_native_touch_id_android

class FingerprintPackage : npm.NpmPackage()
