/*
 * Native side of com.zensarix.manager.util.JniUtil (library "jniTest"): build properties read
 * from a build.prop file, one "key=value" a line.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/*
 * The value of key in the file that BUILD_PROP names (else /system/build.prop), the last line
 * for the key winning; NULL when the file, the key or a value is missing.
 */
JNIEXPORT jstring JNICALL
Java_com_zensarix_manager_util_JniUtil_getBuildProp(JNIEnv *env, jobject self, jstring key)
{
    const char *path = getenv("BUILD_PROP");
    FILE *file = fopen(path != NULL ? path : "/system/build.prop", "r");
    if (file == NULL) return NULL;
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    size_t length = strlen(name);
    char line[4096], value[4096] = "";
    while (fgets(line, sizeof line, file) != NULL) {
        if (strncmp(line, name, length) == 0 && line[length] == '=') {
            line[strcspn(line, "\r\n")] = '\0';
            strcpy(value, line + length + 1);
        }
    }
    fclose(file);
    (*env)->ReleaseStringUTFChars(env, key, name);
    return value[0] != '\0' ? (*env)->NewStringUTF(env, value) : NULL;
}
