package com.david.listdetail.mediators

/**
 * Håller reda på om proversionen är aktiverad. Flaggan hålls i minnet och är falsk vid start.
 */
object VersionManager {

    private var proVersionActivated = false

    fun isProVersionActivated(): Boolean = proVersionActivated

    fun setProVersionActivated(activated: Boolean) {
        proVersionActivated = activated
    }
}
