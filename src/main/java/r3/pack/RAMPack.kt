/*
 * A pack over a list of entries already held in memory.
 */
package r3.pack

import r3.content.Content

class RAMPack(val list: List<Content>) : Pack {
    override fun iterator(): Iterator<Content> = list.iterator()
}
