// Stand-in for the React Native package of npm react-native-telephony; see npm.NpmPackage.
package com.telephony

class TelephonyPackage : npm.NpmPackage()
