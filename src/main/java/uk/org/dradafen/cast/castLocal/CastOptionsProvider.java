/*
 * Supplies the Cast framework with its options: the receiver application id from resources, a
 * media notification with skip, play/pause and stop actions that opens ExpandedControlsActivity,
 * an image picker for metadata artwork, session resume and the reconnection service. ImageSelector
 * picks between the first two metadata images by the requested type. No extra session providers
 * are offered.
 */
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
         * Returns null for null metadata or when hasImages() is false. Otherwise returns the first image
         * when there is only one or the type is 0, else the second.
         */
        @Override
        public final WebImage onPickImage(MediaMetadata mediaMetadata, int type)
        {
            if (mediaMetadata == null || !mediaMetadata.hasImages())
			{
				return null;
            }

            List images = mediaMetadata.getImages();
            // With two or more images, a non-zero type picks index 1; a single image is returned
            // for any type.
            if (images.size() == 1 || type == 0)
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

        // These indices point into buttonActions, so the compact notification shows
        // TOGGLE_PLAYBACK (index 1) and STOP_CASTING (index 2); reordering the adds above changes
        // which buttons appear.
        int[] compatActionIndices = new int[] {1, 2};
		
		NotificationOptions.Builder optionsBuilder = new NotificationOptions.Builder();
		optionsBuilder.setActions(new ArrayList<>(buttonActions), compatActionIndices);
		optionsBuilder.setTargetActivityClassName(ExpandedControlsActivity.class.getName());
		NotificationOptions mediaOptions = optionsBuilder.build();
		
		new NotificationOptions.Builder().build();
		
		ImageSelector imagePicker = new ImageSelector();
		
		String mediaIntentReceiver = "com.google.android.gms.cast.framework.media.MediaIntentReceiver";
		String expandedControllerActivity = ExpandedControlsActivity.class.getName();
		CastMediaOptions castMediaOptions = new CastMediaOptions.Builder()
				.setMediaIntentReceiverClassName(mediaIntentReceiver)
				.setExpandedControllerActivityClassName(expandedControllerActivity)
				.setImagePicker(imagePicker)
				.setNotificationOptions(mediaOptions)
				.build();

		 String appId = context.getString(R.string.app_id);
		 ArrayList<String> additionalNamespaces = new ArrayList<>();

		// Resuming saved sessions and the reconnection service let the framework reattach to a
		// receiver after the app or connection restarts.
		return new CastOptions.Builder()
					.setReceiverApplicationId(appId)
			        .setLaunchOptions(new LaunchOptions())
			        .setResumeSavedSession(true)
			        .setCastMediaOptions(castMediaOptions)
			        .setEnableReconnectionService(true)
			        .build();
	}
	
	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context appContext) {
	    // Null means only the default Cast session provider is used.
	    return null;
	  }
}
