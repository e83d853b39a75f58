/*
 * Click handler for the details screen's get button: it keeps the screen, its title field and an
 * activity, and on each click builds a SearchRunnable from itself and calls run directly on the
 * clicking thread.
 */
package uk.org.dradafen.cast.castLocal;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

public final class GetMovieClickListener implements View.OnClickListener
    {
    public final EditText titleEdit;
    public final Activity activity;
    public final VideoDetails details;

    public GetMovieClickListener(VideoDetails details, EditText titleEdit, Activity activity)
        {
        this.details = details;
        this.titleEdit = titleEdit;
        this.activity = activity;
        }


    @Override
    public final void onClick (View v)
        {
        SearchRunnable sr = new SearchRunnable(this);
        sr.run();
        }
    }
