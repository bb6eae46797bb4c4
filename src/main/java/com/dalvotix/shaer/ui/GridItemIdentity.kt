/*
 * Returns each grid index unchanged, so index 3 gives 3.
 */
package com.dalvotix.shaer.ui

private object GridItemIdentity : (Int) -> Int {
    override operator fun invoke(index: Int): Int = index
}
