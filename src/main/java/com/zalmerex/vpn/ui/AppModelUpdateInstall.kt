/*
 * Thin extension wrappers for the update flow. updateInstall hands the download, with its progress
 * and completion callbacks, to ApkUpdateDownloader. Each Ref function forwards straight to the
 * matching AppModel member and returns its result.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.ApkUpdateDownloader
import com.zalmerex.vpn.data.ClientUpdate
import java.io.File

/** 客户端升级流程所用的协作者：下载更新包、为更新断开 VPN、查询 VPN 是否已断开、上报安装失败。 */
internal suspend fun AppModel.updateInstall(downloader: ApkUpdateDownloader, update: ClientUpdate, onProgress: (Int?) -> Unit, onComplete: () -> Unit): File = downloader.download(update, onProgress, onComplete)

internal suspend fun AppModel.disconnectForUpdateRef(): Boolean = disconnectForUpdate()

internal fun AppModel.isUpdateVpnDisconnectedRef(): Boolean = isUpdateVpnDisconnected()

internal fun AppModel.reportUpdateInstallFailureRef(failure: UpdateInstallFailure) {
    reportUpdateInstallFailure(failure)
}
