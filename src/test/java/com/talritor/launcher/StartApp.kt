/*
 * Boots MainActivity under Robolectric with native graphics on a 1280×800 mdpi screen. It gives
 * TestHost a few rounds to start requested services and run delayed work, then prints every text
 * in the window's Compose semantics trees and saves a PNG of the window. It makes no assertion.
 */
package com.talritor.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the launcher in its host, Robolectric: MainActivity as the home screen, the services it
 * asks for started as Android would, then prints what the home shows and draws it to
 * target/home.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class StartApp {
    @Test
    fun start() {
        val host = TestHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each round runs services and then moves the clock 100 ms, so work a service posts with a
        // short delay runs in a later round.
        repeat(5) {
            host.runServices()
            host.advance(100)
        }
        val decor = activity.window.decorView
        println("TalriTor muestra:")
        composeRoots(decor).forEach { root -> texts(root.semanticsOwner.unmergedRootSemanticsNode).forEach { println("  $it") } }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/home.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en ${file.absolutePath}")
    }

    /**
     * Walks the view tree depth-first and collects every Compose root, since one window can hold
     * more than one.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> =
        (if (view is ViewRootForTest) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { composeRoots(group.getChildAt(it)) } }.orEmpty())

    /**
     * Reads the unmerged tree so each text node's strings appear on their own, parent before
     * children.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
