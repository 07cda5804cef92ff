import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads the files of one resource pack. A pack is a folder of class-path resources:
 * new ResourceLoader("/co.pak").readFile("/main.s") reads the resource "/co.pak/main.s".
 */
public class ResourceLoader {
	String packPath;

	public ResourceLoader(String packPath) {
		this.packPath = packPath;
	}

	/**
	 * 0 if the pack holds the file, -1 if not.
	 */
	public int indexOf(String name) {
		InputStream in = getClass().getResourceAsStream(packPath + name);
		if (in == null) {
			return -1;
		}
		try {
			in.close();
		} catch (IOException ex) {
		}
		return 0;
	}

	/**
	 * The file's bytes, or null if the pack does not hold it.
	 */
	public byte[] readFile(String name) {
		InputStream in = getClass().getResourceAsStream(packPath + name);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
		} catch (IOException ex) {
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * The file as UTF-8 text (a leading byte-order mark is dropped), or null if the pack does not
	 * hold it.
	 */
	public String getText(String name) {
		byte[] data = readFile(name);
		if (data == null) {
			return null;
		}
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (IOException ex) {
			return null;
		}
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text = text.substring(1);
		}
		return text;
	}

	/**
	 * Called before the MIDlet quits. A folder pack keeps nothing open, so there is nothing to
	 * free.
	 */
	public void release() {
	}

	/**
	 * The file as an image (PNG), or null if the pack does not hold it.
	 */
	public Image loadImage(String name) {
		try {
			return Image.createImage(packPath + name);
		} catch (IOException ex) {
			return null;
		}
	}
}
