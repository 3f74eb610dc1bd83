/*
 * Exception type with no message, cause or extra state.
 */
package com.zalmerex.vpn.data

class CommissionChangedException : Exception()
