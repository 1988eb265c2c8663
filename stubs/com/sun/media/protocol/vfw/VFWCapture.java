/*
 * Stand-in for JMF's Windows-only Video for Windows capture calls (not served here): records the
 * stand-in camera "vfw://N" of a driver index N into an AVI file through JMF, a Processor and a DataSink.
 */
package com.sun.media.protocol.vfw;

import java.util.HashMap;
import java.util.Map;

import javax.media.DataSink;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.protocol.FileTypeDescriptor;

public class VFWCapture
{
	private static Map<Integer, Processor> processors = new HashMap<Integer, Processor>();
	private static Map<Integer, DataSink>  sinks = new HashMap<Integer, DataSink>();

	public static synchronized boolean capCaptureStart(int driver, String fileName)
	{
		Processor processor = null;
		try
		{
			processor = Manager.createRealizedProcessor(new ProcessorModel(
					Manager.createDataSource(new MediaLocator("vfw://" + driver)), null,
					new FileTypeDescriptor(FileTypeDescriptor.MSVIDEO)));
			DataSink sink = Manager.createDataSink(processor.getDataOutput(), new MediaLocator("file:" + fileName));
			sink.open();
			sink.start();
			processor.start();
			processors.put(driver, processor);
			sinks.put(driver, sink);
			return true;
		}
		catch (Exception e)
		{
			if (processor != null)
			{
				processor.close();
			}
			return false;
		}
	}

	public static synchronized boolean capCaptureStop(int driver)
	{
		Processor processor = processors.remove(driver);
		if (processor == null)
		{
			return false;
		}
		processor.stop();
		processor.close();
		sinks.remove(driver).close();
		return true;
	}
}
