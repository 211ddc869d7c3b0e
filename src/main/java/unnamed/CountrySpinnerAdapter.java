/*
 * Spinner adapter over a list of Country objects; each row shows the country's toString, which is
 * its name.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner rows of countries, each showing its name.
 */
public class CountrySpinnerAdapter extends ArrayAdapter<Country> {

	public CountrySpinnerAdapter(Context context, int resource, ArrayList<Country> countries) {
		super(context, resource, countries);
	}

	/**
	 * Typed access to the country at a spinner position.
	 */
	public Country getCountry(int position) {
		return getItem(position);
	}
}
