/*
 * Offers the same movie-grabber window as Movie, but records through native Video for Windows
 * capture calls on driver index 1 instead of a JMF DataSink. The live image comes from the video
 * device's own preview, switched on by showPreview(true) in startMonitoring and off in close.
 * Start calls capCaptureStart with the file name from the text field, and Stop calls
 * capCaptureStop, then shows the preview again. Button labels carry the recording state, and the
 * static instance lets closeAll reach the last window built.
 */
import com.sun.media.protocol.vfw.VFWCapture;

import ij.IJ;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.media.DataSink;
import javax.media.Processor;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Movie2 extends JFrame implements ActionListener, DataSinkListener
{
	/**
	 * Assigned only once the constructor completes; closeAll uses it.
	 */
	private static Movie2   instance = null;
	private JButton        saveAsButton;
    private	JButton 	   startButton;
	private	JButton 	   pauseButton;
	private	JButton 	   closeButton;
	private	Component      monitor = null;
	private	JPanel         monitorPanel;
    private	JFileChooser   fileChooser;
	private	Processor      processor = null;
    private DataSink       datasink = null;
	private JTextField     tAviFileName;

    private ResourceBundle resBun = Utils.getResourceBundle();

	public Movie2() throws VideoDeviceException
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
		tAviFileName.setText("capture.avi");
		northPanel.add(tAviFileName);

		monitorPanel = new JPanel();

		Container southPanel = new JPanel();
		southPanel.setLayout(new FlowLayout());
		startButton = new JButton(resBun.getString("StartButton"));
		startButton.addActionListener(this);
		southPanel.add(startButton);
		pauseButton = new JButton(resBun.getString("PauseButton"));
		closeButton = new JButton(resBun.getString("CloseButton"));
		closeButton.addActionListener(this);
		southPanel.add(closeButton);


		contentPane.add(northPanel,"North");
		contentPane.add(monitorPanel,"Center");
		contentPane.add(southPanel,"South");

		// stopCapture runs before any recording exists, so the first capCaptureStop call only logs
		// its result.
		startMonitoring();
		addWindowListener
		(
			new WindowAdapter()
			{
				// Releases the capture and preview; JFrame's default close operation then hides
				// the window rather than disposing it.
				public void windowClosing(WindowEvent e)
				{
					close();
				}
			}
		);

		setVisible(true);

		instance = this;
	}


    /**
     * Branches on the clicked button's label, as in Movie. Clicking Start relabels it Stop only if
     * capCaptureStart succeeded.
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
                        startCapture(tAviFileName.getText());
                        startButton.setText(resBun.getString("StopButton"));
                        pauseButton.setText(resBun.getString("PauseButton"));
                        pauseButton.setEnabled(true);
                    }
                    else if (cmd.equals(resBun.getString("StopButton")))
                    {
                        // Stops the capture, resets the labels and turns the device preview back
                        // on.
                        stopCapture();
                        buttonsStopState();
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

    private void buttonsStopState()
    {
        startButton.setText(resBun.getString("StartButton"));
        pauseButton.setText(resBun.getString("PauseButton"));
        pauseButton.setEnabled(false);
    }

	/**
	 * Appends ".avi" only when missing (case-sensitive), so "/tmp/clip" becomes "/tmp/clip.avi". A
	 * cancelled dialog changes nothing.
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
     * A preview shutdown failure is only logged to standard output, so closing continues.
     */
    final void close()
    {
        stopCapture();

        try
        {
            showPreview(false);
        }
        catch(VideoDeviceException e)
        {
            System.out.println("Close: "+e);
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

    /**
     * On enable, getDataSource is called for its effect and the format from the current camera
     * settings is applied before the preview starts. On disable, only the preview is switched off.
     */
    private void showPreview(boolean preview) throws VideoDeviceException
    {
        VideoDevice videoDevice = CameraSettings.getInstance().getVideoDevice();
        if(preview)
        {
            videoDevice.getDataSource();
            videoDevice.setFormat(CameraSettings.getInstance().getCurrentVideoFormat());
        }
        videoDevice.showPreview(preview);
    }

    /**
     * Returns normally only when capCaptureStart reports true; otherwise the exception stops
     * actionPerformed from relabelling the buttons.
     */
    private void startCapture(String fileName) throws VideoDeviceException
    {
        // Capture through VFW driver index 1 straight into the given file
        boolean startedCapture = VFWCapture.capCaptureStart(1,fileName);
        System.out.println("capCaptureStart: "+startedCapture);
        if (!startedCapture)
        {
            throw new VideoDeviceException("Error: capCaptureStart failed for "+fileName);
        }
        System.out.println("Started saving...");
    }

   /**
    * Ends any capture, shows the preview, then resizes the frame to fit.
    */
   private void startMonitoring() throws VideoDeviceException
    {
       stopCapture();

       showPreview(true);

       pack();
   }

/**
 * Called even when no capture is running; the returned flag is printed, not checked.
 */
private void stopCapture()
{
    boolean stoppedCapture = VFWCapture.capCaptureStop(1);
    System.out.println("capCaptureStop: "+stoppedCapture);
    System.out.println("Done saving.");
    }
}
