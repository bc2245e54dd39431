// Stand-in for the React Native package of npm react-native-share; see npm.NpmPackage.
package cl.json

class RNSharePackage : npm.NpmPackage()
