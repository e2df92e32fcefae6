#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "libtcc.h"

/**
 * Native half of org.midevel.windows.JncNative: process-wide paths and code, compiled in a fresh
 * libtcc state on each execution.
 */
#define JNC(type, name) JNIEXPORT type JNICALL Java_org_midevel_windows_JncNative_##name

typedef struct Path {
    struct Path *next;
    char *name;
} Path;

static Path *includePaths, *libraryPaths;
static char *code;

// JNI type letters, in the order of the box classes and their unboxing methods below.
static const char letters[] = "ZBCSIJFD";
static const char *boxes[][2] = {
    {"java/lang/Boolean", "booleanValue"}, {"java/lang/Byte", "byteValue"},
    {"java/lang/Character", "charValue"}, {"java/lang/Short", "shortValue"},
    {"java/lang/Integer", "intValue"}, {"java/lang/Long", "longValue"},
    {"java/lang/Float", "floatValue"}, {"java/lang/Double", "doubleValue"}
};

static char *copyString(JNIEnv *env, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

// Appended, so paths are used in the order registered.
static void addPath(JNIEnv *env, Path **list, jstring value) {
    while (*list) {
        list = &(*list)->next;
    }
    *list = calloc(1, sizeof(Path));
    (*list)->name = copyString(env, value);
}

static void freePaths(Path **list) {
    while (*list) {
        Path *next = (*list)->next;
        free((*list)->name);
        free(*list);
        *list = next;
    }
}

static int isDirectory(const char *name) {
    struct stat st;
    return stat(name, &st) == 0 && S_ISDIR(st.st_mode);
}

// Collects libtcc's messages, one a line, into the 1024-byte buffer passed as opaque.
static void onError(void *opaque, const char *msg) {
    size_t length = strlen(opaque);
    snprintf((char *) opaque + length, 1024 - length, "%s%s", length ? "\n" : "", msg);
}

/**
 * Compiles the registered headers, the code and extra into state and returns symbol's address,
 * or NULL after throwing a RuntimeException with libtcc's messages.
 */
static void *compile(JNIEnv *env, TCCState *state, const char *extra, const char *symbol) {
    char error[1024] = "", *source;
    size_t size;
    FILE *out = open_memstream(&source, &size);
    Path *path;
    tcc_set_error_func(state, error, onError);
    tcc_set_output_type(state, TCC_OUTPUT_MEMORY);
    // A directory is searched by #include; a header file is included ahead of the code.
    for (path = includePaths; path; path = path->next) {
        if (isDirectory(path->name)) {
            tcc_add_include_path(state, path->name);
        } else {
            fprintf(out, "#include \"%s\"\n", path->name);
        }
    }
    fprintf(out, "%s%s", code, extra);
    fclose(out);
    int failed = tcc_compile_string(state, source) == -1;
    free(source);
    // Library files are added after the code, so archives resolve what it leaves undefined.
    for (path = libraryPaths; path && !failed; path = path->next) {
        failed = (isDirectory(path->name) ? tcc_add_library_path(state, path->name)
                : tcc_add_file(state, path->name)) == -1;
    }
    failed = failed || tcc_relocate(state, TCC_RELOCATE_AUTO) < 0;
    void *address = failed ? NULL : tcc_get_symbol(state, symbol);
    if (address == NULL) {
        // Warnings may stand in the buffer; a missing symbol gets a message of its own.
        if (!failed) {
            snprintf(error, sizeof error, "%s is not defined", symbol);
        }
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), error);
    }
    return address;
}

static char typeOf(JNIEnv *env, jobject argument) {
    for (int i = 0; argument && letters[i]; i++) {
        if ((*env)->IsInstanceOf(env, argument, (*env)->FindClass(env, boxes[i][0]))) {
            return letters[i];
        }
    }
    return 'L';
}

// Unboxes argument by its type letter; 'L' and unknown letters hand on the object itself.
static jvalue unbox(JNIEnv *env, jobject argument, char type) {
    jvalue value = {.l = argument};
    const char *at = strchr(letters, type);
    if (at == NULL) {
        return value;
    }
    char signature[] = {'(', ')', type, 0};
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, argument),
            boxes[at - letters][1], signature);
    if (method == NULL) {
        return value;
    }
#define UNBOX(letter, member, Type) \
        case letter: value.member = (*env)->Call##Type##Method(env, argument, method); break;
    switch (type) {
        UNBOX('Z', z, Boolean) UNBOX('B', b, Byte) UNBOX('C', c, Char) UNBOX('S', s, Short)
        UNBOX('I', i, Int) UNBOX('J', j, Long) UNBOX('F', f, Float) UNBOX('D', d, Double)
    }
    return value;
}

JNC(void, initialize)(JNIEnv *env, jclass cls) {
    // Each execution builds its own state; paths registered before this call are kept.
}

JNC(void, setCode)(JNIEnv *env, jclass cls, jstring value) {
    free(code);
    code = copyString(env, value);
}

JNC(void, addIncludePath)(JNIEnv *env, jclass cls, jstring pathInc) {
    addPath(env, &includePaths, pathInc);
}

JNC(void, addLibraryPath)(JNIEnv *env, jclass cls, jstring pathLib) {
    addPath(env, &libraryPaths, pathLib);
}

JNC(jlong, executingWithReturn)(JNIEnv *env, jclass cls) {
    TCCState *state = tcc_new();
    long (*run)(void) = compile(env, state, "", "run");
    jlong result = run ? run() : 0;
    tcc_delete(state);
    return result;
}

JNC(void, executing)(JNIEnv *env, jclass cls) {
    TCCState *state = tcc_new();
    void (*run)(void) = compile(env, state, "", "run");
    if (run) {
        run();
    }
    tcc_delete(state);
}

/**
 * Unboxes the arguments into a jvalue array and calls functionName through a wrapper appended to
 * the code, such as: jlong jncWrapper(jvalue *v) { return (jlong) a(v[0].i, v[1].i); }
 */
JNC(jlong, executing0)(JNIEnv *env, jclass cls, jstring functionName, jstring types,
        jobjectArray arguments) {
    char *name = copyString(env, functionName), *wrapper;
    char *typeLetters = types ? copyString(env, types) : NULL;
    size_t size, typeCount = typeLetters ? strlen(typeLetters) : 0;
    jsize count = (*env)->GetArrayLength(env, arguments);
    jvalue *values = malloc((count + 1) * sizeof(jvalue));
    FILE *out = open_memstream(&wrapper, &size);
    fprintf(out, "\njlong jncWrapper(jvalue *v) { return (jlong) %s(", name);
    for (jsize i = 0; i < count && !(*env)->ExceptionCheck(env); i++) {
        jobject argument = (*env)->GetObjectArrayElement(env, arguments, i);
        char type = i < typeCount ? typeLetters[i] : typeOf(env, argument);
        values[i] = unbox(env, argument, type);
        fprintf(out, "%sv[%d].%c", i ? ", " : "", i, tolower(type));
    }
    fputs("); }\n", out);
    fclose(out);
    jlong result = 0;
    if (!(*env)->ExceptionCheck(env)) {
        TCCState *state = tcc_new();
        jlong (*call)(jvalue *) = compile(env, state, wrapper, "jncWrapper");
        result = call ? call(values) : 0;
        tcc_delete(state);
    }
    free(wrapper);
    free(values);
    free(typeLetters);
    free(name);
    return result;
}

JNC(void, cleanup)(JNIEnv *env, jclass cls) {
    freePaths(&includePaths);
    freePaths(&libraryPaths);
    free(code);
    code = NULL;
}
