/*
 * Sends log lines to logcat, only when debug is on, and always appends them to a file that read()
 * turns back into Entry objects. Every v/d/i/w/e helper and wrap funnels into one synchronized log
 * method, which records the calling frame's class, method, file and line. init must run first to
 * set the file, the debug flag and the exception listener. Until init succeeds, file writes, reads
 * and clears fail quietly.
 */
package com.galvozo.utils;

import android.util.Log;

import com.galvozo.macros.Files;
import com.galvozo.macros.Pre;
import com.galvozo.macros.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Logger {

	public static interface Listener {
		void onException (Throwable e);
	}

	public static class Entry {

		/**
		 * The pattern has no colons, so the formatted date stays a single field when toString's
		 * output is split on ':'.
		 */
		private static final SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss-S", Locale.getDefault());
		/**
		 * Returned by fromString for any line it cannot parse, so read() never yields null
		 * entries.
		 */
		private static final Entry sample = new Entry(new Date(), "com.example.class", "no-tag", "Sample.java", 45, LEVEL.V, "hi");

		public final Date date;
		public final String className;
		public final String methodName;
		public final String fileName;
		public final int line;
		public final LEVEL level;
		public final String value;

		public Entry(Date date, String className, String methodName, String fileName, int line, LEVEL level, String value) {
			this.date = date;
			this.className = className;
			this.methodName = methodName;
			this.fileName = fileName;
			this.line = line;
			this.level = level;
			this.value = value;
		}

		public static Entry fromString(String line) {
			if (Strings.isEmpty(line)) return sample;
			// Limit -1 keeps trailing empty fields, so an empty value still gives seven parts. The
			// parts run date, file, line, class, method, level, value.
			String[] arr = line.split(":", -1);
			if (arr.length != 7) return sample;
			try {
				return new Entry(format.parse(arr[0]), arr[3], arr[4], arr[1], Integer.parseInt(arr[2]),
						LEVEL.valueOf(arr[5]), arr[6]);
			} catch (Exception e) {
				return sample;
			}
		}

		@Override
		public String toString() {
			// Newlines and colons in value become spaces so each entry stays one line with seven
			// fields. For example, "a:b" is stored as "a b".
			return format.format(date) + ":" + fileName + ":" + line + ":" + className + ":" + methodName + ":" + level + ":" + value.replaceAll("(\n|:)", " ");
		}

		public String getTag() {
			// For className "com.x.Foo" and methodName "bar" this yields "Foo.bar() -> ". A name
			// with no dot is kept whole, because lastIndexOf returns -1.
			return className.substring(className.lastIndexOf('.') + 1) + "." + methodName + "() -> ";
		}
	}

	private static class FileLogger {
		private FileWriter fw;
		private final File file;


		public FileLogger(File file) throws IOException {
			this.file = Files.checkWritable(file);
			this.fw = new FileWriter(this.file, true);
		}

		public void write(String value) throws IOException {
			fw.write(value + "\n");
			fw.flush();
			// Checked after each write. Past 4 MiB the whole file is wiped, including the line
			// just written, rather than trimmed.
			if (this.file.length() > 1024 * 1024 * 4) clear(); // 4 MBs max
		}

		public List<Entry> read() throws IOException {
			List<Entry> list = new ArrayList<Entry>();
			try (BufferedReader br = new BufferedReader(new FileReader(this.file))) {
				String line;
				while ((line = br.readLine()) != null) {
					list.add(Entry.fromString(line));
				}
			}
			return list;
		}

		public void close() throws IOException {
			fw.close();
		}

		/**
		 * Closes the writer before deleting, then reopens on the same path, so later writes go to
		 * a fresh empty file.
		 */
		public void clear() throws IOException {
			close();
			this.file.delete();
			fw = new FileWriter(this.file, true);
		}
	}

	public static enum LEVEL {

		V() {
			@Override void log(String tag, String msg) {
				Log.v(tag, msg);
			}

			@Override void log(String tag, String msg, Throwable ex) {
				Log.v(tag, msg, ex);
			}
		},

		D() {
			@Override void log(String tag, String msg) {
				Log.d(tag, msg);
			}

			@Override void log(String tag, String msg, Throwable ex) {
				Log.d(tag, msg, ex);
			}
		},

		I() {
			@Override void log(String tag, String msg) {
				Log.i(tag, msg);
			}

			@Override void log(String tag, String msg, Throwable ex) {
				Log.i(tag, msg, ex);
			}
		},

		W() {
			@Override void log(String tag, String msg) {
				Log.w(tag, msg);
			}

			@Override void log(String tag, String msg, Throwable ex) {
				Log.w(tag, msg, ex);
			}
		},

		E() {
			@Override void log(String tag, String msg) {
				Log.e(tag, msg);
			}

			@Override void log(String tag, String msg, Throwable ex) {
				Log.e(tag, msg, ex);
			}
		};

		abstract void log(String tag, String msg);

		abstract void log(String tag, String msg, Throwable ex);
	}

	private static boolean debug;
	private static FileLogger fileLogger;
	private static Logger.Listener listener;

	private static final String LOG_TAG = "Logger";

	/**
	 * Closes any earlier file first. If opening the new one fails, fileLogger stays null and later
	 * writes, reads and clears fall into their catch blocks.
	 */
	public static synchronized void init(File file, boolean debug, Logger.Listener listener) {
		Logger.debug = debug;
		Logger.listener = listener;
		try {
			close();
			fileLogger = new FileLogger(file);
		} catch (Exception e) {
			fileLogger = null;
		}
	}

	public static synchronized void close() {
		if (fileLogger != null) {
			try {
				fileLogger.close();
			} catch (Exception ignored) {}
			fileLogger = null;
		}
	}

	/**
	 * With no file open this throws a NullPointerException, which the empty catch swallows.
	 */
	public static synchronized void clear() {
		try {
			fileLogger.clear();
		} catch (Exception e) {}
	}

	public static synchronized List<Entry> read() {
		try {
			return fileLogger.read();
		} catch (Exception e) {
			return new ArrayList<Entry>();
		}
	}

	/**
	 * Logs at error level with an empty message, so logcat shows the tag in its place.
	 */
	public static void wrap(Throwable ex){
		log(LEVEL.E, ex, "");
	}

	public static void v(String msg, Object...args) {
		log(LEVEL.V, null, msg, args);
	}

	public static void d(String msg, Object...args) {
		log(LEVEL.D, null, msg, args);
	}

	public static void i(String msg, Object...args) {
		log(LEVEL.I, null, msg, args);
	}

	public static void w(String msg, Object...args) {
		log(LEVEL.W, null, msg, args);
	}

	public static void e(String msg, Object...args) {
		log(LEVEL.E, null, msg, args);
	}

	public static void v(Throwable ex, String msg, Object...args) {
		log(LEVEL.V, ex, msg, args);
	}

	public static void d(Throwable ex, String msg, Object...args) {
		log(LEVEL.D, ex, msg, args);
	}

	public static void i(Throwable ex, String msg, Object...args) {
		log(LEVEL.I, ex, msg, args);
	}

	public static void w(Throwable ex, String msg, Object...args) {
		log(LEVEL.W, ex, msg, args);
	}

	public static void e(Throwable ex, String msg, Object...args) {
		log(LEVEL.E, ex, msg, args);
	}

	private synchronized static void log(LEVEL level, Throwable ex, String msg, Object...args) {

		msg = Pre.format(msg, args);
		StackTraceElement caller = getStack();
		// The stored value gets the full stack trace appended, while logcat receives it through
		// the Throwable overload below.
		Entry entry = new Entry(new Date(), caller.getClassName(), caller.getMethodName(), caller.getFileName(), caller.getLineNumber(), level, ex == null ? msg : msg + " " + Log.getStackTraceString(ex));
		// Logcat tags are capped at 23 characters on older Android versions, so
		// "SomeLongClassName.method() -> " keeps only its first 23 characters.
		String tag = entry.getTag().substring(0, Math.min(entry.getTag().length(), 23));
		// Only the logcat message falls back to the tag, and the Entry built above keeps the
		// original empty text.
		msg = Strings.isEmpty(msg) ? tag : msg;

		if (Logger.debug) {
			if (ex == null) {
				level.log(tag, msg);
			} else {
				level.log(tag, msg, ex);
			}
		}

		try {
			fileLogger.write(entry.toString());
		} catch (Exception ignored) {}

		// The listener sees only calls that carry a Throwable, and anything it throws is discarded
		// so it cannot escape log.
		if (listener != null && ex != null) {
			try {
				listener.onException(ex);
			} catch (Throwable ignored) {}
		}
	}

	/**
	 * Frame 0 is getStack, 1 is log and 2 is the public helper, so 3 is the helper's caller.
	 * Shorter stacks fall back to the last frame, and an empty one falls back to a placeholder
	 * element.
	 */
	private static StackTraceElement getStack() {
		StackTraceElement[] arr = new Throwable().getStackTrace();
		if (arr.length < 4) {
			if (arr.length == 0) {
				Log.e(LOG_TAG, "Stack is empty!");
				return new StackTraceElement("com.example.class", "no-tag", "Sample.java", 45);
			}
			return arr[arr.length - 1];
		}
		return arr[3];
	}
}
