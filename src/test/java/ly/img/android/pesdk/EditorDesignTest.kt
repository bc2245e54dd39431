package ly.img.android.pesdk

import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.PaintGlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
  /** The layout engine as every design runs it (no design of the tree overrides the line splitting). */
  private fun layout(text: String, seed: Long): TextDesignLayoutData {
    val stateHandler = StateHandler(RuntimeEnvironment.getApplication(), SettingsList())
    stateHandler[AssetConfig::class].addAsset(FontAsset("imgly_font_roboto_black", null))
    val design = object : TextDesign("imgly_text_design_test", listOf("imgly_font_roboto_black")) {}
    design.bindStateHandler(stateHandler)
    design.setSeed(seed)
    return design.generateLayoutData(text, 1000f)
  }

  @Test fun brushLayerDrawsAStrokeOnItsCanvas() {
    val stateHandler = StateHandler(RuntimeEnvironment.getApplication(), PhotoEditorSettingsList())
    val brush = stateHandler[BrushSettings::class]
    val layer = brush.layer as PaintGlLayer
    stateHandler[LayerListSettings::class].setSelected(brush)
    layer.setImageRect(Rect(0, 0, 100, 80))
    val image = Transformation.obtain()
    var time = 0L
    fun touch(action: Int, x: Float) = layer.onMotionEvent(TransformedMotionEvent.obtain(MotionEvent.obtain(0, time++, action, x, 40f, 0), image))
    touch(MotionEvent.ACTION_DOWN, 20f)
    for (x in 30..80 step 10) touch(MotionEvent.ACTION_MOVE, x.toFloat())
    touch(MotionEvent.ACTION_UP, 80f)

    val canvas = GlFrameBufferTexture(100, 80)
    canvas.startRecord(true)
    assertTrue(layer.glDrawLayer(Request.obtain().apply { setRegion(MultiRect.obtain(0, 0, 100, 80)) }))
    canvas.stopRecord()

    val pixels = canvas.readBitmap()
    assertEquals(Color.WHITE, pixels.getPixel(50, 40))
    assertEquals(Color.TRANSPARENT, pixels.getPixel(50, 10))
    assertEquals(8, brush.painting.paintChunks[0].points.size)
  }

  @Test fun textDesignSplitsTheTextIntoLinesAndRows() {
    val text = "we\tmeet at\nthe old harbour on a bright morning"
    val data = layout(text, 11)

    assertEquals("we meet at the old harbour on a bright morning", data.inputText)
    assertEquals(data.inputText.split(" "), data.textLines.flatten())
    assertTrue(data.textLines.size in 3..10 && data.textLines.all { it.countNumberOfCharacters() >= 3 })
    assertEquals(data.textLines, layout(text, 11).textLines)
    assertEquals(data.textLines.size, data.finalTextRows.size)
    for (row in data.finalTextRows) {
      assertEquals(1000f, row.size.width)
      assertTrue(row.size.height > 0f && row.size.height < row.size.width)
    }
  }

  @Test fun seededRandomRepeatsItsSequenceAndKeepsItsRanges() {
    assertEquals(listOf(16807, 282475249, 1622650073), PseudoRandom(1).let { r -> List(3) { r.next() } })
    val a = PseudoRandom(42)
    val b = PseudoRandom(7)
    b.seed = 42
    assertEquals(List(20) { a.next() }, List(20) { b.next() })

    val range = PseudoRangeRandom { 3..5 }.apply { seed = 99 }
    val picks = List(200) { range.get() }
    assertTrue(picks.all { it in 3..5 })
    assertEquals(setOf(3, 4, 5), picks.toSet())
  }

  @Test fun filterAssetsAreEqualByTheirLookAndHashAlike() {
    val duotone = DuotoneFilterAsset("imgly_duotone_a", 0xFFFFFF00.toInt(), 0xFF000080.toInt())
    val sameColours = DuotoneFilterAsset("imgly_duotone_b", 0xFFFFFF00.toInt(), 0xFF000080.toInt())
    assertEquals(duotone, sameColours)
    assertEquals(duotone.hashCode(), sameColours.hashCode())
    assertNotEquals(duotone, DuotoneFilterAsset("imgly_duotone_a", 0xFFFFFF00.toInt(), 0xFF000000.toInt()))

    val lut = LutColorFilterAsset("imgly_lut_a", ImageSource.create(7), 8, 8)
    assertEquals(lut, LutColorFilterAsset("imgly_lut_b", ImageSource.create(7), 8, 8))
    assertEquals(lut.hashCode(), LutColorFilterAsset("imgly_lut_b", ImageSource.create(7), 8, 8).hashCode())
    assertNotEquals(lut, LutColorFilterAsset("imgly_lut_a", ImageSource.create(7), 4, 16))
  }
}
