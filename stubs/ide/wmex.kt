// Stand-in for the IntelliJ Platform's ProgressIndicatorEx.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.TaskInfo

interface ProgressIndicatorEx : ProgressIndicator {
  fun addStateDelegate(delegate: ProgressIndicatorEx)
  fun finish(task: TaskInfo)
  fun isFinished(task: TaskInfo): Boolean
  fun wasStarted(): Boolean
  fun processFinish()
  fun initStateFrom(indicator: ProgressIndicator)
}
