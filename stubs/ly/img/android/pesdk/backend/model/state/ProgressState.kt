// Stand-in for the editor SDK's export progress state.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class ProgressState : ImglyState() {
  interface OnResultSaveProgress {
    fun onProgress(progress: Float)
  }

  private var callback: OnResultSaveProgress? = null

  fun setOnResultSaveProgressCallback(callback: OnResultSaveProgress) { this.callback = callback }

  fun notifyExportStart() = dispatchEvent("ProgressState.EXPORT_START")

  fun notifyExportFinish() = dispatchEvent("ProgressState.EXPORT_FINISH")

  fun setExportProgress(chunk: Int, chunkCount: Int, chunkProgress: Int) = setExportProgress(chunk, chunkCount.toLong(), chunkProgress.toLong())

  fun setExportProgress(chunk: Int, chunkCount: Long, chunkProgress: Long) {
    callback?.onProgress(if (chunkCount <= 0) 1f else (chunk + chunkProgress / 100f) / chunkCount)
    dispatchEvent("ProgressState.EXPORT_PROGRESS")
  }
}
