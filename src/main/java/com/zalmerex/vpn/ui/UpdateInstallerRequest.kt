/*
 * A verified update APK, and the request that asks the activity to hand it to the system installer.
 */
package com.zalmerex.vpn.ui

import java.io.File

class LocalUpdateInstaller(val file: File)

class UpdateInstallerRequest(val installer: LocalUpdateInstaller, val packageUri: String) {
    val file: File get() = installer.file
}
