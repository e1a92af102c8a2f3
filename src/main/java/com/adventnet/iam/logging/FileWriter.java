package com.adventnet.iam.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

/**
 * Writes the access log as text lines to &lt;logDir&gt;/&lt;fileName&gt;[_&lt;date&gt;]&lt;suffix&gt;:
 * fileName "access" when unset, the date in the SimpleDateFormat pattern format (a new file each
 * time it changes) when set. A new file begins with the header line. An Object[] entry is one line
 * of its values (see LogWriter.toLine); a protobuf entry is one line of its bytes in Base64.
 */
public class FileWriter extends LogWriter
{
	private final File logDir;
	private final String fileName;
	private final String header;
	private final String suffix;
	private final SimpleDateFormat format;
	private File file;
	private Writer out;

	public FileWriter(String logDir, String account, String serviceName, String fileName, String header, String suffix, String format)
	{
		this.logDir = new File(logDir);
		this.fileName = fileName == null ? "access" : fileName;
		this.header = header;
		this.suffix = suffix == null ? "" : suffix;
		this.format = format == null ? null : new SimpleDateFormat(format);
		start();
	}

	@Override
	protected void write(Object entry) throws IOException
	{
		File current = new File(logDir, fileName + (format == null ? "" : "_" + format.format(new Date())) + suffix);
		if(!current.equals(file) || out == null)
		{
			end();
			logDir.mkdirs();
			boolean isNew = !current.exists() || current.length() == 0;
			out = new OutputStreamWriter(new FileOutputStream(current, true), StandardCharsets.UTF_8);
			file = current;
			if(isNew && header != null)
			{
				out.write(header + "\n");
			}
		}
		out.write((entry instanceof byte[] ? Base64.getEncoder().encodeToString((byte[])entry) : toLine((Object[])entry)) + "\n");
		out.flush();
	}

	@Override
	protected void end()
	{
		closeQuietly(out);
		out = null;
	}
}
