/*
 * A value object whose fields are looked up without regard to case. Two maps are both keyed by the
 * lower-cased name: values holds the data, and names holds the spelling first used, each in
 * insertion order. The typed getters all go through get, and fields and iterator yield the
 * original spellings.
 */
package org.vo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 万能值对象：字段名不分大小写，按放入的先后顺序保存
 */
public class Uvo extends Vo {
  /** 小写字段名 -> 值 */
  private LinkedHashMap values = new LinkedHashMap();
  /** 小写字段名 -> 第一次放入时的字段名 */
  private LinkedHashMap names = new LinkedHashMap();

  public Uvo() {
  }

  public Uvo(Uvo uvo) {
    if (uvo != null) {
      values.putAll(uvo.values);
      names.putAll(uvo.names);
    }
  }

  private static String key(String name) {
    return name == null ? null : name.toLowerCase();
  }

  public void set(String name, Object value) {
    String k = key(name);
    // Keeps the first spelling. For example, set("Name", a) then set("NAME", b) stores b, but
    // fields() still lists Name.
    if (!names.containsKey(k)) names.put(k, name);
    values.put(k, value);
  }

  public void _set(String name, Object value) {
    set(name, value);
  }

  public void setString(String name, String value) {
    set(name, value);
  }

  public void setInt(String name, int value) {
    set(name, new Integer(value));
  }

  public Object get(String name) {
    return values.get(key(name));
  }

  public String getString(String name) {
    Object o = get(name);
    return o == null ? null : String.valueOf(o);
  }

  public String getString(String name, String defaultValue) {
    String s = getString(name);
    return s == null ? defaultValue : s;
  }

  public int getInt(String name) {
    // The cast keeps only the low 32 bits of the long.
    return (int) getLong(name);
  }

  public long getLong(String name) {
    Object o = get(name);
    if (o == null) return 0;
    if (o instanceof Number) return ((Number) o).longValue();
    // Non-numbers go through a BigDecimal of the trimmed text, so " 12.9 " gives 12; text that is
    // not a number throws NumberFormatException.
    return new java.math.BigDecimal(String.valueOf(o).trim()).longValue();
  }

  public Object remove(String name) {
    names.remove(key(name));
    return values.remove(key(name));
  }

  /** 去掉值为null的字段 */
  public void removeNulls() {
    // Iterates over a copy of the keys, because remove changes both maps during the loop.
    Iterator it = new ArrayList(values.keySet()).iterator();
    while (it.hasNext()) {
      String k = (String) it.next();
      if (values.get(k) == null) remove(k);
    }
  }

  /** 字段名列表 */
  public Collection fields() {
    return new ArrayList(names.values());
  }

  public Iterator iterator() {
    return fields().iterator();
  }
}
