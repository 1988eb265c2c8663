/*
 * JUnit tests that drive the Movie and Movie2 windows through their Swing buttons, found by their
 * localized labels, and then check the files they record. Each recording goes to a fresh temporary
 * folder, and fixed sleeps give capture time to run. After each test, every window is closed.
 * Recorded files are judged by reading the AVI header bytes directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MovieTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ResourceBundle resBun = Utils.getResourceBundle();

	/**
	 * Both closeAll calls run before the dispose loop, which then catches any windows they leave
	 * open, such as file choosers.
	 */
	@After
	public void closeWindows()
	{
		Movie.closeAll();
		Movie2.closeAll();
		for (Window w : Window.getWindows())
		{
			w.dispose();
		}
	}

	@Test
	public void monitorShowsInTheWindow() throws Exception
	{
		Movie movie = new Movie();
		// The component comes from the shared CameraSettings device, so this checks that Movie
		// placed that very component inside its own window.
		Component monitor = CameraSettings.getInstance().getVideoDevice().getMovieMonitorControl().getControlComponent();
		assertTrue(SwingUtilities.isDescendingFrom(monitor, movie));
	}

	@Test
	public void saveAsAddsAviAndFiltersAviFiles() throws Exception
	{
		Movie movie = new Movie();
		// The click is queued with invokeLater rather than waited on, so the test thread stays
		// free to look for the chooser it opens.
		SwingUtilities.invokeLater(() -> button(movie, "SaveAsButton").doClick());
		JFileChooser chooser = null;
		// Polls every 100 ms for about ten seconds at most. If no chooser shows, chooser stays
		// null and the next line throws.
		for (int tries = 0; chooser == null && tries < 100; tries++)
		{
			Thread.sleep(100);
			for (Window w : Window.getWindows())
			{
				if (w.isShowing() && w != movie)
				{
					chooser = find(w, JFileChooser.class);
				}
			}
		}
		FileFilter filter = chooser.getFileFilter();
		assertEquals("AVI Movie", filter.getDescription());
		// The folder root is a directory, which the filter always accepts.
		assertTrue(filter.accept(folder.getRoot()));
		assertTrue(filter.accept(new File("clip.avi")));
		assertFalse(filter.accept(new File("clip.txt")));
		assertFalse(filter.accept(new File("avi")));

		JFileChooser shown = chooser;
		SwingUtilities.invokeAndWait(() ->
		{
			shown.setSelectedFile(new File(folder.getRoot(), "clip"));
			shown.approveSelection();
		});
		// The empty task waits out the event-thread work that the approval queued, so the field is
		// read after Movie has handled it.
		SwingUtilities.invokeAndWait(() -> { });
		// Choosing "clip" without an extension must leave clip.avi in the field.
		assertEquals(new File(folder.getRoot(), "clip.avi").getPath(), find(movie, JTextField.class).getText());
	}

	@Test
	public void startThenStopRecordsAnAvi() throws Exception
	{
		Movie movie = new Movie();
		JButton start = button(movie, "StartButton");
		File avi = startRecording(movie);
		assertEquals(resBun.getString("StopButton"), start.getText());
		assertTrue(button(movie, "PauseButton").isEnabled());
		click(start);
		assertEquals(resBun.getString("StartButton"), start.getText());
		assertAvi(avi);
	}

	@Test
	public void pauseAndResumeSwapLabels() throws Exception
	{
		Movie movie = new Movie();
		JButton pause = button(movie, "PauseButton");
		File avi = startRecording(movie);
		click(pause);
		assertEquals(resBun.getString("ResumeButton"), pause.getText());
		click(pause);
		assertEquals(resBun.getString("PauseButton"), pause.getText());
		Thread.sleep(1000);
		// While recording, the start button carries the Stop label, so this finds and clicks that
		// same button.
		click(button(movie, "StopButton"));
		assertAvi(avi);
	}

	@Test
	public void closeButtonWindowCloseAndCloseAllFinishTheFile() throws Exception
	{
		Movie movie = new Movie();
		File avi = startRecording(movie);
		click(button(movie, "CloseButton"));
		// The window is no longer displayable, which shows it was disposed and not just hidden.
		assertFalse(movie.isDisplayable());
		assertAvi(avi);

		Movie window = new Movie();
		avi = startRecording(window);
		// A WINDOW_CLOSING event dispatched on the event thread stands in for the user closing the
		// frame.
		SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		assertAvi(avi);

		// This window is never kept in a variable, so closeAll has to reach it by itself.
		avi = startRecording(new Movie());
		Movie.closeAll();
		assertAvi(avi);
	}

	@Test
	public void startWithoutFileNameShowsError() throws Exception
	{
		assertStartWithoutFileNameShowsError(new Movie());
	}

	@Test
	public void movie2RecordsThroughVfwAndClosesPreview() throws Exception
	{
		Movie2 movie = new Movie2();
		// The shared device's monitor component must be on screen once Movie2 opens and off screen
		// after Close.
		Component preview = CameraSettings.getInstance().getVideoDevice().getMovieMonitorControl().getControlComponent();
		assertTrue(preview.isShowing());
		assertStartWithoutFileNameShowsError(movie);
		File avi = startRecording(movie);
		click(button(movie, "StopButton"));
		assertAvi(avi);
		click(button(movie, "CloseButton"));
		assertFalse(preview.isShowing());
	}

	private File startRecording(Container window) throws Exception
	{
		// nanoTime gives each recording a distinct name when one test records several files.
		File avi = new File(folder.getRoot(), "movie" + System.nanoTime() + ".avi");
		find(window, JTextField.class).setText(avi.getPath());
		click(button(window, "StartButton"));
		// With the camera pushing about 15 frames a second, the 1.5 s wait gives roughly 22 frames
		// before the caller stops.
		Thread.sleep(1500);
		return avi;
	}

	private void assertStartWithoutFileNameShowsError(Container window) throws Exception
	{
		JButton start = button(window, "StartButton");
		find(window, JTextField.class).setText("");
		// Redirecting keeps IJ.error from opening a blocking dialog during the click, so the
		// message can be read back afterwards.
		IJ.redirectErrorMessages();
		click(start);
		assertTrue(IJ.getErrorMessage().startsWith(resBun.getString("Error") + ": "));
		// The label still reads Start, which shows the failed start never switched the window to
		// recording.
		assertEquals(resBun.getString("StartButton"), start.getText());
	}

	/**
	 * Checks the standard AVI layout: bytes 0-3 and 8-11 name the RIFF container. The int at 48 is
	 * the main header's total frame count, and the ints at 64 and 68 are the width and height.
	 */
	private static void assertAvi(File avi) throws Exception
	{
		try (RandomAccessFile in = new RandomAccessFile(avi, "r"))
		{
			byte[] riff = new byte[12];
			in.readFully(riff);
			assertEquals("RIFF", new String(riff, 0, 4, "US-ASCII"));
			assertEquals("AVI ", new String(riff, 8, 4, "US-ASCII"));
			in.seek(48);
			// readInt reads big-endian, and reverseBytes turns that into the file's little-endian
			// value.
			assertTrue("frames", Integer.reverseBytes(in.readInt()) > 0);
			in.seek(64);
			assertEquals(320, Integer.reverseBytes(in.readInt()));
			assertEquals(240, Integer.reverseBytes(in.readInt()));
		}
	}

	private static void click(JButton button) throws Exception
	{
		// The click runs on the event thread and is waited for, so the button's handlers have
		// finished by the time click returns.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	private JButton button(Container window, String key)
	{
		String label = resBun.getString(key);
		// Buttons are matched by their current text, so a button whose label has changed is found
		// under the key for its new label.
		return (JButton) find(window, c -> c instanceof JButton && ((JButton) c).getText().equals(label));
	}

	private static <T> T find(Container container, Class<T> type)
	{
		return type.cast(find(container, type::isInstance));
	}

	private static Component find(Container container, Predicate<Component> wanted)
	{
		for (Component c : container.getComponents())
		{
			// Searches depth first, testing each component before its children, and returns the
			// first match in component order, or null if none matches.
			Component found = wanted.test(c) ? c : c instanceof Container ? find((Container) c, wanted) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
