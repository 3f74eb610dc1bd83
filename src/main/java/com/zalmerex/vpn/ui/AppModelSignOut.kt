/*
 * Signs out through the repository, then clears the saved selected node id.
 */
package com.zalmerex.vpn.ui

import kotlinx.coroutines.CoroutineScope

/** 退出：清除账号与本机保存的已选节点。 */
internal suspend fun AppModel.signOutAndClearNode(scope: CoroutineScope) {
    repository.signOut()
    settings.selectedNodeId = null
}
