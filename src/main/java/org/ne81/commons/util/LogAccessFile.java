package org.ne81.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;

/**
 * An append-only log of JSON lines, read from the front. mark() keeps the read position in
 * logName + ".mark", so a LogAccessFile opened again on the same name goes on after the last
 * mark. Writers and readers may be different threads.
 */
public class LogAccessFile {
	private final Gson gson = new Gson();
	private RandomAccessFile log;
	private RandomAccessFile markFile;
	private long readPosition;

	/**
	 * @param logName 日志文件名，不存在时创建
	 */
	public LogAccessFile(String logName) throws IOException {
		log = new RandomAccessFile(logName, "rw");
		markFile = new RandomAccessFile(logName + ".mark", "rw");
		if (markFile.length() >= 8) {
			readPosition = markFile.readLong();
		}
	}

	/**
	 * Appends the object as one line of JSON.
	 */
	public synchronized void writeAsJson(Object object) throws IOException {
		log.seek(log.length());
		log.write((gson.toJson(object) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return whether a written line is still unread
	 */
	public synchronized boolean ready() throws IOException {
		return readPosition < log.length();
	}

	/**
	 * Reads the next line back into an object of the given class.
	 */
	public synchronized <T> T readLineFromJson(Class<T> clazz) throws IOException {
		return gson.fromJson(readLine(), clazz);
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		log.seek(readPosition);
		int n;
		while ((n = log.read(buffer)) > 0) {
			for (int i = 0; i < n; i++) {
				if (buffer[i] == '\n') {
					line.write(buffer, 0, i);
					readPosition += i + 1;
					return new String(line.toByteArray(), StandardCharsets.UTF_8);
				}
			}
			line.write(buffer, 0, n);
			readPosition += n;
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Keeps the read position, so that what has been read is not given again.
	 */
	public synchronized void mark() throws IOException {
		markFile.seek(0);
		markFile.writeLong(readPosition);
	}

	/**
	 * @return the log's size in bytes
	 */
	public synchronized long length() throws IOException {
		return log.length();
	}

	/**
	 * Empties the log and its mark.
	 */
	public synchronized void clear() throws IOException {
		log.setLength(0);
		readPosition = 0;
		mark();
	}
}
