/*
 * Swing file-chooser filter that accepts every directory and any file whose last extension matches
 * one added, ignoring case. The description is whatever was last set, and null until then.
 */
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

public class ExampleFileFilter extends FileFilter
{
	private Set<String> extensions = new HashSet<String>();
	private String      description;

	public void addExtension(String extension)
	{
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean accept(File f)
	{
		String name = f.getName();
		int    dot = name.lastIndexOf('.');
		// For example, "clip.AVI" yields "avi" after its last dot, while a name with no dot, such
		// as "avi", is refused.
		return f.isDirectory() || (dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase()));
	}

	public String getDescription()
	{
		return description;
	}
}
