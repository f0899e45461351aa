/*
 * Base for actions that display a loaded ad; show does nothing by default.
 */
package com.adivery.sdk

abstract class ShowAction {
    open fun show() {}
}
