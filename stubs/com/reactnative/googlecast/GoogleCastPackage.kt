// Stand-in for the React Native package of npm react-native-google-cast; see npm.NpmPackage.
package com.reactnative.googlecast

class GoogleCastPackage : npm.NpmPackage()
