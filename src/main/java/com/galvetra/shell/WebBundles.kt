package com.galvetra.shell

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Magazyn nadpisanych paczek webowych.
 *
 * Pobrana paczka jest rozpakowywana do filesDir/webbundles/<wersja>/ i może
 * zastąpić stronę wbudowaną w APK.
 *
 * Hamulce bezpieczeństwa:
 *   - paczka musi mieć index.html i minShellVersionCode ≤ obecna skorupka;
 *   - crash-loop guard: 2 kolejne starty bez potwierdzenia "ready" = paczka
 *     oznaczona BAD, dalsze aktualizacje cofnięte do wbudowanej strony.
 */
internal class WebBundles(ctx: Context) {

    val root = File(ctx.filesDir, "webbundles").apply { mkdirs() }
    private val prefs: SharedPreferences =
        ctx.getSharedPreferences("vg_update", Context.MODE_PRIVATE)

    data class Bundle(val version: Int, val dir: File, val minShell: Int)

    /** Wersja "wbudowanej" strony. */
    val embedded: Int = 1
    private val shellVc: Int = 2

    fun badSet(): Set<String> =
        prefs.getStringSet("bad", emptySet()) ?: emptySet()

    fun isBad(v: Int) = badSet().contains(v.toString())

    fun markBad(v: Int, why: String) {
        val s = HashSet(badSet()).apply { add(v.toString()) }
        // Clearing boot_ver and boot_attempts makes the guard start fresh for whatever version is
        // selected next.
        prefs.edit().putStringSet("bad", s).remove("boot_ver").remove("boot_attempts").commit()
        File(root, v.toString()).deleteRecursively()
        Log.w(TAG, "web bundle v$v oznaczona jako ZŁA: $why")
    }

    private fun installed(): List<Bundle> =
        (root.listFiles() ?: emptyArray())
            .mapNotNull { d ->
                val v = d.name.toIntOrNull() ?: return@mapNotNull null
                if (!d.isDirectory) return@mapNotNull null
                val meta = runCatching { JSONObject(File(d, META).readText()) }.getOrNull()
                    ?: return@mapNotNull null
                // A missing minShellVersionCode reads as 0, which every shell accepts.
                Bundle(v, d, meta.optInt("minShellVersionCode", 0))
            }
            .sortedByDescending { it.version }

    /**
     * Czyści katalog paczek: zostaje tylko najnowsza nie-BAD paczka nowsza od
     * wbudowanej oraz świeże katalogi .tmp-* (mogą być w trakcie instalacji).
     * Usuwane są obce pliki, paczki ≤ wbudowanej, paczki BAD i starsze wersje.
     */
    fun cleanup() {
        val now = System.currentTimeMillis()
        val bad = badSet()
        val all = root.listFiles().orEmpty()
        val versions = all.mapNotNull { it.name.toIntOrNull() }
        val keepers = versions.filter { it > embedded && it.toString() !in bad }.maxOrNull()
        for (f in all) {
            val v = f.name.toIntOrNull()
            val why = when {
                // Tmp directories younger than ten minutes are kept because an install may still
                // be writing them.
                v == null && f.name.startsWith(".tmp-") -> if (now - f.lastModified() > TMP_MAX_AGE_MS) "porzucony tmp" else null
                v == null -> "obcy plik"
                v <= embedded -> "≤ wbudowana v$embedded (APK ma nowszą lub równą treść)"
                v.toString() in bad -> "oznaczona jako zła"
                v != keepers -> "starsza niż v$keepers"
                else -> null
            }
            if (why != null) { Log.i(TAG, "usuwam ${f.name}: $why"); f.deleteRecursively() }
        }
    }

    /**
     * Zwraca paczkę do załadowania przy TYM starcie albo null (→ wbudowana).
     * Zwiększa boot_attempts dla wybranej wersji — "ready" od strony zeruje.
     */
    fun select(): Bundle? {
        val cand = installed().firstOrNull() ?: return null
        // Only the newest installed bundle is considered; if it is rejected, the embedded page is
        // used rather than an older bundle.
        if (cand.version <= embedded || isBad(cand.version)) return null
        if (cand.minShell > shellVc) {
            Log.w(TAG, "paczka v${cand.version} wymaga skorupki ≥${cand.minShell}")
            return null
        }
        // crash-loop guard
        val attempts = if (prefs.getInt("boot_ver", -1) == cand.version)
            prefs.getInt("boot_attempts", 0) else 0
        if (attempts >= MAX_ATTEMPTS) {
            markBad(cand.version, "$attempts starty z rzędu bez sygnału ready (crash/zabity proces)")
            return null
        }
        // Commit synchronously before the page loads, so a crash or killed process still leaves
        // the raised counter. Example: the first start stores 1 and the second stores 2. The third
        // start reads 2, which is at least MAX_ATTEMPTS, so the bundle is marked bad.
        prefs.edit().putInt("boot_ver", cand.version).putInt("boot_attempts", attempts + 1).commit()
        return cand
    }

    /** Strona potwierdziła odpalenie — paczka zdrowa; starsze paczki są usuwane. */
    fun confirmReady(v: Int) {
        prefs.edit().remove("boot_ver").remove("boot_attempts").putInt("good", v).apply()
        for (f in root.listFiles().orEmpty()) {
            val n = f.name.toIntOrNull()
            // Only numeric directories below v are removed; .tmp-* directories are left alone.
            if (n != null && n < v) f.deleteRecursively()
        }
    }

    /** Najwyższa wersja paczki znana lokalnie (pobrana lub wbudowana). */
    fun newestKnown(): Int =
        maxOf(embedded, installed().filterNot { isBad(it.version) }.maxOfOrNull { it.version } ?: 0)

    /**
     * Rozpakowuje zip do katalogu tymczasowego; dopiero pełna weryfikacja
     * (index.html, rozmiar, zip-slip) daje rename → paczka "istnieje".
     */
    fun installZip(zip: File, version: Int, minShell: Int): Boolean {
        val tmp = File(root, ".tmp-$version-${System.nanoTime()}")
        try {
            tmp.mkdirs()
            val canonical = tmp.canonicalPath + File.separator
            var total = 0L; var files = 0
            ZipInputStream(zip.inputStream().buffered()).use { zin ->
                var e = zin.nextEntry
                while (e != null) {
                    val out = File(tmp, e.name)
                    // The canonical prefix ends with a separator, so a sibling directory whose
                    // name merely starts with the tmp name is rejected too.
                    if (!out.canonicalPath.startsWith(canonical))
                        throw SecurityException("zip slip: ${e.name}")
                    if (e.isDirectory) out.mkdirs() else {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { total += zin.copyTo(it) }
                        // Limits are checked after each file is written: more than 5000 files or
                        // more than 209,715,200 bytes aborts and the tmp directory is removed.
                        if (++files > 5000 || total > 200L * 1024 * 1024)
                            throw IllegalStateException("paczka za duża")
                    }
                    e = zin.nextEntry
                }
            }
            if (!File(tmp, "index.html").isFile) throw IllegalStateException("brak index.html w paczce")
            File(tmp, META).writeText(
                JSONObject()
                    .put("version", version)
                    .put("minShellVersionCode", minShell)
                    .put("installedAt", System.currentTimeMillis())
                    .put("files", files)
                    .toString()
            )
            val dest = File(root, version.toString())
            if (dest.exists()) dest.deleteRecursively()
            // Rename happens only after index.html and META exist, so installed() never lists a
            // directory without readable metadata.
            check(tmp.renameTo(dest)) { "rename ${tmp.name} -> ${dest.name} nie powiódł się" }
            Log.i(TAG, "paczka web v$version rozpakowana ($files plików, $total B) — zostanie użyta od następnego uruchomienia")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "instalacja paczki web v$version nieudana: $e")
            tmp.deleteRecursively()   // sprzątamy sieroty
            return false
        }
    }

    companion object {
        const val MAX_ATTEMPTS = 2
        const val META = "_vg_bundle.json"
        const val TAG = "VGUpdate"
        /** Porzucone katalogi .tmp-* starsze niż to są usuwane. */
        private const val TMP_MAX_AGE_MS = 10 * 60 * 1000L
    }
}
