/*
 * Robolectric tests of theme loading and of a theme's menu rules. Helpers build theme JSON and zip
 * it into the app's external "themes" folder, where the loader looks. ThemeTest drives
 * MainActivity through a dropped theme, then a faulty one, then themes opened by a VIEW intent.
 * ThemeRulesTest checks menuFaults, ThemeLoader's handling of odd zips, and the places that
 * menuSpots and menuRoot compute. The dropped zip has to exist before the activity starts, and the
 * rule chain's order ensures that.
 */
package com.dalvotix.shaer

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalvotix.shaer.theme.MenuNode
import com.dalvotix.shaer.theme.ThemeFault
import com.dalvotix.shaer.theme.ThemeLoader
import com.dalvotix.shaer.theme.menuFaults
import com.dalvotix.shaer.theme.menuRoot
import com.dalvotix.shaer.theme.menuSpots
import com.dalvotix.shaer.theme.parseTheme
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Builds a theme whose first node is a centred scene text, with the menu fragment appended after
 * it. Both values are pasted in unescaped, so the scene must not contain quotes. The menu must be
 * empty or start with a comma.
 */
private fun theme(scene: String, menu: String) =
    """{"id":"t","nodes":[{"type":"text","id":"scene","text":"$scene","anchor":"center","x":0,"y":0,"size":14,"color":"#FFFFFF","opacity":1}$menu]}"""

/**
 * Starts with a comma so it can follow the scene node; drop(1) strips that comma where the loop is
 * used as a node list of its own. Every menu entry gets the id "menu.{id}" and the text of its
 * label.
 */
private const val MENU_LOOP =
    """,{"type":"repeat","over":"menu","layout":"column","anchor":"bottom-left","x":0.1,"y":-0.1,"spacing":90,"template":{"type":"text","id":"menu.{id}","text":"{label}","anchor":"top-left","x":0,"y":0,"size":18,"color":"#FFFFFF","opacity":1}}"""

/**
 * Packs a single theme document as the zip's theme.json, which is the entry the loader is expected
 * to read.
 */
private fun drop(name: String, json: String) = drop(name, "theme.json" to json)

/**
 * The bytes are taken only after `use` has closed the ZipOutputStream, because closing writes the
 * zip's central directory; bytes taken earlier would not form a readable zip.
 */
private fun zipOf(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip -> entries.forEach { (entry, text) -> zip.putNextEntry(ZipEntry(entry)); zip.write(text.toByteArray()) } }
}.toByteArray()

private fun drop(name: String, vararg entries: Pair<String, String>) {
    // The themes folder is the same one that MainActivity reads. An existing file with the same
    // name is overwritten.
    val dir = ApplicationProvider.getApplicationContext<Application>().getExternalFilesDir("themes")!!
    File(dir, name).writeBytes(zipOf(*entries))
}

/** A theme zip dropped in the app's themes folder or opened with the app draws the scene and menu; a faulty one is refused. */
@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    /**
     * As the outer rule, this writes the zip before the activity rule launches MainActivity, so
     * the first load already sees the theme.
     */
    private val dropped = object : ExternalResource() {
        override fun before() = drop("dropped.shaertheme", theme("Dropped scene", MENU_LOOP))
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(dropped).around(app)

    @Test fun aDroppedThemeIsUsedAndAFaultyOneRefused() {
        // Opening Menu and then Friends, and seeing "Close", shows that the dropped theme's menu
        // loop produced working entries.
        app.waitForText("Dropped scene")
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText("Friends").performClick()
        app.waitForText("Close")

        val dir = app.activity.getExternalFilesDir("themes")!!
        // All files are cleared so that the faulty theme is the only candidate left.
        dir.listFiles()!!.forEach { it.delete() }
        // Without the menu fragment, this theme lacks every menu node.
        drop("faulty.shaertheme", theme("Faulty scene", ""))
        // Recreating the activity makes it load themes again. The test then expects the faulty
        // scene to be absent and a menu that still offers Orbit.
        app.activityRule.scenario.recreate()
        app.waitForNoText("Dropped scene")
        assertTrue(!app.has("Faulty scene"))
        app.onNodeWithText("Menu").performClick()
        app.waitForText("Orbit")

        // A theme file opened with the app is used at once; a file that is no theme is refused and
        // the opened theme stays chosen.
        app.activity.onNewIntent(Intent(Intent.ACTION_VIEW, hostFile("mine.shaertheme", zipOf("theme.json" to theme("Opened scene", MENU_LOOP)))))
        app.waitForText("Opened scene")
        // These bytes are not a zip at all.
        app.activity.onNewIntent(Intent(Intent.ACTION_VIEW, hostFile("bad.shaertheme", "no zip".toByteArray())))
        app.waitForText("That file is not a theme Shaer can use.")
        // After a recreate, the opened theme still shows, so the choice outlives the activity
        // instance.
        app.activityRule.scenario.recreate()
        app.waitForText("Opened scene")
    }
}

/** What makes a theme's menu unusable. */
@RunWith(RobolectricTestRunner::class)
class ThemeRulesTest {
    /**
     * Wraps the given node JSON in a bare document with no id, so only the node list matters to
     * menuFaults.
     */
    private fun faults(nodes: String) = menuFaults(parseTheme("""{"nodes":[$nodes]}"""))
    /**
     * A top-left text node with a fixed text; only its id varies.
     */
    private fun text(id: String) = """{"type":"text","id":"$id","text":"x","anchor":"top-left","x":0,"y":0,"size":9,"color":"#000000","opacity":1}"""

    @Test fun menuFaultsNameWhatIsMissingRepeatedRestlessOrUnbound() {
        // One text node for each MenuNode entry, in declaration order.
        val all = MenuNode.entries.joinToString(",") { text(it.id) }
        assertEquals(emptyList<ThemeFault>(), faults(all))
        // Dropping the last entry yields exactly one Missing fault, naming ACCOUNT.
        assertEquals(listOf(ThemeFault.Missing(listOf(MenuNode.ACCOUNT))), faults(MenuNode.entries.dropLast(1).joinToString(",") { text(it.id) }))
        assertEquals(
            listOf(ThemeFault.Restless(MenuNode.ORBIT)),
            faults(all.replace(text("menu.orbit"), """{"type":"group","animate":{"kind":"bob"},"children":[${text("menu.orbit")}]}""")),
        )
        // A template with a menu id inside a repeat over "stars" is counted as a second FRIENDS
        // node, alongside the standalone one in `all`.
        val inLoop = """{"type":"repeat","over":"stars","layout":"scatter","template":${text("menu.friends")}}"""
        assertTrue(ThemeFault.Duplicated(MenuNode.FRIENDS) in faults("$all,$inLoop"))
        // A loop over "menu" whose template id is not of the menu.{id} form is reported as
        // Unbound, and nothing else is reported.
        assertEquals(listOf(ThemeFault.Unbound), faults("""{"type":"repeat","over":"menu","layout":"column","template":${text("plain")}}"""))
        assertEquals(emptyList<ThemeFault>(), faults(MENU_LOOP.drop(1)))
    }

    @Test fun aDroppedZipStaysInItsFolderAndOneWithoutThemeJsonFallsBack() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The zip also holds an entry whose name climbs out of the folder. Loading must still pick
        // up theme.json (id "t") and must write nothing outside the folder.
        drop("slip.shaertheme", "../../escaped.txt" to "out", "theme.json" to theme("Slip", MENU_LOOP))
        val loaded = ThemeLoader.loadDefault(context)!!
        assertEquals("t", loaded.doc.id)
        assertFalse(File(context.filesDir, "escaped.txt").exists())

        context.getExternalFilesDir("themes")!!.listFiles()!!.forEach { it.delete() }
        // This zip has no theme.json entry, so loadDefault has to return the bundled theme.
        drop("bare.shaertheme", "scene.txt" to theme("Bare", MENU_LOOP))
        assertEquals(ThemeLoader.bundled(context)!!.doc.id, ThemeLoader.loadDefault(context)!!.doc.id)
    }

    @Test fun menuSpotsStackAColumnFromItsAnchorAndSpreadARingOverItsArc() {
        // Rounds to three decimals so that float noise does not break the comparisons.
        fun r(f: Float) = Math.round(f * 1000) / 1000f
        val order = listOf(MenuNode.MESSAGES, MenuNode.ORBIT)
        // Adds a root node, "door", to MENU_LOOP's repeat, just before its template.
        val column = parseTheme("""{"nodes":[${MENU_LOOP.drop(1).replace("\"template\"", "\"root\":${text("door")},\"template\"")}]}""")
        // The anchor is bottom-left with x 0.1 and y -0.1, so the column starts at (0.1, 0.9).
        // With 900 as the size argument, a spacing of 90 gives a step of 0.1, so the second entry
        // sits at 0.8.
        assertEquals(listOf(0.1f to 0.9f, 0.1f to 0.8f), menuSpots(column, order, 900f).map { r(it.xFraction) to r(it.yFraction) })
        // The root takes the loop's anchor point itself.
        assertEquals(0.1f to 0.9f, menuRoot(column, order, 900f)!!.let { r(it.xFraction) to r(it.yFraction) })

        // The ring's centre is bottom-right offset by -0.1 on both axes, that is (0.9, 0.9). With
        // the size argument 1000, the radius of 100 is 0.1.
        val ring = parseTheme(
            """{"nodes":[${text("menu.orbit")},{"type":"repeat","over":"menu","layout":"ring","anchor":"bottom-right","x":-0.1,"y":-0.1,
            "radius":100,"from":270,"spread":90,"rotate":"radial","root":${text("door")},"template":${text("chip")}}]}""",
        )
        // The standalone orbit node comes first in the document, so its own place wins over the ring's.
        assertEquals(
            listOf(Triple(MenuNode.ORBIT, 0f to 0f, 0f), Triple(MenuNode.MESSAGES, 0.8f to 0.9f, 180f)),
            menuSpots(ring, order, 1000f).map { Triple(it.option, r(it.xFraction) to r(it.yFraction), r(it.rotationDeg)) },
        )
        // As in the column, the ring's root sits at the ring's anchor point, (0.9, 0.9).
        assertEquals(0.9f to 0.9f, menuRoot(ring, order, 1000f)!!.let { r(it.xFraction) to r(it.yFraction) })

        // Shapes with a menu id sit at their own place, as text and sprites do.
        val shapes = parseTheme("""{"nodes":[{"type":"circle","id":"menu.orbit","x":0.3,"y":0.4},{"type":"rect","id":"menu.messages","x":0.5,"y":0.6}]}""")
        // The shapes' x and y are taken straight as fractions, in document order.
        assertEquals(listOf(0.3f to 0.4f, 0.5f to 0.6f), menuSpots(shapes, order, 1000f).map { r(it.xFraction) to r(it.yFraction) })
    }

    /**
     * Guards the fallback path: the bundled theme that loadDefault falls back to must itself pass
     * menuFaults.
     */
    @Test fun theBundledThemeLoadsWithoutFaults() {
        val bundled = ThemeLoader.bundled(ApplicationProvider.getApplicationContext())!!
        assertEquals(emptyList<ThemeFault>(), menuFaults(bundled.doc))
    }
}
