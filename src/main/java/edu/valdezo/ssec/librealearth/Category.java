/*
 * Holds a name and its products, and orders categories by name without regard to case. It parcels
 * the name first and then the typed product list, and the Parcel constructor reads them back in
 * that same order.
 */
package edu.valdezo.ssec.librealearth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A named group of products. Categories travel in intents and the saved state with their
 * products, and sort by name.
 */
public class Category implements Parcelable, Comparable<Category> {

	private String name;
	/**
	 * The list starts out empty, so the Parcel constructor can fill it in place and a new category
	 * can take products through getProducts.
	 */
	private ArrayList<Product> products = new ArrayList<Product>();

	public Category(String name) {
		this.name = name;
	}

	protected Category(Parcel in) {
		name = in.readString();
		in.readTypedList(products, Product.CREATOR);
	}

	public static final Creator<Category> CREATOR = new Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel in) { return new Category(in); }

		@Override
		public Category[] newArray(int size) { return new Category[size]; }
	};

	public String getName() { return name; }

	/**
	 * Returns the live list rather than a copy. RetrieveProductsTask adds products and sorts them
	 * through it.
	 */
	public ArrayList<Product> getProducts() { return products; }

	public void setProducts(ArrayList<Product> products) { this.products = products; }

	@Override
	public int compareTo(Category other) {
		// With compareToIgnoreCase, "infrared" and "Infrared" compare as equal.
		return name.compareToIgnoreCase(other.name);
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeTypedList(products);
	}
}
