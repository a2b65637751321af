// Stand-ins for TTNet: ei a GET path, fa a query parameter, cw a call (a() runs it, f() is the reply's body).
package g.wrapper.baselib.ttnet

annotation class ei(val a: String)

annotation class fa(val a: String)

class cw<T>(private val execute: () -> T?) {
    fun a() = Response(execute())

    class Response<T>(private val body: T?) {
        fun f() = body
    }
}
