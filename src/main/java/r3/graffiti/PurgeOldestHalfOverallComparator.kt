/*
 * Orders purge entries by lastModified ascending, so the oldest entry sorts first and equal
 * timestamps compare as equal.
 */
package r3.graffiti

class PurgeOldestHalfOverallComparator : Comparator<PurgeOldestHalfOverallMsgEntry> {
    override fun compare(a: PurgeOldestHalfOverallMsgEntry, b: PurgeOldestHalfOverallMsgEntry): Int = compareValues(a.lastModified, b.lastModified)
}
