/*
 * Static logging entry points for the app; logToFile appends a timestamped line to wis_log.txt in
 * the shared Downloads directory.
 */
package com.ralmerel.pdqute;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;

public class Logger
{
	private static final String TAG = "PDQ";

	public static void logError( String text, Exception ex )
	{
	}

	public static void logError( String text )
	{
	}

	public static void logToFile( final String text )
	{
		// Null or empty text writes nothing, not even a timestamp.
		if( !TextUtils.isEmpty( text ) )
		{
			try
			{
				String path = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ).getAbsolutePath() + "/" + "wis_log.txt";
				File fLog = new File( path );
				if( !fLog.exists() )
				{
					fLog.createNewFile();
				}

				Date currentTime = Calendar.getInstance().getTime();
				String timeStamp = Utils.formatDateTime( currentTime );
				// true opens the file in append mode so earlier lines are kept; the finally block
				// closes the writer even if the append throws.
				FileWriter writer = new FileWriter( fLog, true );
				try
				{
					writer.append( timeStamp + " - " + text + "\n" );
					writer.flush();
				}
				finally
				{
					writer.close();
				}
			}
			catch( Exception ex )
			{

			}
		}
	}

	public static void logWarning( String text )
	{
	}

	public static void logInfo( String text )
	{
	}
}
