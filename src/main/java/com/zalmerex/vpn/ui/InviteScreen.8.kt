/*
 * Renders the body of the commission dialog: the available commission first, then either a
 * transfer-amount field or a withdrawal payment-method picker with an account field, chosen by the
 * transfer flag. All editable values live in MutableState holders owned by the caller, and the
 * callbacks here only write to them. The caller also supplies amountCents, its parsed reading of
 * transferText, which this code only checks for null. While submitting is true, every input is
 * disabled, the method menu is hidden, and a progress bar appears above any submit error.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale

// region Dialog content

@Composable
@Suppress("LongParameterList")
private fun CommissionActionDialogContent(
    action: CommissionAction,
    currencyCode: String,
    locale: Locale,
    transfer: Boolean,
    submitting: Boolean,
    amountCents: Long?,
    transferText: MutableState<String>,
    methods: List<String>,
    account: MutableState<String>,
    submitError: Copy?,
    menuOpen: MutableState<Boolean>,
    methodName: MutableState<String>,
) {
    // Remembered so the scroll position survives recomposition; the column scrolls once the hints,
    // fields and error are taller than the dialog.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier.verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SummaryValue(
            label = tr("可用佣金", "Available commission"),
            value =
                commissionMoney(action.availableCents, currencyCode, locale),
            modifier = Modifier.fillMaxWidth(),
            accent = true,
        )

        // True takes the in-app transfer branch. False takes the withdrawal branch, which submits
        // a ticket for review.
        if (transfer) {
            Hint(
                tr(
                    "佣金将划转到此账户的余额。",
                    "Commission will go to this account’s balance.",
                ),
            )
            // The field writes raw text only. The error state needs non-blank text and a null
            // amountCents, so an empty field is never flagged, while text the caller could not
            // turn into cents shows the hint below.
            GlassTextField(
                value = transferText.value,
                onValueChange = { transferText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(
                        tr(
                            "划转金额（$currencyCode）",
                            "Transfer amount ($currencyCode)",
                        ),
                    )
                },
                singleLine = true,
                // Shown while the entered amount cannot be parsed.
                supportingText =
                    if (transferText.value.isNotBlank() && amountCents == null) {
                        { Text(tr("请输入有效金额", "Enter a valid amount")) }
                    } else {
                        // Null leaves the supporting slot out, so a valid or empty entry shows no
                        // extra line.
                        null
                    },
                enabled = !submitting,
                keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.Decimal),
                isError = transferText.value.isNotBlank() && amountCents == null,
            )
        } else {
            Hint(
                tr(
                    "提现申请将以工单形式提交，等待审核。",
                    "Your withdrawal request will be submitted as a support ticket for review.",
                ),
            )
            // The picker and account field appear only when at least one method exists; an empty
            // list shows the unavailable notice and nothing else.
            if (methods.isNotEmpty()) {
                Hint(tr("收款方式", "Payment method"))
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The button shows whatever methodName currently holds and opens the menu by
                    // setting menuOpen.
                    ActionButton(
                        text = methodName.value,
                        onClick = { menuOpen.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting,
                    )
                    // The menu shows only when menuOpen is set and no submission is running.
                    // menuOpen itself is not reset here, so a menu left open reappears when
                    // submitting returns to false.
                    DropdownMenu(
                        expanded = menuOpen.value && !submitting,
                        onDismissRequest = { menuOpen.value = false },
                    ) {
                        // Picking an entry stores its name as the chosen method and closes the
                        // menu in the same click.
                        methods.forEach { method ->
                            DropdownMenuItem(
                                text = { Text(method) },
                                onClick = {
                                    methodName.value = method
                                    menuOpen.value = false
                                },
                            )
                        }
                    }
                }
                // Any ISO control character, such as a pasted tab or newline, marks the field as
                // an error but is still accepted into account.
                GlassTextField(
                    value = account.value,
                    onValueChange = { account.value = it },
                    label = { Text(tr("收款账户", "Account")) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !submitting,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                    isError = account.value.any { it.isISOControl() },
                )
            } else {
                Hint(
                    tr(
                        "当前暂未开放提现。",
                        "Withdrawals are currently unavailable.",
                    ),
                )
            }
        }

        // The bar is indeterminate and shows for exactly as long as the caller keeps submitting
        // true.
        if (submitting) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // submitError is a Copy passed through tr, and null shows nothing.
        submitError?.let { InlineError(tr(it)) }
    }
}

// endregion
