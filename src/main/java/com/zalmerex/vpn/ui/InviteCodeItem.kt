/*
 * Renders the invite code at a list index as a card inside a lazy list.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalmerex.vpn.data.InviteCode
import com.zalmerex.vpn.data.InviteOverview
import java.util.Locale

private class InviteCodeItem(
    private val items: List<InviteCode>,
    private val locale: Locale?,
    private val overview: InviteOverview?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val code = items[i]
        // A null locale throws here; a null overview or a single code passes false.
        InviteCodeCard(code, locale!!, overview?.codes.orEmpty().size > 1)
    }
}
