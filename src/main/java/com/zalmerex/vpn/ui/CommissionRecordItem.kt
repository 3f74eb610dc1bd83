/*
 * Renders the commission record at a list index as a card with the given currency.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalmerex.vpn.data.CommissionRecord
import java.util.Locale

private class CommissionRecordItem(
    private val items: List<CommissionRecord>,
    private val currency: String,
    private val locale: Locale?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val record = items[i]
        // Throws when no locale was supplied; the currency passes through unchanged.
        CommissionRecordCard(record, currency, locale!!)
    }
}
