// Stand-in for the React Native package of npm react-native-fs; see npm.NpmPackage.
package com.rnfs

class RNFSPackage : npm.NpmPackage()
