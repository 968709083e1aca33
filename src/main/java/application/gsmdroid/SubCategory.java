/*
 * Holds a subcategory name and whether that subcategory is selected.
 */
package application.gsmdroid;

public class SubCategory
{
	public String subcategory_name = null;
	public boolean selected = false;
}
