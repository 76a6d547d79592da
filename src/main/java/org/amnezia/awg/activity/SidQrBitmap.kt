package org.amnezia.awg.activity

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

/** A QR image of a subscription code. */
object SidQrBitmap {
    /** A size × size QR bitmap of text, or null when it cannot be encoded. */
    fun bitmap(text: String, size: Int): Bitmap? =
        runCatching { BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, size, size) }.getOrNull()
}
