/*
 * Stands in for liblistfilter, the native side of com.drarano.srd1.crossover.filterctl.FilterCtrl:
 * a list of device models, read from the text file "filterlist" in the folder given to init.
 * Each line is "<model> <flags> [<icon file>]"; flag 'f' hides the model from device lists
 * (isFilterMode), flag 't' asks for the camera clock to be set (isNeedSyncTime), '-' is neither.
 * A relative icon file is taken from the folder set by getImagePath, else from the init folder.
 * syncFilterlist reads the file again and reports each icon through the static Java method named
 * to init (class, method, signature), found with FindClass; if the class or method is not there,
 * nothing is reported.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define CALLBACK_SIG "(Ljava/lang/String;JLjava/lang/String;JZ)V"

struct entry {
    char model[128];
    char flags[16];
    char icon[512];
};

static char g_root[1024], g_imgdir[1024], g_cls[256], g_method[128], g_sig[128];
static struct entry *g_list;
static int g_count;

static void copy_jstring(JNIEnv *env, jstring s, char *dst, size_t size)
{
    dst[0] = 0;
    if (s == NULL)
        return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return;
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static int is_dir(const char *path)
{
    struct stat st;
    return path[0] && stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static void load_list(void)
{
    char path[1100], line[1024];
    free(g_list);
    g_list = NULL;
    g_count = 0;
    snprintf(path, sizeof path, "%s/filterlist", g_root);
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return;
    while (fgets(line, sizeof line, f)) {
        struct entry e;
        memset(&e, 0, sizeof e);
        if (line[0] == '#' || sscanf(line, "%127s %15s %511s", e.model, e.flags, e.icon) < 2)
            continue;
        struct entry *grown = realloc(g_list, (g_count + 1) * sizeof *g_list);
        if (grown == NULL)
            break;
        g_list = grown;
        g_list[g_count++] = e;
    }
    fclose(f);
}

static int has_flag(JNIEnv *env, jstring jmodel, char flag)
{
    char model[128];
    copy_jstring(env, jmodel, model, sizeof model);
    for (int i = 0; i < g_count; i++)
        if (strcmp(g_list[i].model, model) == 0)
            return strchr(g_list[i].flags, flag) != NULL;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_drarano_srd1_crossover_filterctl_FilterCtrl_init(JNIEnv *env,
        jobject self, jstring rootPath, jstring authfilelogPath, jstring modelname, jstring ver,
        jstring vercfg)
{
    (void) self;
    (void) authfilelogPath;
    copy_jstring(env, rootPath, g_root, sizeof g_root);
    copy_jstring(env, modelname, g_cls, sizeof g_cls);
    copy_jstring(env, ver, g_method, sizeof g_method);
    copy_jstring(env, vercfg, g_sig, sizeof g_sig);
    g_imgdir[0] = 0;
    load_list();
    return is_dir(g_root) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_drarano_srd1_crossover_filterctl_FilterCtrl_close(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    free(g_list);
    g_list = NULL;
    g_count = 0;
}

JNIEXPORT jboolean JNICALL Java_com_drarano_srd1_crossover_filterctl_FilterCtrl_isNeedSyncTime(JNIEnv *env,
        jobject self, jstring model)
{
    (void) self;
    return has_flag(env, model, 't') ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_drarano_srd1_crossover_filterctl_FilterCtrl_isFilterMode(JNIEnv *env,
        jobject self, jstring model)
{
    (void) self;
    return has_flag(env, model, 'f') ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_drarano_srd1_crossover_filterctl_FilterCtrl_getImagePath(JNIEnv *env,
        jobject self, jstring path)
{
    (void) self;
    copy_jstring(env, path, g_imgdir, sizeof g_imgdir);
    return is_dir(g_imgdir) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_drarano_srd1_crossover_filterctl_FilterCtrl_syncFilterlist(JNIEnv *env, jobject self)
{
    (void) self;
    load_list();
    if (strcmp(g_sig, CALLBACK_SIG) != 0)
        return;
    jclass cls = (*env)->FindClass(env, g_cls);
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, g_method, g_sig);
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    for (int i = 0; i < g_count; i++) {
        char icon[1600];
        if (g_list[i].icon[0] == 0)
            continue;
        if (g_list[i].icon[0] == '/')
            snprintf(icon, sizeof icon, "%s", g_list[i].icon);
        else
            snprintf(icon, sizeof icon, "%s/%s", g_imgdir[0] ? g_imgdir : g_root, g_list[i].icon);
        jstring jmodel = (*env)->NewStringUTF(env, g_list[i].model);
        jstring jicon = (*env)->NewStringUTF(env, icon);
        (*env)->CallStaticVoidMethod(env, cls, mid, jmodel, (jlong) strlen(g_list[i].model), jicon,
                (jlong) strlen(icon), access(icon, R_OK) == 0 ? JNI_TRUE : JNI_FALSE);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, jmodel);
        (*env)->DeleteLocalRef(env, jicon);
    }
}
