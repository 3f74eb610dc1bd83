/*
 * Builds the commission dialog for an invite screen, along with the clipboard, percent, money and
 * date helpers it uses. The dialog runs in one of two modes picked by a CommissionAction's type: a
 * whole-number transfer checked against the available commission, or a withdrawal request
 * with a method chosen from the options' list and a receiver label. The input state lives inside
 * the dialog and is handed out only through the onTransfer and onSubmit callbacks. While
 * submitting is true, dismissal, the dropdown and both buttons are locked, so the caller controls
 * when the dialog becomes usable again.
 */
package com.zalmerex.vpn.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalmerex.vpn.data.CommissionOptions
import com.zalmerex.vpn.data.parseCommissionAmountCents
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale

/**
 * Holds the amount, method and label as local Compose state and checks them on every
 * recomposition. The confirm button is enabled only when the fields for the current mode pass
 * those checks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CommissionActionDialog(
    action: CommissionAction,
    options: CommissionOptions,
    submitting: Boolean,
    copy: Copy?,
    locale: Locale,
    onDismiss: () -> Unit,
    onTransfer: (Long) -> Unit,
    onSubmit: (String, String) -> Unit,
) {
    val isTransfer = action.type == InviteMutation.TRANSFER
    val methods = options.withdrawalMethods.takeUnless { options.withdrawalsClosed }.orEmpty()
    // Keyed on methods, so a new method list resets the choice to its first entry and clears the
    // label. Closed withdrawals offer no methods, and an empty list leaves selected as "", which
    // is never in methods, so submit stays disabled.
    var selected by remember(methods) { mutableStateOf(methods.firstOrNull() ?: "") }
    var label by remember(methods) { mutableStateOf("") }
    // Keyed on the action, so the typed amount is cleared whenever another action opens.
    var amount by remember(action) { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }
    // The whole yuan typed become cents; null for an empty field or zero.
    val parsedAmount = parseCommissionAmountCents(amount.trim())
    // The amount may not exceed the commission available when the dialog opened.
    val amountValid = parsedAmount != null &&
            BigDecimal.valueOf(parsedAmount) <= action.availableCents
    val canSubmitChoice = label.isNotBlank() && (selected != "usdt" || label.matches(Regex("T[1-9A-HJ-NP-Za-km-z]{33}")))
    AlertDialog(
        onDismissRequest = {
            if (!submitting) {
                onDismiss()
            }
        },
        title = {
            Text(
                if (isTransfer) {
                    tr("划转到钱包余额", "Transfer to wallet")
                } else {
                    tr("申请提现", "Request withdrawal")
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    tr("约 1–7 个工作日审核，请确认信息无误。", "Review usually takes 1-7 business days. Please verify the submitted details."),
                    style = MaterialTheme.typography.bodySmall,
                    color = LocalPalette.current.secondary
                )
                Text("单位：元 · Amount unit: CNY", style = MaterialTheme.typography.labelSmall, color = LocalPalette.current.secondary)
                if (isTransfer) {
                    GlassTextField(
                        value = amount,
                        onValueChange = { amount = it.filter(Char::isDigit).take(12) },
                        label = { Text(tr("划转金额", "Amount")) },
                        supportingText = { Text(if (amount.isNotEmpty() && !amountValid) tr("金额不可使用", "Amount unavailable") else tr("金额需整数", "Amount must be whole")) },
                        isError = amount.isNotEmpty() && !amountValid,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        tr(
                            "返佣账本只能划转到钱包余额；如需提现，请转到余额后在套餐页面申请。",
                            "Commission can only move to wallet balance. Transfer to balance first, then request withdrawal."
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = LocalPalette.current.secondary
                    )
                } else {
                    // The warning is drawn only for the withdrawal mode. The form below it is
                    // still shown, but its helper text and banner switch to the unavailable
                    // wording.
                    if (options.withdrawalsClosedOrUnconfigured()) {
                        Text(
                            tr("当前提现暂不可用", "Withdrawals are temporarily unavailable"),
                            style = MaterialTheme.typography.bodySmall,
                            color = LocalPalette.current.error
                        )
                    }
                    // The dropdown will not open while submitting; every item click closes it
                    // again.
                    ExposedDropdownMenuBox(
                        expanded = expanded,
                        onExpandedChange = { expanded = !submitting && it },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        OutlinedTextField(
                            value = selected,
                            onValueChange = {},
                            readOnly = true,
                            label = { Text(tr("提现方式", "Method")) },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                            enabled = !submitting,
                            modifier = Modifier.menuAnchor().fillMaxWidth()
                        )
                        DropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false }
                        ) {
                            methods.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option) },
                                    onClick = {
                                        selected = option
                                        expanded = false
                                    }
                                )
                            }
                        }
                    }
                    GlassTextField(
                        value = label,
                        onValueChange = { label = it },
                        label = { Text(if (selected == "usdt") {
                            tr("TRC20 地址（大写 T 开头）", "TRC20 address (starts with T)")
                        } else {
                            tr("收款昵称/账号", "Receiver name/account")
                        }) },
                        supportingText = { Text(when {
                            label.isNotEmpty() && !canSubmitChoice -> tr("地址格式不正确", "Invalid address")
                            options.withdrawalsClosedOrUnconfigured() -> tr("暂不可填写", "Unavailable")
                            selected == "usdt" -> tr("粘贴完整地址，系统会自动去空格", "Paste the full address; spaces will be removed")
                            else -> tr("使用付款账户同名或可识别账号", "Use a recognizable payment account name")
                        }) },
                        isError = label.isNotEmpty() && !canSubmitChoice,
                        enabled = !submitting,
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (options.withdrawalsClosedOrUnconfigured()) {
                        Hint(
                            tr("提现通道已关闭或暂未配置，返佣仍可留在这里等待后续可用。", "Withdrawals are closed or not configured. Your commission remains available for later."),
                        )
                    }
                }
            }
        },
        confirmButton = {
            ActionButton(
                when {
                    submitting -> tr("提交中…", "Submitting…")
                    isTransfer -> tr("确认划转", "Confirm transfer")
                    else -> tr("提交提现申请", "Request withdrawal")
                },
                enabled = !submitting &&
                        (if (isTransfer) amountValid else selected in methods && canSubmitChoice),
                onClick = {
                    if (isTransfer) {
                        // The callback is not passed through amountValid here; it relies on the
                        // button being disabled when the amount is invalid.
                        parsedAmount?.let(onTransfer)
                    } else if (selected in methods && canSubmitChoice) {
                        // Checks the same condition as the enabled flag again before passing the
                        // method and the raw label to onSubmit.
                        onSubmit(selected, label)
                    }
                }
            )
        },
        dismissButton = {
            ActionButton(
                when {
                    // The dismiss label reads Close when copy is non-null and Cancel otherwise;
                    // either way it calls onDismiss.
                    copy == null -> tr("取消", "Cancel")
                    else -> tr("关闭", "Close")
                },
                enabled = !submitting,
                onClick = onDismiss
            )
        }
    )
}

// Returns a callback that copies a value to the clipboard under the given label and reports the result in a toast.
@Composable
internal fun clipboardAction(label: String, successText: String): (String) -> Unit {
    val context = LocalContext.current
    val failureText = tr("暂时无法复制", "Could not copy")
    // Remembering the lambda under all four inputs keeps the same callback across recompositions
    // until the context or any text changes.
    return remember(context, label, successText, failureText) {
        { value: String ->
            val copied = runCatching {
                // A missing clipboard service throws inside runCatching, just as an exception from
                // setPrimaryClip would. Both cases lead to the failure toast rather than a crash.
                val manager = context.getSystemService(ClipboardManager::class.java) ?: error("No clipboard")
                manager.setPrimaryClip(ClipData.newPlainText(label, value))
            }.isSuccess
            // Exactly one toast is shown for each call, reporting either success or failure.
            Toast.makeText(context, if (copied) successText else failureText, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Defined on a nullable receiver, so null options count as unconfigured. An empty method list does
 * too, even when withdrawalsClosed is false.
 */
internal fun CommissionOptions?.withdrawalsClosedOrUnconfigured(): Boolean = this == null ||
        withdrawalsClosed || withdrawalMethods.isEmpty()

// The percent value is given in whole percent points, e.g. 12.5 for 12.5%.
internal fun formattedPercent(percent: BigDecimal, locale: Locale): String =
    NumberFormat.getPercentInstance(locale).apply {
        // The percent formatter multiplies by 100, so the value is shifted two places left first.
        // For example, 12.5 becomes 0.125, which prints as "12.5%" in an English locale.
        maximumFractionDigits = 2
    }.format(percent.movePointLeft(2))

// Formats an amount in cents; falls back to a plain number with the code when the currency is unknown.
internal fun commissionMoney(cents: BigDecimal?, currencyCode: String, locale: Locale): String {
    if (cents == null) return "—"
    // Cents become units here; 12345 becomes 123.45.
    val amount = cents.movePointLeft(2)
    val formatted = runCatching {
        NumberFormat.getCurrencyInstance(locale).apply {
            currency = Currency.getInstance(currencyCode)
            minimumFractionDigits = 2
            maximumFractionDigits = 2
            // DOWN truncates toward zero, so 12345.6 cents shows as 123.45 rather than 123.46.
            roundingMode = RoundingMode.DOWN
        }.format(amount)
    }
    // The fallback truncates the same way and appends the raw code. With code "XYZ", 12345 cents
    // gives "123.45 XYZ".
    return formatted.getOrNull() ?: "${amount.setScale(2, RoundingMode.DOWN).toPlainString()} $currencyCode"
}

internal fun commissionDate(timestamp: Long?, locale: Locale): String? {
    // A null timestamp gives null, so callers can leave out the date row.
    timestamp ?: return null
    // The timestamp is read as epoch seconds and shown as a medium-length date in the device's
    // default time zone. Values outside the Instant range throw, and that is turned into null.
    return runCatching {
        Instant.ofEpochSecond(timestamp)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale))
    }.getOrNull()
}
