/*
 * Names the type of a callback that takes nothing and returns nothing.
 */
package com.adivery.sdk

typealias VoidFunction = () -> Unit
