/*
 * Shows downloads in a RecyclerView, as a single list or as a grid whose column count comes from
 * the fragment arguments. The adapter is built from the application object and is detached again
 * when the view is destroyed.
 */
package uk.org.dradafen.cast.castLocal.downloaderui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import downloads.DownloadAdapter;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * A fragment representing a list of Items.
 */
public class DownloadFragment extends Fragment
{

  private static final String ARG_COLUMN_COUNT = "column-count";
  /**
   * Stays 1 when there are no arguments; an argument bundle without the key gives 0, which also
   * means a single list.
   */
  public int columnCount = 1;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Bundle bundle = this.getArguments();
    if (bundle != null)
    {
      columnCount = bundle.getInt(ARG_COLUMN_COUNT);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_download_list, container, false);

    // Set the adapter
    if (view instanceof RecyclerView) {
      Context context = view.getContext();
      RecyclerView recyclerView = (RecyclerView) view;
      RecyclerView.LayoutManager layoutManager = null;
      // A count of 1 or less gives a vertical list; 3, for example, gives a three-column grid.
      if (columnCount <= 1) {
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setItemPrefetchEnabled(false);
      } else {
        layoutManager = new GridLayoutManager(context, columnCount);
        // Item prefetch is turned off in both branches.
        layoutManager.setItemPrefetchEnabled(false);
      }
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.setAdapter(new DownloadAdapter( (CastApplication) requireActivity().getApplication()) );
    }
    return view;
  }

  @Override
  public void onDestroyView()
  {
    // The page drops the view without a new adapter: this detaches the adapter, which stops listening
    if (getView() instanceof RecyclerView)
      ((RecyclerView) getView()).setAdapter(null);
    super.onDestroyView();
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
  }
}
