/*
 * Drives the live screen end to end and renders its contents to a PNG. Each wait relies on waitFor
 * idling the main looper while IO coroutines finish.
 */
package com.example.ellaria

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The README's start: WebViewActivity from the launcher intent, the stand-in server serving
 * stubs/data. Signs in, pings the servers, asks for the public IP, prints what the screen shows
 * and saves it as target/webviewactivity.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val stub = Stub()
        // The sample data overwrites the fresh stub folder, so the server answers with it.
        File("stubs/data").copyRecursively(stub.dir, overwrite = true)
        // Uses the launch intent the manifest declares, the same one a launcher would send.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, launch).setup().get()
        val servers = activity.findViewById<LinearLayout>(R.id.serverList)
        activity.findViewById<EditText>(R.id.emailInput).setText("demo@skynet.example")
        // The list fills asynchronously, so the next line waits for rows.
        activity.findViewById<Button>(R.id.updateButton).performClick()
        waitFor("servers") { servers.childCount > 0 }
        println("Toast: " + ShadowToast.getTextOfLatestToast())
        activity.findViewById<Button>(R.id.pingButton).performClick()
        activity.findViewById<Button>(R.id.ipButton).performClick()
        waitFor("ip") { (activity.findViewById<LinearLayout>(R.id.ipRow).getChildAt(1) as TextView).text.isNotEmpty() }
        // Ping results arrive per row, so the wait holds until every delay cell has text.
        waitFor("ping") { (0 until servers.childCount).all { (servers.getChildAt(it).findViewById<TextView>(R.id.serverDelay)).text.isNotEmpty() } }

        val content = activity.findViewById<ScrollView>(R.id.scroll).getChildAt(0)
        printTexts(content)
        // Measured at 1080 px wide with unbounded height, so the whole scroll content is drawn,
        // not just the visible part.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        content.layout(0, 0, content.measuredWidth, content.measuredHeight)
        val bitmap = Bitmap.createBitmap(content.measuredWidth, content.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The window background is drawn first, so the PNG is not transparent behind the views.
        activity.window.decorView.background.apply { setBounds(0, 0, bitmap.width, bitmap.height) }.draw(canvas)
        content.draw(canvas)
        val png = File("target/webviewactivity.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath}")
        stub.server.stop()
    }

    private fun printTexts(view: View) {
        // Buttons print in brackets to set them apart from labels, and empty texts are skipped.
        if (view is TextView && view.text.isNotEmpty()) println((if (view is Button) "[${view.text}]" else view.text).toString())
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
