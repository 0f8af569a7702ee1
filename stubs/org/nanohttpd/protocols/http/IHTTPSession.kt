/*
 * Stub: NanoHTTPD 3's org.nanohttpd.protocols.http.IHTTPSession, which no registry serves, handed
 * on to the served NanoHTTPD 2.3.1 session interface.
 */
package org.nanohttpd.protocols.http

typealias IHTTPSession = fi.iki.elonen.NanoHTTPD.IHTTPSession
