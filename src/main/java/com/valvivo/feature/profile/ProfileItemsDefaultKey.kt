/*
 * A single stateless function object that maps every item, including null, to null.
 */
package com.valvivo.feature.profile

object ProfileItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
