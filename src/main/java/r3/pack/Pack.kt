/*
 * The common shape of every pack: a set of Content entries that can be iterated again and again.
 */
package r3.pack

import r3.content.Content

interface Pack : Iterable<Content>
