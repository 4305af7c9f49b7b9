// Stand-in for Web Deployment's configuration: servers, transfer settings, path mappings and the project's PublishConfig.
package com.jetbrains.plugins.webDeployment.config

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.ssh.config.unified.SshConfig
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics
import org.apache.commons.vfs2.FileObject
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

enum class AccessType { SFTP, FTP }

class FileTransferConfig {
  enum class Origin { Default }

  class AdvancedOptions {
    var isUseRsync = false
  }

  var accessType: AccessType? = null
  val advancedOptions = AdvancedOptions()
  var sshConfig: SshConfig? = null
}

class WebServerConfig(val id: String) {
  var name: String? = null
  var url: String? = null
  var isProjectLevel = true
    private set
  var fileTransferConfig: FileTransferConfig? = null

  fun setIsProjectLevel(projectLevel: Boolean) { isProjectLevel = projectLevel }

  fun getAccessType() = fileTransferConfig?.accessType

  companion object {
    @JvmStatic fun getNextId() = UUID.randomUUID().toString()
  }
}

class GroupedServersConfigManager : Disposable {
  private val servers = CopyOnWriteArrayList<WebServerConfig>()

  fun findServer(id: String) = servers.find { it.id == id }

  fun addServer(server: WebServerConfig) = changed { servers += server }

  fun removeServer(server: WebServerConfig) = changed { servers -= server }

  private fun changed(change: () -> Unit) {
    change()
    ApplicationManager.getApplication().messageBus.syncPublisher(WebDeploymentTopics.WEB_SERVER_CONFIGS).serversChanged()
  }

  override fun dispose() = servers.clear()

  companion object {
    // The project argument is ignored, so every project shares one application-wide server list,
    // unlike Web Deployment, where this manager is kept per project.
    @JvmStatic fun getInstance(project: Project?): GroupedServersConfigManager =
      ApplicationManager.getApplication().getService(GroupedServersConfigManager::class.java)
  }
}

class Deployable private constructor(val config: WebServerConfig) {
  fun getName() = config.name

  fun getPresentablePath(file: FileObject): String = file.name.path

  companion object {
    @JvmStatic fun create(config: WebServerConfig, project: Project?) = Deployable(config)
  }
}

class DeploymentPathMapping {
  var localPath: String? = null
  var deployPath: String? = null

  /**
   * The server's root path is not prepended here, while Web Deployment joins it with the mapping's
   * deploy path.
   */
  fun getFullDeployPath(server: Deployable) = deployPath

  fun mapToDeployPath(localFile: FileObject, server: Deployable) = deployPath + localFile.name.path.removePrefix(localPath!!)

  fun mapToLocalFile(deployFile: FileObject, server: Deployable): FileObject =
    DeploymentPathUtils.getLocalFile(localPath + deployFile.name.path.removePrefix(deployPath!!))
}

enum class TraceLevel { GENERAL, DETAILS }

class PublishConfig : Cloneable {
  enum class AutoUploadState { ALWAYS, ON_EXPLICIT_SAVE, NEVER }

  var autoUploadState = AutoUploadState.NEVER
  var isAutoUploadExternalChanges = false
  var isDeleteMissingItems = false
  var traceLevel = TraceLevel.GENERAL
  var excludedByNamePatterns = ""
  var isCreateEmptyDirectories = false
  var folderPermissions = -1
  var isConfirmBeforeDeletion = false
  private var mappings = HashMap<String, List<DeploymentPathMapping>>()
  private var excludedPaths = HashMap<String, List<String>>()

  fun getPathMappings(serverId: String) = mappings[serverId].orEmpty()

  fun setPathMappings(serverId: String, pathMappings: List<DeploymentPathMapping>) { mappings[serverId] = pathMappings.toList() }

  fun getExcludedPaths(serverId: String) = excludedPaths[serverId].orEmpty()

  fun setExcludedPaths(serverId: String, paths: List<String>) { excludedPaths[serverId] = paths.toList() }

  fun isExcludedByName(path: String) = excludedByNamePatterns.split(';').filter { it.isNotBlank() }
    .any { Regex(Regex.escape(it.trim()).replace("*", "\\E.*\\Q")).matches(File(path).name) }

  fun getNearestMappingForLocal(file: FileObject, b1: Boolean, b2: Boolean, b3: Boolean, server: Deployable) =
    nearest(server, file.name.path, DeploymentPathMapping::localPath)

  fun getNearestMappingDeploy2Local(file: FileObject, b: Boolean, server: Deployable) = nearest(server, file.name.path, DeploymentPathMapping::deployPath)

  fun getChildMappingsForLocal(file: FileObject, b1: Boolean, b2: Boolean, server: Deployable) = children(server, file, DeploymentPathMapping::localPath)

  fun getChildMappingsDeploy2Local(file: FileObject, server: Deployable) = children(server, file, DeploymentPathMapping::deployPath)

  private fun nearest(server: Deployable, path: String, root: (DeploymentPathMapping) -> String?): Pair<DeploymentPathMapping?, Boolean> {
    val mapping = getPathMappings(server.config.id).filter { under(path, root(it)) }.maxByOrNull { root(it)!!.length } ?: return Pair(null, false)
    val localPath = mapping.localPath + path.removePrefix(root(mapping)!!)
    return if (getExcludedPaths(server.config.id).any { under(localPath, it) }) Pair(null, true) else Pair(mapping, false)
  }

  private fun children(server: Deployable, file: FileObject, root: (DeploymentPathMapping) -> String?) =
    Pair(getPathMappings(server.config.id).filter { root(it) != file.name.path && under(root(it)!!, file.name.path) }, false)

  private fun under(path: String, root: String?) = root != null && (path == root || path.startsWith(root.trimEnd('/') + "/"))

  public override fun clone() = (super.clone() as PublishConfig).also {
    it.mappings = HashMap(mappings)
    it.excludedPaths = HashMap(excludedPaths)
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): PublishConfig = project.getService(PublishConfig::class.java)
  }
}
