// Stand-in for the React Native package of npm react-native-orientation; see npm.NpmPackage.
package com.github.yamill.orientation

class OrientationPackage : npm.NpmPackage()
