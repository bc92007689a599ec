/*
 * Holds an uploaded file's temp location together with the file name the client sent.
 */
package eu.elsavel.web.server.commons;

import java.io.File;

public class UploadedFile
{
	protected final File file;
	protected final String originalFilename;
	public UploadedFile(File f, String origin)
	{
		file = f;
		originalFilename = origin;
	}
	
	public String getOriginalFilename()
	{
		return originalFilename;
	}
	
	public File getFile()
	{
		return file;
	}
}
