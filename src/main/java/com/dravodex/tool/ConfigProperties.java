/*
 * Extends Properties so that loading reads the whole text, replaces ${name:default}-style
 * placeholders from environment variables or system properties, and only then parses it. When
 * Config_Cipher_AesKey is set, the file is AES-decrypted first. load(File, Runnable) adds a check
 * to a static list that a single daemon thread polls every AUTO_LOAD_TIMER ms; a check reloads the
 * instance and runs the callback when the substituted text differs. putAndReturnSlef flattens maps
 * and lists into dotted and indexed keys, which getMap and getArray read back. Static helpers turn
 * unit strings into seconds, milliseconds, bytes or dates.
 */
package com.dravodex.tool;

import com.dravodex.file.BaseFile;
import com.dravodex.file.DiskFile;
import com.dravodex.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties with environment placeholder substitution, optional decryption and auto reload of
 * files.
 */

public class ConfigProperties extends Properties {
  /**
   * Matches one of $, % or #, an optional {, a name made of word characters, dots or hyphens, an
   * optional :default, and a required closing }. For example, ${home_path:/web/data} gives group 1
   * home_path and group 3 /web/data.
   */
  public static final String ENV_VAR_REGEX = "[\\$%#]{1}\\{?([\\.\\w-]+)(:{1}([^\\}]+)){0,1}\\}";
  public static String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

  /**
   * When non-blank, load(File) decrypts the file bytes with this key before parsing.
   */
  public static String Config_Cipher_AesKey = null;
  /**
   * Pause in ms between polling rounds; it is read at every sleep, so a change applies from the
   * next round.
   */
  public static Long AUTO_LOAD_TIMER = 5000L;

  /**
   * Shared by all instances. A copy-on-write list lets a check be registered while the poller is
   * iterating, without a ConcurrentModificationException.
   */
  private static final List<Runnable> AUTO_LOAD_CP = new CopyOnWriteArrayList<>();
  /**
   * When set, every reload check also hands the file to this loader. Its isUseCustom result
   * decides whether the built-in text comparison runs.
   */
  private static ConfigCustomLoad CUSTOMLOAD = null;
  /**
   * Created on the first registration and never reset, so later registrations reuse the same
   * polling thread.
   */
  protected static ExecutorService executor = null;
  /**
   * Substituted text from the most recent load; compareProperties compares it. Stays null until
   * something is loaded.
   */
  private String parseContentRaw = null;

  public ConfigProperties(int initialCapacity) {
    super(initialCapacity);
  }

  public ConfigProperties(Properties defaults) {
    super(defaults);
  }

  public ConfigProperties() {
    super();
  }

  private void addAutoLoad(Runnable cpRun) {
    AUTO_LOAD_CP.add(cpRun);
    startAutoLoad();
  }

  /**
   * Synchronized so that only one executor and polling loop start, even if several instances
   * register at the same time.
   */
  private static synchronized void startAutoLoad() {
    if (executor == null) {
      // One thread serves every watched file in turn, so a slow task delays the checks for all the
      // others.
      // A daemon thread, so watching files does not keep the JVM alive.
      executor = Executors.newFixedThreadPool(1, runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
      });
      executor.execute(
          new Runnable() {
            @Override
            public void run() {
              while (!Thread.currentThread().isInterrupted()) {
                // Renamed each round because every check renames the thread after its own file.
                Thread.currentThread().setName("ConfigProperties.startAutoLoad");
                for (Runnable cpRun : AUTO_LOAD_CP) {
                  cpRun.run();
                }
                try {
                  // Sleeps only after a full pass over every registered check.
                  Thread.sleep(getAutoLoadTimer());
                } catch (InterruptedException e) {
                  Logger.systemError(ConfigProperties.class, e.getMessage(), e);
                  // Leaving the loop stops the reload checks for every file at once.
                  break;
                }
              }
            }
          });
    }
  }

  private static Long getAutoLoadTimer() {
    return AUTO_LOAD_TIMER;
  }

  public static void setConfigCustom(ConfigCustomLoad customLoad) {
    CUSTOMLOAD = customLoad;
  }

  /**
   * Returns whether a custom loader ran. The loader gets the live instance, not the fresh copy, so
   * it can change values directly.
   */
  private static boolean loadConfigCustom(File file, ConfigProperties target) {
    if (CUSTOMLOAD != null) {
      CUSTOMLOAD.load(file, target);
      return true;
    }
    return false;
  }

  /**
   * Loads the file and checks it again periodically; updatedRunnable runs after a change.
   *
   * @param file
   * @param updatedRunnable
   * @throws IOException
   */
  public synchronized void load(final File file, final Runnable updatedRunnable)
      throws IOException {
    // Loads first, so an IOException here propagates and nothing is registered.
    load(file);
    final ConfigProperties self = this;
    Runnable cpRun =
        new Runnable() {
          @Override
          public void run() {
            Thread.currentThread().setName(String.format("AutoLoad-%s", file.getName()));
            try {
              // A fresh instance is parsed each round only for comparison. If the file is missing,
              // the round is skipped and the current values stay.
              ConfigProperties target = new ConfigProperties();
              if (Files.exists(Paths.get(file.getAbsolutePath()))) {
                target.load(file);
                boolean isUseCustom = false;
                boolean haveCustomLoad = loadConfigCustom(file, self);
                if (haveCustomLoad) {
                  // Both flags are read after load returns. isUpdated alone triggers the callback,
                  // and the built-in comparison can still run afterwards in the same round.
                  isUseCustom = CUSTOMLOAD.isUseCustom();
                  boolean isUpdated = CUSTOMLOAD.isUpdated();
                  if (isUpdated) {
                    Logger.systemMark(ConfigProperties.class, "CustomUpdated.");
                    if (updatedRunnable != null) {
                      updatedRunnable.run();
                    }
                  }
                }
                if (!isUseCustom) {
                  // Compares substituted text, so a changed environment value, or an edit to a
                  // comment or whitespace, counts as a change.
                  boolean same = compareProperties(self, target);
                  if (!same) {
                    // Reloads in place, then drops the keys deleted from the file.
                    self.load(file);
                    // Only keys in the file survive, so keys added with put or putAndReturnSlef
                    // since the last load are dropped too.
                    self.keySet().retainAll(target.keySet());
                    Logger.systemMark(ConfigProperties.class, "Updated");
                    Logger.systemDebug(ConfigProperties.class, self.parseContentRaw);
                    if (updatedRunnable != null) {
                      // The callback runs on the polling thread, so a slow callback delays the
                      // checks for every watched file.
                      updatedRunnable.run();
                    }
                  }
                }
              }
            } catch (Exception e) {
              Logger.systemError(ConfigProperties.class, e.getMessage(), e);
            }
          }
        };
    addAutoLoad(cpRun);
  }

  public void load(File file) throws IOException {
    // With a key set, the whole file is read and decrypted in memory. Any failure, including a
    // wrong key, comes back as an IOException that names the file.
    if (isBlank(Config_Cipher_AesKey)) {
      load(new FileInputStream(file));
    } else {
      try {
        DiskFile df = new DiskFile(file);
        byte[] encryptBytes = df.readAllBytes();
        byte[] decryptBytes = CipherTools.AESDecrypt(Config_Cipher_AesKey, encryptBytes);
        load(new ByteArrayInputStream(decryptBytes));
      } catch (Exception e) {
        throw new IOException(String.format("The file '%s' decryption failed.", file), e);
      }
    }
  }

  @Override
  public void load(InputStream inputStream) throws IOException {
    try {
      // Decodes with BaseFile.CHARSET, unlike Properties.load(InputStream), which assumes ISO
      // 8859-1.
      Reader reader = new InputStreamReader(inputStream, BaseFile.CHARSET);
      load(reader);
    } finally {
      // Closes the caller's stream even when parsing fails.
      if (inputStream != null) {
        inputStream.close();
      }
    }
  }

  @Override
  public void load(Reader reader) throws IOException {
    try {
      // The whole text is collected first so that placeholders anywhere, in keys as well as
      // values, are substituted before parsing.
      StringBuffer sbf = new StringBuffer();
      int readChar;
      while ((readChar = reader.read()) != -1) {
        sbf.append((char) readChar);
      }

      // An unresolved placeholder with no default becomes an empty string. For example,
      // x=${missing} parses as x with an empty value.
      parseContentRaw = parseContent(sbf.toString());
      super.load(new StringReader(parseContentRaw));
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
  }

  /**
   * Call {@linkplain java.util.Properties#put(Object, Object) }
   *
   * @param key String
   * @param value Object
   * @return this
   */
  public ConfigProperties putAndReturnSlef(String key, Object value) {

    // Values that CommonTools.isBlank reports blank are stored as an empty string. Maps recurse
    // with key. prefixes and lists with key[i] suffixes. For example, db mapped to {host: h,
    // ports: [1, 2]} yields db.host=h, db.ports[0]=1 and db.ports[1]=2.
    if (isBlank(value)) {
      put(key, "");
    } else if (value instanceof Map) {
      Map<String, Object> subMap = conver(key, (Map) value);
      putAllAndReturnSlef(subMap);
    } else if (value instanceof List) {
      List list = (List) value;
      int size = list.size();
      for (int i = 0; i < size; i++) {
        Object item = list.get(i);
        String newKey = String.format("%s[%s]", key, i);
        putAndReturnSlef(newKey, item);
      }
    } else if (value instanceof Object[]) {
      List<Object> list = Arrays.asList((Object[]) value);
      int size = list.size();
      for (int i = 0; i < size; i++) {
        Object item = list.get(i);
        String newKey = String.format("%s[%s]", key, i);
        putAndReturnSlef(newKey, item);
      }
    } else if (value instanceof String) {
      put(key, value);
    } else {
      // Other types are stored as their toString text, so the typed getters parse them back later.
      put(key, value.toString());
    }

    return this;
  }

  /**
   * Call {@linkplain java.util.Properties#remove(Object) }
   *
   * @param key String
   * @return this
   */
  public ConfigProperties removeAndReturnSlef(String key) {
    remove(key);
    return this;
  }

  /**
   * Call {@link #putAndReturnSlef(String, Object)} for each entry
   *
   * @param map Map
   * @return this
   */
  public ConfigProperties putAllAndReturnSlef(Map<String, Object> map) {

    Set<String> keys = map.keySet();
    for (String key : keys) {
      Object value = map.get(key);
      putAndReturnSlef(key, value);
    }

    return this;
  }

  /**
   * Removes every entry whose value isBlank, including empty strings stored by putAndReturnSlef.
   */
  public void removeAllNullValues() {
    Set<Object> keys = keySet();
    for (Object key : keys) {
      Object value = get(key);
      boolean blank = isBlank(value);
      if (blank) {
        remove(key);
      }
    }
  }

  /**
   * Prefixes only one level. Nested maps inside the values are flattened when putAndReturnSlef
   * recurses.
   */
  private Map<String, Object> conver(String parentKey, Map<String, Object> map) {
    Map<String, Object> subMap = new HashMap<>();
    Set<String> keys = map.keySet();
    for (String key : keys) {
      String newKey = String.format("%s.%s", parentKey, key);
      Object value = map.get(key);
      subMap.put(newKey, value);
    }
    return subMap;
  }

  public Boolean getBoolean(String key) {
    return getBoolean(key, null);
  }

  public Boolean getBoolean(String key, Boolean defaultValue) {
    // Looks up the raw object first, so a Boolean stored by put is returned unchanged. getProperty
    // covers the defaults table. For a string, parseBoolean gives false for anything other than
    // true, whatever its case.
    Object originValue = getOrDefault(key, getProperty(key));
    if (originValue == null) {
      return defaultValue;
    }

    if (originValue instanceof Boolean) {
      return (Boolean) originValue;
    }

    String o = getString(key);
    if (isBlank(o)) {
      return defaultValue;
    }
    return Boolean.parseBoolean(o.trim());
  }

  /**
   * Never returns null. Without indexed keys it returns a one-element list holding the plain
   * value, or an empty list.
   */
  public List<String> getArray(String key) {
    List<String> defaultValue = null;
    List<String> v = getArray(key, defaultValue);

    if (v == null) {
      String sv = getString(key);
      if (sv == null) {
        return new ArrayList<>();
      } else {
        return new ArrayList<>(Arrays.asList(new String[] {sv}));
      }
    }

    return v;
  }

  public List<String> getArray(String key, String[] defaultValue) {
    return getArray(key, Arrays.asList(defaultValue));
  }

  /**
   * Collects keys of the form key[n]. parseInt throws for an index that is not a decimal number.
   */
  public List<String> getArray(String key, List<String> defaultValue) {
    String[] list = null;
    Map<Integer, String> listMap = new HashMap<>();
    List<Integer> listIndex = new ArrayList<>();

    Set<Object> keys = keySet();
    for (Object _key : keys) {
      String format = String.format("^%s\\[(\\w+)\\]$", key);
      Pattern pattern = Pattern.compile(format);
      Matcher matcher = pattern.matcher(_key.toString());
      if (matcher.find()) {
        Integer index = Integer.parseInt(matcher.group(1));
        String value = getString(_key.toString());
        listMap.put(index, value);
        listIndex.add(index);
      }
    }

    int listIndexSize = listIndex.size();
    if (listIndexSize > 0) {
      Collections.sort(listIndex);
      int maxIndex = listIndex.get(listIndexSize - 1);
      // The array is sized by the largest index, so gaps become null. For example, a[0]=x and
      // a[2]=y give [x, null, y] as a fixed-size list.
      list = new String[maxIndex + 1];

      for (int i = 0; i < listIndexSize; i++) {
        int index = listIndex.get(i);
        String value = listMap.get(index);
        list[index] = isBlank(value) ? null : value;
      }

      return Arrays.asList(list);
    }

    return defaultValue;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  /**
   * Trims the value, and a blank value falls back to the default.
   */
  public String getString(String key, String defaultValue) {
    String o = getProperty(key);
    if (isBlank(o)) {
      return defaultValue;
    }
    return o.trim();
  }

  public Short getShort(String key) {
    return getShort(key, null);
  }

  public Short getShort(String key, Short defaultValue) {
    Object originValue = getOrDefault(key, getProperty(key));
    if (originValue == null) {
      return defaultValue;
    }

    if (originValue instanceof Number) {
      // A stored Number is parsed from its text, so a Double such as 3.5 makes parseShort throw.
      // The same holds for getInteger and getLong.
      return Short.parseShort(originValue + "");
    }

    String o = getString(key);
    if (isBlank(o)) {
      return defaultValue;
    }

    return Short.parseShort(o.trim());
  }

  public Integer getInteger(String key) {
    return getInteger(key, null);
  }

  public Integer getInteger(String key, Integer defaultValue) {

    Object originValue = getOrDefault(key, getProperty(key));
    if (originValue == null) {
      return defaultValue;
    }

    if (originValue instanceof Number) {
      return Integer.parseInt(originValue + "");
    }

    String o = getString(key);
    if (isBlank(o)) {
      return defaultValue;
    }
    return Integer.parseInt(o.trim());
  }

  public Long getLong(String key) {
    return getLong(key, null);
  }

  public Long getLong(String key, Long defaultValue) {

    Object originValue = getOrDefault(key, getProperty(key));
    if (originValue == null) {
      return defaultValue;
    }

    if (originValue instanceof Number) {
      return Long.parseLong(originValue + "");
    }

    String o = getString(key);
    if (isBlank(o)) {
      return defaultValue;
    }
    return Long.parseLong(o.trim());
  }

  public Float getFloat(String key) {
    return getFloat(key, null);
  }

  public Float getFloat(String key, Float defaultValue) {

    Object originValue = getOrDefault(key, getProperty(key));
    if (originValue == null) {
      return defaultValue;
    }

    if (originValue instanceof Number) {
      return Float.parseFloat(originValue + "");
    }

    String o = getString(key);
    if (isBlank(o)) {
      return defaultValue;
    }
    return Float.parseFloat(o.trim());
  }

  public Double getDouble(String key) {
    return getDouble(key, null);
  }

  public Double getDouble(String key, Double defaultValue) {

    Object originValue = getOrDefault(key, getProperty(key));
    if (originValue == null) {
      return defaultValue;
    }

    if (originValue instanceof Number) {
      return Double.parseDouble(originValue + "");
    }

    String o = getString(key);
    if (isBlank(o)) {
      return defaultValue;
    }
    return Double.parseDouble(o.trim());
  }

  /**
   * Example :<br>
   * 5s - >5 - >s<br>
   * 5m - >5*60s<br>
   * 5h - >5*60*60s<br>
   * 5d - >5*60*60*24s<br>
   * 5w - >5*60*60*24*7s<br>
   *
   * @param key String
   * @return Long
   */
  public Long getSeconds(String key) {
    return getSeconds(key, null);
  }

  public Long getSeconds(String key, Long defaultValue) {

    // Delegates to parseTimeToSec, where the default also covers a value that has no unit.
    return parseTimeToSec(getString(key, null), defaultValue);
  }

  /**
   * Example :<br>
   * 500ms - >500 - >ms<br>
   * 5s - >5*1000ms<br>
   * 5m - >5*60*1000ms<br>
   * 5h - >5*60*60*1000ms<br>
   * 5d - >5*60*60*24*1000ms<br>
   * 5w - >5*60*60*24*7*1000ms<br>
   *
   * @param key String
   * @return Long
   */
  public Long getMilliSeconds(String key) {
    return getMilliSeconds(key, null);
  }

  public Long getMilliSeconds(String key, Long defaultValue) {

    return parseTimeToMs(getString(key, null), defaultValue);
  }

  public Long getFileSize(String key, Long defaultValue) {
    return parseFileSize(getString(key, null), defaultValue);
  }

  /**
   * The default is a string and is parsed with DATETIME_PATTERN like the stored value.
   */
  public Date getDateTime(String key, String defaultValue) {
    return parseDateTime(getString(key, null), defaultValue);
  }
  
  public Date getDateTime(String key) {
    return getDateTime(key, null);
  }

  /**
   * Returns the subtree under key. as a new instance with the prefix removed, or null when no key
   * has that prefix.
   */
  public ConfigProperties getConfigProperties(String key) {
    Map<String, Object> map = getMap(key);
    if (map != null) {
      ConfigProperties cp = new ConfigProperties();
      cp.putAllAndReturnSlef(map);
      return cp;
    }
    return null;
  }

  public ConfigProperties getConfigProperties(String key, ConfigProperties defaultValue) {
    Map<String, Object> map = getMap(key);
    if (map != null) {
      ConfigProperties cp = new ConfigProperties();
      cp.putAllAndReturnSlef(map);
      return cp;
    }
    return defaultValue;
  }

  public Map<String, Object> getMap(String key) {
    return getMap(key, null);
  }

  /**
   * Strips the prefix and takes values through getString, so they are trimmed and blank ones
   * become null. For example, db.host=h and db.a.b=c give {host: h, a.b: c}.
   */
  public Map<String, Object> getMap(String key, Map<String, Object> defaultValue) {
    Map<String, Object> cp = null;

    Set<Object> keys = keySet();
    for (Object keyObject : keys) {
      String _key = keyObject.toString();
      boolean isMap = _key.startsWith(String.format("%s.", key));
      if (isMap) {
        if (cp == null) {
          cp = new HashMap<>();
        }
        String mapKey = _key.replaceFirst(String.format("^%s\\.", key), "");
        cp.put(mapKey, getString(_key, null));
      }
    }
    // A map stays null when no key matched, and then the default is returned.
    return isBlank(cp) ? defaultValue : cp;
  }

  public String getContentRaw() {
    return parseContentRaw;
  }

  public static boolean isBlank(Object o) {
    return CommonTools.isBlank(o);
  }

  /**
   * Non-String input is parsed as a plain number with no unit. For example, 90m gives 5400 and
   * 1500ms gives 1, because the division truncates. A value without a unit logs and returns the
   * default, and a parse failure returns null.
   */
  public static Long parseTimeToSec(Object objectValue, Long defaultValue) {
    if (objectValue == null) {
      return defaultValue;
    }

    String stringValue = null;
    if (objectValue instanceof String) {
      stringValue = objectValue.toString().trim();
    } else {
      return Long.parseLong(objectValue.toString().trim());
    }

    Long value = null;
    try {
      Pattern pattern = Pattern.compile("^([-\\+]{0,1}[0-9]+)(((?i)ms|s|m|h|d|w){1})$");
      Matcher matcher = pattern.matcher(stringValue);
      if (matcher.find()) {
        Long originValue = Long.parseLong(matcher.group(1));
        String unit = matcher.group(2).toLowerCase();
        if (unit.equals("ms")) {
          value = originValue / 1000;
        }
        if (unit.equals("s")) {
          value = originValue;
        }
        if (unit.equals("m")) {
          value = originValue * 60;
        }
        if (unit.equals("h")) {
          value = originValue * 60 * 60;
        }
        if (unit.equals("d")) {
          value = originValue * 60 * 60 * 24;
        }
        if (unit.equals("w")) {
          value = originValue * 60 * 60 * 24 * 7;
        }
      } else {
        Logger.systemMark(
            ConfigProperties.class,
            "Missing unit(ms|s|m|h|d|w) '{}' will using default value '{}', (e.g. {}ms,{}s,...).",
            stringValue,
            defaultValue,
            stringValue,
            stringValue);
      }
    } catch (Exception e) {
      Logger.systemError(ConfigProperties.class, e);
      return null;
    }

    return value == null ? defaultValue : value;
  }

  /**
   * For example, 2h gives 2 * 60 * 60 * 1000 = 7200000. The arithmetic stays in long, so large day
   * or week counts do not wrap at int range.
   */
  public static Long parseTimeToMs(Object objectValue, Long defaultValue) {
    if (objectValue == null) {
      return defaultValue;
    }

    String stringValue = null;
    if (objectValue instanceof String) {
      stringValue = objectValue.toString().trim();
    } else {
      return Long.parseLong(objectValue.toString().trim());
    }

    Long value = null;
    try {
      Pattern pattern = Pattern.compile("^([-\\+]{0,1}[0-9]+)(((?i)ms|s|m|h|d|w){1})$");
      Matcher matcher = pattern.matcher(stringValue);
      if (matcher.find()) {
        Long originValue = Long.parseLong(matcher.group(1));
        String unit = matcher.group(2).toLowerCase();
        if (unit.equals("ms")) {
          value = originValue;
        }
        if (unit.equals("s")) {
          value = originValue * 1000;
        }
        if (unit.equals("m")) {
          value = originValue * 60 * 1000;
        }
        if (unit.equals("h")) {
          value = originValue * 60 * 60 * 1000;
        }
        if (unit.equals("d")) {
          value = originValue * 60 * 60 * 1000 * 24;
        }
        if (unit.equals("w")) {
          value = originValue * 60 * 60 * 1000 * 24 * 7;
        }
      } else {
        Logger.systemMark(
            ConfigProperties.class,
            "Missing unit(ms|s|m|h|d|w) '{}' will using default value '{}', (e.g. {}ms,{}s,...).",
            stringValue,
            defaultValue,
            stringValue,
            stringValue);
      }
    } catch (Exception e) {
      Logger.systemError(ConfigProperties.class, e);
      return null;
    }

    return value == null ? defaultValue : value;
  }

  public static Date parseDateTime(String objectValue, String defaultValue) {

    // A new formatter for every call, so no SimpleDateFormat instance is shared between threads.
    SimpleDateFormat sf = new SimpleDateFormat(DATETIME_PATTERN);
    try {
      // A blank value falls back to the default string, and when both are blank the result is
      // null. A parse failure logs and returns null.
      if (isBlank(objectValue)) {
        if (isBlank(defaultValue)) {
          return null;
        } else {
          if (!isBlank(defaultValue)) {
            return sf.parse(defaultValue);
          }
        }
      }
      return sf.parse(objectValue);
    } catch (Exception e) {
      Logger.systemError(ConfigProperties.class, e);
      return null;
    }
  }

  /**
   * Uses binary multiples; for example, 10mb gives 10 * 1024 * 1024 = 10485760. Only whole numbers
   * match, so 1.5gb falls back to the default.
   */
  public static Long parseFileSize(Object objectValue, Long defaultValue) {
    if (objectValue == null) {
      return defaultValue;
    }

    String stringValue = null;
    if (objectValue instanceof String) {
      stringValue = objectValue.toString().trim();
    } else {
      return Long.parseLong(objectValue.toString().trim());
    }

    Long value = null;
    try {
      Pattern pattern = Pattern.compile("^([-\\+]{0,1}[0-9]+)(((?i)b|kb|mb|gb|tb){1})$");
      Matcher matcher = pattern.matcher(stringValue);
      if (matcher.find()) {
        Long originValue = Long.parseLong(matcher.group(1));
        String unit = matcher.group(2).toLowerCase();
        if (unit.equals("b")) {
          value = originValue;
        }
        if (unit.equals("kb")) {
          value = originValue * 1024;
        }
        if (unit.equals("mb")) {
          value = originValue * 1024 * 1024;
        }
        if (unit.equals("gb")) {
          value = originValue * 1024 * 1024 * 1024;
        }
        if (unit.equals("tb")) {
          value = originValue * 1024 * 1024 * 1024 * 1024;
        }
      } else {
        Logger.systemMark(
            ConfigProperties.class,
            "Missing unit(b|kb|mb|gb|tb) '{}' will using default value '{}', (e.g. {}mb,{}kb,...).",
            stringValue,
            defaultValue,
            stringValue,
            stringValue);
      }
    } catch (Exception e) {
      Logger.systemError(ConfigProperties.class, e);
      return null;
    }

    return value == null ? defaultValue : value;
  }

  public static String getSysEnv(String envKey) {
    // An environment variable takes precedence, and a system property of the same name is the
    // fallback.
    return System.getenv(envKey) == null ? System.getProperty(envKey) : System.getenv(envKey);
  }

  /**
   * Resolves only the first placeholder found, and its result replaces the whole string. For
   * example, ${X:a} with X unset gives a. It returns null when X is unset and there is no default.
   * Text with no placeholder comes back unchanged.
   */
  public static String getEnv(String originValue) {
    if (originValue == null) {
      return null;
    }

    Pattern p = Pattern.compile(ENV_VAR_REGEX);
    Matcher m = p.matcher(originValue.trim());
    boolean findEnvFormat = m.find();
    if (findEnvFormat) {
      String envVar = m.group(1);
      String envDefValue = m.group(3);

      String envValue = getSysEnv(envVar);

      if (!isBlank(envValue)) {
        return envValue;
      }

      if (!isBlank(envDefValue)) {
        return envDefValue;
      }

      return null;
    }

    return originValue;
  }

  /**
   * example: String contentRaw = "home=${home_path:/web/data}";
   *
   * @param content String
   * @return String
   */
  public static String parseContent(String content) {
    return parseContent(content, "");
  }

  /**
   * Each match is resolved separately through getEnv. quoteReplacement keeps any $ or \ in
   * resolved values literal.
   */
  public static String parseContent(String content, String replaceNullChar) {
    Pattern p = Pattern.compile(ENV_VAR_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    StringBuffer sb = new StringBuffer();
    Matcher matcher = p.matcher(content);

    while (matcher.find()) {
      String m = getEnv(matcher.group());
      m = (m == null) ? replaceNullChar : m;
      matcher.appendReplacement(sb, Matcher.quoteReplacement(m));
    }

    matcher.appendTail(sb);

    return sb.toString();
  }

  /**
   * Null arguments count as different. Equality means identical substituted text, not equal key
   * and value sets.
   */
  public static boolean compareProperties(ConfigProperties props1, ConfigProperties props2) {
    if ((props1 == null) || (props2 == null)) {
      return false;
    }

    return props1.parseContentRaw.equals(props2.parseContentRaw);
  }
}
