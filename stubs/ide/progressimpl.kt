// Stand-in for the IntelliJ Platform's BackgroundableProcessIndicator: its state delegates are asked on checkCanceled.
package com.intellij.openapi.progress.impl

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.TaskInfo
import com.intellij.openapi.wm.ex.ProgressIndicatorEx
import java.util.concurrent.CopyOnWriteArrayList

class BackgroundableProcessIndicator(task: Task.Backgroundable) : EmptyProgressIndicator(), ProgressIndicatorEx {
  private val delegates = CopyOnWriteArrayList<ProgressIndicatorEx>()

  override fun addStateDelegate(delegate: ProgressIndicatorEx) { delegates += delegate }
  override fun checkCanceled() {
    delegates.forEach { it.checkCanceled() }
    super.checkCanceled()
  }
  override fun finish(task: TaskInfo) = stop()
  override fun isFinished(task: TaskInfo) = !isRunning()
  override fun wasStarted() = isRunning()
  override fun processFinish() = stop()
  /**
   * Only the text is copied here, while the platform's initStateFrom also copies the second text,
   * the fraction and the indeterminate flag.
   */
  override fun initStateFrom(indicator: ProgressIndicator) { setText(indicator.getText()) }
}
