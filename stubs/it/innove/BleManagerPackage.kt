// Stand-in for the React Native package of npm react-native-ble-manager; see npm.NpmPackage.
package it.innove

class BleManagerPackage : npm.NpmPackage()
