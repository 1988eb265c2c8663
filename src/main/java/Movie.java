/*
 * Shows a live camera preview in a Swing window and records it to an AVI file through the Java
 * Media Framework. The constructor builds the buttons and calls startMonitoring, which gets a
 * Processor from the current video device and puts its monitor component in the centre panel.
 * Start attaches a DataSink that writes the processor's output to the chosen file. Stop tears down
 * both the processor and the sink, then monitors again. Button labels double as the recording
 * state, and the static instance lets closeAll shut down the most recently built window.
 */
import ij.IJ;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.media.DataSink;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.control.MonitorControl;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Movie extends JFrame implements ActionListener, DataSinkListener
{
	/**
	 * Set only as the constructor's last step, so it stays at its previous value if construction
	 * throws; closeAll acts on whichever window was built last.
	 */
	private static Movie   instance = null;
	private JButton        saveAsButton;
    private	JButton 	   startButton;
	private	JButton 	   pauseButton;
	private	JButton 	   closeButton;
	private	Component      monitor = null;
	private	JPanel         monitorPanel;
    private	JFileChooser   fileChooser;
	/**
	 * Non-null from startMonitoring until stopCapture, which nulls both this and datasink; pause
	 * and resume check it before calling the processor.
	 */
	private	Processor      processor = null;
    private DataSink       datasink = null;
	private JTextField     tAviFileName;

    /**
     * Its strings are both labels and state markers: actionPerformed matches action commands
     * against these values, so the Start, Stop, Pause and Resume entries must differ from each
     * other.
     */
    private ResourceBundle resBun = Utils.getResourceBundle();

	public Movie() throws VideoDeviceException
	{
		super("Movie grabber");
		setTitle(resBun.getString("MovieGrabberTitle"));

		fileChooser = new JFileChooser();
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("avi");
		filter.setDescription("AVI Movie");
		fileChooser.setFileFilter(filter);

		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());

		Container northPanel = new JPanel();
		northPanel.setLayout(new FlowLayout());
		saveAsButton = new JButton(resBun.getString("SaveAsButton"));
		saveAsButton.addActionListener(this);
		northPanel.add(saveAsButton);
		tAviFileName =new JTextField(10);
		// A bare relative name; startCapture turns it into the locator "file:capture.avi".
		tAviFileName.setText("capture.avi");
		northPanel.add(tAviFileName);

		monitorPanel = new JPanel();

		Container southPanel = new JPanel();
		southPanel.setLayout(new FlowLayout());
		startButton = new JButton(resBun.getString("StartButton"));
		startButton.addActionListener(this);
		southPanel.add(startButton);
		pauseButton = new JButton(resBun.getString("PauseButton"));
		// Pause stays disabled until a recording starts; buttonsStopState disables it again.
		pauseButton.setEnabled(false);
		pauseButton.addActionListener(this);
		southPanel.add(pauseButton);
		closeButton = new JButton(resBun.getString("CloseButton"));
		closeButton.addActionListener(this);
		southPanel.add(closeButton);


		contentPane.add(northPanel,"North");
		contentPane.add(monitorPanel,"Center");
		contentPane.add(southPanel,"South");

		// If the device cannot be opened, the VideoDeviceException leaves the constructor, so the
		// window is never shown and instance is not set.
		startMonitoring();
		addWindowListener(new MovieClosure(this));

		setVisible(true);

		instance = this;
	}


    /**
     * A JButton's action command defaults to its label, so the current text selects the branch.
     * For example, after Start is clicked the label becomes the Stop string, and the next click
     * takes the stop path.
     */
    public void actionPerformed(ActionEvent e)
    {
		try
        {
			if (e.getSource() instanceof JButton)
            {
                if (e.getSource() == saveAsButton)
                {
                    chooseFile();
                }
                else if (e.getSource() == pauseButton)
                {
                    String cmd = e.getActionCommand();
                    if (cmd.equals(resBun.getString("PauseButton")))
                    {
                        if (processor != null)
                        {
                            // Only the processor is stopped; the data sink stays open so Resume
                            // can restart the same recording.
                            processor.stop();
                        }
                        pauseButton.setText(resBun.getString("ResumeButton"));
                        pack();
                    } else if (cmd.equals(resBun.getString("ResumeButton")))
                    {
                        if (processor != null)
                        {
                            processor.start();
                        }
                        pauseButton.setText(resBun.getString("PauseButton"));
                        pack();
                    }
                }
                else if (e.getSource() == startButton)
                {
                    String cmd = e.getActionCommand();
                    if (cmd.equals(resBun.getString("StartButton")))
                    {
                        // If startCapture throws, the label updates below are skipped and the
                        // button still reads Start.
                        startCapture(tAviFileName.getText());
                        startButton.setText(resBun.getString("StopButton"));
                        pauseButton.setText(resBun.getString("PauseButton"));
                        pauseButton.setEnabled(true);
                    }
                    else if (cmd.equals(resBun.getString("StopButton")))
                    {
                        stopCapture();
                        buttonsStopState();
                        // stopCapture discards the processor and closes the device, so a fresh
                        // processor is built for the preview and the next recording.
                        startMonitoring();
                    }
                } else if (e.getSource() == closeButton)
                {
                    close();
                    this.dispose();
                }
			}
		} catch (VideoDeviceException ve)
        {
            IJ.error(resBun.getString("Error")+": "+ve);
		}
	}

    /**
     * Also called for every DataSinkEvent, so a sink event resets the labels whatever its kind.
     */
    private void buttonsStopState()
    {
        startButton.setText(resBun.getString("StartButton"));
        pauseButton.setText(resBun.getString("PauseButton"));
        pauseButton.setEnabled(false);
    }

	/**
	 * Cancelling leaves the field unchanged. The suffix check is case-sensitive, so "/tmp/clip"
	 * becomes "/tmp/clip.avi" and "clip.AVI" becomes "clip.AVI.avi".
	 */
	private void chooseFile()
    {
		if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
			String aviFileName = fileChooser.getSelectedFile().getPath();
			if(!aviFileName.endsWith(".avi"))
            {
				aviFileName = aviFileName+".avi";
            }
			tAviFileName.setText(aviFileName);
        }
	}

    /**
     * Does not dispose the frame; the close button disposes it afterwards.
     */
    final void close()
    {
        stopCapture();

        if (monitor != null)
        {
            monitorPanel.remove(monitor);
            monitor = null;
        }
        System.out.println("Close Movie");
    }

	public static void closeAll()
    {
        if(instance != null)
        {
	    	instance.close();
        }
    }

    public void dataSinkUpdate(DataSinkEvent dataSinkEvent)
    {
        System.out.println("DataSinkEvent: "+dataSinkEvent);
        buttonsStopState();
    }

    private void startCapture(String fileName) throws VideoDeviceException
    {
        // Reinitialise the processor if there is none or the camera settings changed
        if (processor == null || CameraSettings.getInstance().isChanged())
        {
            // Rebuilds the processor from the current settings. settingsApplied runs only if that
            // rebuild did not throw.
            startMonitoring();
            CameraSettings.getInstance().settingsApplied();
        }

        try
        {
            // Any failure in creating, opening or starting the sink, or starting the processor, is
            // rethrown as a VideoDeviceException, which actionPerformed reports with IJ.error.
            datasink = Manager.createDataSink(processor.getDataOutput(),
                    new MediaLocator("file:" + fileName));
            datasink.addDataSinkListener(this);
            datasink.open();
            datasink.start();
            processor.start();
        }
        catch(Exception e)
        {
            System.err.println(e);
            throw new VideoDeviceException("Error: "+e);
        }
        System.out.println("Started saving...");
    }

   /**
    * Calls stopCapture first, so any recording ends and the device is closed before it is
    * reopened. The old monitor is removed before the new one is added. pack runs only when the
    * device offers a monitor control; otherwise the centre panel stays empty.
    */
   private void startMonitoring() throws VideoDeviceException
    {
        stopCapture();

        if (monitor != null)
        {
            monitorPanel.remove(monitor);
            monitor = null;
        }

        VideoDevice videoDevice = CameraSettings.getInstance().getVideoDevice();

        processor = videoDevice.initMovieProcessor(CameraSettings.getInstance());
        MonitorControl mc = videoDevice.getMovieMonitorControl();
        if (mc != null)
        {
            monitor = mc.getControlComponent();
            monitorPanel.add(monitor);
            mc.setEnabled(true);
            pack();
        }
    }

/**
 * Can be called repeatedly; each part acts only on a non-null field. A failure closing the device
 * is shown, but the processor is still nulled. It prints "Done saving." on every call, even when
 * nothing was recorded.
 */
private void stopCapture()
{
        if (processor != null)
        {
            processor.stop();
            try
            {
                CameraSettings.getInstance().getVideoDevice().close();
            }
            catch(Exception e)
            {
                IJ.error(resBun.getString("Error")+": "+e);
            }
            processor = null;
        }
        if (datasink != null)
        {
            datasink.close();
            datasink = null;
        }
        System.out.println("Done saving.");
    }
}
