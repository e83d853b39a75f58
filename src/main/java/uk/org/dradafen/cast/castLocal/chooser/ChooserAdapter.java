/*
 * Binds a list of movie search results to rows holding a poster image and a title, loading each
 * poster through Glide. The hosting fragment sets items and then calls notifyDataSetChanged. Each
 * bind attaches fresh click listeners that capture that row's result and pass it on to the
 * adapter's listener.
 */
package uk.org.dradafen.cast.castLocal.chooser;

import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import uk.org.dradafen.cast.castLocal.ptc.R;

public final class ChooserAdapter extends RecyclerView.Adapter<ChooserAdapter.RowViewHolder>
{

	/**
	 * Holds the row views, looked up once when the row is created, so binding does no view
	 * lookups.
	 */
	public final static class RowViewHolder extends RecyclerView.ViewHolder
	{
		public static final int VIEW_TYPE = 0;

		public final View container;

		public TextView titleView;
		public ImageView imageView;

		public RowViewHolder( View v, ImageView imageView, View container, TextView titleView)
		{
			super(v);

			this.imageView = imageView;
			this.container = container;
			this.titleView = titleView;
		}
	}

	// Marker for the fragment that receives the selected search result
	public interface SelectionListener
	{
	}

	/**
	 * Set directly by the owning fragment; null counts as zero rows.
	 */
	public List<MovieSearch.SearchResult> items;
	public final SelectionListener listener;

	public ChooserAdapter(SelectionListener listener)
	{
		Handler handler = new Handler();

		this.listener = listener;
	}

	@Override
	public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		View row = inflater.inflate(R.layout.choose_row, parent, false);
		int thumbWidth = 0;
		ImageView imageView = (ImageView) row.findViewById(R.id.imageView1);
		TextView titleView = (TextView) row.findViewById( R.id.textView1);
		TextView subtitleView = (TextView) row.findViewById( R.id.textView2);
		View menu = row.findViewById(R.id.menu);
		return new RowViewHolder(
				row,
				imageView,
				row.findViewById(R.id.text_container),
				titleView
		);
	}

	@Override
	public void onBindViewHolder( RowViewHolder holder, int position)
	{
		MovieSearch.SearchResult item = items.get(position);
		String title = item.title;
		holder.titleView.setText( title );

		Uri imageUri = Uri.parse(item.posterUrl);
		File src = new File(imageUri.getPath());

		// Each poster is cropped to fill a 114 by 114 pixel target with no fade; calling into on a
		// recycled view replaces any earlier load aimed at that view.
		com.bumptech.glide
				.Glide
				.with(holder.imageView.getContext())
				.load(imageUri)
				.centerCrop()
				.dontAnimate()
				.override(114,114)
				.into( holder.imageView)
		;

		// Listeners are replaced on every bind, so a recycled row reports the result it shows now,
		// not the one it held before.
		holder.imageView.setOnClickListener( new PosterClickListener(this, item, position) );
		holder.container.setOnClickListener( new TitleClickListener(this, item , position) );
	}

	@Override
	public int getItemCount()
	{
		int result = (items == null) ? 0 : items.size();

		return result;
	}

	@Override
	public long getItemId(int position)
	{
		// No stable ids: rows are identified only by position.
		return RecyclerView.NO_ID;
	}

}
