/*
 * Converts a KClass to its Java Class, either as declared or boxed.
 */
package app.classmapping

import kotlin.reflect.KClass

public fun <T : Any> KClass<T>.toJavaClass(): Class<T> {
    return this.java
}

public fun <T : Any> KClass<T>.toJavaObjectType(): Class<T> {
    return this.javaObjectType
}
