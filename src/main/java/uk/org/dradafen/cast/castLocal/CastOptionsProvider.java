package uk.org.dradafen.cast.castLocal;

import android.content.Context;

import e3.h_2;

import f3.c_2;
import f3.g_2;
import f3.k_2;

import g3.f_2;

import java.util.ArrayList;
import java.util.List;

import uk.org.dradafen.cast.castLocal.expandedcontrols.ExpandedControlsActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;

public class CastOptionsProvider implements g_2
{
    public static final class ImageSelector extends g3.c_2
    {
        public ImageSelector()
        {
        }

        /**
         * Returns null for a null queue or when I() is false. Otherwise returns the first image
         * when there is only one or no upsize is asked, else the second.
         */
        @Override
        public final p3.a_2 a(e3.k_2 queue, int _additionalUpsize)
        {
            if (queue == null || !queue.I())
			{
				return null;
            }

            List images = queue.g;
            if (images.size() == 1 || _additionalUpsize == 0)
			{
				return (p3.a_2)images.get(0);
            } else
            {
                return (p3.a_2)images.get(1);
            }
        }
    }


	@Override
	public c_2 getCastOptions(Context context)
	{
		ArrayList<String> buttonActions = new ArrayList<String>();
		buttonActions.add("com.google.android.gms.cast.framework.action.SKIP_NEXT");
        buttonActions.add("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK");
        buttonActions.add("com.google.android.gms.cast.framework.action.STOP_CASTING");

        // These are positions in buttonActions, so 1 and 2 pick TOGGLE_PLAYBACK and STOP_CASTING.
        // Reordering the list changes what they select.
        int[] compatActionIndices = new int[] {1, 2};
		
		f_2.a_2 optionsBuilder = new f_2.a_2();
		optionsBuilder.b = new ArrayList<>(buttonActions);
		optionsBuilder.c = compatActionIndices;
		optionsBuilder.a = ExpandedControlsActivity.class.getName();
		f_2 mediaOptions = optionsBuilder.a();
		
		new f_2.a_2().a();
		
		ImageSelector img = new ImageSelector();
		
		String mediaIntentReceiver = "com.google.android.gms.cast.framework.media.MediaIntentReceiver";
		String notification_action_manager = ExpandedControlsActivity.class.getName();
		g3.a_2 notification_options = new g3.a_2
		(
				mediaIntentReceiver,
				notification_action_manager,
				img.a,
				mediaOptions,
				false,
				true
		);

		 // The same app_id resource read in CastApplication.onCreate.
		 String appId = context.getString(R.string.app_id);
		 ArrayList<String> additionalNamespaces = new ArrayList<>();

		return new c_2
		(
					appId, 
			        additionalNamespaces, 
			        false,
			        new h_2(),
			        true,
			        notification_options,
			        true,
			        0.05000000074505806D,
			        false,
			        false,
			        false
	    );
	}
	
	@Override
	public List<k_2> getAdditionalSessionProviders(Context appContext) {
	    return null;
	  }
}
