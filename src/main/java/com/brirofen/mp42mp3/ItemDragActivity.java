/*
 * Keeps one list of URI strings, taken from the intent, as the state its parts share: the adapter
 * reads it on every bind, each drag step rearranges it in place, and finish returns it. Only
 * vertical drags are enabled. The RecyclerView built in onCreate is the whole content view, with
 * no layout file.
 */
package com.brirofen.mp42mp3;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Reorder screen: shows the sources of "mAppList" by name, lets the user drag them into a new
 * order, and hands that order back as "mListView" when the screen is left.
 */
public class ItemDragActivity extends AppCompatActivity {

	/**
	 * The caller must send this extra, because the adapter and finish use the list with no null
	 * check.
	 */
	private ArrayList<String> mAppList;
	/**
	 * Package-private, so ConvertScreenTest can read the list and call onMove directly.
	 */
	RecyclerView recyclerView;
	ItemTouchHelper.Callback dragCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}

		mAppList = getIntent().getStringArrayListExtra("mAppList");

		recyclerView = new RecyclerView(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(android.R.layout.simple_list_item_1, parent, false)) { };
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				// Each row shows the document's display name, looked up from its URI string on
				// every bind; the string itself is never displayed.
				DocumentFile file = DocumentFile.fromSingleUri(ItemDragActivity.this, Uri.parse(mAppList.get(position)));
				((TextView) holder.itemView).setText(file.getName());
			}

			@Override
			public int getItemCount() {
				return mAppList.size();
			}
		});

		// Each step of a drag moves the dragged item to the position it is dragged over.
		dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			@Override
			public boolean onMove(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder dragged, @NonNull RecyclerView.ViewHolder target) {
				int from = dragged.getAdapterPosition();
				int to = target.getAdapterPosition();
				// Removing and then inserting shifts the items in between. With [a, b, c],
				// dragging c over b gives from 2 and to 1, so the list becomes [a, c, b]; the next
				// step, from 1 to 0, gives [c, a, b].
				mAppList.add(to, mAppList.remove(from));
				// Reports the move just made to the list, so the RecyclerView's positions match
				// mAppList again before the next step.
				view.getAdapter().notifyItemMoved(from, to);
				return true;
			}

			// The swipe flags passed to SimpleCallback are 0, so no swipe reaches this method.
			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
			}
		};
		new ItemTouchHelper(dragCallback).attachToRecyclerView(recyclerView);

		setContentView(recyclerView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back and Up both end here, so the new order goes back either way.
	 */
	@Override
	public void finish() {
		// The result is RESULT_OK even when nothing moved, and it has to be set before
		// super.finish() for the caller to receive it.
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("mListView", mAppList));
		super.finish();
	}
}
