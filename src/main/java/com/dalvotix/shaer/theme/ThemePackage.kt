package com.dalvotix.shaer.theme

import java.io.File

/**
 * One UI theme bundle: the theme-v1 [doc] plus a [baseDir] that every relative asset (`sprite` src)
 * resolves against.
 */
data class ThemePackage(val doc: ThemeDoc, val baseDir: File) {
    /** Resolve a relative [src] (as written in the document) to a file inside this bundle. */
    fun asset(src: String): File {
        val file = File(baseDir, src)
        val base = baseDir.canonicalFile
        val target = file.canonicalFile
        // Comparing canonical paths catches ".." and symlink escapes; startsWith matches whole
        // path elements, not string prefixes.
        require(target.toPath().startsWith(base.toPath())) { "Asset outside theme bundle: $src" }
        return file
    }
}
