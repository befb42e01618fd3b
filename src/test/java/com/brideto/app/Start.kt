package com.brideto.app

import android.graphics.Bitmap
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer

/**
 * The README's start: mvn test -Dtest=Start -Dmedia=/path/to/folder. Runs the app from its launcher on the
 * named folder's media files, prints the screen it reached and what it lists, and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // The native graphics runtime looks up its JNI classes on first use; done from a background
        // thread, that lookup can fail and abort the JVM. So it is done here first, on the test thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        System.getProperty("media")?.let { AppRun.putMedia(File(it)) }
        val screen = AppRun.launch()
        println("Reached: ${screen.javaClass.simpleName}")
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        list?.let { AppRun.rows(it).forEach { row -> println("  " + row.joinToString(" | ")) } }
        val png = File(System.getProperty("png", "target/start.png"))
        AppRun.savePng(screen, png)
        println("Saved ${png.absolutePath}")
    }
}
