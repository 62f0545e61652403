/*
 * Holds one compared structure object; the constructor trims and upper-cases schema, name and
 * type, turning null into empty, and keeps location as given.
 */
package com.aliyun.polardb.verify;

import java.util.Locale;

final class StructureRecord {
    String schema; String objectName; String subobjectName; String objectType; String location; String oracleStatus; String reason = "";
    StructureRecord(String s,String n,String t,String l){schema=upper(s);objectName=upper(n);objectType=upper(t);location=l;}
    static String upper(String v){return v==null?"":v.trim().toUpperCase(Locale.ROOT);}
}
