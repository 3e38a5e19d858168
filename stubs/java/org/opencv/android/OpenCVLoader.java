package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader, which the served OpenCV jar (org.bytedeco:opencv) does not
 * have: initDebug() loads that jar's opencv_java natives through JavaCPP, as the Android class loads
 * the app's bundled OpenCV library.
 */
public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
