// Stand-in for the React Native package of npm react-native-pdf; see npm.NpmPackage.
package org.wonday.pdf

class RNPDFPackage : npm.NpmPackage()
