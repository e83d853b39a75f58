/*
 * Describes one search condition that MovieSearch.addSearchTerm turns into IMDB ids: type 1 is a
 * title substring, type 2 a specific row named by kind and id. ParcelableFilter carries the same
 * six fields through a Parcel, and the SearchFilter(ParcelableFilter) constructor copies them
 * back.
 */
package cast.bridge;

public final class SearchFilter {
    /**
     * 1 for a title substring, 2 for a row of kind by id; addSearchTerm ignores other values.
     */
    public int type;
    public String title;
    public long id;
    public String kind;
    public String field;
    public String label;

    /**
     * Leaves id 0 and kind, field and label null.
     */
    public SearchFilter(String searchString) {
        this.type = 1;
        this.title = searchString;
    }

    /**
     * This constructor leaves the label field null.
     */
    public SearchFilter(long id, String kind, String field,
            String title) {
        // addSearchTerm's type 2 branch reads only kind and id; title is kept alongside them.
        this.type = 2;
        this.id = id;
        this.kind = kind;
        this.field = field;
        this.title = title;
    }

    /**
     * Parcelable copy of all six fields, so a filter can travel in a Parcel and be rebuilt.
     */
    public static final class ParcelableFilter implements android.os.Parcelable {
        public int type;
        public String title;
        public long id;
        public String kind;
        public String field;
        public String label;

        public ParcelableFilter(SearchFilter filter)
        {
            this.type = filter.type;
            this.label = filter.label;
            this.kind = filter.kind;
            this.field = filter.field;
            this.title = filter.title;
            this.id = filter.id;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: type, label, kind, field,
         * title, id. Changing one side alone shifts every later field.
         */
        public ParcelableFilter(android.os.Parcel source)
        {
            // writeToParcel writes type as a decimal string, so parseInt reverses it; a null or
            // non-numeric string throws NumberFormatException.
            this.type = Integer.parseInt(source.readString());
            this.label = source.readString();
            this.kind = source.readString();
            this.field = source.readString();
            this.title = source.readString();
            this.id = source.readLong();
        }


        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are set.
            return 0;
        }

        @Override
        public void writeToParcel(android.os.Parcel dest, int flags)
        {
            dest.writeString(Integer.toString(type));
            dest.writeString(label);
            dest.writeString(kind);
            dest.writeString(field);
            dest.writeString(title);
            dest.writeLong(id);
        }


        /**
         * The raw Creator lets createFromParcel and newArray return ParcelableFilter types; the
         * Parcelable framework finds it by the name CREATOR.
         */
        public static final android.os.Parcelable.Creator<SearchFilter.ParcelableFilter> CREATOR = new android.os.Parcelable.Creator()
        {

            @Override
            public SearchFilter.ParcelableFilter createFromParcel(android.os.Parcel source)
            {
                return new SearchFilter.ParcelableFilter(source);
            }

            @Override
            public ParcelableFilter[] newArray(int size)
            {
                return new SearchFilter.ParcelableFilter[size];
            }

        };
    }

    /**
     * Copies every field back, so label survives a round trip.
     */
    public SearchFilter(ParcelableFilter filter)
    {
        this.type = filter.type;
        this.label = filter.label;
        this.kind = filter.kind;
        this.field = filter.field;
        this.title = filter.title;
        this.id = filter.id;
    }
}
