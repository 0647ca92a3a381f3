/*
 * Splits URL strings at '?' into a page part and a map of query parameters, and checks by regular
 * expression whether a string looks like an http(s) URL. URLRequest gets its query text from
 * TruncateUrlPage. Both split helpers lowercase the whole input first, so the page, keys and
 * values all come back lowercased, and nothing is URL-decoded.
 */
package com.valdatec.watch.app.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtil {

    public static String UrlPage(String strUrl) {
        String strPage = null;
        String[] arrSplit = null;

        strUrl = strUrl.trim().toLowerCase();
        arrSplit = strUrl.split("[?]");
        if (strUrl.length() > 0) {
            if (arrSplit.length > 1) {
                if (arrSplit[0] != null) {
                    strPage = arrSplit[0];
                }
            }
        }

        return strPage;
    }

    private static String TruncateUrlPage(String strURL) {
        String strAllParam = null;
        String[] arrSplit = null;

        strURL = strURL.trim().toLowerCase();

        // Only the segment between the first and second '?' is returned. split drops trailing
        // empty strings, so "a/p?" yields null rather than "".
        arrSplit = strURL.split("[?]");
        if (strURL.length() > 1) {
            if (arrSplit.length > 1) {
                if (arrSplit[1] != null) {
                    strAllParam = arrSplit[1];
                }
            }
        }
        return strAllParam;
    }


    public static Map<String, String> URLRequest(String URL) {
        Map<String, String> mapRequest = new HashMap<String, String>();

        String[] arrSplit = null;
        String strUrlParam = TruncateUrlPage(URL);

        if (strUrlParam == null) {
            return mapRequest;
        }

        //每个键值为一组
        arrSplit = strUrlParam.split("[&]");
        for (String strSplit : arrSplit) {
            String[] arrSplitEqual = null;
            // Examples: "y" maps to "", "z=" also maps to "" because split drops the trailing
            // empty string, and in "a=b=c" the "c" is lost. A repeated key keeps its last value,
            // and an empty piece from "&&" is skipped.
            arrSplitEqual = strSplit.split("[=]");

            //解析出键值
            if (arrSplitEqual.length > 1) {
                //正确解析
                mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);
            } else {
                if (!arrSplitEqual[0].isEmpty())
                //只有参数没有值，值记为空
                {
                    mapRequest.put(arrSplitEqual[0], "");
                }
            }
        }
        return mapRequest;
    }

    public static boolean IsUrl(String url) {
        String regex = "http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w- ./?%&=]*)?";
        if (match(regex, url)) {
            return true;
        } else {
            return false;
        }

    }

    private static boolean match(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }
}
