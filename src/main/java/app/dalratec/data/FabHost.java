/*
 * Lets a component hand a floating action button to the implementer and fetch it back.
 */
package app.dalratec.data;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public interface FabHost {
	void setFab(FloatingActionButton fab);
	FloatingActionButton getFab();
}
