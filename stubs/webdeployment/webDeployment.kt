// Stand-in for Web Deployment's transfer machinery: topics, listeners, path utilities, operations and list-based transfer tasks, on real files through commons-vfs.
package com.jetbrains.plugins.webDeployment

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.ssh.interaction.ConnectionOwner
import com.intellij.util.messages.Topic
import com.jetbrains.plugins.webDeployment.config.Deployable
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager
import org.apache.commons.vfs2.FileName
import org.apache.commons.vfs2.FileObject
import org.apache.commons.vfs2.FileSystemException
import org.apache.commons.vfs2.FileType
import org.apache.commons.vfs2.Selectors
import org.apache.commons.vfs2.VFS
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.text.MessageFormat

interface DeploymentConfigChangeListener {
  fun optionsChanged() {}
  fun excludedPathsChanged() {}
  fun pathMappingsChanged(serverId: String) {}
}

fun interface WebServerConfigsChangedListener {
  fun serversChanged()
}

object WebDeploymentTopics {
  @JvmField val DEPLOYMENT_CONFIG = Topic(DeploymentConfigChangeListener::class.java)
  @JvmField val WEB_SERVER_CONFIGS = Topic(WebServerConfigsChangedListener::class.java)
}

interface UploadableRunConfigurationsFilter {
  fun isUploadBeforeRunEnabled(runConfiguration: RunConfiguration): Boolean

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<UploadableRunConfigurationsFilter>("com.jetbrains.plugins.webDeployment.uploadableRunConfigurationsFilter")
  }
}

class DefaultServerStatusBarWidgetFactory : StatusBarWidgetFactory {
  override val id = "DefaultServerStatusBarWidget"
}

object WDBundle {
  private val texts = mapOf(
    "upload.to" to "Upload to {0}",
    "download.from" to "Download from {0}",
    "collecting.files.0" to "Collecting files: {0}",
    "failed.to.process" to "Failed to process {0}: {1}",
    "unsupported.name" to "Unsupported file name: {0}",
    "transferred" to "{0} operations done",
  )

  @JvmStatic fun message(key: String, vararg params: Any?): String = MessageFormat.format(texts.getValue(key), *params)
}

object ConnectionOwnerFactory {
  @JvmStatic fun createConnectionOwner(project: Project?) = ConnectionOwner(project)
}

interface DeploymentRevisionTracker

class ProjectDeploymentRevisionTracker : DeploymentRevisionTracker {
  companion object {
    @JvmStatic fun getInstance(project: Project): DeploymentRevisionTracker = project.getService(ProjectDeploymentRevisionTracker::class.java)
  }
}

enum class IgnoreOverwritingStrategy { OVERWRITE }

class ExecutionContext(val project: Project?, val config: PublishConfig, val server: Deployable, val isServerSideModification: Boolean,
                       val progressIndicator: ProgressIndicator, private val connection: RemoteConnection) {
  var ignoreOverwritingStrategy = IgnoreOverwritingStrategy.OVERWRITE
  val deploymentMode = DeploymentMode()

  fun findRemoteFile(path: String, refresh: Boolean) = connection.resolveFile(path)
}

class DeploymentMode {
  fun sourceIsFile(source: FileObject, target: FileObject, context: ExecutionContext, result: MutableList<TransferOperation>) {
    result += TransferOperation.Copy(source, target)
  }

  fun sourceNotExist(target: FileObject, context: ExecutionContext, result: MutableList<TransferOperation>, root: Boolean) {
    if (isDeleteMissingItemsPossible(context) && target.exists()) result += TransferOperation.Delete(target, target.type == FileType.FOLDER, true)
  }

  fun isDeleteMissingItemsPossible(context: ExecutionContext) = context.config.isDeleteMissingItems
}

class DeploymentPathChecker {
  private val processed = HashMap<String, FileObject>()

  fun initProcessing() = processed.clear()

  fun getAlreadyProcessedFileObject(file: FileObject) = processed.putIfAbsent(File(file.name.path).canonicalPath, file)
}

object DeploymentPathUtils {
  @JvmField val NO_CHILDREN = emptyArray<FileObject>()

  @JvmStatic fun getLocalFile(path: String): FileObject = VFS.getManager().toFileObject(File(path))

  @JvmStatic fun getLocalPath(file: FileObject): String = file.name.path

  @JvmStatic fun getChildren(file: FileObject): Array<FileObject> = file.children

  @JvmStatic fun getType(file: FileObject, exists: Boolean): FileType = if (exists) file.type else FileType.IMAGINARY

  @JvmStatic fun refreshRemoteFile(file: FileObject, context: ExecutionContext) = file.refresh()

  @JvmStatic fun getErrorMessageForUnsupportedName(name: FileName, server: Deployable) =
    if (name.baseName.any { it in "\\:*?\"<>|" }) WDBundle.message("unsupported.name", name.path) else null

  @JvmStatic fun getExcludedFile(context: ExecutionContext, source: FileObject, target: FileObject): FileObject? {
    val local = if (context.isServerSideModification) source else target
    return local.takeIf { context.config.getNearestMappingForLocal(it, false, true, false, context.server).second }
  }

  class ErrorsAndExclusions {
    val errors = mutableListOf<String>()
    val excludedPaths = mutableListOf<String>()

    fun addError(error: String) { errors += error }

    fun addExcludedPath(file: FileObject, local: Boolean, context: ExecutionContext) { excludedPaths += file.name.path }

    fun addAllPaths(other: ErrorsAndExclusions) {
      errors += other.errors
      excludedPaths += other.excludedPaths
    }

    fun addAll(other: ErrorsAndExclusions): Boolean {
      addAllPaths(other)
      return other.errors.isNotEmpty()
    }

    companion object {
      @JvmStatic fun reportErrors(errors: List<String>) = ErrorsAndExclusions().apply { this.errors += errors }
    }
  }
}

object PublishUtils {
  @JvmStatic fun isFatal(e: FileSystemException) = e.cause is java.net.ConnectException

  @JvmStatic fun getMessage(e: Throwable, detailed: Boolean): String = e.message ?: e.toString()
}

abstract class TransferOperation(val target: FileObject) {
  @Throws(FileSystemException::class)
  abstract fun run(context: ExecutionContext)

  class Copy(private val source: FileObject, target: FileObject) : TransferOperation(target) {
    override fun run(context: ExecutionContext) = target.copyFrom(source, Selectors.SELECT_SELF)
  }

  class CreateFolder(target: FileObject) : TransferOperation(target) {
    override fun run(context: ExecutionContext) = target.createFolder()
  }

  class ChangePermissions(target: FileObject) : TransferOperation(target) {
    override fun run(context: ExecutionContext) {
      val permissions = context.config.folderPermissions
      Files.setPosixFilePermissions(File(target.name.path).toPath(),
                                    PosixFilePermissions.fromString((8 downTo 0).map { if (permissions shr it and 1 == 1) "rwx"[2 - it % 3] else '-' }.joinToString("")))
    }
  }

  open class Delete(target: FileObject, private val folder: Boolean, private val recursive: Boolean) : TransferOperation(target) {
    override fun run(context: ExecutionContext) { if (folder && recursive) target.deleteAll() else target.delete() }
  }

  class UserConfirmedDelete(target: FileObject, type: FileType) : Delete(target, type == FileType.FOLDER, true)
}

abstract class TransferTask(project: Project?, title: String, cancellable: Boolean) : Task.Backgroundable(project, title, cancellable) {
  class ResultWithErrors(val operations: List<TransferOperation>, val errors: DeploymentPathUtils.ErrorsAndExclusions)

  abstract class ListBased(project: Project?, private val connectionOwner: ConnectionOwner, private val serverSideModification: Boolean,
                           private val publishConfig: PublishConfig, private val serverConfig: Deployable, title: String,
                           updateLocalHistory: Boolean, background: Boolean, cancellable: Boolean, revisionTracker: DeploymentRevisionTracker)
    : TransferTask(project, title, cancellable) {

    @Throws(FileSystemException::class)
    protected abstract fun buildOperationsList(context: ExecutionContext): ResultWithErrors

    protected open fun getExistingConnection(): RemoteConnection? = null

    protected open fun showBalloon(type: MessageType, text: String, isSummary: Boolean) {
      project?.let { Notification("Web Deployment", title, text, if (type == MessageType.ERROR) NotificationType.ERROR else NotificationType.INFORMATION).notify(it) }
    }

    override fun run(indicator: ProgressIndicator) {
      val connection = getExistingConnection()
        ?: RemoteConnectionManager.getInstance().openConnection(connectionOwner, title, serverConfig, FileTransferConfig.Origin.Default, null, null)
      val context = ExecutionContext(project, publishConfig, serverConfig, serverSideModification, indicator, connection)
      val result = buildOperationsList(context)
      val errors = result.errors.errors.toMutableList()
      for (operation in result.operations) {
        indicator.checkCanceled()
        try { operation.run(context) } catch (e: FileSystemException) { errors += WDBundle.message("failed.to.process", operation.target.name.path, PublishUtils.getMessage(e, false)) }
      }
      if (errors.isEmpty()) showBalloon(MessageType.INFO, WDBundle.message("transferred", result.operations.size), true)
      else showBalloon(MessageType.ERROR, errors.joinToString("\n"), false)
    }
  }
}
