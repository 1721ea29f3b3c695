/*
 * Reports and toggles JVM reflective access for a Kotlin callable by mapping it to its backing
 * Java members: field, getter, setter, method or constructor. isCallableAccessible is true only
 * when every such member that exists is already accessible, and setCallableAccessible applies the
 * flag to the same members, so the two functions stay in step for properties and accessors. A
 * callable of a kind that no branch matches throws UnsupportedOperationException. The file-level
 * suppression lets the code reach the reflection library's internal asKCallableImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.reflect2

import java.lang.reflect.AccessibleObject
import kotlin.reflect.KCallable
import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.internal.asKCallableImpl
import kotlin.reflect.jvm.javaConstructor
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaMethod
import kotlin.reflect.jvm.javaSetter

fun KCallable<*>.isCallableAccessible(): Boolean {
    // Branch order matters: KMutableProperty must come before KProperty because it is a subtype,
    // and the Getter and Setter accessors are themselves KFunctions, so they must be matched
    // before the KFunction branch.
    return when (this) {
        is KMutableProperty<*> -> {
            val field = this.javaField
            if (field != null && !field.isAccessible) return false
            
            val getter = this.javaGetter
            if (getter != null && !getter.isAccessible) return false
            
            val setter = this.javaSetter
            if (setter != null && !setter.isAccessible) return false
            
            // This is reached only when no existing backing member was found inaccessible, so a
            // property with no field, getter or setter also returns true.
            true
        }
        is KProperty<*> -> {
            val field = this.javaField
            if (field != null && !field.isAccessible) return false
            
            val getter = this.javaGetter
            if (getter != null && !getter.isAccessible) return false
            
            true
        }
        is KProperty.Getter<*> -> {
            val field = this.property.javaField
            if (field != null && !field.isAccessible) return false
            
            val getter = this.javaMethod
            if (getter != null && !getter.isAccessible) return false
            
            true
        }
        is KMutableProperty.Setter<*> -> {
            val field = this.property.javaField
            if (field != null && !field.isAccessible) return false
            
            val setter = this.javaMethod
            if (setter != null && !setter.isAccessible) return false
            
            true
        }
        is KFunction<*> -> {
            val method = this.javaMethod
            if (method != null && !method.isAccessible) return false
            
            // The internal caller's member can be a Java member that javaMethod and
            // javaConstructor do not expose, so it is also checked when it is an AccessibleObject.
            val caller = this.asKCallableImpl()
            val member = caller?.caller?.member
            if (member is AccessibleObject && !member.isAccessible) return false
            
            val constructor = this.javaConstructor
            if (constructor != null && !constructor.isAccessible) return false
            
            true
        }
        else -> throw UnsupportedOperationException("Unknown callable: $this (${this.javaClass})")
    }
}


fun KCallable<*>.setCallableAccessible(isAccessible: Boolean) {
    when (this) {
        is KMutableProperty<*> -> {
            // The null-safe calls skip members that do not exist, so a property with no backing
            // field changes only its accessors.
            this.javaField?.setAccessible(isAccessible)
            this.javaGetter?.setAccessible(isAccessible)
            this.javaSetter?.setAccessible(isAccessible)
        }
        is KProperty<*> -> {
            this.javaField?.setAccessible(isAccessible)
            this.javaGetter?.setAccessible(isAccessible)
        }
        is KProperty.Getter<*> -> {
            this.property.javaField?.setAccessible(isAccessible)
            this.javaMethod?.setAccessible(isAccessible)
        }
        is KMutableProperty.Setter<*> -> {
            this.property.javaField?.setAccessible(isAccessible)
            this.javaMethod?.setAccessible(isAccessible)
        }
        is KFunction<*> -> {
            this.javaMethod?.setAccessible(isAccessible)
            this.asKCallableImpl()?.caller?.member?.let { 
                if (it is AccessibleObject) it.setAccessible(true)
            }
            this.javaConstructor?.setAccessible(isAccessible)
        }
        else -> throw UnsupportedOperationException("Unknown callable: $this (${this.javaClass})")
    }
}
