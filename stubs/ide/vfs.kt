// Stand-in for the IntelliJ Platform's local virtual file system: files found by path, and listeners told of saved contents.
package com.intellij.openapi.vfs

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

interface VirtualFileListener {
  /**
   * Listeners here get the file itself; the platform passes a VirtualFileEvent.
   */
  fun contentsChanged(file: VirtualFile)
}

class VirtualFile internal constructor(val path: String) {
  fun setBinaryContent(content: ByteArray) {
    File(path).writeBytes(content)
    LocalFileSystem.getInstance().listeners.forEach { it.contentsChanged(this) }
  }
}

class LocalFileSystem private constructor() {
  internal val listeners = CopyOnWriteArrayList<VirtualFileListener>()

  fun findFileByPath(path: String) = if (File(path).exists()) VirtualFile(File(path).absolutePath) else null

  fun addVirtualFileListener(listener: VirtualFileListener) { listeners += listener }

  fun removeVirtualFileListener(listener: VirtualFileListener) { listeners -= listener }

  companion object {
    private val INSTANCE = LocalFileSystem()

    @JvmStatic fun getInstance() = INSTANCE
  }
}
