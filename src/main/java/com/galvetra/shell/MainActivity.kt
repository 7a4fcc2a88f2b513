/*
 * Shows the game page in a full-screen WebView, taking the bundle chosen by WebBundles after
 * cleanup or, when none is chosen, the page packed in the APK. The page's VG.ready() call confirms
 * whichever version was loaded. A background thread then checks for updates.
 */
package com.galvetra.shell

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import kotlin.concurrent.thread

/**
 * Pełnoekranowy WebView ze stroną gry: paczka wybrana przez WebBundles albo
 * strona wbudowana w APK. Strona potwierdza start wywołaniem VG.ready().
 */
class MainActivity : Activity() {

    /**
     * Assigned only at the end of onCreate, so reading it earlier throws; tests join it to wait
     * for the update check.
     */
    lateinit var update: Thread

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundles = WebBundles(this).apply { cleanup() }
        val bundle = bundles.select()
        val version = bundle?.version ?: bundles.embedded
        val web = WebView(this)
        web.setBackgroundColor(getColor(R.color.web_bg))
        web.settings.javaScriptEnabled = true
        web.settings.allowFileAccess = true
        web.addJavascriptInterface(object {
            // WebView calls interface methods on its own background thread, not the main thread.
            @JavascriptInterface fun ready() = bundles.confirmReady(version)
        }, "VG")
        setContentView(web)
        val url = bundle?.let { Uri.fromFile(File(it.dir, "index.html")).toString() } ?: EMBEDDED_URL
        Log.i(WebBundles.TAG, "ładuję stronę v$version: $url")
        web.loadUrl(url)
        // Runs off the main thread because network calls there fail; anything installed here is
        // picked up only on the next onCreate.
        update = thread { checkUpdate(bundles, cacheDir) }
    }

    companion object {
        const val EMBEDDED_URL = "file:///android_asset/web/index.html"
    }
}
