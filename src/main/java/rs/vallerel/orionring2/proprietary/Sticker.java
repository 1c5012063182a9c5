/*
 * Value holder built once for each listed sticker file and never changed afterwards, since there
 * are no setters; only the image path is exposed through a getter.
 */
package rs.vallerel.orionring2.proprietary;

/**
 * One sticker image file of a sticker directory, as listed by StickerActivity.
 */
public class Sticker {

	/**
	 * Index of the file within its directory.
	 */
	private int id;
	/**
	 * Full path of the image file.
	 */
	private String imagePath;
	/**
	 * Name of the sticker directory the file is in.
	 */
	private String directory;

	public Sticker(int id, String imagePath, String directory) {
		this.id = id;
		this.imagePath = imagePath;
		this.directory = directory;
	}

	public String getImagePath() {
		return imagePath;
	}

}
