/*
 * Exception without message or cause; callers recognise an unsupported checkout by type.
 */
package com.zalmerex.vpn.data

class UnsupportedCheckoutException : Exception()
