/*
 * Holds the SDK version string and a private init that passes e_2.b() to
 * OrientationSensor.initSensor.
 */
package ly.img.android;

import androidx.annotation.Keep;

import ly.img.android.pesdk.utils.OrientationSensor;

@Keep
class PESDKInit {
    @Keep
    public static final String VERSION_NAME = "8.0.2";
    @Keep
    private static void init() {
      OrientationSensor.initSensor(e_2.b());
    }
}
