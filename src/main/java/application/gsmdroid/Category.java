/*
 * Public, mutable holder for a category name and its subcategories.
 */
package application.gsmdroid;

import java.util.ArrayList;

public class Category {
	public String category_name = null;
	public ArrayList<SubCategory> subcategory_array = new ArrayList<SubCategory>();			
}
