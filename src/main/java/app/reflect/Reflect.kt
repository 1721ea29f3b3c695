package app.reflect

import f8.d_2
import f8.g_2
import f8.m_2
import i8.f_2
import i8.h_2
import i8.k_2
import o8.l_2

// First nested class whose descriptor marks it as a companion object
fun d_2<*>.findCompanion(): d_2<*>? = m().firstOrNull { (it as h_2<*>).p().C() }

/**
 * Entries that are not g_2 are dropped.
 */
fun d_2<*>.declaredFunctions(): Collection<g_2<*>> = (this as h_2<*>).S().invoke().k().filterIsInstance<g_2<*>>()

@Suppress("UNCHECKED_CAST")
fun <T : Any> d_2<T>.declaredMemberProperties(): Collection<m_2<T, *>> {
    return (this as h_2<T>).S().invoke().l()
        .filter { f -> f.isNotExtension() && f is m_2<*, *> } as Collection<m_2<T, *>>
}

fun d_2<*>.functions(): Collection<g_2<*>> = e().filterIsInstance<g_2<*>>()

@Suppress("UNCHECKED_CAST")
fun <T : Any> d_2<T>.memberProperties(): Collection<m_2<T, *>> {
    return (this as h_2<T>).S().invoke().h()
        .filter { f -> f.isNotExtension() && f is m_2<*, *> } as Collection<m_2<T, *>>
}

// First constructor whose descriptor is flagged as primary
fun <T : Any> d_2<T>.primaryConstructor(): g_2<T>? = (this as h_2<T>).h().firstOrNull {
    ((it as k_2).D() as l_2).F()
}

// A callable is an extension when its descriptor has an extension receiver parameter
private fun f_2<*>.isExtension() = D().s0() != null
/**
 * Both property helpers use this to exclude extension members.
 */
private fun f_2<*>.isNotExtension() = !isExtension()
