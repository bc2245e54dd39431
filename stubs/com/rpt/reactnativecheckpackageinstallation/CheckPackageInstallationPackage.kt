// Stand-in for the React Native package of npm react-native-check-app-install; see npm.NpmPackage.
package com.rpt.reactnativecheckpackageinstallation

class CheckPackageInstallationPackage : npm.NpmPackage()
