/*
 * Stand-in for the Windows Crypt32 library on Linux, built as libCrypt32.so for JNA. Not DPAPI:
 * CryptProtectData wraps the data in a blob marked with a header, this user's id and a checksum,
 * and CryptUnprotectData gives the data back only from such a blob made for this user. Blobs are
 * {uint32 length; pointer data}; the output is malloc'd, so the kernel32 stand-in's LocalFree
 * frees it.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct { uint32_t size; unsigned char *data; } Blob;

static const char MARK[8] = {'S', 'T', 'U', 'B', 'D', 'P', 'A', '1'};
enum { HEADER = 16 };

/* FNV-1a over the data, seeded with the user id, so a blob moved to another user fails. */
static uint32_t check(const unsigned char *data, uint32_t size, uint32_t user) {
  uint32_t hash = 2166136261u ^ user;
  for (uint32_t i = 0; i < size; i++) hash = (hash ^ data[i]) * 16777619u;
  return hash;
}

static void put32(unsigned char *at, uint32_t value) { memcpy(at, &value, 4); }
static uint32_t get32(const unsigned char *at) { uint32_t value; memcpy(&value, at, 4); return value; }

int CryptProtectData(Blob *in, const void *name, Blob *entropy, void *reserved, void *prompt, uint32_t flags, Blob *out) {
  if (!in || !out || (in->size && !in->data)) return 0;
  unsigned char *blob = malloc(HEADER + in->size);
  if (!blob) return 0;
  uint32_t user = (uint32_t) getuid();
  memcpy(blob, MARK, 8);
  put32(blob + 8, user);
  put32(blob + 12, check(in->data, in->size, user));
  memcpy(blob + HEADER, in->data, in->size);
  out->size = HEADER + in->size;
  out->data = blob;
  return 1;
}

int CryptUnprotectData(Blob *in, void **name, Blob *entropy, void *reserved, void *prompt, uint32_t flags, Blob *out) {
  if (!in || !out || !in->data || in->size < HEADER || memcmp(in->data, MARK, 8)) return 0;
  uint32_t user = (uint32_t) getuid(), size = in->size - HEADER;
  const unsigned char *data = in->data + HEADER;
  if (get32(in->data + 8) != user || get32(in->data + 12) != check(data, size, user)) return 0;
  unsigned char *copy = malloc(size ? size : 1);
  if (!copy) return 0;
  memcpy(copy, data, size);
  out->size = size;
  out->data = copy;
  return 1;
}
