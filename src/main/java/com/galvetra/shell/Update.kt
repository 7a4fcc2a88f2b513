/*
 * Reads web.json from <base>/<GAME_ID>, downloads web-N.zip into cacheDir and hands it to
 * installZip. It returns early when the server's version is not newer than any known bundle or is
 * marked bad. Any exception on the way is logged and swallowed, so startup never fails because of
 * it.
 */
package com.galvetra.shell

import android.util.Log
import java.io.File
import java.net.URL
import org.json.JSONObject

/**
 * Pyta serwer aktualizacji o web.json; nowszą, nie-BAD paczkę pobiera do cacheDir
 * i instaluje — zostanie użyta od następnego uruchomienia.
 * Adres serwera: właściwość systemowa vg.update_base albo BuildConfig.UPDATE_BASE.
 */
internal fun checkUpdate(bundles: WebBundles, cacheDir: File) {
    val base = (System.getProperty("vg.update_base") ?: BuildConfig.UPDATE_BASE) + "/" + BuildConfig.GAME_ID
    try {
        val info = JSONObject(URL("$base/web.json").readText())
        val v = info.getInt("version")
        // Example: server has v2 and newestKnown() is 2, so nothing is downloaded.
        if (v <= bundles.newestKnown() || bundles.isBad(v)) {
            Log.i(WebBundles.TAG, "brak nowszej paczki web (serwer ma v$v)")
            return
        }
        val zip = File(cacheDir, "web-$v.zip")
        URL("$base/web-$v.zip").openStream().use { inp -> zip.outputStream().use { inp.copyTo(it) } }
        // optInt gives 0 when web.json has no minShellVersionCode.
        bundles.installZip(zip, v, info.optInt("minShellVersionCode", 0))
        zip.delete()
    } catch (e: Exception) {
        Log.w(WebBundles.TAG, "sprawdzenie aktualizacji nieudane: $e")
    }
}
