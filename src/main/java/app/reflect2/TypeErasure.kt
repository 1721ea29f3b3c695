/*
 * Reduces a Kotlin type or classifier to the KClass it erases to on the JVM. A class is its own
 * erasure. A type parameter erases to its first class bound, else to its first bound of any kind,
 * recursively, else to Any. A type without a classifier throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.reflect2

import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.jvm.internal.KTypeImpl
import kotlin.reflect.jvm.internal.KotlinReflectionInternalError
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind

fun KType.jvmErasure(): KClass<*> = this.classifier?.jvmErasure() ?: throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $this")

fun KClassifier.jvmErasure(): KClass<*> {
    return when (this) {
        is KClass<*> -> this
        is KTypeParameter -> {
            // Prefer a bound that is a real class over interface and annotation bounds.
            val classBound = this.upperBounds.firstOrNull { bound ->
                val descriptor = (bound as KTypeImpl).type.constructor.declarationDescriptor
                descriptor is ClassDescriptor && descriptor.kind != ClassKind.INTERFACE && descriptor.kind != ClassKind.ANNOTATION_CLASS
            }
            // For `T : Comparable<T>`, with no class bound, this picks Comparable, and a bound
            // that is another type parameter is erased in turn.
            val anyBound = this.upperBounds.firstOrNull()
            
            (classBound ?: anyBound)?.jvmErasure() ?: Any::class
        }
        else -> throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $this")
    }
}
