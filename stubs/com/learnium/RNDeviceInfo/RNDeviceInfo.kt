// Stand-in for the React Native package of npm react-native-device-info; see npm.NpmPackage.
package com.learnium.RNDeviceInfo

class RNDeviceInfo : npm.NpmPackage()
