/*
 * Loads quota and node profile for one session and writes the outcome into the shared UI state
 * held by mutable, together with the profile, vpnRequest, latencyJob and saved node fields. Both
 * requests start in parallel, but the quota result is awaited first, because it decides whether
 * the node result is used at all. Every exit that writes state ends by calling schedulePlanExpiry
 * with the same session and quota. Exits caused by a session change or by handleExpiredSession
 * skip both the state write and that call.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.ServiceException
import com.zalmerex.vpn.data.ServiceProblem
import com.zalmerex.vpn.data.SubscriptionAccess
import com.zalmerex.vpn.tunnel.TunnelProfileException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.currentCoroutineContext

/**
 * 刷新配额与节点：两者并发拉取。配额显示已过期、配额耗尽或无套餐时取消节点请求、
 * 清空节点并标注原因；否则落地新节点，并尽量保留仍可用的当前连接节点或已选节点。
 *
 * 会话已被替换时结果不落地；鉴权过期交由 [AppModel.handleExpiredSession] 处理并中止本次刷新。
 */
internal suspend fun AppModel.refreshProfileFor(
    scope: CoroutineScope,
    session: AccountSession,
) {
    // Both requests run in the caller's supervisor scope, so one failed fetch neither cancels the
    // other nor escapes, and cancelling the caller also cancels both requests.
    coroutineScope {
        val quotaTask = scope.async { fetchQuota(session) }
        val profileTask = scope.async { fetchTunnelProfile(session) }
        val quota = try {
            quotaTask.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // When handleExpiredSession returns true it has taken over the expired login, and nothing
            // more is written. Any other quota failure leaves quota null, and the code goes on to
            // the node result.
            if (handleExpiredSession(e, session)) {
                return@coroutineScope
            }
            null
        }
        currentCoroutineContext().ensureActive()
        // This drops results that arrive after a sign-out or account switch, so they never
        // overwrite the new session's state.
        if (state.value.session != session) return@coroutineScope

        // A null quota and any other access value fall through to the node result. The three
        // blocking cases differ only in the planAttention they set.
        when (quota?.accessAt()) {
            SubscriptionAccess.EXPIRED -> {
                // The node list would be thrown away, so the request is cancelled. Clearing
                // profile, vpnRequest and the latency job stops old nodes or old measurements from
                // surviving.
                profileTask.cancel()
                profile = null
                vpnRequest = null
                latencyJob?.cancel()
                mutable.update {
                    it.copy(
                        nodes = emptyList(),
                        quota = quota,
                        planAttention = PlanAttention.EXPIRED,
                        nodeIssue = null,
                        refreshing = false,
                        measuring = false,
                        latency = emptyMap(),
                    )
                }
                schedulePlanExpiry(session, quota)
                return@coroutineScope
            }
            SubscriptionAccess.QUOTA_EXHAUSTED -> {
                profileTask.cancel()
                profile = null
                vpnRequest = null
                latencyJob?.cancel()
                mutable.update {
                    it.copy(
                        nodes = emptyList(),
                        quota = quota,
                        planAttention = PlanAttention.QUOTA_EXHAUSTED,
                        nodeIssue = null,
                        refreshing = false,
                        measuring = false,
                        latency = emptyMap(),
                    )
                }
                schedulePlanExpiry(session, quota)
                return@coroutineScope
            }
            SubscriptionAccess.NO_PLAN -> {
                profileTask.cancel()
                profile = null
                vpnRequest = null
                latencyJob?.cancel()
                mutable.update {
                    it.copy(
                        nodes = emptyList(),
                        quota = quota,
                        planAttention = PlanAttention.NO_PLAN,
                        nodeIssue = null,
                        refreshing = false,
                        measuring = false,
                        latency = emptyMap(),
                    )
                }
                schedulePlanExpiry(session, quota)
                return@coroutineScope
            }
            else -> Unit
        }

        val refreshed = try {
            profileTask.await()
        } catch (e: CancellationException) {
            throw e
        } catch (failure: Exception) {
            currentCoroutineContext().ensureActive()
            // The session is checked again here because awaiting the node request can suspend
            // after the first check.
            if (state.value.session != session || handleExpiredSession(failure, session)) return@coroutineScope
            val serviceFailure = failure as? ServiceException
            val message = when {
                // For example, a TunnelProfileException with noNodes and an INACTIVE_SUBSCRIPTION
                // service error both show NO_ROUTES. Other errors map through serviceProblem, with
                // NODE_ERROR as the fallback.
                failure is TunnelProfileException && failure.noNodes -> AppModel.NO_ROUTES
                serviceFailure?.problem == ServiceProblem.INACTIVE_SUBSCRIPTION -> AppModel.NO_ROUTES
                else -> serviceProblem(failure, AppModel.NODE_ERROR)
            }
            // nodes is not in this copy, so the previous node list stays on screen next to the
            // error. quota falls back to the last known value when its own fetch failed.
            mutable.update {
                it.copy(
                    quota = quota ?: it.quota,
                    planAttention = null,
                    nodeIssue = message,
                    refreshing = false,
                )
            }
            schedulePlanExpiry(session, quota)
            return@coroutineScope
        }
        currentCoroutineContext().ensureActive()
        if (state.value.session != session) return@coroutineScope
        // The connected node is kept only while the tunnel is running and the node is still
        // listed. Otherwise the saved choice is used if it is still listed, then the first node.
        // An empty list gives null.
        val currentNode = tunnel.value.nodeId
            ?.takeIf { id -> connected() && refreshed.nodes.any { it.id == id } }
        // Example: the tunnel is stopped, the saved node is c, and the nodes are a and b. c is
        // missing, so a is chosen.
        val selectedNode = currentNode
            ?: state.value.selected?.takeIf { id -> refreshed.nodes.any { it.id == id } }
            ?: refreshed.nodes.firstOrNull()?.id
        profile = refreshed
        latencyJob?.cancel()
        // The choice is saved before the state update. latency is cleared because old latency
        // results refer to the previous node list.
        settings.selectedNodeId = selectedNode
        mutable.update {
            it.copy(
                quota = quota ?: it.quota,
                planAttention = null,
                nodeIssue = null,
                nodes = refreshed.nodes,
                selected = selectedNode,
                latency = emptyMap(),
                refreshing = false,
                measuring = false,
            )
        }
        schedulePlanExpiry(session, quota)
    }
}
