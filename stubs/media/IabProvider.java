// Stand-in for the in-app billing provider's interface (a billing service is not rebuilt): see billing.MenuController.
package media;

import android.app.Activity;

public interface IabProvider {
    void showMenu(Activity activity);

    void attach(Activity activity);
}
