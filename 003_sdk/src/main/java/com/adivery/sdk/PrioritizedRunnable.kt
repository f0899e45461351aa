/*
 * Wraps a Runnable with a priority so it can be ordered by PrioritizedDefaults.compare.
 */
package com.adivery.sdk

class PrioritizedRunnable(override val priority: Int,
                          private val runnable: Runnable) : Runnable, Prioritized {
    override fun run() = runnable.run()

    override fun compareTo(other: Prioritized): Int = PrioritizedDefaults.compare(this, other)

}
