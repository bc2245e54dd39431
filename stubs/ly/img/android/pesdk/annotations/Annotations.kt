// Stand-in for the editor SDK's annotations, read by its code generator only.
package ly.img.android.pesdk.annotations

@Retention(AnnotationRetention.SOURCE) annotation class ImglyEvents

@Retention(AnnotationRetention.SOURCE) annotation class StateEvents

@Retention(AnnotationRetention.SOURCE) annotation class LegacyEvent(val original: String)
