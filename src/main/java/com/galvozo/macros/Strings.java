/*
 * Static helpers for text: padding and centering, slicing with negative indexes, splitting with a
 * field limit from either end, stripping, case changes, tab expansion and character-class tests,
 * plus thin wrappers over Base64, gzip, LZString, Crypt and message-digest hashing. The methods
 * hold no mutable state; they share only the JUSTIFYMAXBUFSIZ constant and two compiled patterns.
 * Several build on each other: center runs ljust then rjust, strip runs lstrip then rstrip, rsplit
 * reverses its input around split, split hands null or empty separators to wsplit, isTitle
 * compares against title, and at and slice normalise indexes through clampIndex. The crypto and
 * hash wrappers turn their checked failures into a null result, while compress64 and extract64 let
 * IOException propagate.
 */
package com.galvozo.macros;

import com.galvozo.macros.util.Crypt;
import com.galvozo.macros.util.IO;
import com.galvozo.macros.util.LZString;
import com.galvozo.macros.util.internal.Base64;
import com.galvozo.macros.util.internal.Charsets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Strings {

    public static String fromBytes(byte[] source){
        return new String(source, Charsets.UTF_8);
    }

    public static byte[] toBytes(String source){
        return source.getBytes(Charsets.UTF_8);
    }

    /**
     * The decimal digits of n, including a leading '-' for negatives, are handed to
     * GFG.convert_to_words, and whatever it prints into the StringWriter becomes the result.
     */
    public static String toWords(int n){
        char[] num = String.valueOf(n).toCharArray();
        final StringWriter w = new StringWriter();
        GFG.convert_to_words( num, new PrintWriter(w) );
        return  w.toString();
    }

    public static String plural(Number value, String singular, String plural){
        // intValue truncates, so 1.9 selects the singular and 0 or -1 select the plural.
        return value.intValue() == 1 ? singular : plural;
    }

    /**
     * Only the first char is title-cased and the rest is left as is, unlike title, which
     * lowercases every other letter.
     */
    public static String capitalize( final String source){
        if( source.isEmpty()  ) return source;
        char c = source.charAt( 0 );
        if( Character.isTitleCase( c ) ) return source;
        return String.valueOf( Character.toTitleCase( c ) ) + source.substring( 1 );
    }


    /**
     * The margin is split with the smaller half on the left: "ab" at width 7 has marg 5 and left
     * 2, so ljust to width 4 gives "  ab" and rjust to width 7 appends three more fills, giving "
     * ab   ".
     */
    public static String center(final String source, final int width, final String fill) {
        if (width <= 0) {
            return source;
        }
        String fillchar = isEmpty(fill) ? " " : fill;
        int slen = source.length();
        int marg = width - slen;
        if (marg <= 0) {
            return source;
        }
        int left = marg / 2;
        // now apply the justification rules
        return rjust(ljust(source, slen + left, fillchar), width, fillchar);
    }


    /**
     * Despite the name, fill is prepended, so text ends up flush right; a multi-char fill is
     * cycled from its start and cut to the margin, e.g. "ab" at width 5 with fill "xy" becomes
     * "xyxab".
     */
    public static String ljust(final String ua, int width, final String fill) {
        String fillchar = isEmpty(fill) ? " " : fill;
        int fillsize = fillchar.length();
        int marg = width - ua.length();

        if (marg <= 0) {
            return ua;
        }

        // Single-char fills up to JUSTIFYMAXBUFSIZ take the repeat shortcut; every other case
        // yields the same cyclic pattern through the general loop below.
        if (fillsize == 1 && marg <= JUSTIFYMAXBUFSIZ) {
            return repeat(fillchar.charAt(0), marg).concat(ua);
        }

        if (marg == fillsize) {
            return fillchar.concat(ua);
        }

        if (marg < fillsize) {
            return fillchar.substring(0, marg).concat(ua);
        }

        char[] buf = new char[marg];
        char[] fillbuf = fillchar.toCharArray();

        for(int i = 0 ; i < marg ; i++)
            buf[i] = fillbuf[i % fillsize];

        return new String(buf).concat(ua);
    }



    /**
     * Mirror of ljust: the cycled fill is appended after the text, so "ab" at width 5 with "xy"
     * gives "abxyx".
     */
    public static String rjust(final String ua, int width, final String fill) {
        String fillchar = isEmpty(fill) ? " " : fill;
        int fillsize = fillchar.length();
        int marg = width - ua.length();

        if (marg <= 0) {
            return ua;
        }

        if (fillsize == 1 && marg <= JUSTIFYMAXBUFSIZ) {
            return ua.concat(repeat(fillchar.charAt(0), marg));
        }

        if (marg == fillsize) {
            return ua.concat(fillchar);
        }

        if (marg < fillsize) {
            return ua.concat(fillchar.substring(0, marg));
        }

        char[] buf = new char[marg];
        char[] fillbuf = fillchar.toCharArray();

        for(int i = 0 ; i < marg ; i++)
            buf[i] = fillbuf[i % fillsize];

        return ua.concat(new String(buf));
    }



    /**
     * A negative index counts from the end through clampIndex, so at("hello", -1) returns "o".
     */
    public static String at(final String ua, int index){
        char[] val = ua.toCharArray();
        index = clampIndex(index, val.length);
        return "" + val[index];
    }

    public static String lslice(final String ua, int ia){
        return slice(ua, ia, ua.length());
    }


    /**
     * Both ends are clamped to [0, len] and a crossed range yields "" rather than an exception:
     * slice("hello", 1, -1) takes ib to 4 and returns "ell".
     */
    public static String slice(final String ua, int ia, int ib){
        char[] val = ua.toCharArray();
        ia = clampIndex(ia, val.length);
        ib = clampIndex(ib, val.length);
        if(ia > ib){
            return "";
        }
        return ua.substring(ia, ib);
    }


    /**
     * Counts non-overlapping matches by resuming the search after each hit, so count("aaaa", "aa")
     * is 2; an empty or null seg counts as 0.
     */
    public static int count(final String ua, final String seg){
        if(isEmpty(seg)) return 0;
        int n = 0;
        int index = 0;
        while ((index = ua.indexOf(seg, index)) != -1) {
            n++;
            index = index + seg.length();
        }
        return n;
    }


    /**
     * Each char is tested on its own, so a surrogate half fails the test; an empty string is false
     * here and in the other isXxx character tests below.
     */
    public static boolean isAlpha(final String ua){
        int len = ua.length();
        for(int i = 0 ; i < len ; i++){
            char c = ua.charAt(i);
            if(!Character.isLetter(c)) return false;
        }
        return len > 0;
    }


    public static boolean isDigit(final String ua){
        int len = ua.length();
        for(int i = 0 ; i < len ; i++){
            char c = ua.charAt(i);
            if(!Character.isDigit(c)) return false;
        }
        return len > 0;
    }

    public static boolean isNumber(final String ua){
        try {
            // Any string BigDecimal parses counts, including "-3.5" and "1e5"; surrounding spaces
            // or a null argument throw and yield false.
            BigDecimal b = new BigDecimal( ua );
            return true;
        } catch(Exception e){
            return false;
        }
    }

    public static boolean isAlnum(final String ua){
        int len = ua.length();
        for(int i = 0 ; i < len ; i++){
            char c = ua.charAt(i);
            if(!Character.isLetterOrDigit(c)) return false;
        }
        return len > 0;
    }

    public static boolean isLower(final String ua){
        int len = ua.length();
        for(int i = 0 ; i < len ; i++){
            char c = ua.charAt(i);
            if(!Character.isLowerCase(c)) return false;
        }
        return len > 0;
    }

    public static boolean isUpper(final String ua){
        int len = ua.length();
        for(int i = 0 ; i < len ; i++){
            char c = ua.charAt(i);
            if(!Character.isUpperCase(c)) return false;
        }
        return len > 0;
    }

    public static boolean isSpace(final String ua){
        int len = ua.length();
        for(int i = 0 ; i < len ; i++){
            char c = ua.charAt(i);
            if(!Character.isWhitespace(c)) return false;
        }
        return len > 0;
    }

    public static boolean isTitle(final String ua){
        // True when the text already equals its title form: "Hello World" and "123" pass, "Hello
        // world" does not, and "" passes because title returns it unchanged.
        return ua.equals(title(ua));
    }

    /**
     * Null elements are skipped without leaving a gap; the glue is written after every element and
     * the last one trimmed off, and when nothing was appended the length check returns "".
     */
    public static String join(final String glue, Iterable lst){
        StringBuilder sb = new StringBuilder();
        for( Object s: lst ) {
            if(s == null) continue;
            sb.append( s.toString() );
            sb.append( glue );
        }
        if( sb.length() < glue.length() ) return "";
        sb.setLength( sb.length() - glue.length() );
        return sb.toString();
    }


    /**
     * A List argument resolves to the Iterable overload, while an array or loose values land here;
     * the joining rules are the same.
     */
    public static String join(final String glue, Object... lst){
        if( null == lst || lst.length == 0 ) return "";
        StringBuilder sb = new StringBuilder();

        for( Object s: lst ) {
            if(s == null) continue;
            sb.append( s.toString() );
            sb.append( glue );
        }
        if( sb.length() < glue.length() ) return "";
        sb.setLength( sb.length() - glue.length() );
        return sb.toString();
    }




    /**
     * num caps the field count: once n reaches num the rest of the string, separators included,
     * becomes the last field, so split("a,b,c", ",", 2) gives ["a", "b,c"]; num of zero or less
     * never equals n, which starts at 1, so the split is unlimited.
     */
    public static String[] split(final String ua, final String seg, int num){
        int len = ua.length();
        if(len == 0) return new String[0];
        if(seg == null || "".equals(seg) ) return wsplit(ua, num);
        int seglen = seg.length();

        int n = 0;
        int cindex = 0;
        List<String> fields = new ArrayList<>();
        for(int i = 0; i < len;) {
            i = ua.indexOf(seg, cindex);

            if(i > -1) {
                if(i > cindex){
                    n++;
                    if(n == num){
                        fields.add(ua.substring(cindex));
                        i = len; continue;
                    }
                    fields.add(ua.substring(cindex, i));
                    cindex = i + seglen;  continue;
                } else {
                    n++;
                    if(n == num){
                        fields.add(ua.substring(cindex));
                        i = len; continue;
                    }
                    fields.add("");
                    cindex = i + seglen;  continue;
                }
            } else {
                // With no further match the tail is added even when empty, so "a," splits into
                // ["a", ""] and "," into ["", ""].
                fields.add(ua.substring(cindex));i = len;  continue;
            }
        }
        return fields.toArray(new String[fields.size()]);
    }


    /**
     * Runs of whitespace act as one separator and leading or trailing whitespace produces no empty
     * fields; when the count reaches n, i jumps to len so the field taken runs to the end:
     * wsplit("a b c", 2) gives ["a", "b c"].
     */
    public static String[] wsplit(final String ua, int n){
        int len = ua.length();
        if(len == 0){
            return new String[0];
        }
        List<String> list = new ArrayList<>();
        int num = 0;
        int cindex = 0;
        int i = 0;
        boolean inblk = false;
        while(i < len){
            if(Character.isWhitespace(ua.charAt(i))){
                if(inblk){
                    num++;
                    if(num == n){
                        i = len;
                    }
                    list.add(ua.substring(cindex, i));
                    inblk = false;
                }
                i++;
                cindex = i;
            } else {
                i++;
                inblk = true;
            }
        }
        if(inblk){
            list.add(ua.substring(cindex, i));
        }
        return list.toArray(new String[list.size()]);
    }


    public static String reverse(final String ua) {
        return new StringBuilder(ua).reverse().toString();
    }

    /**
     * Splitting the reversed text with the reversed separator makes the num limit count from the
     * right; parts are reversed back and reordered, so rsplit("a,b,c", ",", 2) gives ["a,b", "c"].
     */
    public static String[] rsplit(final String rua, final String seg, int num){
        String[] parts = split(reverse(rua), seg == null ? null : reverse(seg), num);
        String[] fields = new String[parts.length];
        for (int i = 0; i < parts.length; i++) fields[i] = reverse(parts[parts.length - 1 - i]);
        return fields;
    }



    public static String[] splitLines(final String ua, boolean keepends) {
        // With keepends the lookbehind splits after every CR or LF, so "a\r\nb" yields "a\r",
        // "\n", "b"; without it the result is "a", "", "b". The -1 limit keeps empty pieces so
        // only the final one can be dropped below.
        String[] lines = ua.split( keepends ? "(?<=[\\n\\r])" : "[\\n\\r]", -1 );
        if( lines.length > 0 ) {
            // Only one trailing empty piece is removed: "a\n" yields ["a"], "a\n\n" yields ["a",
            // ""], and "" yields an empty array.
            int n = lines[ lines.length - 1 ].isEmpty() ? lines.length - 1 : lines.length;
            String[] trimmed = new String[ n ];
            System.arraycopy( lines, 0, trimmed, 0, n );
            return trimmed;
        }
        return new String[] {ua};
    }



    public static String title(final String ua) {
        if( ua.isEmpty()  ) return ua;
        // Lowercasing first means only the char after each whitespace run ends up title-cased,
        // e.g. "hELLO wORLD" becomes "Hello World".
        char[] val = ua.toLowerCase().toCharArray();
        boolean bstart =  true;
        for(int i = 0 ; i < val.length ; i++){
            char cc = val[i];
            if(Character.isWhitespace(cc)) bstart = true;
            else if(bstart){
                val[i] = Character.toTitleCase(cc);
                bstart = false;
            }
        }
        return new String(val);
    }

    public static String swapCase(final String ua) {
        if( ua.isEmpty()  ) return ua;
        char[] val = ua.toCharArray();
        for(int i = 0 ; i < val.length ; i++){
            char cc = val[i];
            // Title-case chars fold to lowercase; chars with no case, such as digits, pass through
            // unchanged.
            if(Character.isUpperCase(cc) || Character.isTitleCase(cc)) val[i] = Character.toLowerCase(cc);
            else if(Character.isLowerCase(cc)) val[i] = Character.toUpperCase(cc);
        }
        return new String(val);
    }


    public static String strip(final String ua, String seg) {
        if( ua.isEmpty() ) return ua;
        return rstrip(lstrip(ua, seg), seg);
    }

    /**
     * A null seg strips whitespace; otherwise seg is a set of chars, not a substring, and an empty
     * set strips nothing. strip("xyhixy", "xy") removes both ends to give "hi".
     */
    public static String lstrip(final String ua, String seg) {
        int len = ua.length();
        if(len == 0) return ua;
        int start = 0;
        if(seg == null){
            while ((start != len) && Character.isWhitespace(ua.charAt(start))) start++;
        }else{
            if(seg.isEmpty()) return ua;
            while ((start != len) && (seg.indexOf(ua.charAt(start)) != -1)) start++;
        }
        return ua.substring(start);
    }



    public static String rstrip(final String ua, String seg) {
        int len = ua.length();
        if(len == 0) return ua;
        if(seg == null){
            while ((len != 0) && (Character.isWhitespace(ua.charAt(len - 1)))) len--;
        }else{
            if(seg.isEmpty()) return ua;
            while ((len != 0) && (seg.indexOf(ua.charAt(len - 1)) != -1)) len--;
        }
        return ua.substring(0, len);
    }


    public static  String replace( String ua, final String a, final String b, int limit ){
        // A negative limit replaces every match and zero replaces none.
        if(ua.isEmpty() || isEmpty(a) || b == null || limit == 0) return ua;
        int i = 0;
        int j = ua.indexOf(a, i);
        if(j == -1) return ua;// no match

        int salen = a.length();
        int dblen = b.length() - salen;
        if(dblen < 0) dblen = 0;

        // cap only sizes the initial buffer, assuming 16 replacements when unlimited and never
        // more than 64; dblen is clamped at 0 so a shorter replacement does not shrink the
        // estimate.
        int cap = limit;
        if(limit < 0) cap = 16;
        else if(limit > 64) cap = 64; else cap = limit;


        StringBuilder uab = new StringBuilder(ua.length() + cap * dblen);
        while (j != -1) {
            uab.append( ua.substring( i, j) );
            uab.append( b );

            i = j + salen;
            j = ua.indexOf( a, i);

            // Pre-decrement stops after exactly limit replacements: replace("aaa", "a", "b", 2)
            // gives "bba".
            if(--limit == 0)break;
        }
        return uab.append( ua.substring(i)).toString();
    }


    public static boolean isEmpty(String string){
        return (string == null) || string.length() == 0;
    }



    /**
     * Upper bound on the margin for which a single-char fill is built by repeat in ljust and
     * rjust.
     */
    private static final int JUSTIFYMAXBUFSIZ = 8192;
    private static String repeat(final char ch, final int repeat){
        char[] buf = new char[repeat];
        for(int i = repeat - 1 ; i >= 0 ; i-- ) buf[i] = ch;
        return new String(buf);
    }




    /**
     * seg is passed to Crypt ahead of the text; an IOException becomes a null result, as in
     * decrypt.
     */
    public static  String encrypt( final String str, final String seg){
        try {
            return Crypt.encrypt( seg, str );
        } catch ( IOException e ) {
            return null;
        }
    }

    public static String decrypt( final String enc, final String seg){
        try {
            return Crypt.decrypt( seg, enc );
        } catch ( IOException e ) {
            return null;
        }
    }


    public static  String encode( final String str ){
        // Text is encoded to UTF-8 before Base64, and decode reads the bytes back as UTF-8, so the
        // pair round-trips any string.
        return Base64.encodeToString( str.getBytes( Charsets.UTF_8), 0) ;
    }

    public static  String decode( final String content ){
        return new String(Base64.decode( content, 0), Charsets.UTF_8);
    }


    public static String compress(String str){
        return LZString.compress( str );
    }

    public static  String compress64( final String srcTxt ) throws IOException {
        ByteArrayOutputStream rstBao   = new  ByteArrayOutputStream();
        GZIPOutputStream zos =  new  GZIPOutputStream(rstBao);
        zos.write(srcTxt.getBytes());
        // The gzip trailer is only written when the stream is closed, so it must be closed before
        // the bytes are read out.
        IO.closeQuietly(zos);
        byte[] bytes = rstBao.toByteArray();
        return Base64.encodeToString( bytes, 0);
    }

    /**
     * Undoes compress64: Base64 decode, then gunzip; the stream is closed in finally even when
     * reading fails.
     */
    public static String extract64(final String zippedBase64Str) throws IOException {
        byte[] bytesToDecode = Base64.decode(zippedBase64Str, 0);
        GZIPInputStream zi = null;
        try {
            zi = new GZIPInputStream(new ByteArrayInputStream(bytesToDecode));
            return IO.toString(zi);
        } finally {
            IO.closeQuietly(zi);
        }
    }

    public static String extract(String str){
        return LZString.decompress( str );
    }

    /**
     * Each tab adds at least one space and continues to the next multiple of tabsize; the column
     * resets after a line break, so "ab\tc" with tabsize 4 becomes "ab  c".
     */
    public static String expandTabs(final String s, final int tabsize){
        StringBuilder sb = new StringBuilder();
        int col = 0;
        char[] a = s.toCharArray();
        for(int i=0; i<a.length; i++){
            char ch = a[i];
            if (ch == '\t') {
                do {
                    sb.append(' ');
                    col++;
                }while(col % tabsize != 0);
            }
            else{
                sb.append(ch);
                col++;
            }

            // (ch | 1) matches both U+2028 and U+2029, since they differ only in the lowest bit.
            if ((ch == '\n') || (ch == '\r') || ((ch | 1) == '\u2029') || (ch == '\u0085')) {
                col = 0;
            }
        }
        return sb.toString();
    }



    private static  String checksum(final String string, MessageDigest md) throws IOException {
        byte[] digest = md.digest( string.getBytes(Charsets.UTF_8) );
        StringBuilder sb = new StringBuilder("");
        for(byte b : digest) {
            // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte 0x0a
            // becomes "10a" and then "0a".
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }


    /**
     * Returns 32 lowercase hex chars, or null if the digest cannot be obtained; the SHA1 variant
     * returns 40.
     */
    public static String checksumMD5(final String information){
        try{
            return checksum(information, MessageDigest.getInstance("MD5"));
        }catch(Exception e){
            return null;
        }
    }

    public static String checksumSHA1(final String information){
        try{
            return checksum(information, MessageDigest.getInstance("SHA1"));
        }catch(Exception e){
            return null;
        }

    }


    /**
     * Accepts a local part of letters, digits, '_', '-' or '.', then either a bracketed
     * three-octet prefix or dotted domain labels, and ends with 2 to 4 letters or 1 to 3 digits
     * plus an optional ']'.
     */
    public static final Pattern regEmail = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
    public static boolean isEmailValid(String email){
        Matcher matcher = regEmail.matcher(email);
        return matcher.matches();
    }


    /**
     * Only parses the string, with no network access; any form the URL constructor accepts with a
     * protocol it knows counts as valid.
     */
    public static boolean isUrlValid(String url){
        try {
            URL u = new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }


    public static final Pattern regIpAddress = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    public static boolean isIp4Address(String ipAddress){
        return regIpAddress.matcher(ipAddress).matches();
    }


    public static  String getStackTrace(Throwable e) {
        if (e == null) {
            return "null";
        } else {
            StringWriter sw = new StringWriter();
            // The throwable, its direct cause and each suppressed throwable are printed in turn,
            // each as "--begin--", class name, message and stack trace, then "--end--"; a null
            // cause is skipped.
            List<Throwable> ts = new ArrayList<>(2);
            ts.add(e);
            ts.add(e.getCause());
            ts.addAll(Arrays.asList(e.getSuppressed()));
            for (Throwable t : ts) {
                if(t == null)   continue;
                sw.append("--begin--");
                sw.append(t.getClass().getName()).append("\n");
                sw.append(t.getMessage()).append("\n");
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                sw.append("--end--");
            }
            return sw.toString();
        }
    }


    public static String toString(Object arg){
        if(arg != null && arg.getClass().isArray()) {
            // Copied into an Object[] so primitive arrays such as int[] print as well.
            Object[] items = new Object[Array.getLength( arg )];
            for(int i = 0; i < items.length; i++) items[i] = Array.get( arg, i );
            return Arrays.toString( items );
        }
        return String.valueOf( arg );
    }



    // Negative indexes count from the end; the result is clamped to [0, len].
    private static int clampIndex(int i, int len) {
        // For example, i = -2 with len 5 gives 3, and i = -9 gives -4, which clamps to 0.
        if (i < 0) i += len;
        return (i < 0) ? 0 : ((i > len) ? len : i);
    }

}
