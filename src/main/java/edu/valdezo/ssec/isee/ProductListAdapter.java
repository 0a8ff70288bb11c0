/*
 * Fills each product row with the product's name and wires two taps. Tapping the name opens
 * MainActivity with the product and the current category as extras. The info button shows a
 * ProdInfoDialog for the product id. The adapter works only inside a ProductsActivity, because it
 * casts the list's context to read currentCategory and to get its fragment manager.
 */
package edu.valdezo.ssec.isee;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.ProdInfoDialog;
import edu.valdezo.ssec.librealearth.Product;

import java.util.List;

public class ProductListAdapter extends ArrayAdapter<Product> {

    private static final String TAG = "ISEE.PLA";
    private List<Product> products;

    public ProductListAdapter(Context context, int resource, List<Product> products) {
        super(context, resource, products);
        this.products = products;
    }

    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // A recycled row is reused as it is; the listeners below are set again on every call, so a
        // reused row never keeps the previous product's handlers.
        final View v = view == null?
                inflater.inflate(R.layout.content_products, parent, false):
                view;

        final Product product = products.get(position);

        // Read when the row is bound, not when it is tapped, so the click sends the category that
        // was current at binding time.
        final Category category = ((ProductsActivity) parent.getContext()).currentCategory;

        TextView productNameView = (TextView)v.findViewById(R.id.prdNameText);
        productNameView.setText(product.getName());

        productNameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (MainActivity.DEBUG) Log.d(TAG, "PROD clicked for product: " + product.getProductId());

                Intent i = new Intent(parent.getContext(), MainActivity.class);

                if (MainActivity.DEBUG) Log.d(TAG, "New Prod ID: " + product.getProductId());
                if (MainActivity.DEBUG) Log.d(TAG, "Cat name: " + category.getName());
                i.putExtra("CURRENT_PRODUCT", product);
                i.putExtra("CURRENT_CATEGORY", category);
                parent.getContext().startActivity(i);
            }
        });

        ImageButton infoButton = (ImageButton)v.findViewById(R.id.info);
        infoButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (MainActivity.DEBUG) Log.d(TAG, "INFO clicked for product: " + product.getProductId());

                ProdInfoDialog dialog = new ProdInfoDialog();

                dialog.setProductId(product.getProductId());

                // The string is the tag under which the dialog fragment is added.
                dialog.show(((ProductsActivity) parent.getContext()).getFragmentManager(), "Product Range and Legend");
            }
        });

        return v;
    }
}
