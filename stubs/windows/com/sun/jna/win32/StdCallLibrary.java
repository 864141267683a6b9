/*
 * Stand-in for JNA's StdCallLibrary off Windows, where stdcall is the C convention. Placed ahead
 * of the JNA jar on the class path, it lets Desktop's Kernel and Crypt bindings load the
 * libCrypt32.so and libkernel32.so stand-ins beside it; on Windows it is not used.
 */
package com.sun.jna.win32;

import com.sun.jna.Library;

public interface StdCallLibrary extends Library {
}
