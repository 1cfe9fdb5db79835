/*
 * Holds one phone listing entry: an id, title, image and page links, extra text and a fetch time.
 * It moves the entry between three forms: an Android Parcel, a fixed set of SharedPreferences
 * keys, and HTML scraped with Jsoup. get downloads a page and reads listing links from one of two
 * page layouts, chosen by whether the source equals the configured home page. parseId derives
 * numeric ids from link URLs, and calcExtras trims an image title into a short multi-line summary.
 * The parcel and prefs writers both use getId, so an unknown id is replaced by a title hash on the
 * way out.
 */
package com.galvozo.myspecs.ui.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvozo.macros.Strings;
import com.galvozo.utils.Config;
import com.galvozo.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Phone extends Base implements Parcelable {
    /**
     * Rebuilds instances through the Parcel constructor, which must read fields in the same order
     * that writeToParcel writes them.
     */
    public static final  Creator<Phone> CREATOR      = new Creator<Phone>() {
        @Override
        public Phone createFromParcel( Parcel in ) {
            return new Phone( in );
        }

        @Override
        public Phone[] newArray( int size ) {
            return new Phone[size];
        }
    };
    /**
     * Prefix added to each field name to form the preference keys, for example "phone_title".
     */
    public static final  String         PREFS_PREFIX = "phone_";
    public static final  String         ID           = "id";
    public static final  String         TITLE        = "title";
    public static final  String         URL          = "url";
    public static final  String         IMG          = "img";
    public static final  String         BASE_URL     = "baseUrl";
    public static final  String         EXTRAS       = "extras";
    public static final  String         TIMESTAMP    = "timestamp";
    public static final  String         PARCEL       = "parcel";

    /**
     * Both 0 and -1 mean unknown; getId then falls back to a hash of the title.
     */
    private int    id;
    public  String img;
    public  String title;
    public  String baseUrl;
    public  String url;
    public  String extras;
    public  long   timestamp;

    public Phone() {

    }

    public Phone( int id, String img, String title, String baseUrl, String url, String extras, long timestamp ) {
        this.id = id;
        this.img = img;
        this.title = title;
        this.baseUrl = baseUrl;
        this.url = url;
        this.extras = extras;
        this.timestamp = timestamp;
    }

    protected Phone( Parcel in ) {
        setId( in.readInt() );
        img = in.readString();
        title = in.readString();
        baseUrl = in.readString();
        url = in.readString();
        extras = in.readString();
        timestamp = in.readLong();
    }

    @Override
    public int getId() {
        // For an unknown id, two phones with the same title get the same hash; a null title still
        // hashes to a fixed value through Objects.hash.
        return id == 0 || id == -1 ? Objects.hash( title ) : id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public String getImg() {
        return img;
    }

    public void setImg( String img ) {
        this.img = img;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle( String title ) {
        this.title = title;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl( String baseUrl ) {
        this.baseUrl = baseUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras( String extras ) {
        this.extras = extras;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp( long timestamp ) {
        this.timestamp = timestamp;
    }

    /**
     * Writes through getId, so the title hash rather than 0 is stored for an unknown id; apply
     * saves asynchronously.
     */
    public void toPrefs( SharedPreferences p ) {
        p.edit()
                .putString( PREFS_PREFIX + TITLE, title )
                .putString( PREFS_PREFIX + IMG, img )
                .putString( PREFS_PREFIX + EXTRAS, extras )
                .putString( PREFS_PREFIX + URL, url )
                .putInt( PREFS_PREFIX + ID, getId() )
                .putString( PREFS_PREFIX + BASE_URL, baseUrl )
                .putLong( PREFS_PREFIX + TIMESTAMP, timestamp )
                .apply();
    }

    /**
     * Missing keys give empty strings and zeros, so reading with nothing saved gives an empty
     * Phone whose getId is the hash of an empty title.
     */
    public static Phone fromPrefs( SharedPreferences p ) {
        final Phone phone = new Phone();
        phone.title = p.getString( PREFS_PREFIX + TITLE, "" );
        phone.img = p.getString( PREFS_PREFIX + IMG, "" );
        phone.extras = p.getString( PREFS_PREFIX + EXTRAS, "" );
        phone.url = p.getString( PREFS_PREFIX + URL, "" );
        phone.setId( p.getInt( PREFS_PREFIX + ID, 0 ) );
        phone.baseUrl = p.getString( PREFS_PREFIX + BASE_URL, "" );
        phone.timestamp = p.getLong( PREFS_PREFIX + TIMESTAMP, 0 );
        return phone;
    }

    /**
     * Only the url key is removed; the other phone_ keys stay in the preferences.
     */
    public static void deletePrefs( SharedPreferences p ) {
        p.edit()
                .remove( PREFS_PREFIX + URL )
                .apply();
    }

    @Override
    public String getText() {
        return "id: " + getId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // getId is written rather than the raw field, so an unknown id arrives in the copy as the
        // title hash instead of 0.
        dest.writeInt( getId() );
        dest.writeString( img );
        dest.writeString( title );
        dest.writeString( baseUrl );
        dest.writeString( url );
        dest.writeString( extras );
        dest.writeLong( timestamp );
    }

    /**
     * Blocking network fetch with a 30-second timeout that throws IOException on connection or
     * HTTP failure, so on Android it must run off the main thread. Every phone from one call
     * shares the same timestamp.
     */
    public static List<Phone> get( String src ) throws IOException {
        List<Phone> list = new ArrayList<>();
        final long timestamp = new Date().getTime();
        Document doc = Jsoup.connect( src ).timeout( 30 * 1000 ).header( "User-Agent", "Mozilla/5.0" ).get();
        Elements elements;
        // The configured home page lists phones as links with one class; any other source is read
        // as a makers block whose first child is a list of li entries.
        if ( src.equals( Config.site( "https://www.gsmarena.com" ) ) ) {
            elements = doc.getElementsByClass( "module-phones-link" );
            for ( Element element : elements ) {
                Phone phone = new Phone();
                phone.baseUrl = src;
                phone.url = element.absUrl( "href" );
                phone.img = element.child( 0 ).attr( "src" );
                phone.timestamp = timestamp;
                // Collapses runs of whitespace in the link text into single spaces.
                phone.title = Strings.join( " ", element.text().trim().split( "\\s+" ) );
                phone.setId( parseId( phone.url ) );
                list.add( phone );
            }
        } else {
            elements = doc.getElementsByClass( "makers" );
            // Assumes the layout is present: first() returns null when no element has the class,
            // and child(0) throws when there is no child, which ends the whole call.
            Element div = elements.first();
            Element ul = div.child( 0 );
            Elements lis = ul.children();
            for ( Element li : lis ) {
                Phone phone = new Phone();
                Element a = li.child( 0 );
                phone.baseUrl = src;
                phone.url = a.absUrl( "href" );
                phone.img = a.child( 0 ).attr( "src" );
                // The image's title attribute is the raw text that calcExtras shortens below.
                phone.extras = a.child( 0 ).attr( "title" );
                phone.timestamp = timestamp;
                phone.setId( parseId( phone.url ) );
                phone.title = Strings.join( " ", a.text().trim().split( "\\s+" ) );
                phone.calcExtras();
                list.add( phone );
            }
        }
        return list;
    }

    /**
     * Takes the text between the last '-' and the last '.', so a link ending in "name-1234.php"
     * gives 1234; anything that cannot be parsed, including a null url, gives 0.
     */
    public static int parseId( String url ) {
        try {
            final int dash = url.lastIndexOf( '-' );
            final int dot = url.lastIndexOf( '.' );
            return Integer.parseInt( url.substring( dash + 1, dot ) );
        } catch ( Throwable t ) {
            return 0;
        }
    }

    /**
     * Worked example: "A. B. Features big display, fast chipset." loses its final period, then the
     * first two sentences, which leaves " Features big display, fast chipset". Removing the listed
     * words and collapsing spaces gives "big , fast", and the split on ", " then gives "big " and
     * "fast" on separate lines. Text with no period becomes empty.
     */
    private void calcExtras() {
        if ( Strings.isEmpty( extras ) )
            return;
        try {
            extras = extras.trim();
            if ( !extras.contains( "." ) ) {
                extras = "";
                return;
            }
            // Drops the last character, which is taken to be the closing period.
            extras = extras.substring( 0, extras.length() - 1 );
            int fs = extras.indexOf( '.' ) + 1;
            // Skips past the first sentence when text follows its period; the same step runs
            // twice, dropping up to two leading sentences.
            if ( fs >= 0 && fs < extras.length() )
                extras = extras.substring( extras.indexOf( '.' ) + 1 );
            fs = extras.indexOf( '.' ) + 1;
            if ( fs >= 0 && fs < extras.length() )
                extras = extras.substring( extras.indexOf( '.' ) + 1 );
            // Removes these words wherever they appear, even inside longer words; the spaces are
            // then collapsed and each ", " becomes a line break.
            extras = extras.replaceAll( "(Features|display|chipset|camera)", "" );
            extras = Strings.join( " ", extras.trim().split( "\\s+" ) );
            extras = Strings.join( "\n", extras.split( ", " ) );
        } catch ( Throwable t ) {
            // Any failure is passed to Logger.wrap, and extras keeps whatever partial value it had
            // reached.
            Logger.wrap( t );
        }
    }
}
