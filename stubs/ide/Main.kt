// Stand-in for the IDE's start: registers an SFTP host, opens the project with the plugin loaded, auto-uploads and uploads it, then closes it.
package com.intellij.idea

import com.intellij.openapi.project.ProjectManager
import com.intellij.ssh.config.unified.SshConfig
import com.jetbrains.cidr.system.AutoUploadManager
import com.jetbrains.cidr.system.RemoteDeploymentUtil
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import java.io.File

/**
 * Unlike the platform's entry point, which starts the IDE, this main needs two arguments, a
 * project directory and a remote directory.
 */
fun main(args: Array<String>) {
  val (projectDir, remoteDir) = args.map { File(it).absoluteFile.apply { mkdirs() } }
  val host = RemoteDeploymentUtil.createSftpWebServerConfig(SshConfig("localhost"), "localhost", "example-sftp-host")
  GroupedServersConfigManager.getInstance(null).addServer(host)
  val project = ProjectManager.openProject(projectDir.path)
  val manager = AutoUploadManager.getInstance(project)
  println("Auto-upload hosts: ${manager.hosts}")
  val publishConfig = PublishConfig.getInstance(project)
  publishConfig.setPathMappings(host.id, listOf(DeploymentPathMapping().apply { localPath = projectDir.path; deployPath = remoteDir.path }))
  manager.subscribe(setOf(host.id))
  RemoteDeploymentUtil.runUploadTask(project, host, publishConfig).get()
  println("Remote ${remoteDir.path} holds:")
  remoteDir.walk().filter { it.isFile }.forEach { println("  " + it.relativeTo(remoteDir)) }
  ProjectManager.closeProject(project)
}
