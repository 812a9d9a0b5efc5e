/*
 * selverel: native image effects behind com.selverel.virtualdentistshare.DentistJNI
 * (teeth mask, whitening, gum bleaching and reshaping, mask blur, pixel helpers).
 *
 * Pixels move through the Java methods of android.graphics.Bitmap (getWidth,
 * getHeight, getPixels, setPixels), so no jnigraphics is needed and it runs on a
 * device and under Robolectric alike; ALPHA_8 masks carry their value in the alpha
 * byte. Each function reads all its input before writing, so photo and result may
 * be one bitmap, and keeps no global state, so all are reentrant. A null mask reads
 * as zero; if a Java call throws, the function stops and leaves the exception.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_selverel_virtualdentistshare_DentistJNI_##name

#define A(c) ((int)(((unsigned)(c) >> 24) & 255))
#define R(c) ((int)(((unsigned)(c) >> 16) & 255))
#define G(c) ((int)(((unsigned)(c) >> 8) & 255))
#define B(c) ((int)((unsigned)(c) & 255))
#define ARGB(a, r, g, b) ((jint)(((unsigned)(a) << 24) | ((unsigned)(r) << 16) | \
	((unsigned)(g) << 8) | (unsigned)(b)))

#define TAN	0xFFE7B478	/* the whitening slider's "yellow" end */
#define PINK	0xFFFFCCDC	/* the gum bleaching slider's start */
#define PI	3.14159265f

typedef struct {
	int w, h;
	jint *px;
} Img;

static jmethodID method(JNIEnv *env, jobject bmp, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, bmp);
	jmethodID id = (*env)->GetMethodID(env, cls, name, sig);

	(*env)->DeleteLocalRef(env, cls);
	return id;
}

static int dims(JNIEnv *env, jobject bmp, int *w, int *h)
{
	jmethodID id;

	if ((id = method(env, bmp, "getWidth", "()I")) == NULL)
		return 0;
	*w = (*env)->CallIntMethod(env, bmp, id);
	if ((*env)->ExceptionCheck(env) || (id = method(env, bmp, "getHeight", "()I")) == NULL)
		return 0;
	*h = (*env)->CallIntMethod(env, bmp, id);
	return !(*env)->ExceptionCheck(env);
}

/* getPixels (set = 0) or setPixels (set = 1) of the w*h block at x,y, with px of the given stride. */
static int transfer(JNIEnv *env, jobject bmp, jint *px, int stride, int x, int y, int w, int h, int set)
{
	jmethodID id = method(env, bmp, set ? "setPixels" : "getPixels", "([IIIIIII)V");
	jintArray arr;
	jsize n = stride * (h - 1) + w;

	if (id == NULL)
		return 0;
	if (w <= 0 || h <= 0)
		return 1;
	if ((arr = (*env)->NewIntArray(env, n)) == NULL)
		return 0;
	if (set)
		(*env)->SetIntArrayRegion(env, arr, 0, n, px);
	(*env)->CallVoidMethod(env, bmp, id, arr, 0, stride, x, y, w, h);
	if (!set && !(*env)->ExceptionCheck(env))
		(*env)->GetIntArrayRegion(env, arr, 0, n, px);
	(*env)->DeleteLocalRef(env, arr);
	return !(*env)->ExceptionCheck(env);
}

/* Reads all pixels of bmp into a new buffer; im must start zeroed. Returns 0 on failure. */
static int readImg(JNIEnv *env, jobject bmp, Img *im)
{
	if (bmp == NULL)
		return 1;
	if (!dims(env, bmp, &im->w, &im->h))
		return 0;
	if (im->w < 0 || im->h < 0)
		im->w = im->h = 0;
	if ((im->px = calloc((size_t)im->w * im->h + 1, sizeof(jint))) == NULL)
		return 0;
	return transfer(env, bmp, im->px, im->w, 0, 0, im->w, im->h, 0);
}

/* Writes im into bmp, over the area both share (all of it, as the app sizes them alike). */
static void writeImg(JNIEnv *env, jobject bmp, const Img *im)
{
	int w, h;

	if (bmp == NULL || !dims(env, bmp, &w, &h))
		return;
	transfer(env, bmp, im->px, im->w, 0, 0, w < im->w ? w : im->w, h < im->h ? h : im->h, 1);
}

static int maskAt(const Img *m, int x, int y)
{
	return (x < m->w && y < m->h) ? A(m->px[y * m->w + x]) : 0;
}

static int lerpc(int a, int b, float t)
{
	return a + (int)floorf((b - a) * t + 0.5f);
}

/* Channel-wise blend of a toward b by t in 0..1; t = 0 gives a exactly. */
static jint mix(jint a, jint b, float t)
{
	return ARGB(lerpc(A(a), A(b), t), lerpc(R(a), R(b), t), lerpc(G(a), G(b), t), lerpc(B(a), B(b), t));
}

static float clampf(float v, float lo, float hi)
{
	return v < lo ? lo : v > hi ? hi : v;
}

/* High for light, low-saturation pixels: luma minus chroma (max - min), about -255..255. */
static float teethScore(jint c)
{
	int r = R(c), g = G(c), b = B(c);
	int mx = r > g ? (r > b ? r : b) : (g > b ? g : b);
	int mn = r < g ? (r < b ? r : b) : (g < b ? g : b);

	return 0.299f * r + 0.587f * g + 0.114f * b - (mx - mn);
}

JNIEXPORT void JNICALL FN(copyPixels)(JNIEnv *env, jclass cls, jobject src, jobject dst)
{
	Img a = {0};

	if (src != NULL && readImg(env, src, &a))
		writeImg(env, dst, &a);
	free(a.px);
}

/*
 * photo ARGB, mouth ALPHA_8 -> teeth ALPHA_8, preview ARGB. The threshold on
 * teethScore sits halfway between a fixed level and the mouth's mean score;
 * a higher amount raises it (stricter, fewer pixels). The result ramps softly
 * over 32 score units and is weighted by the mouth alpha. The preview is the
 * photo with the teeth value as its alpha (transparent elsewhere).
 */
JNIEXPORT void JNICALL FN(getTeethMaskForAmount)(JNIEnv *env, jclass cls, jobject photo,
	jobject mouth, jobject teeth, jobject preview, jfloat amount)
{
	Img p = {0}, m = {0}, t = {0}, v = {0};
	double sum = 0, wsum = 0;
	float thr;
	int x, y, i, a, k;

	if (photo == NULL || !readImg(env, photo, &p) || !readImg(env, mouth, &m))
		goto done;
	t = v = p;
	t.px = calloc((size_t)p.w * p.h + 1, sizeof(jint));
	v.px = calloc((size_t)p.w * p.h + 1, sizeof(jint));
	if (t.px == NULL || v.px == NULL)
		goto done;
	for (y = 0; y < p.h; y++)
		for (x = 0; x < p.w; x++)
			if ((a = maskAt(&m, x, y)) > 0) {
				sum += a * teethScore(p.px[y * p.w + x]);
				wsum += a;
			}
	thr = 0.5f * ((wsum > 0 ? (float)(sum / wsum) : 90.0f) + 90.0f)
		+ (clampf(amount, 0, 1) - 0.5f) * 200.0f;
	for (y = 0; y < p.h; y++)
		for (x = 0; x < p.w; x++) {
			i = y * p.w + x;
			a = maskAt(&m, x, y);
			k = (int)(a * clampf((teethScore(p.px[i]) - thr) / 32.0f + 0.5f, 0, 1) + 0.5f);
			t.px[i] = ARGB(k, 0, 0, 0);
			v.px[i] = k ? ARGB(k, R(p.px[i]), G(p.px[i]), B(p.px[i])) : 0;
		}
	writeImg(env, teeth, &t);
	if (!(*env)->ExceptionCheck(env))
		writeImg(env, preview, &v);
done:
	free(p.px);
	free(m.px);
	free(t.px);
	free(v.px);
}

/*
 * 0.5 changes nothing. Above it the masked pixels move toward white, below it
 * toward the photo tinted tan (multiplied by TAN); at most 80% of the way.
 */
JNIEXPORT void JNICALL FN(whitenTeeth)(JNIEnv *env, jclass cls, jobject photo, jobject mask,
	jobject result, jfloat amount)
{
	Img p = {0}, m = {0};
	float s = clampf((amount - 0.5f) * 2.0f, -1, 1), k;
	int x, y;
	jint c, to;

	if (photo == NULL || !readImg(env, photo, &p) || !readImg(env, mask, &m))
		goto done;
	for (y = 0; y < p.h; y++)
		for (x = 0; x < p.w; x++) {
			if ((k = 0.8f * fabsf(s) * maskAt(&m, x, y) / 255.0f) <= 0)
				continue;
			c = p.px[y * p.w + x];
			if (s > 0)
				to = ARGB(A(c), 255, 255, 255);
			else
				to = ARGB(A(c), R(c) * R(TAN) / 255, G(c) * G(TAN) / 255, B(c) * B(TAN) / 255);
			p.px[y * p.w + x] = mix(c, to, k);
		}
	writeImg(env, result, &p);
done:
	free(p.px);
	free(m.px);
}

/* Mean of in[i-r .. i+r], clipped to the line (so edges do not darken). */
static void blurLine(const int *in, int *out, int n, int r)
{
	int i, sum = 0, lo, hi;

	for (i = 0; i < r && i < n; i++)
		sum += in[i];
	for (i = 0; i < n; i++) {
		if (i + r < n)
			sum += in[i + r];
		if (i - r - 1 >= 0)
			sum -= in[i - r - 1];
		lo = i - r < 0 ? 0 : i - r;
		hi = i + r >= n ? n - 1 : i + r;
		out[i] = (sum + (hi - lo + 1) / 2) / (hi - lo + 1);
	}
}

/* In-place separable box blur of an ALPHA_8 mask, window 2*radius+1. */
JNIEXPORT void JNICALL FN(boxBlurNative)(JNIEnv *env, jclass cls, jobject mask, jint radius)
{
	Img m = {0};
	int *in = NULL, *out = NULL, x, y, n;

	if (mask == NULL || radius <= 0 || !readImg(env, mask, &m) || m.w == 0 || m.h == 0)
		goto done;
	n = m.w > m.h ? m.w : m.h;
	in = calloc(n, sizeof(int));
	out = calloc(n, sizeof(int));
	if (in == NULL || out == NULL)
		goto done;
	for (y = 0; y < m.h; y++) {
		for (x = 0; x < m.w; x++)
			in[x] = A(m.px[y * m.w + x]);
		blurLine(in, out, m.w, radius);
		for (x = 0; x < m.w; x++)
			m.px[y * m.w + x] = out[x];
	}
	for (x = 0; x < m.w; x++) {
		for (y = 0; y < m.h; y++)
			in[y] = m.px[y * m.w + x];
		blurLine(in, out, m.h, radius);
		for (y = 0; y < m.h; y++)
			m.px[y * m.w + x] = ARGB(out[y], 0, 0, 0);
	}
	writeImg(env, mask, &m);
done:
	free(in);
	free(out);
	free(m.px);
}

/*
 * Called as (photo, mouth mask, teeth mask, result, amount). Gum weight is
 * mouth * (1 - teeth); those pixels move toward a colour running from PINK
 * (amount 0) to white (amount 1), by up to 75% * amount. 0 changes nothing.
 */
JNIEXPORT void JNICALL FN(bleachGums)(JNIEnv *env, jclass cls, jobject photo, jobject mouth,
	jobject teeth, jobject result, jfloat amount)
{
	Img p = {0}, m = {0}, t = {0};
	float s = clampf(amount, 0, 1), k;
	int x, y;
	jint c, to;

	if (photo == NULL || !readImg(env, photo, &p) || !readImg(env, mouth, &m) || !readImg(env, teeth, &t))
		goto done;
	for (y = 0; y < p.h; y++)
		for (x = 0; x < p.w; x++) {
			k = 0.75f * s * maskAt(&m, x, y) / 255.0f * (1.0f - maskAt(&t, x, y) / 255.0f);
			if (k <= 0)
				continue;
			c = p.px[y * p.w + x];
			to = (mix(PINK, 0xFFFFFFFF, s) & 0x00FFFFFF) | (c & (jint)0xFF000000);
			p.px[y * p.w + x] = mix(c, to, k);
		}
	writeImg(env, result, &p);
done:
	free(p.px);
	free(m.px);
	free(t.px);
}

/*
 * amount in -1..1, 0 = exact copy. Inside the bounding box of the mouth mask
 * each column is resampled at y - d, with d = amount * 0.2 * box height *
 * sin(pi * row fraction) * sin(pi * column fraction): largest mid-box, zero at
 * the box edges, and monotonic so nothing folds. Positive pushes the content
 * (and the gum line) down. The warp is blended in by the mouth alpha.
 */
JNIEXPORT void JNICALL FN(reshapeGums)(JNIEnv *env, jclass cls, jobject photo, jobject mouth,
	jobject result, jfloat amount)
{
	Img p = {0}, m = {0}, o = {0};
	int x, y, a, x0, y0, x1 = -1, y1 = -1, iy, bw, bh;
	float s = clampf(amount, -1, 1), sy;
	jint c;

	if (photo == NULL || !readImg(env, photo, &p) || !readImg(env, mouth, &m))
		goto done;
	o = p;
	if ((o.px = malloc(((size_t)p.w * p.h + 1) * sizeof(jint))) == NULL)
		goto done;
	memcpy(o.px, p.px, (size_t)p.w * p.h * sizeof(jint));
	x0 = p.w;
	y0 = p.h;
	for (y = 0; y < p.h; y++)
		for (x = 0; x < p.w; x++)
			if (maskAt(&m, x, y) > 0) {
				x0 = x < x0 ? x : x0;
				x1 = x > x1 ? x : x1;
				y0 = y < y0 ? y : y0;
				y1 = y;
			}
	bw = x1 - x0 + 1;
	bh = y1 - y0 + 1;
	for (y = y0; s != 0 && y <= y1; y++)
		for (x = x0; x <= x1; x++) {
			if ((a = maskAt(&m, x, y)) == 0)
				continue;
			sy = y - s * 0.2f * bh * sinf(PI * (y - y0 + 0.5f) / bh) * sinf(PI * (x - x0 + 0.5f) / bw);
			sy = clampf(sy, y0, y1);
			iy = (int)sy;
			c = p.px[iy * p.w + x];
			if (iy < y1)
				c = mix(c, p.px[(iy + 1) * p.w + x], sy - iy);
			o.px[y * p.w + x] = mix(p.px[y * p.w + x], c, a / 255.0f);
		}
	writeImg(env, result, &o);
done:
	free(p.px);
	free(m.px);
	free(o.px);
}

/* The ARGB value of pixel x,y (0 outside the bitmap). */
JNIEXPORT jint JNICALL FN(getPixel)(JNIEnv *env, jclass cls, jobject bmp, jint x, jint y)
{
	int w, h;
	jint c = 0;

	if (bmp != NULL && dims(env, bmp, &w, &h) && x >= 0 && y >= 0 && x < w && y < h)
		transfer(env, bmp, &c, 1, x, y, 1, 1, 0);
	return c;
}

/* Row y of an image x rows tall, scaled to one `height` rows tall (clamped). Unused by the app. */
JNIEXPORT jint JNICALL FN(samplePixelAtY)(JNIEnv *env, jclass cls, jfloat x, jint y, jfloat height)
{
	int r = x > 0 ? (int)floorf(y * height / x) : y;

	return height < 1 ? 0 : r < 0 ? 0 : r >= (int)height ? (int)height - 1 : r;
}
