/*
 * Contract for types that serialize themselves onto a DataOutputStream.
 */
package r3.io

import java.io.DataOutputStream

interface Writable {
    fun write(dos: DataOutputStream)
}
