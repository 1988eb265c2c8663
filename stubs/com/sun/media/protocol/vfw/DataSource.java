/*
 * Stand-in for the camera behind JMF's "vfw://N" locators (JMF's Windows pack, not served here).
 * JMF finds it by its protocol-package rule. It pushes RGB frames of a moving test picture,
 * about 15 a second, at the size asked for, and hands each to a MonitorAdapter for the live picture.
 */
package com.sun.media.protocol.vfw;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.SystemTimeBase;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.control.MonitorControl;
import javax.media.format.RGBFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

import com.sun.media.controls.MonitorAdapter;

public class DataSource extends PushBufferDataSource implements CaptureDevice, PushBufferStream, FormatControl, Runnable
{
	private RGBFormat             format;
	private byte[]                frame;
	private long                  count = 0;
	private SystemTimeBase        clock = new SystemTimeBase();
	private MonitorAdapter        monitor;
	private BufferTransferHandler handler;
	private Thread                thread = null;
	private volatile Thread       pusher = null;

	public DataSource()
	{
		setFormat(new RGBFormat(new Dimension(320, 240), Format.NOT_SPECIFIED, Format.byteArray,
				Format.NOT_SPECIFIED, 24, 3, 2, 1));
	}

	public synchronized Format setFormat(Format f)
	{
		if (!(f instanceof RGBFormat) || ((RGBFormat) f).getSize() == null)
		{
			return null;
		}
		Dimension size = ((RGBFormat) f).getSize();
		format = new RGBFormat(size, size.width * size.height * 3, Format.byteArray, 15f, 24, 3, 2, 1, 3,
				size.width * 3, Format.TRUE, Format.NOT_SPECIFIED);
		frame = new byte[size.width * size.height * 3];
		if (monitor != null)
		{
			monitor.close();
		}
		monitor = new MonitorAdapter(format, this);
		return format;
	}

	public void run()
	{
		while (thread == Thread.currentThread())
		{
			Buffer buffer = new Buffer();
			synchronized (this)
			{
				int width = format.getSize().width;
				int shift = (int) count * 4;
				for (int i = 0; i < frame.length; i += 3)
				{
					int x = i / 3 % width, y = i / 3 / width;
					frame[i] = (byte) (x + shift);
					frame[i + 1] = (byte) (y + shift);
					frame[i + 2] = (byte) ((x / 32 + y / 32) % 2 * 255);
				}
				count++;
				read(buffer);
			}
			if (monitor.isEnabled())
			{
				monitor.process(buffer);
			}
			push();
			try
			{
				Thread.sleep(66);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	// A consumer that takes no frames (a processor not started) blocks its own push, not the camera.
	private void push()
	{
		BufferTransferHandler target = handler;
		if (target != null && pusher == null)
		{
			pusher = new Thread(() ->
			{
				target.transferData(this);
				pusher = null;
			});
			pusher.setDaemon(true);
			pusher.start();
		}
	}

	public synchronized void read(Buffer buffer)
	{
		buffer.setData(frame.clone());
		buffer.setOffset(0);
		buffer.setLength(frame.length);
		buffer.setFormat(format);
		buffer.setSequenceNumber(count);
		buffer.setTimeStamp(clock.getNanoseconds());
		buffer.setFlags(Buffer.FLAG_KEY_FRAME | Buffer.FLAG_SYSTEM_TIME | Buffer.FLAG_LIVE_DATA);
	}

	public synchronized void start()
	{
		if (thread == null)
		{
			thread = new Thread(this, "vfw stand-in camera");
			thread.start();
		}
	}

	public synchronized void stop()
	{
		thread = null;
	}

	/**
	 * This stub opens nothing on connect, while a JMF data source opens its source here. Frames
	 * flow only once start runs the thread.
	 */
	public void connect()
	{
	}

	public void disconnect()
	{
		stop();
		monitor.close();
	}

	public PushBufferStream[] getStreams()
	{
		return new PushBufferStream[] { this };
	}

	public void setTransferHandler(BufferTransferHandler handler)
	{
		this.handler = handler;
	}

	public synchronized Format getFormat()
	{
		return format;
	}

	public Format[] getSupportedFormats()
	{
		return new Format[] { new RGBFormat() };
	}

	public FormatControl[] getFormatControls()
	{
		return new FormatControl[] { this };
	}

	public CaptureDeviceInfo getCaptureDeviceInfo()
	{
		return new CaptureDeviceInfo("Stand-in camera", getLocator(), getSupportedFormats());
	}

	public Object[] getControls()
	{
		return new Object[] { this, monitor };
	}

	public Object getControl(String type)
	{
		return type.equals(MonitorControl.class.getName()) ? monitor
				: type.equals(FormatControl.class.getName()) ? this : null;
	}

	public String getContentType()
	{
		return ContentDescriptor.RAW;
	}

	public ContentDescriptor getContentDescriptor()
	{
		return new ContentDescriptor(ContentDescriptor.RAW);
	}

	public long getContentLength()
	{
		return LENGTH_UNKNOWN;
	}

	public boolean endOfStream()
	{
		return false;
	}

	public Time getDuration()
	{
		return DURATION_UNKNOWN;
	}

	/**
	 * In this stub isEnabled always answers true and setEnabled ignores its argument, so the
	 * control can never be switched off, unlike JMF's FormatControl, which enables and disables
	 * its track.
	 */
	public boolean isEnabled()
	{
		return true;
	}

	public void setEnabled(boolean enabled)
	{
	}

	public java.awt.Component getControlComponent()
	{
		return null;
	}
}
