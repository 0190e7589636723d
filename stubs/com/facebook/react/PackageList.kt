// Stand-in for the PackageList that React Native's autolinking generates: the autolinked packages,
// none in this project.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}
