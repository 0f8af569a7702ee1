/*
 * Orders message entries by ascending lastModified, so sorting puts the oldest first.
 */
package r3.graffiti

class LastModifiedComparator : Comparator<MsgEntry> {
    override fun compare(a: MsgEntry, b: MsgEntry): Int = compareValues(a.lastModified, b.lastModified)
}
