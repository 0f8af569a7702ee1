/*
 * Logging hooks are top-level function variables that callers can replace. The default debug hook
 * discards messages, and both log overloads route through logError.
 */
package r3.io

var log: (String) -> Unit = { msg ->
    println(msg)
}

var debug: (String) -> Unit = { msg -> }

var logError: (String, Throwable?) -> Unit = { msg, e ->
    e?.let {
        println("[ERROR] $msg: ${e.message}")
        e.printStackTrace(System.out)
    } ?: println("[ERROR] $msg")
}

fun log(msg: String, e: Throwable?) {
    logError(msg, e)
}

fun log(e: Throwable) {
    logError(e.message ?: "Exception", e)
}
