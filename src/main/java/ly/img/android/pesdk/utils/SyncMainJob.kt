/*
 * Runnable that runs the given lambda and passes its result, which may be null, to the
 * ThreadSync's jobDone.
 */
package ly.img.android.pesdk.utils

internal class SyncMainJob(
  private val mainJob: ThreadUtils.ThreadSync,
  private val runnable: () -> Any?)
  : Runnable {

  override fun run() {
    mainJob.jobDone(runnable.invoke())
  }
}
