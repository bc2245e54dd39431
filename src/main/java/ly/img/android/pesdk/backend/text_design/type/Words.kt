/*
 * Keeps a list of words and rebuilds text from it. Splitting on single spaces skips empty pieces.
 * joined(groupSize) spreads the words over a fixed number of lines, and earlier lines take the
 * leftover words. joined(separator) builds one string, and the case copies keep the word order.
 */
package ly.img.android.pesdk.backend.text_design.type

import ly.img.android.pesdk.kotlin_extension.butMax

class Words : ArrayList<String> {

    constructor() : super()
    constructor(initialCapacity: Int) : super(initialCapacity)
    constructor(c: Collection<String>) : super(c)

    constructor(size: Int, init: (Int) -> String) : super(size) {
        for (i in 0 until size) {
            add(init(i))
        }
    }

    fun splitIntoWords(text: String) {
        val words = ArrayList<String>()
        // Leading, trailing or repeated spaces give empty pieces, which the check below skips.
        for (word in text.split(" ")) {
            if (word == " " || word == "") {
                continue
            }
            words.add(word)
        }
        addAll(words)
    }

    fun joined(groupSize: Int = 1): List<String> {
        val lines = ArrayList<String>(groupSize)
        // groupSize must be positive, since zero throws ArithmeticException here; if groupSize
        // exceeds size, the later lines are empty strings.
        val wordsPerLine = size / groupSize
        val wordRest = size.rem(groupSize)
        var offset = 0
        repeat(groupSize) {
            // For 7 words in 3 groups, wordsPerLine is 2 and wordRest is 1, so the lines hold 3, 2
            // and 2 words.
            val wordCount = wordsPerLine + if (it < wordRest) 1 else 0
            val max = (offset + wordCount).butMax(size)
            var line = ""
            for (wordIndex in offset until max) {
                line += if (wordIndex == offset) {
                    get(wordIndex)
                } else {
                    " " + get(wordIndex)
                }
            }
            lines.add(line)
            offset = max
        }

        return lines
    }

    fun joined(separator: String): String {
        var text = ""
        forEachIndexed { index, word ->
            text = if (index == 0) word else text + separator + word
        }
        return text
    }

    fun copyInLowerCase() = Words(size) { get(it).toLowerCase() }
    fun copyInUpperCase() = Words(size) { get(it).toUpperCase() }

    /**
     * Only the letters of the words count, with no spaces between words.
     */
    fun countNumberOfCharacters(): Int {
        var length = 0
        for (word in this) {
            length += word.length
        }
        return length
    }
}
