/*
 * Window listener that closes the given Movie when its window is asked to close.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class MovieClosure extends WindowAdapter
{
	private Movie movie;

	public MovieClosure(Movie movie)
	{
		this.movie = movie;
	}

	public void windowClosing(WindowEvent e)
	{
		movie.close();
	}
}
