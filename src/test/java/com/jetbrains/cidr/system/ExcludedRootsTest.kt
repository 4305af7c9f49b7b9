/*
 * Tests the notification offered when CLion marks or unmarks excluded directories while an
 * auto-upload host is subscribed. Accepting the notification adds the directory to the host's
 * excluded paths or removes it from them. The "Update and upload" action also sends the
 * directory's files. The last test covers the cases where nothing is shown, with notifications()
 * from Ide.kt recording what is published.
 */
package com.jetbrains.cidr.system

import com.intellij.notification.Notification
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.cidr.project.CidrRootConfiguration.RootType
import com.jetbrains.cidr.project.CidrRootConfigurationListener
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.File

class ExcludedRootsTest {
  @Test
  fun `an excluded root is offered to be excluded from deployment`() {
    val project = open()
    val remote = dir()
    val host = host(project, remote)
    val manager = AutoUploadManager.getInstance(project)
    manager.subscribe(setOf(host.id))
    val shown = notifications(project)
    val build = File(project.basePath, "build")
    // build is not yet excluded for the subscribed host, so marking it excluded produces exactly
    // one notification.
    project.messageBus.syncPublisher(CidrRootConfigurationListener.TOPIC).rootsAdded(listOf(build), RootType.EXCLUDED)
    val notification = shown.single()
    // The group id and the title are both the "Remote Development" text.
    assertEquals("Remote Development" to "Remote Development", notification.groupId to notification.title)
    notification.actions.single().actionPerformed()
    assertEquals(listOf(build.path), PublishConfig.getInstance(project).getExcludedPaths(host.id))
    save(project, "build/out.o", "o")
    assertTrue(manager.waitForSync(host.id, null))
    // Once build is excluded, files saved under it are not uploaded.
    assertFalse(File(remote, "build/out.o").exists())
    ProjectManager.closeProject(project)
  }

  @Test
  fun `an un-excluded root is offered to be included and uploaded`() {
    val project = open()
    val remote = dir()
    val host = host(project, remote)
    AutoUploadManager.getInstance(project).subscribe(setOf(host.id))
    val build = File(project.basePath, "build").apply { mkdirs() }
    File(build, "out.o").writeText("o")
    PublishConfig.getInstance(project).setExcludedPaths(host.id, listOf(build.path))
    val shown = notifications(project)
    project.messageBus.syncPublisher(CidrRootConfigurationListener.TOPIC).rootsRemoved(listOf(build), RootType.EXCLUDED)
    val actions = shown.single().actions
    // Unmarking offers two actions, and the second one also uploads the directory, so out.o
    // reaches the remote.
    assertEquals(listOf("Update", "Update and upload"), actions.map { it.text })
    actions[1].actionPerformed()
    assertEquals(emptyList<String>(), PublishConfig.getInstance(project).getExcludedPaths(host.id))
    assertEquals("o", File(remote, "build/out.o").readText())
    ProjectManager.closeProject(project)
  }

  @Test
  fun `no notification when the key is off, without hosts, for another root type or when nothing would change`() {
    val project = open()
    val shown = notifications(project)
    val publisher = project.messageBus.syncPublisher(CidrRootConfigurationListener.TOPIC)
    val build = listOf(File(project.basePath, "build"))
    // No host is subscribed yet, so this change is ignored.
    publisher.rootsAdded(build, RootType.EXCLUDED)
    val host = host(project, dir())
    AutoUploadManager.getInstance(project).subscribe(setOf(host.id))
    // SOURCE roots are ignored.
    publisher.rootsAdded(build, RootType.SOURCE)
    // build is not excluded yet, so removing it would change nothing.
    publisher.rootsRemoved(build, RootType.EXCLUDED)
    PublishConfig.getInstance(project).setExcludedPaths(host.id, build.map { it.path })
    // build is already excluded, so adding it would change nothing.
    publisher.rootsAdded(build, RootType.EXCLUDED)
    // With this property set to false, even a removal that would change the excluded paths is not
    // offered. The finally block clears the property so later tests are not affected.
    System.setProperty("clion.remote.mark.dir.excluded", "false")
    try {
      publisher.rootsRemoved(build, RootType.EXCLUDED)
    }
    finally {
      System.clearProperty("clion.remote.mark.dir.excluded")
    }
    assertEquals(emptyList<Notification>(), shown)
    ProjectManager.closeProject(project)
  }
}
