/*
 * Binds MainActivity.tr to a receiver as a String-to-String function, passing the argument through
 * and returning its result unchanged.
 */
package com.garlaza.app

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MainActivityTrReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "tr",
    "tr(Ljava/lang/String;)Ljava/lang/String;",
    0,
), (String) -> Any? {

    override fun invoke(p0: String): String = (this.receiver as MainActivity).tr(p0)
}
