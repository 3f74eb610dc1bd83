/*
 * Renders the checkout flow in Compose from a CheckoutView snapshot, and every user action goes
 * back to AppModel. CheckoutScreen picks one of three pages: a loaded order, an order number whose
 * order is not loaded, or a plan with its prices and open orders. On the plan page the user
 * creates an order, or confirms in a dialog that pending orders should be replaced. On the order
 * page the user picks a payment method, pays, reopens the payment page or refreshes. The only
 * local state is the replace-confirmation flag; everything else comes from the view, and the
 * feedback area, refresh button and money formatting are shared by both pages.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalmerex.vpn.data.CheckoutOrder
import com.zalmerex.vpn.data.CheckoutOrderStatus
import com.zalmerex.vpn.data.CheckoutPaymentMethod

import java.math.BigDecimal

/**
 * Branches in a fixed order: a loaded order wins over a bare order number, which wins over a plan.
 * When all three are null the page body is left empty. The order-number-only page shows the
 * number, any feedback and, when not busy, a reload button.
 */
@Composable
fun CheckoutScreen(
    view: CheckoutView,
    model: AppModel,
    openWebsite: (String) -> Unit,
) {
    val order = view.order
    // Rebuild the page whenever the selected plan or the shown order changes.
    key(view.plan?.plan?.id, view.orderNumber, order?.orderNumber) {
        PageBody {
            if (order != null) {
                CheckoutOrderContent(view, order, model, openWebsite)
            } else if (view.orderNumber != null) {
                Panel(Modifier.fillMaxWidth()) {
                    SectionTitle(tr("\u8ba2\u5355\u8be6\u60c5", "Order details"))
                    CheckoutOrderNumber(view.orderNumber, Modifier.padding(top = 8.dp))
                }
                CheckoutFeedback(view)
                if (!view.busy) {
                    CheckoutRefresh(
                        model,
                        tr("\u91cd\u65b0\u8bfb\u53d6\u8ba2\u5355", "Reload order"),
                    )
                }
            } else if (view.plan != null) {
                CheckoutPlanContent(view, view.plan, model)
            }
        }
    }
}

/**
 * Shows the plan page for the plan in entry at the period held in view.period. Creating or
 * replacing orders is only requested from the model here; the resulting order arrives later
 * through the view.
 */
@Composable
private fun CheckoutPlanContent(
    view: CheckoutView,
    entry: ServiceEntry,
    model: AppModel,
) {
    // A plan with no prices gives an empty list, so price is null. Then no amount is shown and
    // canCheckout stays false.
    val prices = entry.plan?.prices ?: emptyList()
    val price = prices.firstOrNull { it.period == view.period }
    val openOrders = view.openOrders
    val hasProcessing = openOrders.any {
        it.status == CheckoutOrderStatus.PROCESSING
    }
    // Every condition must hold: the view is ready, nothing is busy, the chosen period has a
    // price, and no open order is PROCESSING. Example: ready, idle, priced period and one PENDING
    // order gives true, so the replace button is enabled.
    val canCheckout = view.ready &&
        !view.busy &&
        price != null &&
        !hasProcessing
    // The confirmation resets when the plan, the period or the open orders change.
    var replaceConfirmation by rememberSaveable(
        entry.plan?.id,
        view.period,
        openOrders.map { it.orderNumber },
    ) { mutableStateOf(false) }

    Panel(Modifier.fillMaxWidth(), glass = true) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle(entry.title)
            price?.let {
                CheckoutAmount(
                    it.amount,
                    tr(it.period.label),
                )
            }
            // The data tag appears only when the plan carries a dataGb value.
            entry.plan?.dataGb?.let {
                Tag(tr("$it GB \u6d41\u91cf", "$it GB of data"))
            }
        }
    }

    // The period selector appears only with two or more prices, because with one price there is
    // nothing to choose.
    if (prices.size > 1) {
        Panel(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SectionTitle(tr("\u8d2d\u4e70\u5468\u671f", "Billing period"))
                // The selected row follows view.period. A tap only calls selectCheckoutPeriod, so
                // the mark moves once the model updates the view.
                prices.forEach {
                    CheckoutChoice(
                        title = tr(it.period.label),
                        selected = it.period == view.period,
                        enabled = !view.busy,
                        trailing = it.amount,
                    ) { model.selectCheckoutPeriod(it.period) }
                }
            }
        }
    }

    if (openOrders.isNotEmpty()) {
        Panel(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionTitle(tr("\u6709\u672a\u5b8c\u6210\u7684\u8ba2\u5355", "Open orders"))
                // A PROCESSING order is what makes canCheckout false, so this hint explains why
                // the purchase buttons are disabled or missing.
                if (hasProcessing) {
                    Hint(
                        tr(
                            "\u8bf7\u7b49\u5f85\u5904\u7406\u4e2d\u7684\u8ba2\u5355\u5b8c\u6210\u540e\u518d\u8d2d\u4e70\u3002",
                            "Wait for orders being processed before making a new purchase.",
                        ),
                    )
                }
                // Dividers go between cards only, never above the first one.
                openOrders.forEachIndexed { index, order ->
                    if (index > 0) {
                        HorizontalDivider(color = LocalPalette.current.stroke)
                    }
                    // Cards are disabled while busy. Tapping one asks the model to open that order
                    // by its number, whatever its status.
                    PendingOrderCard(order, !view.busy) {
                        model.openCheckoutOrder(order.orderNumber)
                    }
                }
            }
        }
    }

    CheckoutFeedback(view)

    // Branch order matters. With no open orders, the user can create an order when ready, or
    // refresh when not ready. A processing order comes before the fallback, so replacement is
    // never offered while an order is processing. Only pending orders reach the replace branch.
    when {
        openOrders.isEmpty() && view.ready -> {
            Hint(
                tr(
                    "\u521b\u5efa\u8ba2\u5355\u65f6\u4f1a\u4f18\u5148\u4f7f\u7528\u8d26\u6237\u4f59\u989d\u62b5\u6263\u3002",
                    "Your account balance is applied first when you create an order.",
                ),
            )
            ActionButton(
                text = tr("\u521b\u5efa\u8ba2\u5355", "Create order"),
                onClick = model::createCheckoutOrder,
                modifier = Modifier.fillMaxWidth(),
                enabled = canCheckout,
                glyph = Glyph.RECEIPT,
            )
        }
        // When nothing is ready and the view is busy, this branch shows nothing beyond the
        // feedback above.
        openOrders.isEmpty() -> if (!view.busy) {
            CheckoutRefresh(
                model,
                tr("\u91cd\u65b0\u68c0\u67e5\u8ba2\u5355", "Check orders again"),
            )
        }
        // Here the refresh button is only disabled while busy, not hidden, because it is the only
        // way forward until processing ends.
        hasProcessing -> {
            CheckoutRefresh(
                model,
                tr("\u91cd\u65b0\u68c0\u67e5\u8ba2\u5355", "Check orders again"),
                !view.busy,
            )
        }
        else -> {
            // This only raises the confirmation flag. The model's replaceCheckoutOrders runs from
            // the dialog below.
            ActionButton(
                text = tr(
                    "\u53d6\u6d88\u5f85\u652f\u4ed8\u8ba2\u5355\u5e76\u521b\u5efa\u65b0\u8ba2\u5355",
                    "Cancel pending orders and create a new order",
                ),
                onClick = { replaceConfirmation = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = canCheckout,
            )
            // Offers a refresh next to the disabled replace button when the view is not ready, so
            // the user can reload the orders.
            if (!view.ready && !view.busy) {
                CheckoutRefresh(
                    model,
                    tr("\u91cd\u65b0\u68c0\u67e5\u8ba2\u5355", "Check orders again"),
                )
            }
        }
    }

    // The dialog also needs canCheckout. If the view turns busy or not ready, the dialog hides,
    // but the flag stays set, so the dialog comes back once checkout is possible again, unless the
    // plan, period or order list has changed the saved keys. Both dialog buttons and dismissal
    // clear the flag, and confirming clears it before calling the model.
    if (replaceConfirmation && canCheckout) {
        GlassDialog(
            onDismiss = { replaceConfirmation = false },
            title = { Text(tr("取消待支付订单？", "Cancel pending orders?")) },
            text = {
                Text(
                    tr(
                        "将取消上面列出的待支付订单，并创建所选套餐的新订单。",
                        "The pending orders listed above will be canceled and a new order for the selected plan will be created.",
                    ),
                )
            },
            confirmButton = {
                ActionButton(
                    text = tr("\u53d6\u6d88\u5e76\u521b\u5efa", "Cancel and create"),
                    onClick = {
                        replaceConfirmation = false
                        model.replaceCheckoutOrders()
                    },
                )
            },
            dismissButton = {
                ActionButton(
                    text = tr("\u4fdd\u7559\u8ba2\u5355", "Keep orders"),
                    onClick = { replaceConfirmation = false },
                )
            },
        )
    }
}

/**
 * Shows one order: a summary panel, then payment options while payment is still to be chosen, then
 * a single action chosen by status and progress.
 */
@Composable
private fun CheckoutOrderContent(
    view: CheckoutView,
    order: CheckoutOrder,
    model: AppModel,
    openWebsite: (String) -> Unit,
) {
    val pending = order.status == CheckoutOrderStatus.PENDING
    // Payment counts as started once the view records a submission or holds a payment URL. Either
    // one hides the method picker.
    val paymentStarted = view.paymentSubmitted || view.paymentUrl != null
    // This is null when no method id matches view.methodId, including before the methods load.
    val selectedMethod = view.methods.firstOrNull { it.id == view.methodId }

    Panel(Modifier.fillMaxWidth(), glass = true) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CheckoutOrderHeading(order)
            CheckoutOrderNumber(order.orderNumber)
            // The period hint appears only when the order's period field matches a known
            // BillingPeriod.
            BillingPeriod.entries.firstOrNull { it.field == order.period }?.let {
                Hint(tr(it.label))
            }
            // The applied-balance line appears only for a positive amount.
            if (order.balanceAppliedCents > 0L) {
                CheckoutPriceLine(
                    tr("\u5df2\u62b5\u6263\u4f59\u989d", "Balance applied"),
                    checkoutMoney(order.balanceAppliedCents),
                )
            }
        }
    }

    // Methods are offered only for a pending order with something still due, no payment started,
    // and methods already loaded. An order fully covered by balance skips this step.
    if (pending &&
        !paymentStarted &&
        order.amountDueCents > 0L &&
        view.methodsLoaded
    ) {
        // The list is disabled unless the view is ready and idle. A selection goes to
        // selectCheckoutMethod, and the picker reflects it only through view.methodId.
        if (view.methods.isNotEmpty()) {
            CheckoutPaymentOptions(
                view.methods,
                selectedMethod,
                order.amountDueCents,
                view.ready && !view.busy,
                model::selectCheckoutMethod,
            )
        } else if (!view.busy) {
            Hint(tr("\u6682\u65e0\u53ef\u7528\u7684\u652f\u4ed8\u65b9\u5f0f\u3002", "No payment methods are available."))
        }
    }

    CheckoutFeedback(view)

    // The first matching branch wins. A started payment outranks everything, then a reload for a
    // view that is not ready, then payment, then loading methods. Completed, cancelled and
    // discounted orders get no action.
    when {
        pending && paymentStarted -> {
            // With a payment URL the user can reopen it, disabled while busy. Without one, a
            // submitted payment is only awaiting confirmation. In both cases a status refresh
            // follows.
            view.paymentUrl?.let { paymentUrl ->
                Hint(
                    tr(
                        "\u8bf7\u5728\u652f\u4ed8\u9875\u9762\u5b8c\u6210\u4ed8\u6b3e\u3002",
                        "Complete the payment on the payment page.",
                    ),
                )
                ActionButton(
                    text = tr("\u91cd\u65b0\u6253\u5f00\u652f\u4ed8\u9875\u9762", "Reopen payment page"),
                    onClick = { openWebsite(paymentUrl) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !view.busy,
                    glyph = Glyph.EXTERNAL,
                )
            } ?: Hint(
                tr(
                    "\u652f\u4ed8\u5df2\u63d0\u4ea4\uff0c\u6b63\u5728\u786e\u8ba4\u8ba2\u5355\u3002",
                    "Payment was submitted. The order is awaiting confirmation.",
                ),
            )
            CheckoutRefresh(
                model,
                tr("\u5237\u65b0\u652f\u4ed8\u72b6\u6001", "Refresh payment status"),
                !view.busy,
            )
        }
        pending && !view.ready && !view.busy -> {
            CheckoutRefresh(model, tr("\u91cd\u65b0\u8bfb\u53d6\u8ba2\u5355", "Reload order"))
        }
        // Payment can proceed when nothing is due or a loaded method is selected. Example: amount
        // due 0 shows the complete label; amount due 1500 with a selected method shows the
        // continue label. Both call payCheckoutOrder.
        pending &&
            (
                order.amountDueCents <= 0L ||
                        (view.methodsLoaded && selectedMethod != null)
            ) -> {
            ActionButton(
                text = if (order.amountDueCents <= 0L) {
                    tr("\u5b8c\u6210\u8ba2\u5355", "Complete order")
                } else {
                    tr("\u7ee7\u7eed\u652f\u4ed8", "Continue to payment")
                },
                onClick = model::payCheckoutOrder,
                modifier = Modifier.fillMaxWidth(),
                enabled = view.ready && !view.busy,
                glyph = Glyph.CHECK,
            )
        }
        // This is reached by a pending order with an amount due but methods not loaded or none
        // selected, and only when idle. The refresh is labelled as loading methods.
        pending && !view.busy -> CheckoutRefresh(
            model,
            tr("\u52a0\u8f7d\u652f\u4ed8\u65b9\u5f0f", "Load payment methods"),
        )
        // For these statuses only refreshing is offered, and it is disabled while busy.
        order.status == CheckoutOrderStatus.PROCESSING ||
                order.status == CheckoutOrderStatus.UNKNOWN -> {
            CheckoutRefresh(
                model,
                tr("\u5237\u65b0\u8ba2\u5355\u72b6\u6001", "Refresh order status"),
                !view.busy,
            )
        }
    }
}

/**
 * Shared by the order page and by each open-order card. The title falls back to a generic label
 * when planName is null. The status tag is an exhaustive when, so a new CheckoutOrderStatus value
 * will not compile until it gets a label.
 */
@Composable
private fun CheckoutOrderHeading(order: CheckoutOrder) {
    SectionTitle(
        order.planName ?: tr("\u5957\u9910\u8ba2\u5355", "Plan order"),
    )
    Tag(
        when (order.status) {
            CheckoutOrderStatus.PENDING -> tr("\u5f85\u652f\u4ed8", "Pending payment")
            CheckoutOrderStatus.PROCESSING -> tr("\u5904\u7406\u4e2d", "Processing")
            CheckoutOrderStatus.COMPLETED -> tr("\u5df2\u5b8c\u6210", "Completed")
            CheckoutOrderStatus.CANCELLED -> tr("\u5df2\u53d6\u6d88", "Canceled")
            CheckoutOrderStatus.DISCOUNTED -> tr("\u5df2\u6298\u62b5", "Discounted")
            CheckoutOrderStatus.UNKNOWN -> tr("\u72b6\u6001\u672a\u77e5", "Unknown status")
        },
    )
    CheckoutAmount(
        checkoutMoney(order.amountDueCents),
        tr("\u5e94\u4ed8\u91d1\u989d", "Amount due"),
    )
}

/**
 * Wrapped in SelectionContainer so the user can select and copy the order number. It is shown in a
 * monospace font.
 */
@Composable
private fun CheckoutOrderNumber(
    orderNumber: String,
    modifier: Modifier = Modifier,
) {
    SelectionContainer(modifier) {
        Text(
            text = tr("\u8ba2\u5355\u53f7 $orderNumber", "Order no. $orderNumber"),
            color = LocalPalette.current.secondary,
            fontFamily = FontFamily.Monospace,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * The amountDueCents parameter receives the order's amount due at the only call site. The total
 * shown is that amount plus the selected method's estimated fee. Rows are grouped with
 * selectableGroup so accessibility services treat them as one radio set.
 */
@Composable
private fun CheckoutPaymentOptions(
    methods: List<CheckoutPaymentMethod>,
    selectedMethod: CheckoutPaymentMethod?,
    amountDueCents: Long,
    enabled: Boolean,
    onSelect: (Int) -> Unit,
) {
    Panel(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SectionTitle(tr("\u652f\u4ed8\u65b9\u5f0f", "Payment method"))
            methods.forEach { method ->
                CheckoutChoice(
                    title = method.name,
                    selected = method.id == selectedMethod?.id,
                    enabled = enabled,
                ) { onSelect(method.id) }
            }
            // The fee and total appear only once a method is selected. A fee line is shown only
            // when the fee is above zero. Example: 1500 due with a fee of 45 shows a fee of 0.45
            // and a total of 15.45.
            selectedMethod?.let { method ->
                val amountDue = BigDecimal.valueOf(amountDueCents)
                val fee = method.estimatedFeeCents(amountDueCents)
                HorizontalDivider(color = LocalPalette.current.stroke)
                if (fee.signum() > 0) {
                    CheckoutPriceLine(
                        tr("\u652f\u4ed8\u624b\u7eed\u8d39", "Payment fee"),
                        checkoutMoney(fee),
                    )
                }
                CheckoutPriceLine(
                    tr("\u652f\u4ed8\u5408\u8ba1", "Payment total"),
                    checkoutMoney(amountDue + fee),
                )
            }
        }
    }
}

/**
 * A radio-style row with a 48dp minimum height. The whole row is the selectable target with the
 * RadioButton role.
 */
@Composable
private fun CheckoutChoice(
    title: String,
    selected: Boolean,
    enabled: Boolean,
    trailing: String? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .glassButton(enabled, selected)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The onClick is null so the row's selectable handles the tap, and the row reads as a
        // single control instead of two.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = LocalPalette.current.text,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        // When a trailing value is present, the title and value split the width in a 1 to 0.8
        // ratio. Without it, the title takes the full row.
        trailing?.let {
            Text(
                text = it,
                modifier = Modifier.weight(0.8f),
                color = LocalPalette.current.accent,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
            )
        }
    }
}

@Composable
private fun CheckoutAmount(amount: String, description: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = amount,
            color = LocalPalette.current.accent,
            fontSize = 28.sp,
            lineHeight = 34.sp,
            fontWeight = FontWeight.Bold,
        )
        Hint(description)
    }
}

@Composable
private fun CheckoutPriceLine(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Hint(label, Modifier.weight(1f))
        Text(
            text = value,
            modifier = Modifier.weight(0.8f),
            color = LocalPalette.current.text,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            textAlign = TextAlign.End,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The busy state takes precedence over checking, so at most one progress message shows. Both are
 * polite live regions that accessibility services announce. An issue is shown independently of
 * either.
 */
@Composable
private fun CheckoutFeedback(view: CheckoutView) {
    if (view.busy) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Hint(tr("\u6b63\u5728\u5904\u7406\u8ba2\u5355\u2026", "Working on your order\u2026"))
        }
    } else if (view.checking) {
        Hint(
            tr("\u6b63\u5728\u67e5\u8be2\u652f\u4ed8\u72b6\u6001\u2026", "Checking payment status\u2026"),
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
    view.issue?.let { InlineError(tr(it)) }
}

/**
 * Every refresh on this screen calls the same refreshCheckout. Only the label and enabled state
 * differ between call sites.
 */
@Composable
private fun CheckoutRefresh(
    model: AppModel,
    text: String,
    enabled: Boolean = true,
) {
    ActionButton(
        text = text,
        onClick = model::refreshCheckout,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        glyph = Glyph.REFRESH,
    )
}

/**
 * The label depends on whether the order is pending, but both labels run the same onClick, which
 * opens the order.
 */
@Composable
private fun PendingOrderCard(
    order: CheckoutOrder,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CheckoutOrderHeading(order)
        CheckoutOrderNumber(order.orderNumber)
        ActionButton(
            text = if (order.status == CheckoutOrderStatus.PENDING) {
                tr("\u7ee7\u7eed\u652f\u4ed8", "Continue payment")
            } else {
                tr("\u67e5\u770b\u8ba2\u5355", "View order")
            },
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        )
    }
}

/**
 * Converts integer cents to BigDecimal so both overloads share one formatter.
 */
private fun checkoutMoney(cents: Long): String {
    val amount = BigDecimal.valueOf(cents)
    return checkoutMoney(amount)
}

/**
 * Shifts the decimal point two places and fixes two decimals after a currency sign prefix.
 * Example: 1999 gives 19.99, 500 gives 5.00, and -50 gives -0.50.
 */
private fun checkoutMoney(amount: BigDecimal): String =
    "\u00a5" + amount.movePointLeft(2).setScale(2).toPlainString()
