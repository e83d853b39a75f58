package uk.org.dradafen.cast.castLocal;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

import uk.org.dradafen.cast.castLocal.expandedcontrols.ExpandedControlsActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;

public class CastOptionsProvider implements OptionsProvider
{
    public static final class ImageSelector extends ImagePicker
    {
        public ImageSelector()
        {
        }

        /**
         * Returns null for a null queue or when hasImages() is false. Otherwise returns the first image
         * when there is only one or no upsize is asked, else the second.
         */
        @Override
        public final WebImage onPickImage(MediaMetadata queue, int _additionalUpsize)
        {
            if (queue == null || !queue.hasImages())
			{
				return null;
            }

            List images = queue.getImages();
            if (images.size() == 1 || _additionalUpsize == 0)
			{
				return (WebImage)images.get(0);
            } else
            {
                return (WebImage)images.get(1);
            }
        }
    }


	@Override
	public CastOptions getCastOptions(Context context)
	{
		ArrayList<String> buttonActions = new ArrayList<String>();
		buttonActions.add("com.google.android.gms.cast.framework.action.SKIP_NEXT");
        buttonActions.add("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK");
        buttonActions.add("com.google.android.gms.cast.framework.action.STOP_CASTING");

        // These are positions in buttonActions, so 1 and 2 pick TOGGLE_PLAYBACK and STOP_CASTING.
        // Reordering the list changes what they select.
        int[] compatActionIndices = new int[] {1, 2};
		
		NotificationOptions.Builder optionsBuilder = new NotificationOptions.Builder();
		optionsBuilder.setActions(new ArrayList<>(buttonActions), compatActionIndices);
		optionsBuilder.setTargetActivityClassName(ExpandedControlsActivity.class.getName());
		NotificationOptions mediaOptions = optionsBuilder.build();
		
		new NotificationOptions.Builder().build();
		
		ImageSelector img = new ImageSelector();
		
		String mediaIntentReceiver = "com.google.android.gms.cast.framework.media.MediaIntentReceiver";
		String notification_action_manager = ExpandedControlsActivity.class.getName();
		CastMediaOptions notification_options = new CastMediaOptions.Builder()
				.setMediaIntentReceiverClassName(mediaIntentReceiver)
				.setExpandedControllerActivityClassName(notification_action_manager)
				.setImagePicker(img)
				.setNotificationOptions(mediaOptions)
				.build();

		 // The same app_id resource read in CastApplication.onCreate.
		 String appId = context.getString(R.string.app_id);
		 ArrayList<String> additionalNamespaces = new ArrayList<>();

		return new CastOptions.Builder()
					.setReceiverApplicationId(appId)
			        .setLaunchOptions(new LaunchOptions())
			        .setResumeSavedSession(true)
			        .setCastMediaOptions(notification_options)
			        .setEnableReconnectionService(true)
			        .build();
	}
	
	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context appContext) {
	    return null;
	  }
}
