/*
 * Stub: NanoHTTPD 3's org.nanohttpd.protocols.http.tempfiles.ITempFile, which no registry serves,
 * handed on to the served NanoHTTPD 2.3.1 temp file interface.
 */
package org.nanohttpd.protocols.http.tempfiles

typealias ITempFile = fi.iki.elonen.NanoHTTPD.TempFile
