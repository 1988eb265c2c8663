/*
 * Wraps one JMF capture device named by a locator, opening its data source on first use and
 * keeping it until close. Setting the format, building the movie processor and the preview all use
 * that one source. initMovieProcessor sets the settings' format, builds a realized processor with
 * AVI output, then starts the source. showPreview rebuilds a frame around the source's monitor
 * component and starts or stops capture to match. close releases the processor, then the source,
 * so a later call opens it afresh.
 */
import java.io.IOException;

import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.control.FormatControl;
import javax.media.control.MonitorControl;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;
import javax.swing.JFrame;

public class VideoDevice
{
	private String     locator;
	private DataSource dataSource = null;
	private Processor  processor = null;
	private JFrame     preview = null;

	public VideoDevice(String locator)
	{
		this.locator = locator;
	}

	public DataSource getDataSource() throws VideoDeviceException
	{
		if (dataSource == null)
		{
			try
			{
				// The field is set only after connect succeeds, so a failed open leaves it null
				// and the next call tries again.
				DataSource source = Manager.createDataSource(new MediaLocator(locator));
				source.connect();
				dataSource = source;
			}
			catch (Exception e)
			{
				throw new VideoDeviceException("Cannot open " + locator + ": " + e);
			}
		}
		return dataSource;
	}

	public void setFormat(Format format) throws VideoDeviceException
	{
		FormatControl[] controls = ((CaptureDevice) getDataSource()).getFormatControls();
		// Only the first format control is used, and a null from setFormat means the device
		// refused the format.
		if (controls.length == 0 || controls[0].setFormat(format) == null)
		{
			throw new VideoDeviceException("Format not supported by " + locator + ": " + format);
		}
	}

	public Processor initMovieProcessor(CameraSettings settings) throws VideoDeviceException
	{
		setFormat(settings.getCurrentVideoFormat());
		try
		{
			processor = Manager.createRealizedProcessor(new ProcessorModel(getDataSource(), null,
					new FileTypeDescriptor(FileTypeDescriptor.MSVIDEO)));
			dataSource.start();
		}
		catch (Exception e)
		{
			throw new VideoDeviceException("Cannot make the movie processor: " + e);
		}
		return processor;
	}

	public MonitorControl getMovieMonitorControl() throws VideoDeviceException
	{
		return (MonitorControl) getDataSource().getControl(MonitorControl.class.getName());
	}

	public void showPreview(boolean show) throws VideoDeviceException
	{
		// An earlier preview frame is disposed before anything else, so repeated calls don't leave
		// two frames open.
		if (preview != null)
		{
			preview.dispose();
			preview = null;
		}
		MonitorControl mc = getMovieMonitorControl();
		if (mc != null)
		{
			mc.setEnabled(show);
			if (show)
			{
				preview = new JFrame(locator);
				preview.add(mc.getControlComponent());
				preview.pack();
				preview.setVisible(true);
			}
		}
		try
		{
			if (show)
			{
				dataSource.start();
			}
			else
			{
				dataSource.stop();
			}
		}
		catch (IOException e)
		{
			throw new VideoDeviceException("Preview of " + locator + ": " + e);
		}
	}

	public void close()
	{
		if (processor != null)
		{
			processor.close();
			processor = null;
		}
		if (dataSource != null)
		{
			dataSource.disconnect();
			dataSource = null;
		}
	}
}
