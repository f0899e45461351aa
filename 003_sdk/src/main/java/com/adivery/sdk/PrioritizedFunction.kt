/*
 * Wraps a lambda as a java.util.function.Function that carries a priority and is ordered by
 * PrioritizedDefaults.compare.
 */
package com.adivery.sdk

class PrioritizedFunction<T, R>(override val priority: Int, private val applyFn: (T) -> R) : java.util.function.Function<T, R>, Prioritized {
    override fun apply(input: T): R = applyFn(input)

    override fun compareTo(other: Prioritized): Int = PrioritizedDefaults.compare(this, other)

}
