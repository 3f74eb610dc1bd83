/*
 * Lists the three authentication screens: login, registration and reset.
 */
package com.zalmerex.vpn.ui

internal enum class AuthPage { LOGIN, REGISTER, RESET }
