package application.gsmdroid;

/**
 * One entry of a CustomMenu: a caption, an icon resource and the id handed back on selection.
 */
public class CustomMenuItem {
	private String caption = "";
	private int imageResourceId = 0;
	private int id = 0;

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getCaption() {
		return caption;
	}

	public void setImageResourceId(int imageResourceId) {
		this.imageResourceId = imageResourceId;
	}

	public int getImageResourceId() {
		return imageResourceId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
