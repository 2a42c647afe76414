/*
 * Keeps the peer record (this device's identity keypair and its paired peers) as one private file
 * in the app's files directory. A write goes to a temporary file that then replaces the record, so
 * a crash mid-write leaves the previous record whole.
 */
package net.valremex.andee.device

import android.content.Context
import java.io.File
import net.valremex.andee.config.NotebookStore

/**
 * The on-device backing of [net.valremex.andee.peer.PeerStore]: the record lives only in app-private
 * storage, so the private key never leaves this device.
 */
class PeerKeystore(context: Context) : NotebookStore {

    private val file = File(context.applicationContext.filesDir, "peer_keystore.json")

    /** Null when nothing has been written yet; a file that cannot be read throws, so it is not taken as empty. */
    @Synchronized
    override fun read(): String? = file.takeIf { it.exists() }?.readText(Charsets.UTF_8)

    @Synchronized
    override fun write(plain: String): Boolean = runCatching {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(plain, Charsets.UTF_8)
        tmp.renameTo(file) || run { file.writeText(plain, Charsets.UTF_8); tmp.delete(); true }
    }.getOrDefault(false)

    @Synchronized
    override fun wipe() {
        file.delete()
    }
}
