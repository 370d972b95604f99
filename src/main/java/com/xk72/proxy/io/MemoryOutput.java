package com.xk72.proxy.io;

import java.io.ByteArrayOutputStream;

/**
 * Keeps what is written in memory, for an exchange that has no client connection to write to.
 */
public class MemoryOutput extends ByteArrayOutputStream
{
}
