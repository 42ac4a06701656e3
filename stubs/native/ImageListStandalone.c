/*
 * Stand-in for ImageListStandalone, the maker's native Windows library (ImageListStandalone.dll)
 * that answers the standalone viewer's requests: LocalImageServer loads it and calls it through
 * the native methods of com.valvonex.bitmapview.client.ImageList. The library is not part of
 * this source tree; this stand-in is built as libImageListStandalone.so and found through
 * java.library.path (System.loadLibrary("ImageListStandalone")).
 *
 * It renders nothing and keeps nothing. The server info names interface version 1 and the
 * viewer's default feature flags; closing a file succeeds, as none is ever open; no licence
 * server is stored and every licence check is refused; every other call answers failure in
 * the form its callers check: XML replies carry a non-zero <status><value> and a message,
 * the preview data array a status above 1, the palette and file info calls false, the
 * annotation file name an empty string.
 *
 * The natives are those ImageList declares, in its order; the 001 copy of ImageList gives
 * their readable names, shown with each function.
 */
#include <jni.h>

/* Failure status, in the envelope CollaborationResponse reads. */
#define FAILED(what) \
    "<status><value>-1</value><message>ImageListStandalone stand-in: " what "</message></status>"

/* Interface version 1 and the feature flags MainApplet assumes by default (2503). */
#define SERVER_INFO \
    "<status><value>0</value><server><version>1</version><flags>2503</flags></server></status>"

/* Preview data status: 0 ok, 1 canceled, above 1 failed. */
#define PREVIEW_FAILED 2

/* m(String): SetURLRoot. This stand-in serves no URLs, so there is no root to keep. */
JNIEXPORT void JNICALL Java_com_valvonex_bitmapview_client_ImageList_m
  (JNIEnv *env, jobject self, jstring urlRoot)
{
}

/* a(String,int): GetImageParams, opcode 5 (<parameters> of an image file). */
JNIEXPORT jstring JNICALL Java_com_valvonex_bitmapview_client_ImageList_a__Ljava_lang_String_2I
  (JNIEnv *env, jobject self, jstring imageName, jint port)
{
    return (*env)->NewStringUTF(env, FAILED("no image library to open image files"));
}

/*
 * b(String): CloseFile, opcode 14. This stand-in opens no file, so none is left open: closing
 * succeeds (the standalone session starts on a blank page, which closes the open file).
 */
JNIEXPORT jstring JNICALL Java_com_valvonex_bitmapview_client_ImageList_b__Ljava_lang_String_2
  (JNIEnv *env, jobject self, jstring imageName)
{
    return (*env)->NewStringUTF(env, "<status><value>0</value></status>");
}

/* c(String): GetImageInfo, opcode 9 (<info>: screen, barcode, Braille, dot percentage ...). */
JNIEXPORT jstring JNICALL Java_com_valvonex_bitmapview_client_ImageList_c__Ljava_lang_String_2
  (JNIEnv *env, jobject self, jstring query)
{
    return (*env)->NewStringUTF(env, FAILED("no image library to analyse images"));
}

/* d(String): GetServerInfo, opcode 18 (<server>). */
JNIEXPORT jstring JNICALL Java_com_valvonex_bitmapview_client_ImageList_d
  (JNIEnv *env, jobject self, jstring type)
{
    return (*env)->NewStringUTF(env, SERVER_INFO);
}

/* e(String): GetPreviewURL, opcode 10 (<preview>). */
JNIEXPORT jstring JNICALL Java_com_valvonex_bitmapview_client_ImageList_e
  (JNIEnv *env, jobject self, jstring uri)
{
    return (*env)->NewStringUTF(env, FAILED("no image library to make previews"));
}

/* f(String): DeletePreviewImage, opcode 4. */
JNIEXPORT jstring JNICALL Java_com_valvonex_bitmapview_client_ImageList_f
  (JNIEnv *env, jobject self, jstring previewName)
{
    return (*env)->NewStringUTF(env, FAILED("no preview image to delete"));
}

/* g(String): GetAnnotationFile, opcodes 11 and 12; the callers take an empty name as failure. */
JNIEXPORT jstring JNICALL Java_com_valvonex_bitmapview_client_ImageList_g
  (JNIEnv *env, jobject self, jstring imageFileName)
{
    return (*env)->NewStringUTF(env, "");
}

/*
 * h(String): GetSettings, opcode 7. LocalImageServer wraps the answer as
 * <status><value>0</value> answer </status>, so the failure is a value and message inside.
 */
JNIEXPORT jstring JNICALL Java_com_valvonex_bitmapview_client_ImageList_h
  (JNIEnv *env, jobject self, jstring key)
{
    return (*env)->NewStringUTF(env,
        "<value>-1</value><message>ImageListStandalone stand-in: no settings are stored</message>");
}

/* a(String,String): SetSettings, opcode 8. */
JNIEXPORT jstring JNICALL Java_com_valvonex_bitmapview_client_ImageList_a__Ljava_lang_String_2Ljava_lang_String_2
  (JNIEnv *env, jobject self, jstring key, jstring value)
{
    return (*env)->NewStringUTF(env, FAILED("no settings store to write to"));
}

/* i(String): CancelPreviewImage, opcode 13. */
JNIEXPORT jstring JNICALL Java_com_valvonex_bitmapview_client_ImageList_i
  (JNIEnv *env, jobject self, jstring previewUrl)
{
    return (*env)->NewStringUTF(env, FAILED("no preview to cancel"));
}

/* j(String): GetPreviewData; element 0 is the status. */
JNIEXPORT jintArray JNICALL Java_com_valvonex_bitmapview_client_ImageList_j
  (JNIEnv *env, jobject self, jstring fileName)
{
    jint status = PREVIEW_FAILED;
    jintArray data = (*env)->NewIntArray(env, 1);

    if (data != NULL)
        (*env)->SetIntArrayRegion(env, data, 0, 1, &status);
    return data;
}

/* a(int,Boolean): GetColorPalette; no palette entries are loaded. */
JNIEXPORT jboolean JNICALL Java_com_valvonex_bitmapview_client_ImageList_a__ILjava_lang_Boolean_2
  (JNIEnv *env, jobject self, jint flags, jobject init)
{
    return JNI_FALSE;
}

/* a(String,int,int,int,int,int,int): SetColorPaletteEntry; nothing is written. */
JNIEXPORT jboolean JNICALL Java_com_valvonex_bitmapview_client_ImageList_a__Ljava_lang_String_2IIIIII
  (JNIEnv *env, jobject self, jstring colorName, jint red, jint green, jint blue,
   jint alpha, jint isDisplayed, jint valueCode)
{
    return JNI_FALSE;
}

/* a(Component): ShowFileInfoInit. */
JNIEXPORT jboolean JNICALL Java_com_valvonex_bitmapview_client_ImageList_a__Ljava_awt_Component_2
  (JNIEnv *env, jobject self, jobject component)
{
    return JNI_FALSE;
}

/* a(Component,String): ShowFileInfoPaint. */
JNIEXPORT jboolean JNICALL Java_com_valvonex_bitmapview_client_ImageList_a__Ljava_awt_Component_2Ljava_lang_String_2
  (JNIEnv *env, jobject self, jobject component, jstring query)
{
    return JNI_FALSE;
}

/* b(Component): ShowFileInfoExit. */
JNIEXPORT jboolean JNICALL Java_com_valvonex_bitmapview_client_ImageList_b__Ljava_awt_Component_2
  (JNIEnv *env, jobject self, jobject component)
{
    return JNI_FALSE;
}

/* c(Component): ShowLicenseSetupPaint. */
JNIEXPORT jboolean JNICALL Java_com_valvonex_bitmapview_client_ImageList_c__Ljava_awt_Component_2
  (JNIEnv *env, jobject self, jobject component)
{
    return JNI_FALSE;
}

/* c(): GetLicenseServerName; the caller takes an empty name as none stored. */
JNIEXPORT jstring JNICALL Java_com_valvonex_bitmapview_client_ImageList_c__
  (JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "");
}

/* k(String): CheckLicense; no licence can be verified, so it always refuses. */
JNIEXPORT jboolean JNICALL Java_com_valvonex_bitmapview_client_ImageList_k
  (JNIEnv *env, jobject self, jstring licenseServer)
{
    return JNI_FALSE;
}
