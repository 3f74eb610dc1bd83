/*
 * Runs a checkout screen that either buys a plan or shows one existing order. Each public action
 * first checks the current CheckoutView, then runs one suspend operation at a time through
 * perform. Order data is loaded through readOrder or refreshOpenOrders. Every observed status
 * passes through recordStatus, which updates the view and moves final orders into settledOrders.
 * Orders with a submitted payment get a Watch, and while the screen is in the foreground
 * startPolling runs one poll job per watched order. A browser request is published once per
 * payment page and is taken by consumeBrowser.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.CheckoutOrder
import com.zalmerex.vpn.data.CheckoutOrderStatus
import com.zalmerex.vpn.data.CheckoutRepository
import com.zalmerex.vpn.data.CheckoutResult
import com.zalmerex.vpn.data.ServiceException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The callbacks give the live session, decide whether an error means the session expired (true
 * suppresses the fallback message), and report order changes, where true means an order completed.
 */
class CheckoutFlow(
    private val repository: CheckoutRepository,
    private val scope: CoroutineScope,
    internal val currentSession: () -> AccountSession?,
    internal val handleExpired: (Exception, AccountSession) -> Boolean,
    private val orderChanged: (Boolean) -> Unit,
) {
    private val mutableView = MutableStateFlow<CheckoutView?>(null)
    val view: StateFlow<CheckoutView?> = mutableView.asStateFlow()
    private val mutableBrowser =
        MutableStateFlow<CheckoutBrowserRequest?>(null)
    val browser: StateFlow<CheckoutBrowserRequest?> = mutableBrowser.asStateFlow()
    /**
     * Keyed by order number, an entry means a payment was submitted or the order was seen
     * processing; only watched orders are polled.
     */
    private val watches = linkedMapOf<String, Watch>()
    /**
     * Holds at most one poll job per order number; a job removes itself in its finally block only
     * if it is still the registered one.
     */
    private val polls = linkedMapOf<String, Job>()
    /**
     * Final statuses already seen; once a number is here, recordStatus ignores it and readOrder
     * reports the stored status.
     */
    private val settledOrders = linkedMapOf<String, CheckoutOrderStatus>()
    /**
     * The most recent perform job, cancelled by clearSession.
     */
    private var actionJob: Job? = null
    /**
     * Polling starts only while this is true.
     */
    private var foreground = false

    fun openPlan(entry: ServiceEntry) {
        // A plan needs at least one price, and the first listed price's period becomes the default
        // selection.
        val period = entry.plan?.prices?.firstOrNull()?.period ?: return
        if (entry.plan?.id == null) return
        currentSession() ?: return
        // Opening is refused while an operation runs, so the busy view is not replaced under it.
        if (view.value?.busy == true) return
        mutableView.value = CheckoutView(plan = entry, period = period)
        refresh()
    }

    fun openOrder(orderNumber: String) {
        currentSession() ?: return
        if (view.value?.busy == true) return
        mutableView.value = CheckoutView(orderNumber = orderNumber)
        refresh()
    }

    /**
     * Returns false while busy, so the caller can keep the screen open.
     */
    fun leave(): Boolean {
        if (view.value?.busy == true) return false
        mutableView.value = null
        return true
    }

    /**
     * Cancels the running action and every poll, and forgets all watches and settled statuses, so
     * the next session starts empty.
     */
    fun clearSession() {
        actionJob?.cancel()
        stopPolling()
        watches.clear()
        settledOrders.clear()
        mutableBrowser.value = null
        mutableView.value = null
    }

    fun selectPeriod(period: BillingPeriod) {
        update {
            // The period is fixed once an order exists; a period the plan does not offer leaves
            // the view unchanged.
            if (it.busy || it.orderNumber != null) return@update it
            if (it.plan?.plan?.prices?.any { price -> price.period == period } == true) it.copy(period = period) else it
        }
    }

    fun selectMethod(id: Int) {
        update {
            // The method is locked once a payment has been submitted.
            if (it.busy || it.paymentSubmitted) return@update it
            if (it.methods?.any { method -> method.id == id } == true) it.copy(methodId = id) else it
        }
    }

    /**
     * compareAndSet clears only the request that was shown, so a newer request published in
     * between is kept and false is returned.
     */
    fun consumeBrowser(request: CheckoutBrowserRequest): Boolean =
        mutableBrowser.compareAndSet(request, null)

    fun setForeground(active: Boolean) {
        foreground = active
        // Coming back to the foreground restarts polling for every watched order; leaving cancels
        // the poll jobs but keeps the watches.
        if (active) watches.keys.toList().forEach(::startPolling) else stopPolling()
    }

    fun refresh() {
        val target = view.value ?: return
        perform(LOAD_ERROR) {
            // Without an order number the view is a plan purchase and lists open orders; otherwise
            // it reloads that order.
            refreshCurrent(target, this)
        }
    }

    fun create(replace: Boolean) {
        val target = view.value ?: return
        val plan = target.plan?.plan ?: return
        val planId = plan.id ?: return
        val period = target.period ?: return
        // replace must match what the user saw: true only when open orders were shown, false only
        // when none were. For example, one open order shown with replace = false does nothing.
        if (!target.ready || target.orderNumber != null || replace != target.openOrders.isNotEmpty()) return
        val examined = target.openOrders
        // Only pending orders can be replaced.
        if (replace && examined.any { it.status != CheckoutOrderStatus.PENDING }) return
        // These are the order numbers the user confirmed, compared later against a fresh fetch.
        val acknowledged = examined.map { it.orderNumber }.toSet()
        perform(CHANGE_ERROR) {
            val current = refreshOpenOrders()
            // Replacing is only allowed while the open orders are still exactly the ones the user confirmed.
            if (replace && (current.any { it.status != CheckoutOrderStatus.PENDING } || current.map { it.orderNumber }.toSet() != acknowledged)) {
                update { it.copy(issue = ORDER_CHANGED) }
                return@perform
            }
            // Every order's live status is checked before anything is cancelled.
            if (replace) {
                var changed = false
                for (open in current) {
                    val status = repository.orderStatus(this, open.orderNumber)
                    recordStatus(open.orderNumber, status)
                    // Any non-pending status, or a watch already at PROCESSING, stops the
                    // replacement and reloads the list.
                    if (status != CheckoutOrderStatus.PENDING ||
                        watches[open.orderNumber]?.status == CheckoutOrderStatus.PROCESSING
                    ) {
                        changed = true
                        break
                    }
                }
                if (changed) {
                    refreshOpenOrders()
                    update { it.copy(issue = ORDER_CHANGED) }
                    return@perform
                }
                // A payment accepted without a browser page may still be settling.
                if (acknowledged.any { watches[it]?.acceptedWithoutBrowser == true }) {
                    update { it.copy(issue = PAYMENT_CONFIRMING) }
                    return@perform
                }
                // Clearing ready hides the actions while the cancellations run.
                update { it.copy(ready = false) }
                var mutated = false
                try {
                    // Orders are cancelled one at a time, and each must read back as CANCELLED;
                    // the first that does not stops the loop and leaves later orders untouched.
                    for (old in current) {
                        val previous = old.orderNumber
                        repository.cancelOrder(this, previous)
                        mutated = true
                        val status = repository.orderStatus(this, previous)
                        if (status != CheckoutOrderStatus.CANCELLED) {
                            recordStatus(previous, status)
                            update { it.copy(issue = ORDER_CHANGED) }
                            return@perform
                        }
                        // Marking the order settled and dropping its watch makes refreshOpenOrders
                        // leave it out.
                        settledOrders[previous] = status
                        clearWatch(previous)
                    }
                } finally {
                    // The owner is told once at least one cancel call was made, even if a later
                    // call throws.
                    if (mutated) orderChanged(false)
                }
                // A fresh list must be empty before a new order is made; any remaining order means
                // something else changed.
                val remaining = refreshOpenOrders()
                if (remaining.isNotEmpty()) {
                    update { it.copy(issue = ORDER_CHANGED) }
                    return@perform
                }
            } else if (current.isNotEmpty()) {
                // Without replace, an open order that appeared in the meantime stops creation, and
                // the refreshed list is already in the view.
                return@perform
            }
            update { it.copy(ready = false) }
            val number = repository.createOrder(this, planId, period.field)
            // The view switches to the new order and drops the open-order list, and readOrder then
            // loads its details.
            update { it.copy(orderNumber = number, openOrders = emptyList()) }
            orderChanged(false)
            readOrder(number)
        }
    }

    fun pay() {
        val target = view.value ?: return
        val expected = target.order ?: return
        // Payment is refused unless the order is pending, no payment was submitted, and the order
        // is neither watched nor settled.
        if (!target.ready || target.paymentSubmitted || expected.status != CheckoutOrderStatus.PENDING ||
            watches.containsKey(expected.orderNumber) || settledOrders.containsKey(expected.orderNumber)
        ) return
        // When nothing is due no method is sent. For example, amountDueCents 0 passes null even if
        // a method is selected; a positive amount needs loaded methods and a selection.
        val method = target.methodId.takeUnless { expected.amountDueCents <= 0L }
        if (expected.amountDueCents > 0L && (!target.methodsLoaded || method == null)) return
        perform(CHANGE_ERROR) {
            val current = repository.orderDetails(this, expected.orderNumber)
            val status = repository.orderStatus(this, expected.orderNumber)
            // Payment goes ahead only if both reads still say PENDING and the amount due and
            // applied balance match what the user saw; a balance change from 500 to 0 cents stops
            // it.
            val accepted = status == CheckoutOrderStatus.PENDING &&
                current.status == CheckoutOrderStatus.PENDING && current.amountDueCents == expected.amountDueCents &&
                current.balanceAppliedCents == expected.balanceAppliedCents
            if (!accepted) {
                // The changed order is shown again, taking the status endpoint's value only while
                // the details still say PENDING.
                readOrder(current.orderNumber, if (current.status == CheckoutOrderStatus.PENDING) current.copy(status = status) else current)
                update { it.copy(issue = ORDER_CHANGED) }
                return@perform
            }
            update { it.copy(ready = false) }
            val result = repository.checkout(this, current.orderNumber, method)
            val url = (result as? CheckoutResult.Browser)?.url
            // The watch records the browser URL or an AwaitingStatus result, and either one makes
            // it count as submitted.
            watches[current.orderNumber] = Watch(
                CheckoutOrderStatus.PENDING,
                url,
                result == CheckoutResult.AwaitingStatus,
            )
            update { it.copy(ready = true, paymentUrl = url, paymentSubmitted = true) }
            // Only a browser result publishes a request for the UI to open.
            url?.let { mutableBrowser.value = CheckoutBrowserRequest(current.orderNumber, it) }
            startPolling(current.orderNumber)
        }
    }

    /**
     * Runs operation with the session captured at call time as receiver, and does nothing when
     * there is no session, no view, or an operation already running.
     */
    private fun perform(
        fallback: Copy,
        operation: suspend AccountSession.() -> Unit,
    ) {
        val session = currentSession() ?: return
        val target = view.value ?: return
        if (target.busy) return
        // busy is set and the old issue cleared before launching, so a second call in the meantime
        // is rejected.
        mutableView.value = target.copy(busy = true, issue = null)
        actionJob = scope.launch {
            performCheckout(operation, session, fallback)
        }
    }

    /**
     * Merges every watched order into the fetched open orders and fetches details for watched
     * orders missing from the list. A final status is recorded, which settles the order and
     * removes it from the result. Otherwise a PROCESSING watch or an UNKNOWN read keeps the
     * watch's status, so a watched order read as UNKNOWN still shows PENDING.
     */
    internal suspend fun AccountSession.refreshOpenOrders(): List<CheckoutOrder> {
        update { it.copy(ready = false) }
        val fetched = repository.openOrders(this).associateBy { it.orderNumber }.toMutableMap()
        watches.keys.toList().forEach { number ->
            val watch = watches[number] ?: return@forEach
            val current = fetched[number] ?: repository.orderDetails(this, number)
            when {
                isTerminal(current.status) -> recordStatus(number, current.status)
                else -> {
                    val effective = when {
                        watch.status == CheckoutOrderStatus.PROCESSING || current.status == CheckoutOrderStatus.UNKNOWN ->
                            current.copy(status = watch.status)
                        else -> current
                    }
                    fetched[number] = effective
                }
            }
        }
        // Settled orders are left out even if the server still lists them.
        val openOrders = fetched.values.filterNot { settledOrders.containsKey(it.orderNumber) }.toList()
        update { it.copy(openOrders = openOrders, ready = true) }
        return openOrders
    }

    /**
     * pay can pass details it already fetched; the status endpoint is called only for watched
     * orders.
     */
    internal suspend fun AccountSession.readOrder(number: String, details: CheckoutOrder? = null) {
        update { it.copy(ready = false) }
        val current = details ?: repository.orderDetails(this, number)
        val latest = if (watches[number] == null) current.status else repository.orderStatus(this, number)
        val watch = watches[number]
        // A stored settled status wins, then a final status from either read, then PROCESSING from
        // any source, else the latest read. For example, details PENDING, latest PENDING and watch
        // PROCESSING gives PROCESSING.
        val status = settledOrders[number] ?: when {
            isTerminal(latest) -> latest
            isTerminal(current.status) -> current.status
            latest == CheckoutOrderStatus.PROCESSING || current.status == CheckoutOrderStatus.PROCESSING ||
                watch?.status == CheckoutOrderStatus.PROCESSING -> CheckoutOrderStatus.PROCESSING
            else -> latest
        }
        // Methods are loaded only for a pending order with money due and no submitted payment, and
        // methodsLoaded stays false until they arrive.
        val payable = status == CheckoutOrderStatus.PENDING && current.amountDueCents > 0 && watch?.submitted != true
        update {
            it.copy(
                order = current.copy(status = status),
                methodsLoaded = !payable,
                ready = true,
                checking = polls[number]?.isActive == true,
                paymentUrl = watch?.url,
                paymentSubmitted = watch?.submitted == true,
            )
        }
        recordStatus(number, status)
        // An order first seen processing gets a watch so that it is polled.
        if (status == CheckoutOrderStatus.PROCESSING && watch == null) {
            watches[number] = Watch(status)
        }
        startPolling(number)
        if (!payable) return
        // The selected method is kept if it is still offered; otherwise the first method is
        // chosen, or null when the list is empty.
        repository.paymentMethods(this).also { loaded ->
            update { it.copy(methods = loaded, methodsLoaded = true, methodId = it.methodId.takeIf { id -> loaded.any { method -> method.id == id } } ?: loaded.firstOrNull()?.id) }
        }
    }

    /**
     * UNKNOWN and statuses for settled orders are ignored, and PENDING cannot undo a watch already
     * at PROCESSING.
     */
    private fun recordStatus(number: String, status: CheckoutOrderStatus) {
        val watch = watches[number]
        if (settledOrders.containsKey(number) || status == CheckoutOrderStatus.UNKNOWN) return
        if (status == CheckoutOrderStatus.PENDING && watch?.status == CheckoutOrderStatus.PROCESSING) return
        // Only the view showing this order changes; leaving PENDING clears its payment URL and
        // submitted flag.
        update { current ->
            if (current.orderNumber != number) return@update current
            current.copy(
                order = current.order?.copy(status = status),
                paymentUrl = current.paymentUrl.takeIf { status == CheckoutOrderStatus.PENDING },
                paymentSubmitted = current.paymentSubmitted && status == CheckoutOrderStatus.PENDING,
            )
        }
        // A final status is stored as settled, and the owner is told only if the order was watched
        // or visible, with true for COMPLETED.
        if (isTerminal(status)) {
            settledOrders[number] = status
            val visible = view.value
            if (watch == null && visible?.orderNumber != number && visible?.openOrders?.any { it.orderNumber == number } != true) return
            clearWatch(number)
            orderChanged(status == CheckoutOrderStatus.COMPLETED)
            return
        }
        if (watch != null) {
            // A watched order that has left PENDING no longer needs its browser page.
            if (status != CheckoutOrderStatus.PENDING && browser.value?.orderNumber == number) {
                mutableBrowser.value = null
            }
            if (status == CheckoutOrderStatus.PROCESSING) {
                // Keeping PROCESSING in the watch stops a later PENDING read from reversing it,
                // and the URL is dropped.
                watches[number] = watch.copy(status = status, url = null)
            }
        }
    }

    private fun startPolling(number: String) {
        val session = currentSession() ?: return
        // Polling needs a session, the foreground, a watch, and no active job for that number.
        if (!foreground || !watches.containsKey(number) || polls[number]?.isActive == true) return
        // A lazy start puts the job in polls before it runs, and its finally block compares
        // against that entry.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            var attempts = 0
            update { if (it.orderNumber == number) it.copy(checking = true) else it }
            try {
                // Polling stops after 24 attempts, when the watch is gone, or when the session
                // changes.
                while (attempts < 24 && watches.containsKey(number) && currentSession() == session) {
                    // The interval grows with each attempt and backs off further after errors.
                    var delayMillis = (3_000L + attempts * 500L).coerceAtMost(10_000L)
                    try {
                        val status = repository.orderStatus(session, number)
                        recordStatus(number, status)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // An expired session ends polling without a retry.
                        if (handleExpired(error, session)) return@launch
                        delayMillis = if (error is ServiceException) 20_000L else 10_000L
                    }
                    if (!watches.containsKey(number)) return@launch
                    delay(delayMillis)
                    attempts++
                }
            } finally {
                // A job that was replaced or cleared leaves the newer entry alone.
                if (polls[number] == coroutineContext.job) {
                    polls.remove(number)
                    update { if (it.orderNumber == number) it.copy(checking = false) else it }
                }
            }
        }
        polls[number] = job
        job.start()
    }

    /**
     * Drops the watch, any pending browser request, and the poll job for one order.
     */
    private fun clearWatch(number: String) {
        watches.remove(number)
        if (browser.value?.orderNumber == number) {
            mutableBrowser.value = null
        }
        polls.remove(number)?.cancel()
        update { if (it.orderNumber == number) it.copy(checking = false) else it }
    }

    private fun stopPolling() {
        // The map is emptied before cancelling, so each job's finally finds no matching entry and
        // leaves polls alone.
        polls.values.toList().also { polls.clear() }.forEach(Job::cancel)
        update { it.copy(checking = false) }
    }

    /**
     * Only a non-null view is changed, so updates after the screen closes are dropped.
     */
    internal fun update(transform: (CheckoutView) -> CheckoutView) {
        mutableView.update { current -> current?.let(transform) }
    }

    /**
     * submitted is true when the watch holds a browser URL or the payment was accepted without
     * one.
     */
    private data class Watch(
        val status: CheckoutOrderStatus,
        val url: String? = null,
        val acceptedWithoutBrowser: Boolean = false,
    ) {
        val submitted: Boolean get() = url != null || acceptedWithoutBrowser
    }

    /**
     * COMPLETED, CANCELLED and DISCOUNTED are final; all other statuses can still change.
     */
    private fun isTerminal(status: CheckoutOrderStatus) =
        status == CheckoutOrderStatus.COMPLETED || status == CheckoutOrderStatus.CANCELLED ||
            status == CheckoutOrderStatus.DISCOUNTED

    /**
     * Bilingual messages set as the view's issue.
     */
    internal companion object {
        val LOAD_ERROR = Copy("暂时无法读取订单，请重试。", "Unable to load the order. Try again.")
        val CHANGE_ERROR = Copy("未能确认操作结果，请先刷新订单状态。", "The result could not be confirmed. Refresh the order status first.")
        val ORDER_CHANGED = Copy("订单状态或金额已变更，请重新确认。", "The order status or amount has changed. Review it again.")
        val PAYMENT_CONFIRMING = Copy("正在确认付款，请稍后刷新订单状态。", "Payment is being verified. Check the order status again shortly.")
        val UNSUPPORTED_PAYMENT = Copy(
            "此支付方式未提供可在浏览器中打开的支付页。请刷新订单后选择其他方式。",
            "This method did not provide a payment page for the browser. Refresh the order before choosing another method.",
        )
    }
}
