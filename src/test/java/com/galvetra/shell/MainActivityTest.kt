package com.galvetra.shell

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Writes each name/text pair as one entry of a new temp zip in cacheDir; the file is not deleted
 * here.
 */
internal fun zipOf(vararg entries: Pair<String, String>): File =
    File.createTempFile("bundle", ".zip", RuntimeEnvironment.getApplication().cacheDir).apply {
        ZipOutputStream(outputStream()).use { z ->
            entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) }
        }
    }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Expects bundle 2 to be served from filesDir/webbundles/2.
     */
    private val bundleUrl = Uri.fromFile(File(app.filesDir, "webbundles/2/index.html")).toString()

    @Before fun noUpdateServer() { System.setProperty("vg.update_base", "http://127.0.0.1:1") }

    /** Starts MainActivity as Android does, waits for its update check and gives its WebView. */
    private fun start(): WebView {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.update.join()
        // setContentView made the WebView the only child of the content frame.
        return activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    private fun url() = shadowOf(start()).lastLoadedUrl

    @Test fun startShowsBuiltInPageWithVgInterface() {
        val web = start()
        assertEquals(MainActivity.EMBEDDED_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(shadowOf(web).getJavascriptInterface("VG") != null)
    }

    @Test fun startLoadsInstalledNewerBundle() {
        // Tests expect a bundle needing shell version 2 to be chosen, while WebBundlesTest expects
        // one needing 3 to be skipped.
        assertTrue(WebBundles(app).installZip(zipOf("index.html" to "v2"), 2, 2))
        assertEquals(bundleUrl, url())
    }

    /**
     * Trace: the first start loads v2 and ready() confirms it; the next two starts load v2 without
     * ready(); the fourth falls back to the APK page and v2 is marked bad.
     */
    @Test fun readyResetsGuardAndTwoStartsWithoutReadyMarkBundleBad() {
        WebBundles(app).installZip(zipOf("index.html" to "v2"), 2, 0)
        val vg = shadowOf(start()).getJavascriptInterface("VG")
        // Called by reflection because the interface is an anonymous object.
        vg.javaClass.getMethod("ready").invoke(vg)
        assertEquals(bundleUrl, url())
        assertEquals(bundleUrl, url())
        assertEquals(MainActivity.EMBEDDED_URL, url())
        assertTrue(WebBundles(app).isBad(2))
    }

    /** Starts MainActivity once while the update server's stand-in serves bundle [version]. */
    private fun urlWhileServing(version: Int, minShell: Int): String {
        val served = app.getDir("served", 0)
        File(served, "$version").mkdirs()
        File(served, "$version/index.html").writeText("v$version")
        // The server closes only after url() returns, and start() has joined the update thread by
        // then, so the download has finished.
        return UpdateServer(served, minShell).use {
            System.setProperty("vg.update_base", it.base)
            url()
        }
    }

    @Test fun updateInstallsServedBundleForNextStart() {
        // The first start still shows the APK page, since the fetched bundle is used only from the
        // next start.
        assertEquals(MainActivity.EMBEDDED_URL, urlWhileServing(2, 2))
        assertEquals(bundleUrl, url())
    }

    @Test fun updateDownloadsNothingWhenServerHasNothingNewer() {
        urlWhileServing(1, 0)
        // Version 1 is expected not to be newer than newestKnown(), so no bundle folder and no zip
        // in cacheDir may remain.
        assertEquals(0, WebBundles(app).root.list()!!.size + app.cacheDir.list()!!.size)
    }
}
