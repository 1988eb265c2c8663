import java.awt.Dimension;

import javax.media.Format;
import javax.media.format.RGBFormat;

public class CameraSettings
{
	private static CameraSettings instance = null;
	private VideoDevice           videoDevice = new VideoDevice("vfw://0");
	private Format                currentVideoFormat = new RGBFormat(new Dimension(320, 240),
			Format.NOT_SPECIFIED, Format.byteArray, Format.NOT_SPECIFIED, 24, 3, 2, 1);
	private boolean               changed = false;

	/**
	 * Synchronized so that two threads asking first cannot each build an instance.
	 */
	public static synchronized CameraSettings getInstance()
	{
		if (instance == null)
		{
			instance = new CameraSettings();
		}
		return instance;
	}

	public VideoDevice getVideoDevice()
	{
		return videoDevice;
	}

	public Format getCurrentVideoFormat()
	{
		return currentVideoFormat;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public void settingsApplied()
	{
		changed = false;
	}
}
