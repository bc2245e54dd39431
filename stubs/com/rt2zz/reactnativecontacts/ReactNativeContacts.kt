// Stand-in for the React Native package of npm react-native-contacts; see npm.NpmPackage.
package com.rt2zz.reactnativecontacts

class ReactNativeContacts : npm.NpmPackage()
