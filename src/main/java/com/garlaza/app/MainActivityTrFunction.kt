package com.garlaza.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference; the receiver must be a MainActivity or the cast throws.
 */
internal class MainActivityTrFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "tr", "tr(Ljava/lang/String;)Ljava/lang/String;", 0), (String) -> Any? {
    override fun invoke(text: String): String {
        return (receiver as MainActivity).tr(text)
    }
}
