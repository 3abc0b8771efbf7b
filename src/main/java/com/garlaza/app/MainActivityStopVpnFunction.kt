package com.garlaza.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference that calls stopVpnForAccount on the given MainActivity receiver.
 */
internal class MainActivityStopVpnFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "stopVpnForAccount", "stopVpnForAccount()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as MainActivity).stopVpnForAccount()
    }
}
