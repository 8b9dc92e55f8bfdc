package com.taltevel.display

import android.graphics.Bitmap
import android.graphics.Canvas
import com.taltevel.display.stubs.AndroidKeyStoreStub
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start on this machine, where Robolectric is the Android host: it creates the real
 * TalteVelDisplayApp and MainActivity (pointed at a back end by -Dapi.base.url), lets the app run,
 * prints the screen shown and saves it as a PNG. -Dhost.steps does what a person would on the
 * device, one step after another, separated by ";":
 * "type <label>=<text>", "click <text>", "longpress <text>", "wait <seconds>".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class HostStart {

    @Test
    fun run() {
        RuntimeEnvironment.getApplication().setNetworkOnline(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runFor(Duration.ofSeconds(3))
        System.getProperty("host.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            val (verb, argument) = (step.split(' ', limit = 2) + "").let { it[0] to it[1].trim() }
            println("Step: $step")
            when (verb) {
                "type" -> activity.type(argument.substringBefore('='), argument.substringAfter('='))
                "click" -> activity.click(argument)
                "longpress" -> activity.longClick(argument)
                "wait" -> runFor(Duration.ofSeconds(argument.toLong()))
                else -> throw IllegalArgumentException("Unknown step: $step")
            }
            runFor(Duration.ofSeconds(1))
        }
        println("Screen: ${activity.viewModel.screen.value}")
        println("Texts: ${activity.texts()}")

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // A dialog (the hidden menu) has a window of its own: it is drawn centred over the screen.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val png = File(System.getProperty("host.png", "target/screen.png")).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved: $png")
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun installKeyStore() = AndroidKeyStoreStub.install()
    }
}
