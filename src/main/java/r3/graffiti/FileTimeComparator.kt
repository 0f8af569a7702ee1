/*
 * Orders entries by ascending fileTime, so sorting puts the oldest first.
 */
package r3.graffiti

class FileTimeComparator : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry): Int = compareValues(a.fileTime, b.fileTime)
}
