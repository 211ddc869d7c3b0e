package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner rows of filter choices, each showing its label.
 */
public class DateSpinnerAdapter extends ArrayAdapter<SortOption> {

	public DateSpinnerAdapter(Context context, int resource, ArrayList<SortOption> options) {
		super(context, resource, options);
	}

	public SortOption getOption(int position) {
		return getItem(position);
	}
}
