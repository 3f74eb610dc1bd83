/*
 * An IOException subtype with no message or cause, told apart only by its type.
 */
package com.zalmerex.vpn.data

import java.io.IOException

class ResponseTooLarge : IOException()
