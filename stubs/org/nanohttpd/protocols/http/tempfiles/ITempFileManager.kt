/*
 * Stub: NanoHTTPD 3's org.nanohttpd.protocols.http.tempfiles.ITempFileManager, which no registry
 * serves, handed on to the served NanoHTTPD 2.3.1 temp file manager interface.
 */
package org.nanohttpd.protocols.http.tempfiles

typealias ITempFileManager = fi.iki.elonen.NanoHTTPD.TempFileManager
