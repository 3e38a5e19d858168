/*
 * Stand-in for libjni_module, the app's native face tracker, which is not in the commit and which no
 * served package has. It gives com.beltato.moooplus.NativeModule's three native methods what they
 * need, working on the real pixels with a plain skin-colour rule (no OpenCV cascade):
 *  - InitCV: reports that the tracker is ready.
 *  - TrackFace: finds the box of skin-coloured pixels; fills the found flag and the four corners
 *    (TL, BL, TR, BR, in pixels), the previous frame's corners, and returns the face warped into a
 *    128x128 RGBA image with an oval alpha mask.
 *  - ApplyFaceCoordinates: warps the given four corners into the same 128x128 RGBA image.
 * Built by the build with the machine's gcc (see build/resources.sh).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define OUT 128

static float previous[9];

static int is_skin(int argb) {
    int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
    int max = r > g ? (r > b ? r : b) : (g > b ? g : b);
    int min = r < g ? (r < b ? r : b) : (g < b ? g : b);
    return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15 && max - min > 15;
}

/* corners: TL x,y, BL x,y, TR x,y, BR x,y in pixels; writes OUT*OUT RGBA bytes. */
static jbyteArray warp(JNIEnv *env, jint w, jint h, jint *px, const float *c, jintArray size) {
    static jbyte out[OUT * OUT * 4];
    for (int y = 0; y < OUT; y++) {
        float v = (y + 0.5f) / OUT;
        for (int x = 0; x < OUT; x++) {
            float u = (x + 0.5f) / OUT;
            float sx = (1 - u) * (1 - v) * c[0] + (1 - u) * v * c[2] + u * (1 - v) * c[4] + u * v * c[6];
            float sy = (1 - u) * (1 - v) * c[1] + (1 - u) * v * c[3] + u * (1 - v) * c[5] + u * v * c[7];
            int ix = (int) sx, iy = (int) sy;
            if (ix < 0) ix = 0;
            if (ix >= w) ix = w - 1;
            if (iy < 0) iy = 0;
            if (iy >= h) iy = h - 1;
            int p = px[iy * w + ix];
            float du = u - 0.5f, dv = v - 0.5f;
            int inside = du * du + dv * dv <= 0.25f;
            jbyte *o = out + (y * OUT + x) * 4;
            o[0] = (jbyte) ((p >> 16) & 0xff);
            o[1] = (jbyte) ((p >> 8) & 0xff);
            o[2] = (jbyte) (p & 0xff);
            o[3] = (jbyte) (inside ? 255 : 0);
        }
    }
    jint dims[2] = {OUT, OUT};
    (*env)->SetIntArrayRegion(env, size, 0, 2, dims);
    jbyteArray result = (*env)->NewByteArray(env, OUT * OUT * 4);
    (*env)->SetByteArrayRegion(env, result, 0, OUT * OUT * 4, out);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_beltato_moooplus_NativeModule_InitCV(JNIEnv *env, jobject self, jstring appDir) {
    const char *dir = (*env)->GetStringUTFChars(env, appDir, NULL);
    char text[512];
    snprintf(text, sizeof text, "jni_module stand-in: skin-colour face tracker ready (%s)", dir);
    (*env)->ReleaseStringUTFChars(env, appDir, dir);
    memset(previous, 0, sizeof previous);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jbyteArray JNICALL Java_com_beltato_moooplus_NativeModule_TrackFace(JNIEnv *env, jobject self, jint w, jint h,
        jintArray pixels, jfloatArray coords, jintArray size, jfloatArray oldPoints) {
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    int minx = w, miny = h, maxx = -1, maxy = -1;
    long count = 0;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            if (is_skin(px[y * w + x])) {
                count++;
                if (x < minx) minx = x;
                if (x > maxx) maxx = x;
                if (y < miny) miny = y;
                if (y > maxy) maxy = y;
            }
        }
    }
    (*env)->SetFloatArrayRegion(env, oldPoints, 0, 9, previous);
    float c[9] = {0};
    jbyteArray result = NULL;
    if (count * 100 >= (long) w * h && maxx > minx && maxy > miny) {
        float corners[9] = {1, minx, miny, minx, maxy, maxx, miny, maxx, maxy};
        memcpy(c, corners, sizeof c);
        result = warp(env, w, h, px, c + 1, size);
    }
    (*env)->SetFloatArrayRegion(env, coords, 0, 9, c);
    memcpy(previous, c, sizeof previous);
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_beltato_moooplus_NativeModule_ApplyFaceCoordinates(JNIEnv *env, jobject self, jint w, jint h,
        jintArray pixels, jfloatArray mm, jintArray size) {
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    float c[8];
    (*env)->GetFloatArrayRegion(env, mm, 0, 8, c);
    jbyteArray result = warp(env, w, h, px, c, size);
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    return result;
}
