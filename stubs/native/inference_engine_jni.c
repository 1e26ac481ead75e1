/*
 * Stand-in for the native library inference_engine_jni, the maker's inference engine, which can't
 * be had. It is no model: it implements each native method that a public method of
 * ai.liquid.inference_engine.Engine calls, working only from its input. A "token" is a
 * whitespace-separated word, and generating repeats the words of the last message's text.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <time.h>
#include <sys/stat.h>
#include <sys/utsname.h>

#define PKG "ai/liquid/inference_engine/"

typedef struct {
    char *model_id;
    jint context_size;
    volatile int stop_requested;
    jlong cur_pos;
} engine_t;

static engine_t *engine_of(jlong handle) { return (engine_t *)(intptr_t)handle; }

static void throw_engine(JNIEnv *env, const char *kind, const char *message) {
    char name[128];
    snprintf(name, sizeof name, PKG "Exceptions$%s", kind);
    jclass cls = (*env)->FindClass(env, name);
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

static jobject field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
}

/* The value of an Optional field, or NULL when it is empty. */
static jobject optional_field(JNIEnv *env, jobject obj, const char *name) {
    jobject optional = field(env, obj, name, "Ljava/util/Optional;");
    if (optional == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, "java/util/Optional");
    jmethodID or_else = (*env)->GetMethodID(env, cls, "orElse", "(Ljava/lang/Object;)Ljava/lang/Object;");
    return (*env)->CallObjectMethod(env, optional, or_else, NULL);
}

static jint list_size(JNIEnv *env, jobject list) {
    if (list == NULL) return 0;
    jclass cls = (*env)->FindClass(env, "java/util/List");
    return (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, cls, "size", "()I"));
}

static jobject list_get(JNIEnv *env, jobject list, jint index) {
    jclass cls = (*env)->FindClass(env, "java/util/List");
    jmethodID get = (*env)->GetMethodID(env, cls, "get", "(I)Ljava/lang/Object;");
    return (*env)->CallObjectMethod(env, list, get, index);
}

static long count_words(const char *text) {
    long words = 0;
    int in_word = 0;
    for (const unsigned char *p = (const unsigned char *)text; *p; p++) {
        if (isspace(*p)) {
            in_word = 0;
        } else if (!in_word) {
            in_word = 1;
            words++;
        }
    }
    return words;
}

/* The texts of a Message's StringContent parts joined by spaces, as a malloc'd string. */
static char *message_text(JNIEnv *env, jobject message) {
    jobject contents = field(env, message, "contents", "Ljava/util/List;");
    jclass string_content = (*env)->FindClass(env, PKG "MessageContents$StringContent");
    size_t length = 0;
    char *text = calloc(1, 1);
    for (jint i = 0; i < list_size(env, contents); i++) {
        jobject content = list_get(env, contents, i);
        if (!(*env)->IsInstanceOf(env, content, string_content)) continue;
        jstring part = field(env, content, "text", "Ljava/lang/String;");
        if (part == NULL) continue;
        const char *chars = (*env)->GetStringUTFChars(env, part, NULL);
        size_t part_length = strlen(chars);
        text = realloc(text, length + part_length + 2);
        if (length > 0) text[length++] = ' ';
        memcpy(text + length, chars, part_length + 1);
        length += part_length;
        (*env)->ReleaseStringUTFChars(env, part, chars);
    }
    return text;
}

static long prompt_words(JNIEnv *env, jobject messages) {
    long words = 0;
    for (jint i = 0; i < list_size(env, messages); i++) {
        char *text = message_text(env, list_get(env, messages, i));
        words += count_words(text);
        free(text);
    }
    return words;
}

static double seconds_now(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec + now.tv_nsec / 1e9;
}

/* Streams the words of text through the options' TokenCallback, then reports the stats. */
static void run_generation(JNIEnv *env, engine_t *engine, long prompt, const char *text, jobject options) {
    double started = seconds_now();
    engine->stop_requested = 0;
    jobject callback = field(env, options, "tokenCallback", "L" PKG "GenerateOptions$TokenCallback;");
    jmethodID on_token = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onToken", "(Ljava/lang/String;Z)V");
    jobject n_predict = optional_field(env, options, "nPredict");
    long total = count_words(text);
    if (n_predict != NULL) {
        jclass integer = (*env)->FindClass(env, "java/lang/Integer");
        jint limit = (*env)->CallIntMethod(env, n_predict, (*env)->GetMethodID(env, integer, "intValue", "()I"));
        if (limit >= 0 && total > limit) total = limit;
    }
    const char *reason = "Eos";
    long generated = 0;
    if (prompt > engine->context_size) {
        reason = "ExceedContextWindow";
    } else {
        char *token = malloc(strlen(text) + 2);
        const char *p = text;
        while (generated < total && !engine->stop_requested) {
            while (isspace((unsigned char)*p)) p++;
            const char *end = p;
            while (*end && !isspace((unsigned char)*end)) end++;
            size_t at = 0;
            if (generated > 0) token[at++] = ' ';
            memcpy(token + at, p, end - p);
            token[at + (end - p)] = '\0';
            p = end;
            jstring token_string = (*env)->NewStringUTF(env, token);
            generated++;
            engine->cur_pos = prompt + generated;
            (*env)->CallVoidMethod(env, callback, on_token, token_string, generated == total ? JNI_TRUE : JNI_FALSE);
            (*env)->DeleteLocalRef(env, token_string);
            if ((*env)->ExceptionCheck(env)) {
                free(token);
                return;
            }
        }
        free(token);
        if (generated < total) reason = "Interrupted";
    }
    engine->cur_pos = prompt + generated;

    jobject stats_callback = optional_field(env, options, "statsCallback");
    if (stats_callback == NULL) return;
    double elapsed = seconds_now() - started;
    jfloat per_second = elapsed > 0 ? (jfloat)(generated / elapsed) : 0.0f;
    jclass stats_class = (*env)->FindClass(env, PKG "GenerationStats");
    jobject stats = (*env)->NewObject(env, stats_class, (*env)->GetMethodID(env, stats_class, "<init>", "(FJJ)V"),
                                      per_second, (jlong)prompt, (jlong)generated);
    jclass reason_class = (*env)->FindClass(env, PKG "GenerationStopReason");
    jobject reason_value = (*env)->GetStaticObjectField(env, reason_class,
        (*env)->GetStaticFieldID(env, reason_class, reason, "L" PKG "GenerationStopReason;"));
    jmethodID on_stats = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stats_callback), "onStats",
                                             "(L" PKG "GenerationStats;L" PKG "GenerationStopReason;)V");
    (*env)->CallVoidMethod(env, stats_callback, on_stats, stats, reason_value);
}

/* Throws LoadErrorException unless the path exists; returns whether it does. */
static int require_path(JNIEnv *env, const char *option, jstring path) {
    struct stat info;
    const char *chars = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    int exists = chars != NULL && stat(chars, &info) == 0;
    if (!exists) {
        char message[1024];
        snprintf(message, sizeof message, "%s does not exist: %s", option, chars == NULL ? "null" : chars);
        throw_engine(env, "LoadErrorException", message);
    }
    if (chars != NULL) (*env)->ReleaseStringUTFChars(env, path, chars);
    return exists;
}

JNIEXPORT jlong JNICALL Java_ai_liquid_inference_1engine_Engine_fromOptions(JNIEnv *env, jclass cls, jobject options) {
    jstring bundle = field(env, options, "bundlePath", "Ljava/lang/String;");
    if (!require_path(env, "bundlePath", bundle)) return 0;
    const char *optional_paths[] = {"mmprojPath", "modelAudioDecoderPath", "audioTokenizerPath"};
    for (int i = 0; i < 3; i++) {
        jstring path = optional_field(env, options, optional_paths[i]);
        if (path != NULL && !require_path(env, optional_paths[i], path)) return 0;
    }
    engine_t *engine = calloc(1, sizeof *engine);
    engine->context_size = 2048;
    jobject context_size = optional_field(env, options, "contextSize");
    if (context_size != NULL) {
        jclass integer = (*env)->FindClass(env, "java/lang/Integer");
        engine->context_size = (*env)->CallIntMethod(env, context_size, (*env)->GetMethodID(env, integer, "intValue", "()I"));
    }
    const char *chars = (*env)->GetStringUTFChars(env, bundle, NULL);
    const char *name = strrchr(chars, '/');
    engine->model_id = strdup(name == NULL ? chars : name + 1);
    (*env)->ReleaseStringUTFChars(env, bundle, chars);
    return (jlong)(intptr_t)engine;
}

JNIEXPORT jstring JNICALL Java_ai_liquid_inference_1engine_Engine_getModelId(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, engine_of(handle)->model_id);
}

JNIEXPORT void JNICALL Java_ai_liquid_inference_1engine_Engine_stop(JNIEnv *env, jobject self, jlong handle) {
    engine_of(handle)->stop_requested = 1;
}

JNIEXPORT jstring JNICALL Java_ai_liquid_inference_1engine_Engine_validate(JNIEnv *env, jobject self, jlong handle, jobject messages) {
    jint count = list_size(env, messages);
    if (count == 0) return (*env)->NewStringUTF(env, "the message list is empty");
    for (jint i = 0; i < count; i++) {
        jobject contents = field(env, list_get(env, messages, i), "contents", "Ljava/util/List;");
        if (list_size(env, contents) == 0) {
            char message[64];
            snprintf(message, sizeof message, "message %d has no content", (int)i);
            return (*env)->NewStringUTF(env, message);
        }
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_ai_liquid_inference_1engine_Engine_generate(JNIEnv *env, jobject self, jlong handle, jobject messages, jobject options) {
    jint count = list_size(env, messages);
    char *last = count > 0 ? message_text(env, list_get(env, messages, count - 1)) : calloc(1, 1);
    run_generation(env, engine_of(handle), prompt_words(env, messages), last, options);
    free(last);
}

JNIEXPORT void JNICALL Java_ai_liquid_inference_1engine_Engine_generateForPrompt(JNIEnv *env, jobject self, jlong handle, jstring prompt, jobject options) {
    const char *text = (*env)->GetStringUTFChars(env, prompt, NULL);
    run_generation(env, engine_of(handle), count_words(text), text, options);
    (*env)->ReleaseStringUTFChars(env, prompt, text);
}

JNIEXPORT jobject JNICALL Java_ai_liquid_inference_1engine_Engine_getState(JNIEnv *env, jobject self, jlong handle) {
    jclass cls = (*env)->FindClass(env, PKG "EngineState");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(JJ)V"),
                             engine_of(handle)->cur_pos, (jlong)engine_of(handle)->context_size);
}

JNIEXPORT jint JNICALL Java_ai_liquid_inference_1engine_Engine_getPromptTokensSize(JNIEnv *env, jobject self, jlong handle, jobject messages, jboolean add_bos) {
    return (jint)(prompt_words(env, messages) + (add_bos ? 1 : 0));
}

JNIEXPORT jobjectArray JNICALL Java_ai_liquid_inference_1engine_Engine_getBundleCompatibilityIdsNative(JNIEnv *env, jclass cls) {
    struct utsname machine;
    uname(&machine);
    jobjectArray ids = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, ids, 0, (*env)->NewStringUTF(env, machine.machine));
    return ids;
}

JNIEXPORT void JNICALL Java_ai_liquid_inference_1engine_Engine_destroy(JNIEnv *env, jclass cls, jlong handle) {
    free(engine_of(handle)->model_id);
    free(engine_of(handle));
}
