/*
 * Stand-in for the Windows kernel32 library on Linux, built as libkernel32.so for JNA. LocalFree
 * frees what the Crypt32 stand-in allocated; this host reports no battery and no power
 * throttling, so the power calls fail (return 0) as Desktop expects.
 */
#include <stdlib.h>

void *LocalFree(void *memory) { free(memory); return NULL; }

int GetSystemPowerStatus(void *status) { return 0; }

int GetProcessInformation(void *process, int klass, void *data, int bytes) { return 0; }

int SetProcessInformation(void *process, int klass, void *data, int bytes) { return 0; }
