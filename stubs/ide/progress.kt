// Stand-in for the IntelliJ Platform's progress API: indicators, background tasks run on pooled daemon threads.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.Executors

class ProcessCanceledException : RuntimeException()

interface TaskInfo

interface ProgressIndicator {
  fun start()
  fun stop()
  fun isRunning(): Boolean
  fun cancel()
  fun isCanceled(): Boolean
  fun checkCanceled()
  fun setText(text: String?)
  fun getText(): String?
  fun setText2(text: String?)
  fun getText2(): String?
  fun getFraction(): Double
  fun setFraction(fraction: Double)
  fun pushState()
  fun popState()
  fun isModal(): Boolean
  fun getModalityState(): ModalityState
  fun setModalityProgress(modalityProgress: ProgressIndicator?)
  fun isIndeterminate(): Boolean
  fun setIndeterminate(indeterminate: Boolean)
  fun isPopupWasShown(): Boolean
  fun isShowing(): Boolean
}

open class EmptyProgressIndicator : ProgressIndicator {
  @Volatile private var canceled = false
  @Volatile private var running = false
  private var text: String? = null
  private var text2: String? = null
  private var fraction = 0.0
  private var indeterminate = true

  override fun start() { running = true }
  override fun stop() { running = false }
  override fun isRunning() = running
  override fun cancel() { canceled = true }
  override fun isCanceled() = canceled
  override fun checkCanceled() { if (canceled) throw ProcessCanceledException() }
  override fun setText(text: String?) { this.text = text }
  override fun getText() = text
  override fun setText2(text: String?) { text2 = text }
  override fun getText2() = text2
  override fun getFraction() = fraction
  override fun setFraction(fraction: Double) { this.fraction = fraction }
  override fun pushState() {}
  override fun popState() {}
  override fun isModal() = false
  override fun getModalityState() = ModalityState.nonModal()
  override fun setModalityProgress(modalityProgress: ProgressIndicator?) {}
  override fun isIndeterminate() = indeterminate
  override fun setIndeterminate(indeterminate: Boolean) { this.indeterminate = indeterminate }
  override fun isPopupWasShown() = false
  override fun isShowing() = false
}

object ProgressIndicatorProvider {
  internal val current = ThreadLocal<ProgressIndicator>()

  @JvmStatic fun getGlobalProgressIndicator(): ProgressIndicator? = current.get()
}

class Task {
  /**
   * canBeCancelled is not kept here, while the platform's Task.Backgroundable stores it and
   * reports it through isCancellable.
   */
  abstract class Backgroundable(val project: Project?, val title: String, canBeCancelled: Boolean) {
    abstract fun run(indicator: ProgressIndicator)
    open fun onSuccess() {}
    open fun onCancel() {}
    open fun onThrowable(error: Throwable) = Logger.getInstance(javaClass).warn(title, error)
    open fun onFinished() {}
  }
}

class ProgressManager {
  private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

  /**
   * The task and its onSuccess, onCancel, onThrowable and onFinished callbacks all run on the same
   * pooled thread here, whereas the platform runs these callbacks on the event dispatch thread.
   */
  fun runProcessWithProgressAsynchronously(task: Task.Backgroundable, indicator: ProgressIndicator) = pool.execute {
    ProgressIndicatorProvider.current.set(indicator)
    try {
      indicator.start()
      task.run(indicator)
      indicator.checkCanceled()
      task.onSuccess()
    }
    catch (e: ProcessCanceledException) { task.onCancel() }
    catch (e: Throwable) { task.onThrowable(e) }
    finally {
      indicator.stop()
      ProgressIndicatorProvider.current.remove()
      task.onFinished()
    }
  }

  companion object {
    @JvmStatic fun getInstance(): ProgressManager = com.intellij.openapi.application.ApplicationManager.getApplication().getService(ProgressManager::class.java)
  }
}
