// Stand-in for the React Native package of npm react-native-mail; see npm.NpmPackage.
package com.chirag.RNMail

class RNMail : npm.NpmPackage()
