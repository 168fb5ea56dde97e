/*
 * Abstract callbacks for chunked file handling: process takes each numbered byte part; completed
 * and ended take closing figures, including a size.
 */
package com.dravodex.file;

import java.io.IOException;
import java.sql.Timestamp;

/**
 * 文件分片回调
 */
public abstract class FilePart {

    protected abstract void process(int number, byte[] part) throws IOException;

    protected abstract void completed(int time, Timestamp mt, long size) throws IOException;

    protected abstract void ended(int number, long size);
}
