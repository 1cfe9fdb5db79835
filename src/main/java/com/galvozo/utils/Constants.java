/*
 * Holds string keys, action names, user-facing texts, a navigation enum and small event types in
 * one class. The only logic is Nav's index lookup and ConfigChangedEvent's Parcel round trip,
 * where the read order in the Parcel constructor must mirror writeToParcel.
 */
package com.galvozo.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class Constants {

    public static final String NO_MORE = "No more items. Sign in from settings to see synced items.";

    public static final String OAUTH2_TOKEN = "YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com";

    /**
     * These values are lookup keys, so changing a value stops it matching anything already saved
     * or sent under the old string, while renaming the constant changes nothing at runtime.
     */
    public static final String LIST_TYPE_KEY = "list_type";
    public static final String PREF_GENRES_KEY = "pref_genres";
    public static final String KEY_PARCELABLE = "parcelable";
    public static final String KEY_CONFIG = "meta";
    public static final String DATA = "intent_data";
    public static final String KEY_URL = "url_key";
    public static final String KEY_USER_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_GMAIL = "gmail";
    public static final String KEY_PHOTO = "photo";
    public static final String KEY_QUERY = "key_query";


    public static final String CONFIG_UPDATE = "update";
    public static final String CONFIG_OBSOLETE = "obsolete";
    public static final String CONFIG_CHANGELOG = "changelog";
    public static final String CONFIG_FIREBASE = "config_firebase";


    public static final String PREFS_FETCHED = "prefs_fetched";
    public static final String TRACKS_FETCHED = "tracks_fetched";

    public static final String PREFS_GENRES = "prefs_genres";
    public static final String PREFS_FIREBASE = "prefs_firebase";
    public static final String SERVICE_FIREBASE_REGISTERED = "service_firebase_registered";

    public static final String META_FIREBASE = "meta_firebase";
    public static final String META_TO_SYNC = "meta_to_sync";
    public static final String META_SCRIPT = "script";
    public static final String META_SCRIPT_RESULT = "script_result";
    public static final String META_CRASHED = "crashed";

    public static final String TITLE_TYPE = "title_type";
    public static final String KEY_TITLE_TYPE = "media_type";
    public static final String KEY_TITLE = "media_title";
    public static final String KEY_YEAR = "media_year";
    public static final String KEY_SEASON = "media_season";
    public static final String KEY_EPISODE = "media_episode";
    public static final String KEY_ID = "media_id";
    public static final String MEDIA_LIST_TYPE_KEY = "media_list_type";
    public static final String MEDIA_LIST_TYPE_MOVIE_KEY = "media_list_type_movie";
    public static final String MEDIA_LIST_TYPE_SERIES_KEY = "media_list_type_series";

    public static final String RATING_HITS = "to_rate";
    public static final String UPDATE_HITS = "to_update";
    public static final String KEY_DATA = "DATA";
    public static final String RESULT = "RESULT";
    public static final String HOST_KEY = "extra_host";
    public static final String COOKIE_SERVER = "http://backend.example";
    public static final String HITS = "hits";
    public static final String SUFFIX = "suffix";
    public static final String SEARCH_QUERY_KEY = "search_query";

    public static final String ACTION_CONFIG_CHANGED = "com.galvozo.changed.config";
    public static final String ACTION_SCRAPE = "com.galvozo.myspecs.scrape";
    public static final String ACTION_STREAM = "action_stream";
    public static final String ACTION_GOOGLE = "action_google";
    public static final String ACTION_REGISTERED = "action_registered";

    /**
     * Pairs each entry with an explicit index and its tab label list. The index is separate from
     * ordinal(), though the two agree for all five entries as written.
     */
    public enum Nav {

        MYSPECS(0, new String[]{"Overview", "Device", "Memory", "Hardware", "Camera", "Screen", "Android", "Sensors"}),
        NEWS(1, new String[]{"Top", "Favourite"}),
        PHONES(2, new String[]{"Top", "Favourite"}),
        REVIEWS(3, new String[]{"Top", "Favourite"}),
        LIBRARY(4, new String[]{"Phones", "News", "Reviews"});

        private final int index;
        private final String[] tabs;

        /**
         * Linear scan over values(). An index with no match, such as 5 or -1, returns null, which
         * callers must check before use.
         */
        public static Nav getByIndex (int index) {
            for (Nav nav : Nav.values())
                if (nav.index == index)
                    return nav;
            return null;
        }

        Nav(int index, String[] tabs) {
            this.index = index;
            this.tabs = tabs;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Returns the enum's own array, so writing into it changes the labels for every later
         * caller.
         */
        public String[] getTabs() {
            return tabs;
        }
    }

    /**
     * Nine texts, with paragraphs split by blank lines, so an index into this array must stay
     * below RATINGS.length.
     */
    public static final String[] RATINGS = new String[]{
            "Hey, I know it's irritating but we work hard to give you the best experience we can.\n\nAnd you know, a few words of your appreciation would go a long way in cheering us.\n\nSo tell us what you think, okay?\n\nYeah.",
            "It will only take a second.\n\nPlease share with us what you think of the app so far.\nWill you?",
            "Look, I know this is bothering you. But we need your help.\n\nPlease, just a few words in review of our creation.\n\nCan you?",
            "You may get this a lot, but you know what, if you don't leave a review, Ima tell my Mom to not give you any candies for your birthday tomorrow, okay?\n\nDeal.",
            "Dark clouds are covering the atmosphere and only your majestic words of praise can clear this fog now.",
            "This is not a drill, Soldier. This is real.\nThe fate of our app lies in your hands now.\nDo the wise thing I know you can.",
            "Had it been a dream, it would be a horrible one if you do not click and rate us in the play store.\n\nPlease...",
            "There are two things I don't like about you.\nIt's when you call me Love and just walk away without telling me how beautiful I look...\n\nYou know what I'm talking about right?",
            "Tell me why and I won't bother you again. But you have to rate me first. Oops:)"};
    /**
     * Eight titles, one fewer than RATINGS, so an index shared by both arrays is valid in both
     * only when it is below eight.
     */
    public static final String[] RATINGS_TITLES = new String[]{
            "Take a moment to rate this new version.",
            "It's the call of duty.",
            "Just two seconds...Or maybe three ;)",
            "Please rate us.",
            "Can you rate us?",
            "How do you like us so far?",
            "Knock knock, are you feeling good?",
            "Where are the five stars?"};

    public static final String MYSPECS_FOLDER = "My Specs";

    /**
     * Android Parcelable carrying the update and obsolete strings plus the askToUpdate flag, so it
     * can be put into an Intent or Bundle.
     */
    public static class ConfigChangedEvent implements Parcelable {

        /**
         * Stays true for the no-arg constructor, and the Parcel constructor overwrites it with the
         * stored byte.
         */
        public boolean askToUpdate = true;
        public String update, obsolete;

        public ConfigChangedEvent() {
        }

        /**
         * Reads obsolete, then update, then the flag byte, in the same order writeToParcel writes
         * them. Swapping any step would exchange the two strings or misread the byte.
         */
        protected ConfigChangedEvent (Parcel in) {
            obsolete = in.readString();
            update = in.readString();
            // Any nonzero byte reads as true, which matches the 1 or 0 written by writeToParcel.
            askToUpdate = in.readByte() != 0;
        }

        @Override
        public void writeToParcel (Parcel dest, int flags) {
            dest.writeString(obsolete);
            dest.writeString(update);
            dest.writeByte((byte) (askToUpdate ? 1 : 0));
        }

        @Override
        public int describeContents() {
            // Zero means the parcel holds no special contents such as file descriptors.
            return 0;
        }

        /**
         * The Parcelable contract requires a static field named CREATOR to rebuild instances.
         * newArray only allocates a typed array of the given size.
         */
        public static final Creator<ConfigChangedEvent> CREATOR = new Creator<ConfigChangedEvent>() {

            @Override
            public ConfigChangedEvent createFromParcel (Parcel in) {
                return new ConfigChangedEvent(in);
            }

            @Override
            public ConfigChangedEvent[] newArray (int size) {
                return new ConfigChangedEvent[size];
            }
        };

    }

    /**
     * Marker type with no fields, so it carries meaning only through its class, as do the three
     * classes after it.
     */
    public static class SyncEvent {
    }

    public static class SyncFinishedEvent {
    }

    public static class RegisterEvent {
    }

    public static class LibraryEvent {
    }

    /**
     * Carries an int id and type, and the no-argument constructor sets both to -1.
     */
    public static class LibraryChangedEvent {

        public final int type;
        public final int id;

        public LibraryChangedEvent() {
            this.type = -1;
            this.id = -1;
        }

        /**
         * Parameters come as (id, type), the reverse of the field declaration order, so argument
         * order at call sites matters.
         */
        public LibraryChangedEvent(int id, int type) {
            this.id = id;
            this.type = type;
        }
    }

}
