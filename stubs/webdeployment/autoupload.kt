// Stand-in for Web Deployment's auto-upload listener: saved files under a host's mapping are uploaded in the background.
package com.jetbrains.plugins.webDeployment.autoupload

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileListener
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils
import com.jetbrains.plugins.webDeployment.config.Deployable
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import com.jetbrains.plugins.webDeployment.config.WebServerConfig
import org.apache.commons.vfs2.FileSystemException
import org.apache.commons.vfs2.Selectors
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class AutoUploadAsyncFileListener(private val project: Project, private val config: PublishConfig, private val hosts: List<WebServerConfig>,
                                  parent: Any?) : VirtualFileListener, Disposable {
  private val pending = ConcurrentHashMap<String, MutableSet<String>>()
  private val uploader = Executors.newSingleThreadExecutor { Thread(it, "Auto-upload").apply { isDaemon = true } }

  override fun contentsChanged(file: VirtualFile) {
    // Only the ALWAYS state uploads here, so ON_EXPLICIT_SAVE never uploads, while Web Deployment
    // uploads in that mode on an explicit save.
    if (config.autoUploadState != PublishConfig.AutoUploadState.ALWAYS) return
    val source = DeploymentPathUtils.getLocalFile(file.path)
    for (host in hosts) {
      val server = Deployable.create(host, project)
      val mapping = config.getNearestMappingForLocal(source, false, true, false, server).first ?: continue
      val files = pending.computeIfAbsent(host.id) { ConcurrentHashMap.newKeySet() }.apply { add(file.path) }
      uploader.execute {
        try {
          DeploymentPathUtils.getLocalFile(mapping.mapToDeployPath(source, server)).copyFrom(source, Selectors.SELECT_SELF)
          files -= file.path
        }
        catch (e: FileSystemException) {
          Logger.getInstance(javaClass).warn("Cannot upload ${file.path}", e)
        }
      }
    }
  }

  fun allChangedFilesAreUploaded(hostId: String) = pending[hostId].isNullOrEmpty()

  override fun dispose() {
    LocalFileSystem.getInstance().removeVirtualFileListener(this)
    uploader.shutdown()
  }
}
