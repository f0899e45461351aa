/*
 * Declares types that are ordered by an integer priority, plus one shared ascending comparison for
 * them.
 */
package com.adivery.sdk

interface Prioritized : Comparable<Prioritized> { val priority: Int }

/**
 * Int.compareTo avoids subtraction overflow, so priorities 1 and 5 return a negative value.
 */
object PrioritizedDefaults { fun compare(a: Prioritized, b: Prioritized): Int = a.priority.compareTo(b.priority) }
