/**
 * Checked error for camera failures, carrying only a message.
 */
public class VideoDeviceException extends Exception
{
	public VideoDeviceException(String message)
	{
		super(message);
	}
}
