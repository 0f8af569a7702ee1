/*
 * Stub: NanoHTTPD 3's org.nanohttpd.util.IFactory, which no registry serves and NanoHTTPD 2.3.1
 * lacks: a factory whose create makes a new object on each call.
 */
package org.nanohttpd.util

interface IFactory<T> {
    fun create(): T
}
