/*
 * Tests RemoteDeploymentUtil's transfer code against a localhost SFTP host whose remote side is a
 * local temp directory. The tests cover uploading every mapped root, and downloading a tree while
 * skipping name patterns and reporting file names that cannot be created. They also cover deleting
 * local files that are missing remotely, only when that option is set, and resolving remote files
 * through a connection. Futures are awaited with a ten-second limit.
 */
package com.jetbrains.cidr.system

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils
import com.jetbrains.plugins.webDeployment.ExecutionContext
import com.jetbrains.plugins.webDeployment.IgnoreOverwritingStrategy
import com.jetbrains.plugins.webDeployment.TransferOperation
import com.jetbrains.plugins.webDeployment.config.Deployable
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.TimeUnit

class TransferTest {
  @Test
  fun `runUploadTask puts every mapped root on the host`() {
    val project = open()
    val remote = dir()
    val host = host(project, remote)
    File(project.basePath, "src").mkdirs()
    File(project.basePath, "include/a.h").apply { parentFile.mkdirs() }.writeText("h")
    File(project.basePath, "src/a.cpp").writeText("cpp")
    val config = PublishConfig.getInstance(project)
    // Two mappings replace the host's single root mapping, so src and include go to the separate
    // remote folders s and i.
    config.setPathMappings(host.id, listOf(mapping("${project.basePath}/src", "$remote/s"), mapping("${project.basePath}/include", "$remote/i")))
    RemoteDeploymentUtil.runUploadTask(project, host, config).get(10, TimeUnit.SECONDS)
    assertEquals("cpp" to "h", File(remote, "s/a.cpp").readText() to File(remote, "i/a.h").readText())
    ProjectManager.closeProject(project)
  }

  @Test
  fun `download copies the remote tree but names excluded by name and reports unsupported names`() {
    val project = open()
    val remote = dir()
    // Each file's content is its own relative path. "bad|name" is the name the download must
    // report instead of writing.
    for (path in listOf("a/b/c.txt", "a/skip.tmp", "bad|name")) File(remote, path).apply { parentFile.mkdirs() }.writeText(path)
    val host = host(project, remote)
    // The "*.tmp" pattern excludes skip.tmp by name during the download.
    PublishConfig.getInstance(project).excludedByNamePatterns = "*.tmp"
    val server = Deployable.create(host, project)
    val shown = notifications(project)
    val local = File(project.basePath, "download")
    RemoteDeploymentUtil.downloadInternal(project, host.id, server, RemoteDeploymentUtil.getConnection(project, server)!!, remote.path, local.path,
                                          IgnoreOverwritingStrategy.OVERWRITE).get(10, TimeUnit.SECONDS)
    // Only c.txt arrives: skip.tmp is excluded, and bad|name shows up in a notification.
    assertEquals(listOf("a/b/c.txt"), local.walk().filter { it.isFile }.map { it.relativeTo(local).path }.toList())
    assertTrue(shown.single().content.contains("bad|name"))
    ProjectManager.closeProject(project)
  }

  @Test
  fun `PathProcessor deletes local files the remote no longer has only when missing items are deleted`() {
    val project = open()
    val remote = dir()
    File(remote, "kept.txt").writeText("kept")
    val gone = File(project.basePath, "gone.txt").apply { writeText("gone") }
    val host = host(project, remote)
    val config = PublishConfig.getInstance(project)
    val server = Deployable.create(host, project)
    val context = ExecutionContext(project, config, server, false, EmptyProgressIndicator(), RemoteDeploymentUtil.getConnection(project, server)!!)
    // Runs twice on the same files. With the flag off, gone.txt survives; with it on, gone.txt is
    // deleted. kept.txt is copied both times.
    for (deleteMissingItems in listOf(false, true)) {
      config.isDeleteMissingItems = deleteMissingItems
      val operations = ArrayList<TransferOperation>()
      RemoteDeploymentUtil.PathProcessor(context, operations)
        .processPath(DeploymentPathUtils.getLocalFile(remote.path), DeploymentPathUtils.getLocalFile(project.basePath), config.getPathMappings(host.id).single())
      // The collected operations are run against the same context.
      operations.forEach { it.run(context) }
      assertEquals(!deleteMissingItems, gone.exists())
      assertEquals("kept", File(project.basePath, "kept.txt").readText())
    }
    ProjectManager.closeProject(project)
  }

  @Test
  fun `a connection resolves the host's files`() {
    val project = open()
    val remote = dir()
    File(remote, "x").writeText("x")
    val server = Deployable.create(host(project, remote), project)
    // resolveFile takes a remote path as a string, and the file exists because the remote side is
    // a local directory.
    assertTrue(RemoteDeploymentUtil.getConnection(project, server)!!.resolveFile("$remote/x").exists())
    ProjectManager.closeProject(project)
  }
}
