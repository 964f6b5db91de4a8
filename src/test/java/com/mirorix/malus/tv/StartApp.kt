@file:JvmName("StartApp")

package com.mirorix.malus.tv

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.network.ApiClient
import backend.StubBackend
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.mirorix.malus.tv.guide.GuideActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowVpnService
import kotlin.system.exitProcess

/** `mvn -q test-compile exec:exec@run-app`: starts the backend stand-in and prints the app's first screen. */
fun main() {
    // Robolectric loads the app's classes (and its own copy of StubBackend) anew, so the address goes by property.
    System.setProperty("stub.address", StubBackend.start().address)
    val result = JUnitCore.runClasses(GuideScreen::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The text of the QR code an image shows, null if it shows none. */
fun qrText(view: ImageView): String? {
    val bitmap = (view.drawable as? BitmapDrawable)?.bitmap ?: return null
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
}

/** The part of the device Robolectric lacks: the system's VPN consent screen, which VpnService.prepare hands out. */
fun addVpnConsentScreen(context: Context) {
    val consent = ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
    shadowOf(context.packageManager).addActivityIfNotPresent(consent)
    ShadowVpnService.setPrepareResult(Intent().setComponent(consent))
}

/** Named so that surefire skips it: StartApp runs it against the backend that StartApp started. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land-television-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
class GuideScreen {
    @Test
    fun show() {
        ApiClient.configure("official", "Malus", arrayOf(System.getProperty("stub.address")))
        addVpnConsentScreen(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val image = activity.requireViewById<ImageView>(R.id.guideQrcodeImage)
        val end = System.currentTimeMillis() + 20_000
        while (qrText(image) == null) {
            check(System.currentTimeMillis() < end) { "no QR code shown" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("${activity.javaClass.simpleName} (application ${activity.application.javaClass.simpleName})")
        dump(activity.requireViewById(android.R.id.content), "  ")
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach {
            println("  over it, ${it.javaClass.simpleName}:")
            dump(it.requireView(), "    ")
        }
        println("QR code: ${qrText(image)}")
    }

    private fun dump(view: View, indent: String) {
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        val shows = when {
            view is TextView -> " \"${view.text}\""
            view is ImageView -> (view.drawable as? BitmapDrawable)?.bitmap?.let { " image ${it.width}x${it.height}" } ?: " no image"
            else -> ""
        }
        val state = when (view.visibility) { View.GONE -> " gone"; View.INVISIBLE -> " invisible"; else -> "" }
        println("$indent${view.javaClass.simpleName}$id$shows$state")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
