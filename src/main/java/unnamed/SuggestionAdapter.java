/*
 * Offers search-term suggestions from a remote service as a cursor. When the filter text changes,
 * runQueryOnBackgroundThread fetches matches off the main thread and wraps them in a two-column
 * MatrixCursor. newView inflates a suggestion row, and bindView writes the cursor's name column
 * into it.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callevex.popup.tube2.R;

import java.net.URLEncoder;

import org.json.JSONArray;

public class SuggestionAdapter extends CursorAdapter {

	private Context context;
	
	public SuggestionAdapter(Context context) {
		// Starts with no cursor. FLAG_REGISTER_CONTENT_OBSERVER asks CursorAdapter to watch each
		// cursor it is given for content changes.
		super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		this.context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		if (c != null) {
			TextView textView = (TextView) view.findViewById(R.id.textView);
			int index = c.getColumnIndex("name");
			String term = c.getString(index);
			textView.setText(term);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.suggestion_list_item, null);
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Empty or null input returns no cursor at all, so no request is made.
		return TextUtils.isEmpty(constraint) ? null : searchSuggestions(context, constraint.toString());
	}
	
	private Cursor searchSuggestions(Context context, String query) {
		// CursorAdapter needs an _id column, and the row index fills it.
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
		
		try {
			// The query is URL-encoded as UTF-8 and put into a request address that is decrypted
			// at run time. The result is fetched as text.
			String jsString = HttpUtils.httpGet(String.format(AesDecryptor
		 			.decrypt("07dDI3di+GHfcChhLKmRblYe0rUhgzKwy3yLg9DCu8oBQ8fuKac3ffRw3uUwTi79uXV7QYBVya5HSdL9lLlDr6SLTK8rAs747sdzoiqjojJB8hRIGDG6J3um4xTdTKgk2vxsFZtvk90Tv1dxENFUzQ=="), URLEncoder.encode(query, "UTF-8")));
			// The reply is a JSON array whose second element holds the suggestions. Each
			// suggestion is itself an array whose first string is the term, and HTML entities in
			// it are decoded before it is stored.
			JSONArray jsArray = new JSONArray(jsString).getJSONArray(1);
			
			for (int i = 0; i < jsArray.length(); i++) {
				JSONArray arrValue = jsArray.getJSONArray(i);
				cursor.addRow(new String[] {
						i + "",
						Html.fromHtml(arrValue.getString(0)).toString(),
				});
			}
			return cursor;
		} catch (Exception e) {
			// Any failure, whether network, encoding or JSON, is logged, and the rows added so far
			// are returned. A bad reply therefore yields an empty or partial list instead of an
			// error.
			e.printStackTrace();
		}
		return cursor;
	}
	
}
