/*
 * Normalizes slash-separated paths and percent-encodes them while keeping the slashes.
 */
package app.util;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Utility class for working with Android paths and URIs.
 *
 */
public class PathUtils {

    public static String normalizePath(String path)
    {
if (TextUtils.isEmpty(path))
{

    return "";

}


        // A path with no leading or trailing slash and no empty segment is returned untouched.
        if (!path.startsWith("/") && !path.endsWith("/") && !path.contains("//"))
        {



            return path;






        }

        // Limit -1 keeps trailing empty segments, and the loop drops every empty one, so "/a//b/"
        // becomes "a/b".
        String[] splits = path.split("/", -1);

        StringBuilder sb = new StringBuilder();


        for (String s : splits)
        {
if (TextUtils.isEmpty(s))
{


    continue;




}


if (sb.length() > 0)
{


    sb.append("/");
    sb.append(s);

}
else
{

    sb.append(s);







}





        }

        return sb.toString();



    }


    public static String encodePath(String path) {

        if (TextUtils.isEmpty(path))
        {


            return "";
        }



        // Uri.encode escapes slashes too, so they are restored afterwards: "my dir/a#b" gives
        // "my%20dir/a%23b".
        return unescapeSlashes(Uri.encode(path));



    }
    public static String unescapeSlashes(String encodedPath) {
        // Throws on null. Only the uppercase "%2F" form is replaced.
        Preconditions.checkNotNull(encodedPath);
        return encodedPath.replace("%2F", "/");


    }


}
