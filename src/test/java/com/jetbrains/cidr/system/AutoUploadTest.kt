/*
 * Tests the per-project auto-upload manager, using local temp directories as the remote side of
 * localhost SFTP hosts. The tests check which host ids subscribe keeps and that saved files reach
 * the remote. They also check how waitForSync reports completion, a timeout and cancellation, and
 * how deployment config events rebuild or drop the subscription. Each test opens a fresh project
 * with the helpers in Ide.kt and closes it at the end.
 */
package com.jetbrains.cidr.system

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics
import com.jetbrains.plugins.webDeployment.config.AccessType
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

class AutoUploadTest {
  @Test
  fun `subscribe keeps the SFTP hosts and the newest listener uploads saved files`() {
    val project = open()
    val remote = dir()
    val host = host(project, remote)
    val manager = AutoUploadManager.getInstance(project)
    // The FTP host and the unknown id are both dropped, so only the SFTP host remains in hosts.
    manager.subscribe(setOf(host.id, host(project, dir(), AccessType.FTP).id, "unknown"))
    assertEquals(setOf(host.id), manager.hosts)
    save(project, "a.txt", "one")
    assertTrue(manager.waitForSync(host.id, null))
    assertEquals("one", File(remote, "a.txt").readText())

    val otherRemote = dir()
    val other = host(project, otherRemote)
    // Subscribing again replaces the set: from here on, saves go only to the other host, and the
    // first remote keeps "one".
    manager.subscribe(setOf(other.id))
    save(project, "a.txt", "two")
    assertTrue(manager.waitForSync(other.id, null))
    assertEquals("two", File(otherRemote, "a.txt").readText())
    assertEquals("one", File(remote, "a.txt").readText())
    ProjectManager.closeProject(project)
  }

  @Test
  fun `hosts are saved on close and subscribed again when the project opens`() {
    var project = open()
    val host = host(project, dir())
    AutoUploadManager.getInstance(project).subscribe(setOf(host.id))
    ProjectManager.closeProject(project)
    // The subscribed ids are persisted into .idea/other.xml when the project closes, and reopening
    // restores them.
    assertTrue(File(project.basePath, ".idea/other.xml").readText().contains(host.id))

    project = ProjectManager.openProject(project.basePath)
    val manager = AutoUploadManager.getInstance(project)
    assertEquals(setOf(host.id), manager.hosts)
    // An indicator that is already cancelled makes waitForSync throw ProcessCanceledException
    // instead of returning a result.
    assertThrows<ProcessCanceledException> { manager.waitForSync(host.id, EmptyProgressIndicator().apply { cancel() }) }
    ProjectManager.closeProject(project)
  }

  @Test
  fun `waitForSync waits for pending uploads, times out on one that cannot finish and stops when cancelled`() {
    val project = open()
    val manager = AutoUploadManager.getInstance(project)
    // With nothing queued for an id, even an unknown one, waitForSync returns true.
    assertTrue(manager.waitForSync("nothing pending", null))
    val remote = dir()
    val host = host(project, remote)
    manager.subscribe(setOf(host.id))
    save(project, "b.txt", "b")
    assertTrue(manager.waitForSync(host.id, EmptyProgressIndicator()))
    assertEquals("b", File(remote, "b.txt").readText())
    assertThrows<ProcessCanceledException> { manager.waitForSync(host.id, EmptyProgressIndicator().apply { cancel() }) }

    // The remote root here is a regular file, so the upload cannot complete, and waitForSync gives
    // false once the wait set up in open() runs out.
    val stuck = host(project, File(dir(), "a file").apply { writeText("") })
    manager.subscribe(setOf(stuck.id))
    save(project, "c.txt", "c")
    assertFalse(manager.waitForSync(stuck.id, null))
    ProjectManager.closeProject(project)
  }

  @Test
  fun `deployment changes make the listener anew and a removed server is dropped`() {
    val project = open()
    val host = host(project, dir())
    val manager = AutoUploadManager.getInstance(project)
    manager.subscribe(setOf(host.id))
    val moved = dir()
    PublishConfig.getInstance(project).setPathMappings(host.id, listOf(mapping(project.basePath, moved.path)))
    // Announcing the options change makes the manager use the new mapping, so d.txt lands in the
    // moved directory.
    project.messageBus.syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).optionsChanged()
    save(project, "d.txt", "d")
    assertTrue(manager.waitForSync(host.id, null))
    assertEquals("d", File(moved, "d.txt").readText())

    // Removing the server from the grouped server list drops its id from the manager's hosts.
    GroupedServersConfigManager.getInstance(project).removeServer(host)
    assertEquals(emptySet<String>(), manager.hosts)
    ProjectManager.closeProject(project)
  }

  @Test
  fun `path mapping changes are passed on for auto-upload hosts only`() {
    val project = open()
    val host = host(project, dir())
    AutoUploadManager.getInstance(project).subscribe(setOf(host.id))
    var changes = 0
    project.messageBus.connect().subscribe(RemoteDeploymentListener.TOPIC, RemoteDeploymentListener { changes++ })
    val publisher = project.messageBus.syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG)
    // A host that is not subscribed for auto-upload causes no RemoteDeploymentListener event, and
    // the subscribed host causes exactly one.
    publisher.pathMappingsChanged(host(project, dir()).id)
    assertEquals(0, changes)
    publisher.pathMappingsChanged(host.id)
    assertEquals(1, changes)
    ProjectManager.closeProject(project)
  }
}
