/*
 * Stand-in for the reader maker's photo decoder (libwlt2bmp), which can't be had.
 * It decodes no real photo format: it writes 102 x 126 pixels as r,g,b bytes,
 * rows from the top, each pixel a grey level taken from the 1024 input bytes in turn,
 * and returns 1 as the decoder does on success.
 */
#include <jni.h>

#define WIDTH 102
#define HEIGHT 126
#define IN_LEN 1024

JNIEXPORT jint JNICALL Java_com_syvotor_wlt_Wlt2bmp_kaerunpack(JNIEnv *env, jclass cls, jbyteArray datas, jbyteArray out)
{
	jbyte in[IN_LEN];
	jbyte rgb[WIDTH * HEIGHT * 3];
	int i;

	(*env)->GetByteArrayRegion(env, datas, 0, IN_LEN, in);
	if ((*env)->ExceptionCheck(env)) return 0;
	for (i = 0; i < WIDTH * HEIGHT; i++) {
		rgb[i * 3] = rgb[i * 3 + 1] = rgb[i * 3 + 2] = in[i % IN_LEN];
	}
	(*env)->SetByteArrayRegion(env, out, 0, WIDTH * HEIGHT * 3, rgb);
	return (*env)->ExceptionCheck(env) ? 0 : 1;
}
