/* Stand-in for the RA agent's message-queue bridge (native library rajni), which can't be had.
 * The queue is a file, or a folder holding the file "queue"; RAPutRepo appends one line per
 * record: root, path and the data strings, separated by tabs. Built with the machine's gcc by the
 * Maven build (profile "rajni") into target/librajni.so. */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>

static FILE *queue = NULL;

JNIEXPORT jboolean JNICALL Java_cost_util_ra_RAjni_RAInitMQ(JNIEnv *env, jobject self, jstring qname)
{
	const char *name = (*env)->GetStringUTFChars(env, qname, NULL);
	char path[4096];
	struct stat st;
	if (stat(name, &st) == 0 && S_ISDIR(st.st_mode)) snprintf(path, sizeof path, "%s/queue", name);
	else snprintf(path, sizeof path, "%s", name);
	(*env)->ReleaseStringUTFChars(env, qname, name);
	if (queue != NULL) fclose(queue);
	queue = fopen(path, "a");
	return queue != NULL;
}

static void put(JNIEnv *env, jstring s)
{
	if (s == NULL) return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	fputs(c, queue);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jboolean JNICALL Java_cost_util_ra_RAjni_RAPutRepo(JNIEnv *env, jobject self, jstring root, jstring path, jobjectArray indata)
{
	if (queue == NULL) return JNI_FALSE;
	put(env, root);
	fputc('\t', queue);
	put(env, path);
	jsize n = indata == NULL ? 0 : (*env)->GetArrayLength(env, indata);
	for (jsize i = 0; i < n; i++)
	{
		fputc('\t', queue);
		put(env, (jstring) (*env)->GetObjectArrayElement(env, indata, i));
	}
	fputc('\n', queue);
	return fflush(queue) == 0 && !ferror(queue);
}

JNIEXPORT void JNICALL Java_cost_util_ra_RAjni_RAFinishMQ(JNIEnv *env, jobject self)
{
	if (queue != NULL) fclose(queue);
	queue = NULL;
}
