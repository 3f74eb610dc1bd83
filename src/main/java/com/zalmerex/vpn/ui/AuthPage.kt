/*
 * Lists the three authentication screens: login, registration and reset.
 */
package com.zalmerex.vpn.ui

enum class AuthPage { LOGIN, REGISTER, RESET }
