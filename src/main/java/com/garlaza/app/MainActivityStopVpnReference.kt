/*
 * Binds MainActivity.stopVpnForAccount to a receiver as a no-argument function; invoke throws
 * ClassCastException if the receiver is not a MainActivity.
 */
package com.garlaza.app

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MainActivityStopVpnReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "stopVpnForAccount",
    "stopVpnForAccount()V",
    0,
), () -> Any? {

    override fun invoke() {
        (this.receiver as MainActivity).stopVpnForAccount()
    }
}
