/*
 * Subclasses FileProvider without adding any behaviour of its own.
 */
package com.zalmerex.vpn

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
