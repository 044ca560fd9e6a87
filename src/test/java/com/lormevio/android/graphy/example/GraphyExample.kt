/*
 * An example Activity builds a scene of a rect, a line and a 60x60 green image and shows it in an
 * SGraphyView set as its content. A Robolectric test sizes that view to 480x320, fits the scene,
 * draws one frame with native graphics, writes it as a PNG under target relative to the working
 * directory, and prints the world rect, the scale and pos.
 */
package com.lormevio.android.graphy.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import com.lormevio.android.graphy.SGraphyScene
import com.lormevio.android.graphy.SGraphyView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** An app's screen: an SGraphyView showing a scene of a rect, a line and an image. */
class GraphyExampleActivity : Activity() {
    lateinit var view: SGraphyView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scene = SGraphyScene()
        scene.addRectItem(20f, 20f, 220f, 140f)
        scene.addLineItem(0f, 200f, 300f, 0f)
        val image = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)
        image.eraseColor(Color.GREEN)
        // The line's bounds of (0, 0)-(300, 200) and the image ending at (300, 180) make the items
        // span 300 by 200.
        scene.addImageItem(image).moveTo(240f, 120f)

        view = SGraphyView(this)
        view.setScene(scene)
        setContentView(view)
    }
}

/** Runs the screen under Robolectric, fits the scene into a 480x320 view and saves one frame. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GraphyExample {
    @Test
    fun showScene() {
        val view = Robolectric.buildActivity(GraphyExampleActivity::class.java).setup().get().view
        view.layout(0, 0, 480, 320)
        view.fitSceneToView()

        val frame = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.drawScene(Canvas(frame))
        val file = File("target/graphy-example.png")
        // use closes the file stream even if compress throws.
        file.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("world rect: ${view.scene!!.worldRect()}")
        println("view scale: ${view.scale}, pos: ${view.pos}")
        println("frame saved: ${file.absolutePath}")
    }
}
