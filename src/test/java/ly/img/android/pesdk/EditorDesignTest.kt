package ly.img.android.pesdk

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EditorDesignTest {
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
