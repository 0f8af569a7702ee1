/*
 * Stub: NanoHTTPD 3's org.nanohttpd.protocols.http.response.Response, which no registry serves,
 * handed on to the served NanoHTTPD 2.3.1 response class.
 */
package org.nanohttpd.protocols.http.response

typealias Response = fi.iki.elonen.NanoHTTPD.Response
