/*
 * ImageJ plugin entry: the argument "vfw" opens a Movie2, and any other opens a Movie. Camera
 * failures become an ImageJ error.
 */
import ij.IJ;
import ij.plugin.PlugIn;

public class Movie_Grabber implements PlugIn
{
	public void run(String arg)
	{
		try
		{
			if (arg.equals("vfw"))
			{
				new Movie2();
			}
			else
			{
				new Movie();
			}
		}
		catch (VideoDeviceException e)
		{
			IJ.error(Utils.getResourceBundle().getString("Error")+": "+e);
		}
	}
}
