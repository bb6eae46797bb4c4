package com.dalvotix.shaer.theme

import android.content.Context
import android.net.Uri
import android.util.Log
import com.dalvotix.shaer.net.SessionPrefs
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Vindt en laadt een thema .zip. Resolutie:
 *   1. user-geïnstalleerd thema in filesDir,
 *   2. .zip in getExternalFilesDir("themes") — zo beproef je zónder APK-rebuild:
 *      zet een .shaertheme / .zip in de app-buitenmap,
 *   3. bundled asset `themes/homebase-default.shaertheme` (vangnet).
 * Uitgepakt naar filesDir; de uitpakmap wordt bij elke laadbeurt opnieuw gevuld.
 */
object ThemeLoader {

    /**
     * Leest het gekozen thema (`themes-user/current.shaertheme`), of
     * terugvallen op een zipje in de app-buitenmap, of op de bundled default.
     */
    fun loadDefault(context: Context): ThemePackage? {
        val current = currentUserZip(context)
        if (current.exists()) {
            // Afgekeurd gekozen thema: val terug i.p.v. een blinde layout
            val gekozen = loadFromFile(context, current, "user-current")
            if (gekozen != null && usable(gekozen) == null) {
                Log.w("shaer.theme", "gekozen thema afgekeurd: ${menuFaults(gekozen.doc)}")
            }
            if (gekozen != null && usable(gekozen) != null) return gekozen
        }
        // A dropped zip that fails to load or is rejected falls through to the bundled theme.
        droppedThemeZip(context)?.let { zip ->
            loadFromFile(context, zip)?.let { tp -> usable(tp)?.let { return it } }
        }
        return bundled(context)
    }

    /** Het bundled thema — het vangnet van elke keuze. */
    fun bundled(context: Context): ThemePackage? =
        loadFromAssets(context, "themes/homebase-default.shaertheme", "homebase-default")

    /**
     * Een thema met menu-fouten wordt geweigerd; de aanroeper valt dan terug.
     */
    private fun usable(theme: ThemePackage): ThemePackage? {
        val faults = menuFaults(theme.doc)
        if (faults.isEmpty()) return theme
        Log.w("Shaer", "thema geweigerd: ${faults.joinToString(" ") { it.sentence }}")
        return null
    }

    /**
     * Registreert een door de gebruiker gekozen .zip als het gekozen thema —
     * kopie in filesDir. Geeft het package terug, of null als het .zip geen
     * geldig thema bevat of niet te lezen is.
     */
    fun installUserTheme(context: Context, uri: Uri): ThemePackage? = runCatching {
        val zip = currentUserZip(context)
        zip.parentFile?.mkdirs()
        // The file is checked beside the active zip first, so a refused file leaves the chosen theme.
        val incoming = File(zip.parentFile, "incoming.shaertheme")
        context.contentResolver.openInputStream(uri)?.use { input ->
            incoming.outputStream().use { input.copyTo(it) }
        } ?: return null
        val theme = loadFromFile(context, incoming, "user-incoming") ?: return null
        incoming.copyTo(zip, overwrite = true)
        // Bewaar ook onder zijn thema-id → verschijnt in het keuzemenu
        val id = theme.doc.id.ifEmpty { "user-current" }
        // A failed copy into the depot does not undo the install: the theme is still active as
        // current, it is just missing from the depot.
        runCatching { zip.copyTo(storedZip(context, id), overwrite = true) }
        // The id is registered even when the depot copy failed; installedThemes only lists ids
        // whose depot file exists.
        SessionPrefs(context).addTheme(id)
        theme
    }.getOrNull()

    /**
     * Of er een actief gebruikersthema (`themes-user/current.shaertheme`) is,
     * gezet via installUserTheme of activateTheme.
     */
    fun hasUserTheme(context: Context): Boolean = currentUserZip(context).exists()

    /**
     * Activeert een opgeslagen thema uit het depot: kopieert het naar
     * `themes-user/current.shaertheme`, zodat loadDefault het direct oppakt.
     * Geeft het package terug, of null bij onbekend thema of een kapot zipje.
     */
    fun activateTheme(context: Context, id: String): ThemePackage? = runCatching {
        val src = storedZip(context, id)
        // An unknown id returns before the active zip is touched.
        if (!src.exists()) return null
        val zip = currentUserZip(context)
        zip.parentFile?.mkdirs()
        src.copyTo(zip, overwrite = true)
        // This loads under the same cache name as loadDefault, so the unpacked folder is shared
        // and refilled.
        loadFromFile(context, zip, "user-current")
    }.getOrNull()

    /**
     * Laadt een opgeslagen thema in de cache om er een preview van te renderen,
     * ZONDER het te activeren (de user-zip blijft ongemoeid).
     */
    fun peekTheme(context: Context, id: String): ThemePackage? =
        if (id == "bundled") loadFromAssets(context, "themes/homebase-default.shaertheme", "peek-bundled")
        else storedZip(context, id).takeIf { it.exists() }?.let { loadFromFile(context, it, "peek-${it.nameWithoutExtension}") }

    /** De namen van de bij de APK geleverde thema's in assets/themes/ (zonder extensie, de default uitgezonderd). */
    fun bundledThemes(context: Context): List<String> = try {
        (context.assets.list("themes") ?: emptyArray())
            .filter { it.endsWith(".shaertheme") && it != "homebase-default.shaertheme" }
            .map { it.removeSuffix(".shaertheme") }.sorted()
    } catch (e: Throwable) { emptyList() }

    /** Activeert een BUNDLED thema: kopieert het uit de assets naar het thema-depot onder [id], en activeert het. */
    fun activateBundled(context: Context, id: String): ThemePackage? = try {
        val dest = storedZip(context, id)
        context.assets.open("themes/$id.shaertheme").use { input ->
            dest.outputStream().use { input.copyTo(it) }
        }
        SessionPrefs(context).addTheme(id)
        // The asset is copied and registered first, because activateTheme reads only from the
        // depot.
        activateTheme(context, id)
    } catch (e: Throwable) { null }

    /** Bestaat er een opgeslagen bundled of geïmporteerd thema met deze id? */
    fun hasStored(context: Context, id: String): Boolean = storedZip(context, id).exists()

    /** De id's van de geregistreerde thema's die nog in het depot staan, A–Z. */
    fun installedThemes(context: Context): List<String> =
        SessionPrefs(context).installedThemes().filter { storedZip(context, it).exists() }.sorted()

    /**
     * Verwijdert het actieve gebruikersthema: wist de actieve zip en de
     * uitgepakte cache, zodat [loadDefault] weer terugvalt.
     */
    fun resetUserTheme(context: Context) {
        currentUserZip(context).delete()
        // This is the same folder that destDir gives for the name "user-current".
        File(context.filesDir, "themes/user-current").deleteRecursively()
    }

    /** Expliciet laden: unzip een assetzip → package. Null bij fout (caller valt terug). */
    fun loadFromAssets(context: Context, assetPath: String, name: String): ThemePackage? = runCatching {
        context.assets.open(assetPath).use { input -> unzipAndParse(input, destDir(context, name)) }
    }.onFailure { Log.w("shaer.theme", "asset $assetPath laadt niet", it) }.getOrNull()

    /** Laadt een zip van schijf → package, of null bij kapotte schijf/zip. Raakt het thema-depot niet. */
    fun loadFromFile(context: Context, zip: File, name: String? = null): ThemePackage? = runCatching {
        // Without a name, the file name minus its extension is used; "foo.zip" unpacks to
        // themes/foo.
        FileInputStream(zip).use { input -> unzipAndParse(input, destDir(context, name ?: zip.nameWithoutExtension)) }
    }.onFailure { Log.w("shaer.theme", "bestand ${zip.name} laadt niet", it) }.getOrNull()

    private fun currentUserZip(context: Context) = File(context.filesDir, "themes-user/current.shaertheme")

    /**
     * Het THEMA-DEPOT: alle geïmporteerde/bundled thema-zips, gesleuteld op
     * thema-id → `themes-store/<id>.shaertheme`. `current` ([currentUserZip]) is
     * alleen de ACTIEVE; die wordt uit het depot gekopieerd bij activeren.
     */
    private fun storedZip(context: Context, id: String): File =
        File(context.filesDir, "themes-store/${id.replace(Regex("[^A-Za-z0-9._-]"), "_")}.shaertheme").also { it.parentFile?.mkdirs() }

    /** De alfabetisch eerste .zip/.shaertheme in de app-buitenmap, of null. */
    private fun droppedThemeZip(context: Context): File? =
        context.getExternalFilesDir("themes")
            ?.listFiles { f -> f.isFile && (f.name.endsWith(".shaertheme") || f.name.endsWith(".zip")) }
            ?.minByOrNull { it.name }

    private fun destDir(context: Context, name: String) = File(context.filesDir, "themes/$name")

    private fun unzipAndParse(input: InputStream, destDir: File): ThemePackage? {
        // The folder is emptied first so files left over from an earlier theme loaded under the
        // same name cannot mix into this one.
        if (destDir.exists()) destDir.deleteRecursively()
        destDir.mkdirs()
        // Canonical paths resolve "../" and symlinks, so the containment check below compares real
        // locations rather than raw entry names.
        val root = destDir.canonicalPath
        ZipInputStream(input).use { zip ->
            var e = zip.nextEntry
            while (e != null) {
                val out = File(destDir, e.name)
                // zip-slip: sla elk item over dat (via ../) buiten de doelmap uitkomt
                if (out.canonicalPath.startsWith(root + File.separator) || out.canonicalPath == root) {
                    if (e.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        // copyTo on the ZipInputStream reads only up to the end of the current
                        // entry, not the whole archive.
                        out.outputStream().use { zip.copyTo(it) }
                    }
                }
                // Skipped entries are still closed, so the stream moves past their data to the
                // next header.
                zip.closeEntry()
                e = zip.nextEntry
            }
        }
        val manifest = File(destDir, "theme.json")
        // A zip without theme.json gives null, and each caller then falls back.
        if (!manifest.exists()) return null
        return ThemePackage(parseTheme(manifest.readText()), destDir)
    }
}
