/*
 * Shared test helpers. Each project opens in a fresh temp directory. A host is a localhost server
 * config, SFTP unless told otherwise, whose only mapping sends the project root to a chosen local
 * directory. Files are written through the virtual file system, and every notification published
 * on a project's bus can be recorded.
 */
package com.jetbrains.cidr.system

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ssh.config.unified.SshConfig
import com.jetbrains.plugins.webDeployment.config.AccessType
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import com.jetbrains.plugins.webDeployment.config.WebServerConfig
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

fun dir(): File = Files.createTempDirectory("clion").toFile()

fun open(): Project {
  // These system properties are never cleared, so they stay set for the rest of the JVM, and every
  // open() sets them again.
  System.setProperty("clion.remote.sync.step.timeout", "10")
  System.setProperty("clion.remote.sync.timeout", "1000")
  return ProjectManager.openProject(dir().path)
}

fun mapping(local: String, remote: String) = DeploymentPathMapping().apply { localPath = local; deployPath = remote }

fun host(project: Project, remote: File, accessType: AccessType = AccessType.SFTP): WebServerConfig {
  val host = RemoteDeploymentUtil.createSftpWebServerConfig("localhost", SshConfig("localhost"))
  // The access type is set after the config is created, which lets the same helper make FTP hosts.
  host.fileTransferConfig!!.accessType = accessType
  PublishConfig.getInstance(project).setPathMappings(host.id, listOf(mapping(project.basePath, remote.path)))
  GroupedServersConfigManager.getInstance(project).addServer(host)
  return host
}

fun save(project: Project, path: String, text: String) {
  // The file is created on disk first, because findFileByPath finds only existing files.
  // setBinaryContent then writes through the virtual file system.
  val file = File(project.basePath, path).apply { parentFile.mkdirs(); createNewFile() }
  LocalFileSystem.getInstance().findFileByPath(file.path)!!.setBinaryContent(text.toByteArray())
}

/**
 * A CopyOnWriteArrayList lets notifications published on another thread be added while a test
 * reads the list.
 */
fun notifications(project: Project) = CopyOnWriteArrayList<Notification>().also {
  project.messageBus.connect().subscribe(Notifications.TOPIC, Notifications(it::add))
}
