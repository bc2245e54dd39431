/*
 * Wraps an Android Surface in an EGL window surface so that OpenGL ES 2 frames can be drawn into
 * it and handed on with timestamps. The init block gets and initializes the default display, picks
 * one RGBA 8-bit ES2 config with the recordable attribute, and creates the window surface and its
 * binding. Per frame, a caller runs enable, draws, sets the presentation time, swaps buffers and
 * then calls disable. The release method tears down the surface and display, then releases the
 * Surface.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.annotation.TargetApi
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Build
import android.view.Surface
import ly.img.android.opengl.canvas.EglSurfaceBinding

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class VideoEncoderInputSurface(
    private var surface: Surface) {

  /**
   * These start as the EGL "no" sentinels, and release resets them. The release guard relies on
   * eglDisplay holding the sentinel.
   */
  private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
  private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
  private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
  private var glCurrent: EglSurfaceBinding? = null


  init {
    eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    if (eglDisplay === EGL14.EGL_NO_DISPLAY) {
      throw RuntimeException("unable to get EGL14 display")
    }
    // eglInitialize writes the major version to index 0 and the minor version to index 1, so one
    // two-slot array holds both.
    val version = IntArray(2)
    throwOtherwise(EGL14.eglInitialize(eglDisplay, version, 0, version, 1), "unable to initialize EGL14")

    val attribList = intArrayOf(
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL_RECORDABLE_ANDROID, 1,
        EGL14.EGL_NONE)
    // The one-slot array limits eglChooseConfig to a single matching config. numConfigs receives
    // how many were found.
    val configs = arrayOfNulls<EGLConfig>(1)
    val numConfigs = IntArray(1)
    if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0,
            configs, 0, configs.size, numConfigs, 0)) {
      throw RuntimeException("unable to find RGB888+recordable ES2 EGL config")
    }
    val config = configs[0]

    checkEglError("eglCreateContext RGB888+recordable ES2")
    // No new context is made here; this stores whatever context is current on the calling thread.
    eglContext = EGL14.eglGetCurrentContext()

    // The attribute list holds only the terminator, so the window surface gets default attributes.
    val surfaces = intArrayOf(EGL14.EGL_NONE)

    eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, config, surface, surfaces, 0) ?: throw RuntimeException("surface was null")

    glCurrent = EglSurfaceBinding(eglDisplay, eglSurface)
  }


  fun release() {
    // EGL teardown runs only while a display is held. After a release, eglDisplay is the sentinel,
    // so this part is skipped.
    if (eglDisplay !== EGL14.EGL_NO_DISPLAY) {
      EGL14.eglDestroySurface(eglDisplay, eglSurface)
      EGL14.eglTerminate(eglDisplay)
    }
    surface.release()
    eglDisplay = EGL14.EGL_NO_DISPLAY
    eglContext = EGL14.EGL_NO_CONTEXT
    eglSurface = EGL14.EGL_NO_SURFACE
  }

  private fun checkEglError(msg: String) {
    val error: Int = EGL14.eglGetError()
    if (error != EGL14.EGL_SUCCESS) {
      throw RuntimeException("$msg: EGL error: 0x${Integer.toHexString(error)}")
    }
  }

  private fun throwOtherwise(succeed: Boolean, msg: String) {
    if (!succeed) {
      throw RuntimeException(msg)
    }
  }

  fun disable() {
    glCurrent!!.releaseCurrent()
  }

  fun enable() {
    glCurrent!!.makeCurrent()
    // A swap interval of 0 lets eglSwapBuffers return without waiting for a display refresh.
    EGL14.eglSwapInterval(eglDisplay, 0)
  }

  fun setPresentationTime(nsecs: Long) {
    // Sets the timestamp, in nanoseconds, for the frame that the next swapBuffers call presents.
    EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs)
    checkEglError("eglPresentationTimeANDROID")
  }

  fun swapBuffers(): Boolean {
    // glFinish blocks until every queued GL command is done, so the swapped frame is complete.
    GLES20.glFinish()
    val result = EGL14.eglSwapBuffers(eglDisplay, eglSurface)
    checkEglError("eglSwapBuffers")
    return result
  }

  companion object {
    private const val EGL_RECORDABLE_ANDROID = 0x3142
  }
}
