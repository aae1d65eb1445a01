/*
 * Wraps a buffered file stream so that opening, writing and closing never throw. The factory
 * returns null when the file cannot be opened, so callers must check for null, and write or close
 * failures are dropped silently.
 */
package com.altero.pugpig.net.newsstand;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class SafeOutputStream extends BufferedOutputStream
{
	public static SafeOutputStream outputStreamToFileAtPath(String path, boolean append)
	{
		SafeOutputStream safeOutputStream = null;
		
		try
		{
			safeOutputStream = new SafeOutputStream(path, append);
		}
		catch (FileNotFoundException e)
		{
		}
		
		return safeOutputStream;
	}
	
	public void write(byte[] buffer)
	{
		try
		{
			// Only this overload swallows IOException; the inherited write(int) and write(byte[],
			// int, int) still declare it.
			super.write(buffer);
		}
		catch (IOException e)
		{
		}
	}
	
	public void close()
	{
		try
		{
			// Closing flushes the buffer, so buffered data lost here gives no sign.
			super.close();
		}
		catch (IOException e)
		{
		}
	}
	
	
	//-----------------------------------------------------------------------------------------------
	// Private API
	//-----------------------------------------------------------------------------------------------
	
	private SafeOutputStream(String path, boolean append) throws FileNotFoundException
	{
		// Private, so the factory is the only way to build one.
		super(new FileOutputStream(path, append));
	}
}
