/*
 * Supplies the search filters that MovieSearch.findMovies reads from the host activity.
 */
package cast.bridge;

public interface FilterHost {
    void addFilter(SearchFilter filter);
    SearchFilter[] getFilters();
    int getMode();
}
