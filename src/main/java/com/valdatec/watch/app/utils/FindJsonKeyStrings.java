/*
 * Parses a JSON string with Gson and pulls out the values of a comma-separated list of keys,
 * returning them rebuilt as one JSON object string. Each public method splits the keys into a
 * fresh FindStrings holder, parses the text, and runs one recursive walker. The walker moves each
 * matched key out of the pending key list and into the value map, and the map is then copied into
 * a new JsonObject. The walkers differ only in which occurrence of a key wins: the shallowest, the
 * first met depth-first, or the deepest under the first match. For arrays they look only at the
 * first element.
 */
package com.valdatec.watch.app.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stateless apart from the log tag; every call builds its own FindStrings, so one instance can
 * serve concurrent callers.
 */
public class FindJsonKeyStrings {
    private static final String TAG = FindStrings.class.getSimpleName();

    /**
     * 查找 最外层的 json 对象
     * @param srcString 待分析的字符串
     * @param keysContact 需要的key values 如"data,errmsg"
     * @return 有效的键值对字符串
     */
    public String findStringsFromOuter(String srcString,String keysContact) {
        FindStrings findStrings = new FindStrings();
        // The key list is consumed as matches are found, so it must be a mutable copy and not the
        // fixed-size list that Arrays.asList returns. A key given twice, as in "a,a", stays in the
        // list twice.
        findStrings.getKeys().addAll(Arrays.asList(keysContact.split(",")));

        JsonParser parser = new JsonParser();
        // A malformed string throws JsonSyntaxException out of this method; only
        // findStringsFromInnerLast catches it.
        JsonElement jsonElement = parser.parse(srcString);
        readJsonElement(jsonElement, findStrings);

        //将数组结果转换成JsonObject字符串结果
        Iterator<String> innerKeys = findStrings.getValues().keySet().iterator();
        // Starts empty; requested keys that were never found are simply absent from the result.
        JsonObject innerObject = new JsonObject();
        while (innerKeys.hasNext()) {
            String innerKey = innerKeys.next();
            innerObject.add(innerKey, findStrings.getValues().get(innerKey));
        }
        Logger.i(TAG, "startWebRequest onResponse: 结果字符串="+innerObject.toString());

        if (!innerObject.isJsonNull()) {
            return innerObject.toString();
        } else {
            Logger.d(TAG, "结果字串 没找\ufffd???");
            return "";
        }

    }


    /**
     * 查找 最里层的 json 对象
     * @param srcString 待分析的字符串
     * @param keysContact 需要的key values 如"data,errmsg"
     * @return 有效的键值对字符串
     */
    public String findStringsFromInnerFirst(String srcString,String keysContact) {
        // Takes the first occurrence met in a depth-first walk, which need not be the shallowest.
        // For {"a":{"data":1},"data":2} with keys "data", the walk enters "a" first and finds 1,
        // so the result is {"data":1}. findStringsFromOuter returns {"data":2} for the same input.
        FindStrings findStrings = new FindStrings();
        findStrings.getKeys().addAll(Arrays.asList(keysContact.split(",")));

        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(srcString);
        // Unlike findStringsFromOuter, this walker tests one entry at a time and descends into
        // each non-matching entry before looking at the next sibling.
        readJsonElementToInner(jsonElement, findStrings);

        //将数组结果转换成JsonObject字符串结果
        Iterator<String> innerKeys = findStrings.getValues().keySet().iterator();
        JsonObject innerObject = new JsonObject();
        while (innerKeys.hasNext()) {
            String innerKey = innerKeys.next();
            innerObject.add(innerKey, findStrings.getValues().get(innerKey));
        }
        Logger.i(TAG, "startWebRequest onResponse: 结果字符串="+innerObject.toString());

        if (!innerObject.isJsonNull()) {
            return innerObject.toString();
        } else {
            Logger.d(TAG, "结果字串 没找到");
            return "";
        }

    }

    /**
     * 查找 最里层的 json 对象
     * @param srcString 待分析的字符串
     * @param keysContact 需要的key values 如"data,errmsg"
     * @return 有效的键值对字符串
     */
    public String findStringsFromInnerLast(String srcString,String keysContact) {
        // Finds the deepest occurrence below the first match. For {"data":{"x":{"data":7}}} with
        // keys "data", the outer match is stored first and then overwritten by the nested one,
        // giving {"data":7}.
        FindStrings findStrings = new FindStrings();
        findStrings.getKeys().addAll(Arrays.asList(keysContact.split(",")));


        String encodeString = "";

        JsonParser parser;
        JsonElement jsonElement;
        // This is the only entry point that catches malformed input; it logs the error and returns
        // "".
        try {
            parser = new JsonParser();

            Logger.i(TAG, "startWebRequest srcString="+srcString);
            jsonElement = parser.parse(srcString);

            readJsonElementToInnerLast(jsonElement, findStrings);

            //将数组结果转换成JsonObject字符串结果
            Iterator<String> innerKeys = findStrings.getValues().keySet().iterator();
            JsonObject innerObject = new JsonObject();
            while (innerKeys.hasNext()) {
                String innerKey = innerKeys.next();
                innerObject.add(innerKey, findStrings.getValues().get(innerKey));
            }
            Logger.i(TAG, "startWebRequest onResponse: 结果字符串="+innerObject.toString());

            // When no key matched, this method returns "", whereas the other two entry points
            // return the empty object "{}".
            if (innerObject.size() > 0) {
                encodeString = innerObject.toString();
            } else {
                encodeString = "";
                Logger.d(TAG, "结果字串 没找到");
                return encodeString;
            }
            return encodeString;
        } catch (JsonSyntaxException e) {
            Logger.i(TAG, " JsonSyntaxException="+e);
            return "";
        }



    }

    /**
     * 查找 最里层的 json 对象
     * @param jsonElement Json对象
     * @param findStrings key，value数组
     */
    private void readJsonElementToInnerLast(JsonElement jsonElement, FindStrings findStrings) {
        // Depth-first search in object-entry order. On a match, the value is stored and then
        // searched further while the key is still pending, so a nested entry with the same name
        // replaces it. The key is removed only after that inner search.
        if (jsonElement.isJsonObject()) {
            //json对象
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            //遍历每个元素
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                if (findStrings.getKeys().contains(entry.getKey())) {
                    findStrings.getValues().put(entry.getKey(), entry.getValue());
                    // The key is still pending during this call, which is what lets a deeper
                    // same-named entry overwrite the value just stored.
                    readJsonElementToInnerLastReplace(entry.getValue(), findStrings);
                    // The nested search may already have removed this key; ArrayList.remove then
                    // changes nothing. It removes one occurrence only, so a duplicated key keeps
                    // the list non-empty and the walk runs to the end.
                    findStrings.getKeys().remove(entry.getKey());
                } else {
                    readJsonElementToInnerLast(entry.getValue(), findStrings);
                }
                // Stops scanning siblings once every key has been found. Callers up the recursion
                // also check this after each entry, so the whole walk unwinds.
                if (findStrings.getKeys().size() == 0) {//key 都找到了，退出递归
                    break;
                }
            }
        } else if (jsonElement.isJsonArray()) {
            //json数组 递归找
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            // Only the first array element is searched. For {"list":[{"id":1},{"id":2}]} with keys
            // "id", the result is {"id":1}.
            if (jsonArray.size() > 0) {
                JsonElement element = jsonArray.get(0);
                readJsonElementToInnerLast(element, findStrings);
            }
        } else if (jsonElement.isJsonPrimitive()) {
            //不考虑json键值对取值时
        }
    }

    /**
     * 替换 最里层的 json 对象
     * @param jsonElement Json对象
     * @param findStrings key，value数组
     */
    private void readJsonElementToInnerLastReplace(JsonElement jsonElement, FindStrings findStrings) {
        // Same logic as readJsonElementToInnerLast, entered for the value of a matched key.
        // Children that do not match are handed back to readJsonElementToInnerLast, so the two
        // methods alternate down the tree.
        if (jsonElement.isJsonObject()) {
            //json对象
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            //遍历每个元素
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                if (findStrings.getKeys().contains(entry.getKey())) {
                    findStrings.getValues().put(entry.getKey(), entry.getValue());
                    readJsonElementToInnerLastReplace(entry.getValue(), findStrings);
                    findStrings.getKeys().remove(entry.getKey());
                } else {
                    readJsonElementToInnerLast(entry.getValue(), findStrings);
                }
                if (findStrings.getKeys().size() == 0) {//key 都找到了，退出递归
                    break;
                }
            }
        } else if (jsonElement.isJsonArray()) {
            //json数组 递归找
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            if (jsonArray.size() > 0) {
                JsonElement element = jsonArray.get(0);
                readJsonElementToInnerLast(element, findStrings);
            }
        } else if (jsonElement.isJsonPrimitive()) {
            //不考虑json键值对取值时
        }
    }


    /**
     * 查找 最里层的 json 对象
     * @param jsonElement Json对象
     * @param findStrings key，value数组
     */
    private void readJsonElementToInner(JsonElement jsonElement, FindStrings findStrings) {
        // Depth-first search that removes a key as soon as it is found. Any later or deeper
        // occurrence of that key is then ignored, so the first one met in entry order wins.
        if (jsonElement.isJsonObject()) {
            //json对象
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            //遍历每个元素
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                if (findStrings.getKeys().contains(entry.getKey())) {
                    findStrings.getValues().put(entry.getKey(), entry.getValue());
                    // Removal happens right away. For that reason the matched value is never
                    // searched for the key again, which is the main difference from
                    // readJsonElementToInnerLast.
                    findStrings.getKeys().remove(entry.getKey());
                } else {
                    readJsonElementToInner(entry.getValue(), findStrings);
                }
                if (findStrings.getKeys().size() == 0) {//key 都找到了，退出递归
                    break;
                }
            }
        } else if (jsonElement.isJsonArray()) {
            //json数组 递归找
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            if (jsonArray.size() > 0) {
                JsonElement element = jsonArray.get(0);
                readJsonElementToInner(element, findStrings);
            }
        } else if (jsonElement.isJsonPrimitive()) {
            //不考虑json键值对取值时
        }
    }



    /**
     * 只保留最外层的 json 对象
     * @param jsonElement 子json 元素
     * @param keysContact key 值连接字符串
     */
    private void readJsonElement(JsonElement jsonElement, String keysContact) {
        if (jsonElement.isJsonObject()) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            if (!jsonObject.has(keysContact)) {
                for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                    JsonElement child = entry.getValue();
                    if (child.isJsonArray() || child.isJsonObject())
                        readJsonElement(child, keysContact);
                }
            }
        } else if (jsonElement.isJsonArray()) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            if ( jsonArray.size() > 0 ) {
                JsonElement element = jsonArray.get(0);
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    readJsonElement(object, keysContact);
                }
            }
        }
    }

    /**
     * 保留最外层的 原JSON对象
     * @param jsonElement 子json 元素
     * @param findStrings key，value
     */
    private void readJsonElement(JsonElement jsonElement, FindStrings findStrings) {
        // Breadth-first by level within one object: every pending key is tested against this
        // object before any child is entered. Keys present here are therefore taken at the
        // shallowest level along this path.
        if (jsonElement.isJsonObject()) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // Matched keys are collected and removed after the loop. Removing them inside the
            // for-each over getKeys() would throw ConcurrentModificationException.
            ArrayList<String> delete = null;
            for (String key : findStrings.getKeys()) {
                if (jsonObject.has(key)) {
                    findStrings.getValues().put(key, jsonObject.get(key));

                    if (delete == null) {
                        delete = new ArrayList<String>();
                    }
                    delete.add(key);
                }
            }
            if (delete != null) {
                // removeAll drops every copy of a key, so a key given twice in keysContact is
                // settled by one match here.
                findStrings.getKeys().removeAll(delete);
            }
            if (findStrings.getKeys().size() == 0) {
                Logger.i(TAG, "都找到了");
            } else {
                // Descends only into object and array children, and only while some key is still
                // pending; primitive values cannot hold keys.
                for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                    if (findStrings.getKeys().size() > 0) {
                        JsonElement child = entry.getValue();
                        if (child.isJsonArray() || child.isJsonObject())
                            readJsonElement(child, findStrings);
                    } else {
                        break;
                    }
                }
            }
        } else if (jsonElement.isJsonArray()) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            if ( jsonArray.size() > 0 ) {
                JsonElement element = jsonArray.get(0);
                // As in the other walkers, only the first element of an array is searched, and
                // nested arrays are followed as well.
                if (element.isJsonObject() || element.isJsonArray()) {
                    readJsonElement(element, findStrings);
                }
            }
        }
    }

    /**
     * Shared mutable state for one search. keys holds the names still to be found and shrinks as
     * the walkers match them; values maps each found name to its JSON element. The two are always
     * updated together.
     */
    class FindStrings {
        public ArrayList<String> keys = new ArrayList<String>();
        public Map<String, JsonElement> values = new HashMap<String, JsonElement>();

        public ArrayList<String> getKeys() {
            return keys;
        }

        public void setKeys(ArrayList<String> keys) {
            this.keys = keys;
        }

        public Map<String, JsonElement> getValues() {
            return values;
        }

        public void setValues(Map<String, JsonElement> values) {
            this.values = values;
        }
    }
}
