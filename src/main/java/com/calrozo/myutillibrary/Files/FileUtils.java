/*
 * Static helpers for file I/O on Android: closing streams while collecting error text, measuring
 * free space on a partition, reading an asset or file into one string, writing a string to a file,
 * copying a directory tree, and sizing or deleting directories. The methods keep no state and do
 * not depend on each other's order. Most catch IOException, log it through MyLog and report
 * failure as null, false or -1, while copyDir throws instead. The read and write helpers close
 * their reader or writer in a finally block, so the handle is released on success and on failure.
 */
package com.calrozo.myutillibrary.Files;

import android.content.Context;
import android.os.SystemClock;

import com.calrozo.myutillibrary.System.MyLog;
import com.calrozo.myutillibrary.otherUtils.MyTextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class FileUtils
{
	/**
	 * Closes one stream and returns the exception's message text. Returns null when closing
	 * succeeds or closeable is null, so callers can close in a finally block without a nested try.
	 */
	static public String tryCloseStream(final Closeable closeable)
	{
		String errorMessage = null;
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
				errorMessage = MyTextUtils.getErrorMessageFromException(e);
				MyLog.e("failed to close stream: " + e.toString());
			}
		}
		return errorMessage;
	}

	/**
	 * Closes every entry even after earlier failures, and joins the failure messages with "; ".
	 * For example, two failures "a" and "b" give "a; b". Returns null when none fail, including
	 * for an empty argument list.
	 */
	static public String tryCloseStreams(final Closeable... streams)
	{
		StringBuilder stringBuilder = null;
		for (int i = 0; i < streams.length; i++)
		{
			final String closeError = tryCloseStream(streams[i]);

			if (closeError != null)
			{
				if (stringBuilder != null)
					stringBuilder.append("; ");
				else
					stringBuilder = new StringBuilder();

				stringBuilder.append(closeError);
			}
		}

		if (stringBuilder != null)
			return stringBuilder.toString();
		else
			return null;
	}

	static public long getPartitionFreeSpace(String dirPath)
	{
		return getPartitionFreeSpace(new File(dirPath));
	}

	/**
	 * Creates dir as an empty file if it is missing, reads usable space, then deletes only what it
	 * created; -1 if the file cannot be created or deleted.
	 */
	static public long getPartitionFreeSpace(File dir)
	{
		boolean isCreated = false;
		if (!dir.exists())
			try
			{
				if (!dir.createNewFile()) return -1;
				isCreated = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return -1;
			}

		long freeSpace = dir.getUsableSpace();
		// Deleting only when isCreated leaves a file or directory that already existed untouched.
		if (isCreated && !dir.delete()) return -1;
		return freeSpace;
	}

	/**
	 * Reads the asset line by line. readLine drops line terminators and nothing adds them back, so
	 * lines "a" and "b" come back as "ab". Returns null if opening or reading fails.
	 */
	static public String readFileFromAssets(Context context, String assetName)
	{
		String out = null;
		StringBuilder buf = new StringBuilder();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName)));
			String str;

			while ((str = in.readLine()) != null)
				buf.append(str);
			out = buf.toString();
		}
		catch (IOException e)
		{
			MyLog.e("exception: " + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			if (in != null)
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					MyLog.e("exception: " + e.getMessage());
					e.printStackTrace();
				}
		}
		return out;
	}

	/**
	 * Joins lines the same way as readFileFromAssets, but reads from a path on disk. A missing
	 * file makes the FileInputStream constructor throw, which gives null.
	 */
	static public String readFileAsString(String fileString)
	{
		String out = null;
		StringBuilder buf = new StringBuilder();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(fileString)));
			String str;

			while ((str = in.readLine()) != null)
				buf.append(str);
			out = buf.toString();
		}
		catch (IOException e)
		{
			MyLog.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			if (in != null)
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					MyLog.e("Exception: " + e.getMessage());
					e.printStackTrace();
				}
		}
		return out;
	}

	/**
	 * FileOutputStream replaces any existing content. The result is true only when both write and
	 * close succeed: the BufferedWriter may hold data until close flushes it, so a failed close
	 * sets result back to false.
	 */
	static public boolean writeStringAsFile(String fileString, String content)
	{
		boolean result = false;

		BufferedWriter out = null;
		try
		{
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileString)));
			out.write(content);
			result = true;
		}
		catch (IOException e)
		{
			MyLog.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			if (out != null)
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					result = false;
					MyLog.e("Exception: " + e.getMessage());
					e.printStackTrace();
				}
		}
		return result;
	}

	/**
	 * Recurses through subdirectories. mkdir's result is ignored.
	 */
	static public void copyDir(File sourceLocation, File targetLocation) throws IOException
	{
		// A directory maps to a directory of the same name under targetLocation, and a recursive
		// call copies each entry. Anything else is copied as bytes in 1024-byte chunks. Both
		// streams are closed in finally, and an IOException propagates to the caller.
		if (sourceLocation.isDirectory())
		{
			if (!targetLocation.exists()) targetLocation.mkdir();

			String[] children = sourceLocation.list();
			for (int i = 0; i < sourceLocation.listFiles().length; i++)
			{
				copyDir(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		}
		else
		{
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = null;
			try
			{
				out = new FileOutputStream(targetLocation);

				// Copy the bits from input stream to output stream
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			finally
			{
				in.close();
				if (out != null) out.close();
			}
		}
	}

	/**
	 * Sums length() of the direct children only, so a subdirectory adds its own length() value,
	 * not its contents. Returns 0 when dirFile is not a directory.
	 */
	public static long getDirectorySize(File dirFile)
	{
		long dirSize = 0;
		if (dirFile.isDirectory())
		{
			String[] children = dirFile.list();
			for (int i = 0; i < children.length; i++)
			{
				dirSize += new File(dirFile, children[i]).length();
			}
		}

		return dirSize;
	}

	/**
	 * Deletes only the direct children and ignores each result. A child directory that still has
	 * entries stays, so the final delete of currDir then fails and false is returned.
	 */
	public static boolean deleteDirectory(File currDir)
	{
		if (currDir.isDirectory())
		{
			String[] children = currDir.list();
			if (children == null) return false;
			for (int i = 0; i < children.length; i++)
			{
				new File(currDir, children[i]).delete();
			}
			return currDir.delete();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Subdirectories are deleted with their whole trees. Once result is false, later children are
	 * skipped and rootDir is kept. A missing root returns false.
	 */
	public static boolean deleteDirectoryRecursive(File rootDir)
	{
		boolean result = true;
		if (rootDir.exists())
		{
			if (rootDir.isDirectory())
			{
				File[] children = rootDir.listFiles();
				if (children == null) return false;
				for (int i = 0; i < children.length; i++)
				{
					if (children[i].isDirectory())
					{
						if (!result || !deleteDirectoryRecursive(children[i]))
							result = false;
					}
					else
					{
						if (!result || !children[i].delete())
							result = false;
					}
				}
			}
			// For a plain file the directory branch is skipped, so this single delete decides the
			// result.
			if (!result || !rootDir.delete())
				result = false;
		}
		else
		{
			result = false;
		}
		return result;
	}

	static public String generateTempFileName(String requiredFileName)
	{
		// Prefixes the name with milliseconds since boot. For example, 12345 and "data.txt" give
		// "12345_data.txt".
		return SystemClock.elapsedRealtime() + "_" + requiredFileName;
	}

}
