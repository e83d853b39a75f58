package cast.bridge;

/**
 * Links a popup menu item to its renderer; ItemMenuListener matches clicks by identity.
 */
public final class MenuEntry {
    public androidx.appcompat.view.menu.g_2 menuItem;
    public uk.org.dradafen.cast.castLocal.upnp.RendererService.Renderer device;

    public MenuEntry()
    {
    }

}
