/*
 * Inflates a raw-deflate response body into memory and writes it to a temporary response*.xml file
 * in the app's cache directory. responseFile points to that file, and the caller removes it with
 * deleteResponseFile. An empty inflated body, or any IO failure, is raised as a
 * ConnectionException2.
 */
package com.tellalix.cardeasemobile;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class ResponseFileReader extends ResponseParser
{
	/**
	 * Null until parseStream creates the temp file. After an IO failure it can still point to the
	 * deleted file, which is why deleteResponseFile checks exists.
	 */
	File responseFile;
	private Context context;
	
	ResponseFileReader(Context context) 
	{
		this.context = context;
	}

	/**
	 * Assume response body is deflate encoded, inflate it and write it to a temp file.
	 */
	@Override
	void parseStream(InputStream source)
			throws ConnectionException2 
	{
		// The true argument selects raw deflate, with no zlib header or checksum.
		Inflater inflater = new Inflater(true);
		InflaterInputStream zip = null;
		FileOutputStream fs = null;
		File tempFile = null;
		try {			
			byte[] buffer = new byte[1024];
			ByteAccumulator out = new ByteAccumulator();
			zip = new InflaterInputStream(source, inflater);
			int bytesRead = 0;
			while ((bytesRead = zip.read(buffer, 0, buffer.length)) > 0) {
				out.append(buffer, 0, bytesRead);
			}
			// Close the input stream and inflater
			source.close();
			zip.close();
			
			// This exception is not an IOException, so the catch below skips it, but the finally
			// block still closes the streams and ends the inflater.
			if (out.length() == 0) {
				throw new ConnectionException2(CardEaseMobileErrorCode.ConnectionErrorCode.UnableToRetrieveResponse);
			}

			// Write the inflated bytes to a temp file
			tempFile = File.createTempFile("response", ".xml", context.getCacheDir());
			this.responseFile = tempFile;
			fs = new FileOutputStream(this.responseFile);
			fs.write(out.toByteArray());
			fs.flush();
			fs.close();
		} catch (IOException e) {
			// Removes a partly written temp file so that no corrupt response is left in the cache.
			if (tempFile != null) {
				tempFile.delete();
			}
			throw new ConnectionException2(CardEaseMobileErrorCode.ConnectionErrorCode.UnableToReadResponse);
		} finally {
			// Closing zip also closes source. If zip was never created, source is closed directly.
			// Streams already closed above are closed again quietly.
			CardEaseMobileUtils.closeQuietly(zip != null ? zip : source);
			CardEaseMobileUtils.closeQuietly(fs);
			// An InflaterInputStream built with a caller-supplied Inflater does not end it on
			// close, so end is called here to release its native memory.
			inflater.end();
		}
	}

	void deleteResponseFile() 
	{
		if (this.responseFile != null && this.responseFile.exists()) {
			this.responseFile.delete();
		}
	}
}
