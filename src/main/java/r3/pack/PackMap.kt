/*
 * Looks up a pack's entries by their exact path, where a later entry of the same path wins.
 * normalizeAndSegment and countMatchingSuffixSegments are the path rules LoosePackMap builds on:
 * a path becomes its lower-cased segments, and two segment lists are compared from their ends.
 */
package r3.pack

import r3.content.Content

open class PackMap(list: List<Content>) {
    private val map: Map<String, Content> = list.associateBy { it.path }

    open fun get(path: String): Content? = map[path]
}

/**
 * Splits a path on `/` and `\` into lower-cased segments, dropping empty and "." segments and
 * letting ".." remove the segment before it; "/Docs\\Read_Me.TXT" gives [docs, read_me.txt].
 */
fun normalizeAndSegment(path: String): List<String> {
    val segs = ArrayList<String>()
    for (s in path.replace('\\', '/').split('/')) {
        val seg = s.trim().lowercase()
        when (seg) {
            "", "." -> {}
            ".." -> if (segs.isNotEmpty()) segs.removeAt(segs.size - 1)
            else -> segs.add(seg)
        }
    }
    return segs
}

/**
 * Counts how many segments at the ends of a and b match, stopping at the first that differs.
 * Segments match when they are equal once underscores are removed and .htm/.jpeg endings read as
 * .html/.jpg, so [a, my_page.htm] and [x, a, mypage.html] give 2.
 */
fun countMatchingSuffixSegments(a: List<String>, b: List<String>): Int {
    var n = 0
    while (n < a.size && n < b.size && looseSegment(a[a.size - 1 - n]) == looseSegment(b[b.size - 1 - n])) n++
    return n
}

private fun looseSegment(seg: String): String {
    val s = seg.replace("_", "")
    return when {
        s.endsWith(".htm") -> "${s}l"
        s.endsWith(".jpeg") -> "${s.removeSuffix(".jpeg")}.jpg"
        else -> s
    }
}
