/*
 * Activity that shows the activity_choose_movie layout under a toolbar used as the action bar;
 * both the toolbar's navigation button and an optional cancel view simply finish it.
 */
package uk.org.dradafen.cast.castLocal;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import uk.org.dradafen.cast.castLocal.ptc.R;

public class ChooseMovie extends AppCompatActivity
{

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_movie);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        toolbar.setNavigationOnClickListener
        (
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        finish();
                    }

                }
        );

        final View cancel = findViewById(R.id.idCancel);
        // The layout may lack idCancel, so the listener is only attached when the view is found.
        if (cancel != null)
        {
            cancel.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                	finish();
                }
            });
        }

        // The action bar is non-null here because setSupportActionBar was called with the toolbar
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
    }
}
