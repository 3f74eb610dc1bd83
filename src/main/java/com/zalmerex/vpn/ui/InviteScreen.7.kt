/*
 * Renders a dialog for one commission action, which either transfers commission balance or files a
 * withdrawal request, and a card that summarises one commission record. The dialog keeps its raw
 * inputs in remembered state and works out amount, method and note validity again on every
 * recomposition. The confirm button is enabled only when `canSubmit` holds, and its click checks
 * the inputs again before calling `onTransfer` with cents or `onWithdraw` with a method and
 * trimmed note. While `locked` is true, every input, the cancel button, back press and outside
 * taps are all disabled. Money is formatted through `commissionMoney` with the given locale.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.zalmerex.vpn.data.CommissionOptions
import com.zalmerex.vpn.data.CommissionRecord
import com.zalmerex.vpn.data.parseCommissionAmountCents
import java.math.BigDecimal
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The `action` type picks between the transfer and withdrawal layouts. `options` supplies the
 * allowed methods and the currency that must match the action's currency.
 */
@Composable
internal fun CommissionActionDialog(
    action: CommissionAction,
    options: CommissionOptions?,
    locked: Boolean,
    copy: Copy?,
    locale: Locale,
    onDismiss: () -> Unit,
    onTransfer: (Long) -> Unit,
    onWithdraw: (String, String) -> Unit,
) {
    // No withdrawal methods are offered while withdrawals are closed.
    val methods = options?.withdrawalMethods.orEmpty()
        .takeUnless { options?.withdrawalsClosed == true }
        .orEmpty()
    // Keying the state on `action` clears the amount, note, method and menu state whenever a
    // different action is passed in.
    var amount by remember(action) { mutableStateOf("") }
    var note by remember(action) { mutableStateOf("") }
    // Defaults to the first offered method, or an empty string when none are offered. This value
    // is remembered, so it can fall out of `methods` if `options` changes later, which is why
    // `methodSupported` checks it again.
    var method by remember(action) { mutableStateOf(methods.firstOrNull().orEmpty()) }
    var methodMenuExpanded by remember(action) { mutableStateOf(false) }
    val transfer = action.type == InviteMutation.TRANSFER
    // In a locale whose decimal separator is a comma, "12,50" is rewritten to "12.50" before
    // parsing.
    val decimalSeparator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
    // Stays null unless parsing succeeds and the value is positive and no greater than
    // `availableCents`. For example, a parsed 1500 against an available 1000 becomes null.
    val amountCents = parseCommissionAmountCents(amount.replace(decimalSeparator, '.'))
        .takeIf { it != null && it > 0 && BigDecimal.valueOf(it) <= action.availableCents }
    val methodSupported = method in methods
    val trimmedNote = note.trim()
    // The note must be non-empty after trimming and contain no ISO control characters other than
    // the line breaks between its lines.
    val noteValid = trimmedNote.isNotEmpty() && trimmedNote.none { it.isISOControl() && it != '\n' }
    // A null `options` makes the currency comparison fail, so nothing can be submitted until
    // options load with a currency equal to the action's.
    val canSubmit = !locked &&
        copy == null &&
        options?.currencyCode == action.currencyCode &&
        if (transfer) {
            amountCents != null
        } else {
            methodSupported && noteValid
        }
    val currencyCode = action.currencyCode

    GlassDialog(
        onDismiss = onDismiss,
        confirmButton = {
            Button(
                enabled = canSubmit,
                onClick = {
                    if (transfer) {
                        // If `amountCents` is null at click time, nothing is sent.
                        amountCents?.let(onTransfer)
                    } else if (method in methods && noteValid) {
                        // The trimmed note is sent, not the raw field text.
                        onWithdraw(method, trimmedNote)
                    }
                },
            ) {
                Text(
                    when {
                        // `locked` is checked first, so the processing label replaces both action
                        // labels.
                        locked -> tr("处理中", "Processing")
                        transfer -> tr("确认划转", "Confirm transfer")
                        else -> tr("提交申请", "Submit request")
                    }
                )
            }
        },
        dismissButton = {
            TextButton(
                enabled = !locked,
                onClick = onDismiss,
            ) {
                Text(tr("取消", "Cancel"))
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !locked,
            dismissOnClickOutside = !locked,
        ),
        title = {
            Text(
                if (transfer) tr("佣金划转", "Transfer commission") else tr("佣金提现", "Withdraw commission")
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both modes show the available balance, formatted in the action's currency.
                SummaryValue(
                    tr("可转金额", "Available balance"),
                    commissionMoney(action.availableCents, currencyCode, locale),
                    Modifier.fillMaxWidth(),
                )
                if (transfer) {
                    // Only digits, the locale's separator and '.' survive input. With an English
                    // locale, typing "1,000.50" is stored as "1000.50" because the comma is
                    // dropped.
                    Hint(tr("划转后只能在服务端本地余额支付使用，不会转回支付账户。", "Transferred amount can only be used for service-side balance payments, not withdrawn to a payment account."))
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { value ->
                            val separator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
                            amount = value.filter { it.isDigit() || it == separator || it == '.' }
                        },
                        enabled = !locked,
                        supportingText = {
                            Text(
                                if (amount.isBlank() || amountCents != null) {
                                    // The guidance text shows while the field is blank or valid.
                                    // "Invalid amount" appears only for non-blank input that
                                    // yields no `amountCents`, such as an amount above the
                                    // balance.
                                    tr("请输入大于 0 且不超过可用余额的金额", "Enter an amount greater than 0 and no more than the available balance")
                                } else {
                                    tr("金额无效", "Invalid amount")
                                }
                            )
                        },
                        label = { Text(tr("划转金额", "Transfer amount")) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(commissionMoney(action.availableCents, currencyCode, locale)) },
                        singleLine = true,
                    )
                } else if (methods.isEmpty()) {
                    // Shown when withdrawals are closed or no methods are listed, since `methods`
                    // is empty in both cases.
                    Hint(tr("官方提现入口不可用", "Official withdrawal entry unavailable"))
                } else {
                    Text(
                        tr("提现方式", "Withdrawal method"),
                        color = LocalPalette.current.secondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The `Box` anchors the dropdown menu to the method button.
                    Box {
                        OutlinedButton(
                            onClick = { methodMenuExpanded = true },
                            enabled = !locked,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Displays the currently chosen method, which may be empty when none
                            // was available at first composition.
                            Text(
                                method,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The menu closes either on an outside dismiss or after a method is
                        // picked.
                        DropdownMenu(
                            expanded = methodMenuExpanded,
                            onDismissRequest = { methodMenuExpanded = false },
                        ) {
                            // Each offered method becomes one single-line item, and tapping it
                            // sets `method`.
                            methods.forEach { item ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            item,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    },
                                    onClick = {
                                        method = item
                                        methodMenuExpanded = false
                                    },
                                )
                            }
                        }
                    }
                    // The supporting text reads `noteValid`, the same control-character test. A
                    // blank note still shows the normal hint even though submission stays
                    // disabled.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        enabled = !locked,
                        supportingText = {
                            Text(
                                if (note.isBlank() || noteValid) {
                                    tr("将完整发送官方提现审核受理所需的收款备注", "The complete payout note required by the official withdrawal review will be sent")
                                } else {
                                    tr("备注无效", "Invalid note")
                                }
                            )
                        },
                        label = { Text(tr("收款备注", "Payment note")) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(tr("以官方审核要求提交收款信息", "Submit the payout details required by the official review")) },
                        minLines = 3,
                        maxLines = 6,
                    )
                }
                // The screen hides the action's error while this dialog is open, so it shows here.
                copy?.let { InlineError(tr(it)) }
            }
        },
    )
}

/**
 * The record's amounts are formatted in the caller's currency code, not one taken from the record.
 */
@Composable
internal fun CommissionRecordCard(
    record: CommissionRecord,
    currencyCode: String,
    locale: Locale,
) {
    Panel(Modifier.fillMaxWidth()) {
        SectionTitle(tr("订单 ${record.orderNumber}", "Order ${record.orderNumber}"))
        // The date hint is drawn only when `commissionDate` returns a non-null string for
        // `createdAt`.
        commissionDate(record.createdAt, locale)?.let { Hint(it, Modifier.padding(top = 4.dp)) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row evenly between order amount and commission.
            SummaryValue(
                tr("订单金额", "Order amount"),
                commissionMoney(record.orderAmountCents, currencyCode, locale),
                Modifier.weight(1f),
            )
            // `accent` highlights the commission value against the order amount.
            SummaryValue(
                tr("佣金金额", "Commission"),
                commissionMoney(record.commissionAmountCents, currencyCode, locale),
                Modifier.weight(1f),
                accent = true,
            )
        }
    }
}
