/*
 * Stand-in for the native library "hello-jni" that CourseDecryptManager and PdfFileDecryptManager load.
 * The real one holds the content keys, which can't be had: every function here refuses and returns NULL,
 * so a job that needs a key stops at that gate through the code's own error handling.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_galridex_reader_utility_CourseDecryptManager_getCourseContentDecryptKeyFromJNI(
        JNIEnv *env, jobject thiz, jstring bookId, jstring contentKey) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_galridex_reader_utility_CourseDecryptManager_getVideoContentDecryptKeyFromJNI(
        JNIEnv *env, jobject thiz, jstring bookId, jstring contentKey) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_galridex_reader_utility_CourseDecryptManager_getCourseEncryptedIVFromJNI(
        JNIEnv *env, jobject thiz) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_galridex_reader_utility_CourseDecryptManager_getVimeoTockenFromJNI(
        JNIEnv *env, jobject thiz) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_galridex_reader_utility_PdfFileDecryptManager_generateFilenameDecryptKeyFromJNI(
        JNIEnv *env, jobject thiz, jstring input) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_galridex_reader_utility_PdfFileDecryptManager_getBookContentDecryptKeyFromJNI(
        JNIEnv *env, jobject thiz, jstring documentName, jstring passPhrase) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_galridex_reader_utility_PdfFileDecryptManager_getEncryptedIVFromJNI(
        JNIEnv *env, jobject thiz) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_galridex_reader_utility_PdfFileDecryptManager_getPdfEncryptionKeyFromJni(
        JNIEnv *env, jobject thiz, jstring password) {
    return NULL;
}
