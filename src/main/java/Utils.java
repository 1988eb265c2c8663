/*
 * Loads the MovieGrabber resource bundle for the default locale on each call.
 */
import java.util.ResourceBundle;

public class Utils
{
	public static ResourceBundle getResourceBundle()
	{
		return ResourceBundle.getBundle("MovieGrabber");
	}
}
