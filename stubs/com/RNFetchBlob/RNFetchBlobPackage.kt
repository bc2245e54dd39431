// Stand-in for the React Native package of npm rn-fetch-blob; see npm.NpmPackage.
package com.RNFetchBlob

class RNFetchBlobPackage : npm.NpmPackage()
