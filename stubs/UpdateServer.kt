// Stand-in for the game's update server (not the real one): an HTTP server on 127.0.0.1 that
// serves the web bundles of a folder whose subfolders are named by version. GET
// /<GAME_ID>/web.json answers the newest version with the given minShellVersionCode;
// /<GAME_ID>/web-N.zip zips folder N on request.
package com.galvetra.shell

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class UpdateServer(private val dir: File, private val minShell: Int) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/${BuildConfig.GAME_ID}/") { ex ->
            val name = ex.requestURI.path.substringAfterLast('/')
            val newest = dir.listFiles().orEmpty().mapNotNull { it.name.toIntOrNull() }.maxOrNull()
            val zipDir = Regex("web-(\\d+)\\.zip").matchEntire(name)?.let { File(dir, it.groupValues[1]) }
            val body = when {
                name == "web.json" && newest != null ->
                    """{"version": $newest, "minShellVersionCode": $minShell}""".toByteArray()
                zipDir != null && zipDir.isDirectory -> zip(zipDir)
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    private fun zip(folder: File): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            folder.walkTopDown().filter { it.isFile }.forEach {
                z.putNextEntry(ZipEntry(it.relativeTo(folder).invariantSeparatorsPath))
                it.inputStream().use { inp -> inp.copyTo(z) }
            }
        }
        return out.toByteArray()
    }

    override fun close() = server.stop(0)
}
