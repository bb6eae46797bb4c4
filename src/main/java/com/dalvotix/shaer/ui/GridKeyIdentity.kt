/*
 * Returns its Int argument unchanged, so every index is its own key.
 */
package com.dalvotix.shaer.ui

private object GridKeyIdentity : (Int) -> Int {
    override operator fun invoke(index: Int): Int = index
}
