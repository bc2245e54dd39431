// Stand-in for the React Native package of npm @yfuks/react-native-action-sheet; see npm.NpmPackage.
package com.actionsheet

class ActionSheetPackage : npm.NpmPackage()
