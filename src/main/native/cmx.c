/*
 * libcmx: the native side of CmxCompressor and CmxDecompressor.
 *
 * The CMX compression engine can't be had here, so zlib (compress2/uncompress) compresses the
 * body of each block in its place. The block format is the codec's own: a 24-byte header of
 * 32-bit little-endian fields, then the body.
 *   0-3   the block's whole length, header included
 *   4-7   the number of uncompressed bytes in it
 *   8-11  the uncompressed position of its first byte, counted from the last reset
 *   12-15 MAJOR version, 16-19 MINOR version, 20-23 zero
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#define HEADER_SIZE 24
#define MAJOR_VERSION 1
#define MINOR_VERSION 0

#define RC_CONSUMED 0x01
#define RC_COMPRESSED_FULL 0x02
#define RC_DECOMPRESSED_MAX 0x04
#define RC_MISMATCH_SIZE_DECOMPRESSED_BYTES -1
#define RC_INCORRECT_MAJOR_VERSION -2

static unsigned int get_le32(const unsigned char *p) {
  return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned int) p[3] << 24);
}

static void put_le32(unsigned char *p, unsigned int v) {
  p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static void *get_handle(JNIEnv *env, jobject this, jfieldID handle) {
  return (void *) (intptr_t) (*env)->GetLongField(env, this, handle);
}

/* Allocates the native state of size bytes into the handle field; NULL, with an error thrown, if not. */
static void *new_state(JNIEnv *env, jobject this, jfieldID handle, size_t size) {
  void *s = malloc(size);
  if (s == NULL) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "libcmx");
    return NULL;
  }
  (*env)->SetLongField(env, this, handle, (jlong) (intptr_t) s);
  return s;
}

static void free_state(JNIEnv *env, jobject this, jfieldID handle) {
  free(get_handle(env, this, handle));
  (*env)->SetLongField(env, this, handle, 0);
}

/* ---------------------------------------------------------------- compressor */

static jfieldID c_uncompressedBuf, c_uncompressedBufLmt, c_compressedBuf, c_compressedBufLmt,
    c_decompressedBufMax, c_nativeHandle;

/* The open block: its uncompressed bytes, where it starts, and how far the current chunk is read. */
typedef struct {
  unsigned int max_block;  /* largest block length, header included */
  unsigned int max_raw;    /* most uncompressed bytes in a block */
  unsigned int raw_len;    /* uncompressed bytes in the open block */
  unsigned int chunk_off;  /* bytes of the current chunk already in a block */
  unsigned int position;   /* uncompressed position of the open block's first byte */
  int closed;              /* the next call starts a new block */
  unsigned char raw[];
} compressor_state;

JNIEXPORT void JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxCompressor_nativeInitIDs(
    JNIEnv *env, jclass clazz) {
  c_uncompressedBuf = (*env)->GetFieldID(env, clazz, "uncompressedBuf", "Ljava/nio/ByteBuffer;");
  c_uncompressedBufLmt = (*env)->GetFieldID(env, clazz, "uncompressedBufLmt", "I");
  c_compressedBuf = (*env)->GetFieldID(env, clazz, "compressedBuf", "Ljava/nio/ByteBuffer;");
  c_compressedBufLmt = (*env)->GetFieldID(env, clazz, "compressedBufLmt", "I");
  c_decompressedBufMax = (*env)->GetFieldID(env, clazz, "decompressedBufMax", "I");
  c_nativeHandle = (*env)->GetFieldID(env, clazz, "nativeHandle", "J");
}

JNIEXPORT void JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxCompressor_nativeHardReset(
    JNIEnv *env, jobject this) {
  compressor_state *s = get_handle(env, this, c_nativeHandle);
  s->raw_len = s->chunk_off = s->position = 0;
  s->closed = 0;
}

JNIEXPORT void JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxCompressor_nativeInit(
    JNIEnv *env, jobject this) {
  unsigned int max_raw = (*env)->GetIntField(env, this, c_decompressedBufMax);
  compressor_state *s =
      new_state(env, this, c_nativeHandle, sizeof(compressor_state) + max_raw);
  if (s == NULL) {
    return;
  }
  s->max_block = (*env)->GetIntField(env, this, c_compressedBufLmt);
  s->max_raw = max_raw;
  Java_org_apache_hadoop_io_compress_cmx_CmxCompressor_nativeHardReset(env, this);
}

JNIEXPORT void JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxCompressor_nativeFree(
    JNIEnv *env, jobject this) {
  free_state(env, this, c_nativeHandle);
}

/* Writes the block of the first raw_len bytes of s->raw to out; its length, or 0 if it is too long. */
static unsigned int write_block(compressor_state *s, unsigned char *out, unsigned int raw_len) {
  uLongf body_len = s->max_block - HEADER_SIZE;
  if (compress2(out + HEADER_SIZE, &body_len, s->raw, raw_len, Z_DEFAULT_COMPRESSION) != Z_OK) {
    return 0;
  }
  put_le32(out, HEADER_SIZE + body_len);
  put_le32(out + 4, raw_len);
  put_le32(out + 8, s->position);
  put_le32(out + 12, MAJOR_VERSION);
  put_le32(out + 16, MINOR_VERSION);
  put_le32(out + 20, 0);
  return HEADER_SIZE + body_len;
}

JNIEXPORT jint JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxCompressor_nativeCompress(
    JNIEnv *env, jobject this) {
  compressor_state *s = get_handle(env, this, c_nativeHandle);
  unsigned char *in = (*env)->GetDirectBufferAddress(env,
      (*env)->GetObjectField(env, this, c_uncompressedBuf));
  unsigned char *out = (*env)->GetDirectBufferAddress(env,
      (*env)->GetObjectField(env, this, c_compressedBuf));
  unsigned int lmt = (*env)->GetIntField(env, this, c_uncompressedBufLmt);
  unsigned int take, length, full = 0;
  int rc = 0;
  if (s->closed) {
    s->position += s->raw_len;
    s->raw_len = 0;
    s->closed = 0;
  }

  take = lmt - s->chunk_off;
  if (take > s->max_raw - s->raw_len) {
    take = s->max_raw - s->raw_len;
  }
  memcpy(s->raw + s->raw_len, in + s->chunk_off, take);
  length = write_block(s, out, s->raw_len + take);
  if (length == 0) {
    full = 1;
    if (s->raw_len > 0) {
      /* the open block is closed as it was; the rest of the chunk waits */
      take = 0;
    } else {
      /* a chunk that fits no block whole: as much of it as fits */
      unsigned int fits = 0, too_long = take;
      while (too_long - fits > 1) {
        unsigned int mid = fits + (too_long - fits) / 2;
        if (write_block(s, out, mid) != 0) {
          fits = mid;
        } else {
          too_long = mid;
        }
      }
      take = fits;
    }
    length = write_block(s, out, s->raw_len + take);
    if (length == 0) {
      return 0;
    }
  }
  s->raw_len += take;
  s->chunk_off += take;

  if (s->chunk_off == lmt) {
    rc |= RC_CONSUMED;
    s->chunk_off = 0;
  }
  if (full) {
    rc |= RC_COMPRESSED_FULL;
  }
  if (s->raw_len == s->max_raw) {
    rc |= RC_DECOMPRESSED_MAX;
  }
  s->closed = (rc & (RC_COMPRESSED_FULL | RC_DECOMPRESSED_MAX)) != 0;
  (*env)->SetIntField(env, this, c_compressedBufLmt, length);
  return rc;
}

/* The open block already stands in compressedBuf; zlib needs no padding, so it is only closed. */
JNIEXPORT void JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxCompressor_nativePad(
    JNIEnv *env, jobject this) {
  compressor_state *s = get_handle(env, this, c_nativeHandle);
  s->closed = 1;
}

/* -------------------------------------------------------------- decompressor */

static jfieldID d_compressedBuf, d_compressedBufLmt, d_decompressedBuf, d_decompressedBufLmt,
    d_fileMajorVersion, d_fileMinorVersion, d_decompressorMajorVersion, d_nativeHandle;

/* The versions in the header of the last block. */
typedef struct {
  int file_major;
  int file_minor;
} decompressor_state;

JNIEXPORT void JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxDecompressor_nativeInitIDs(
    JNIEnv *env, jclass clazz) {
  d_compressedBuf = (*env)->GetFieldID(env, clazz, "compressedBuf", "Ljava/nio/ByteBuffer;");
  d_compressedBufLmt = (*env)->GetFieldID(env, clazz, "compressedBufLmt", "I");
  d_decompressedBuf = (*env)->GetFieldID(env, clazz, "decompressedBuf", "Ljava/nio/ByteBuffer;");
  d_decompressedBufLmt = (*env)->GetFieldID(env, clazz, "decompressedBufLmt", "I");
  d_fileMajorVersion = (*env)->GetFieldID(env, clazz, "fileMajorVersion", "I");
  d_fileMinorVersion = (*env)->GetFieldID(env, clazz, "fileMinorVersion", "I");
  d_decompressorMajorVersion = (*env)->GetFieldID(env, clazz, "decompressorMajorVersion", "I");
  d_nativeHandle = (*env)->GetFieldID(env, clazz, "nativeHandle", "J");
}

JNIEXPORT void JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxDecompressor_nativeReset(
    JNIEnv *env, jobject this) {
  decompressor_state *s = get_handle(env, this, d_nativeHandle);
  s->file_major = s->file_minor = 0;
}

JNIEXPORT void JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxDecompressor_nativeInit(
    JNIEnv *env, jobject this) {
  if (new_state(env, this, d_nativeHandle, sizeof(decompressor_state)) == NULL) {
    return;
  }
  Java_org_apache_hadoop_io_compress_cmx_CmxDecompressor_nativeReset(env, this);
}

JNIEXPORT void JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxDecompressor_nativeFree(
    JNIEnv *env, jobject this) {
  free_state(env, this, d_nativeHandle);
}

JNIEXPORT jint JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxDecompressor_nativeDecompress(
    JNIEnv *env, jobject this) {
  decompressor_state *s = get_handle(env, this, d_nativeHandle);
  unsigned char *in = (*env)->GetDirectBufferAddress(env,
      (*env)->GetObjectField(env, this, d_compressedBuf));
  unsigned char *out = (*env)->GetDirectBufferAddress(env,
      (*env)->GetObjectField(env, this, d_decompressedBuf));
  jint lmt = (*env)->GetIntField(env, this, d_compressedBufLmt);
  uLongf out_len = (*env)->GetIntField(env, this, d_decompressedBufLmt);
  unsigned int major = get_le32(in + 12);
  s->file_major = major;
  s->file_minor = get_le32(in + 16);
  if (major > MAJOR_VERSION) {
    return RC_INCORRECT_MAJOR_VERSION;
  }
  if (uncompress(out, &out_len, in + HEADER_SIZE, lmt - HEADER_SIZE) != Z_OK) {
    return 0;
  }
  return out_len == get_le32(in + 4) ? 1 : RC_MISMATCH_SIZE_DECOMPRESSED_BYTES;
}

JNIEXPORT void JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxDecompressor_nativeGetFileVersion(
    JNIEnv *env, jobject this) {
  decompressor_state *s = get_handle(env, this, d_nativeHandle);
  (*env)->SetIntField(env, this, d_fileMajorVersion, s->file_major);
  (*env)->SetIntField(env, this, d_fileMinorVersion, s->file_minor);
}

JNIEXPORT void JNICALL Java_org_apache_hadoop_io_compress_cmx_CmxDecompressor_nativeGetDecompressorVersion(
    JNIEnv *env, jobject this) {
  (*env)->SetIntField(env, this, d_decompressorMajorVersion, MAJOR_VERSION);
}
