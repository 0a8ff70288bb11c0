/*
 * A value object holding an id, a name and a description. It parcels the three strings in that
 * order and orders products by name without regard to case.
 */
package edu.valdezo.ssec.librealearth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One product of the image server, as listed in a Category.
 * Products travel in intents and the saved state, and sort by name.
 */
public class Product implements Parcelable, Comparable<Product> {

	private String productId;
	private String name;
	/**
	 * Has no getter here. It is only written to and read from parcels.
	 */
	private String description;

	public Product(String productId, String name, String description) {
		this.productId = productId;
		this.name = name;
		this.description = description;
	}

	protected Product(Parcel in) {
		// Java evaluates arguments from left to right, so the three reads follow the order
		// writeToParcel writes: id, name, description.
		this(in.readString(), in.readString(), in.readString());
	}

	public static final Creator<Product> CREATOR = new Creator<Product>() {
		@Override
		public Product createFromParcel(Parcel in) { return new Product(in); }

		@Override
		public Product[] newArray(int size) { return new Product[size]; }
	};

	public String getProductId() { return productId; }

	public String getName() { return name; }

	@Override
	public int compareTo(Product other) {
		// Only the name is compared, so two products with the same name but different ids compare
		// as equal.
		return name.compareToIgnoreCase(other.name);
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(productId);
		dest.writeString(name);
		dest.writeString(description);
	}
}
