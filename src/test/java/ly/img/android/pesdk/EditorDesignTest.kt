/*
 * Exercises three parts of the photo editor under Robolectric's native graphics. A brush layer is
 * fed touches and must record one normalised stroke. The speech-bubble text design must split a
 * text into word lines and bubble rows, the same way each time for one seed. The seeded generators
 * must repeat their sequences and keep to their ranges. The layout helper builds a fresh
 * StateHandler for each call, so two calls with one seed share no state.
 */
package ly.img.android.pesdk

import android.graphics.Rect
import android.view.MotionEvent
import ly.img.android.pesdk.backend.layer.PaintGlLayer
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedSpeechBubble
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorDesignTest {
  /** The speech bubble design's layout of [text], its fonts given. */
  private fun layout(text: String, seed: Long): TextDesignLayoutData {
    val stateHandler = StateHandler(RuntimeEnvironment.getApplication(), SettingsList())
    // The four Roboto variants are registered as font assets under ids built from the variant
    // name, before the design is bound.
    for (font in listOf("black", "light", "black_italic", "light_italic")) stateHandler[AssetConfig::class].addAsset(FontAsset("imgly_font_roboto_$font", null))
    val design = TextDesignMaskedSpeechBubble()
    design.bindStateHandler(stateHandler)
    // The seed is set before generating, so two layouts of one text with one seed must give the
    // same lines.
    design.setSeed(seed)
    return design.generateLayoutData(text, 1000f)
  }

  @Test fun brushLayerRecordsAStrokeFromTheTouches() {
    val stateHandler = StateHandler(RuntimeEnvironment.getApplication(), PhotoEditorSettingsList())
    val brush = stateHandler[BrushSettings::class]
    val layer = brush.layer as PaintGlLayer
    stateHandler[LayerListSettings::class].setSelected(brush)
    // Touch points are stored relative to this 100 x 80 rectangle. For example, x 20 and y 40
    // become 20 / 100 = 0.2 and 40 / 80 = 0.5.
    layer.setImageRect(Rect(0, 0, 100, 80))
    val image = Transformation.obtain()
    var time = 0L
    // Each event gets a later time through time++, while all share down time 0.
    fun touch(action: Int, x: Float) = layer.onMotionEvent(TransformedMotionEvent.obtain(MotionEvent.obtain(0, time++, action, x, 40f, 0), image))
    touch(MotionEvent.ACTION_DOWN, 20f)
    // The range 30..80 step 10 sends six moves: x = 30, 40, 50, 60, 70 and 80.
    for (x in 30..80 step 10) touch(MotionEvent.ACTION_MOVE, x.toFloat())
    touch(MotionEvent.ACTION_UP, 80f)

    // One finished stroke, its points relative to the image.
    val chunk = brush.painting.paintChunks.also { assertEquals(1, it.size) }[0]
    assertTrue(chunk.isFinished)
    // Eight points matches one per event: the down, the six moves and the up.
    assertEquals(8, chunk.points.size)
    assertEquals(listOf(0.2f, 0.5f), chunk.points.first().toList())
    // The last point is x 80 / 100 = 0.8 at the same height, 0.5.
    assertEquals(listOf(0.8f, 0.5f), chunk.points.last().toList())
  }

  @Test fun textDesignSplitsTheTextIntoLinesAndRows() {
    // The tab and newline must come out as single spaces in inputText.
    val text = "we\tmeet at\nthe old harbour on a bright morning"
    val data = layout(text, 11)

    assertEquals("we meet at the old harbour on a bright morning", data.inputText)
    // Flattening the lines gives back every word in order, so no word is lost, split or repeated.
    assertEquals(data.inputText.split(" "), data.textLines.flatten())
    assertTrue(data.textLines.size in 3..10 && data.textLines.all { it.countNumberOfCharacters() >= 3 })
    // A second layout with seed 11 must give equal lines.
    assertEquals(data.textLines, layout(text, 11).textLines)
    assertEquals(data.textLines.size, data.finalTextRows.size)
    // Each row is a speech bubble as wide as the text, at least 0.4 of that high.
    for (row in data.finalTextRows) {
      assertEquals(1000f, row.size.width)
      assertTrue(row.size.height >= 400f)
    }
  }

  @Test fun seededRandomRepeatsItsSequenceAndKeepsItsRanges() {
    // Seed 1 pins the first three outputs, so any change to the generator's sequence fails here.
    assertEquals(listOf(16807, 282475249, 1622650073), PseudoRandom(1).let { r -> List(3) { r.next() } })
    val a = PseudoRandom(42)
    val b = PseudoRandom(7)
    // Setting seed restarts the sequence: b, built with 7 and then given 42, must match a, built
    // with 42, over 20 values.
    b.seed = 42
    assertEquals(List(20) { a.next() }, List(20) { b.next() })

    val range = PseudoRangeRandom { 3..5 }.apply { seed = 99 }
    val picks = List(200) { range.get() }
    assertTrue(picks.all { it in 3..5 })
    // Over 200 draws, each of 3, 4 and 5 must turn up at least once.
    assertEquals(setOf(3, 4, 5), picks.toSet())
  }
}
