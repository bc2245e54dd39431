// Stand-in for the React Native package of npm @react-native-community/netinfo; see npm.NpmPackage.
package com.reactnativecommunity.netinfo

class NetInfoPackage : npm.NpmPackage()
