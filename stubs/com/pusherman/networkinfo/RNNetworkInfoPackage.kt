// Stand-in for the React Native package of npm react-native-network-info; see npm.NpmPackage.
package com.pusherman.networkinfo

class RNNetworkInfoPackage : npm.NpmPackage()
