/*
 * Robolectric tests of WebBundles in the app's files dir. They cover rejected installs, select
 * skipping a bundle that needs a newer shell, and cleanup pruning old, bad and stray entries.
 */
package com.galvetra.shell

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebBundlesTest {
    private val bundles = WebBundles(RuntimeEnvironment.getApplication())

    @Test fun installZipRefusesZipSlipAndMissingIndex() {
        // The ../ entry would be written outside the bundle folder, so the whole zip is refused
        // even though it has index.html.
        assertFalse(bundles.installZip(zipOf("index.html" to "x", "../evil.html" to "x"), 2, 0))
        assertFalse(bundles.installZip(zipOf("game.js" to "x"), 3, 0))
        // Refused installs must leave nothing under root, not even temp folders.
        assertEquals(0, bundles.root.list()!!.size)
    }

    @Test fun selectPassesOverBundleNeedingNewerShell() {
        assertTrue(bundles.installZip(zipOf("index.html" to "x"), 2, 3))
        assertNull(bundles.select())
    }

    @Test fun cleanupKeepsNewestGoodBundleAndFreshTmp() {
        bundles.markBad(4, "test")
        for (name in listOf("1", "2", "3", "4", ".tmp-new", ".tmp-old")) File(bundles.root, name).mkdirs()
        // An mtime of 0 makes .tmp-old look stale, while .tmp-new, just created, counts as fresh.
        File(bundles.root, ".tmp-old").setLastModified(0)
        File(bundles.root, "junk").writeText("x")
        bundles.cleanup()
        // Trace: 4 is bad, so 3 is the newest good bundle; 1, 2 and the junk file are removed.
        assertEquals(setOf("3", ".tmp-new"), bundles.root.list()!!.toSet())
    }
}
