/*
 * Hands out increasing long ids per name, backed by a database row per name, created on first use,
 * that holds the last reserved value. Configuration is read from a properties file into static
 * fields, which all instances share along with the static per-name block maps. generateId() serves
 * ids from an in-memory block; when the block is empty, generateIdForNextStep claims the row with
 * a fresh task id, adds stepValue, reads the value back, wraps it to minValue past maxValue,
 * clears the claim and commits. The string variants zero-pad that number to a width, optionally
 * with prefix, delimiter and random suffix, and reset the row when the number outgrows the width.
 * Every public generator returns null while Enable is false.
 */
package com.dravodex.datasource;

import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 自增身份证类:<br>
 * 
 * 1.通过identityName区分不同的应用
 * 
 * 2.对于特定的identityName获取自增的值为long类型
 * 
 * 3.同时与关系型数据库配合在高并发中保持数据一致性<br>
 *
 */
public final class IdentityCard {

    /**
     * Per name, how many ids of the current block are still unhanded; 0 means the next call must
     * reserve a new block. Being static, every instance with the same name draws from the same
     * block.
     */
    private static final Map<String, Integer> CURRENT_VALUES = new ConcurrentHashMap<String, Integer>();

    /**
     * Per name, the identity_value read back after the last reservation; the block's ids are this
     * value minus the remaining count, so this value itself is first handed out by the next block.
     */
    private static final Map<String, Long> STEP_LAST_VALUES = new ConcurrentHashMap<String, Long>();

    /**
     * 插入数据操作
     */
    private static final String SQL_INSERT = "INSERT INTO %s (id,identity_name,identity_value,generate_task_id,created_user_id,updated_user_id,deleted_user_id,created_at,updated_at,deleted_at,deleted) VALUES (:id,:identity_name,:identity_value,:generate_task_id,:created_user_id,:updated_user_id,NULL,:created_at,:updated_at,:deleted_at,:deleted)";

    /**
     * 更新Value操作
     */
    private static final String SQL_UPDATE = "UPDATE %s SET identity_value = identity_value + :step_value,generate_task_id = :generate_task_id,updated_user_id = :updated_user_id,updated_at = :updated_at WHERE id = :id AND (generate_task_id = '0' OR updated_at <= :timeout_updated_at)";

    /**
     * 重置Value操作,仅限当前generateTaskId的记录
     */
    private static final String SQL_RESET = "UPDATE %s SET identity_value = :identity_value,updated_user_id = :updated_user_id,updated_at = :updated_at WHERE id = :id AND generate_task_id = :generate_task_id";

    /**
     * 直接重置Value
     */
    private static final String SQL_RESET_FORCE = "UPDATE %s SET identity_value = :identity_value,updated_user_id = :updated_user_id,updated_at = :updated_at WHERE id = :id";

    /**
     * 清除操作
     */
    private static final String SQL_CLEAR = "UPDATE %s SET generate_task_id = '0',updated_user_id = :updated_user_id,updated_at = :updated_at WHERE id = :id AND generate_task_id = :generate_task_id";

    /**
     * Finds the live row for a name whoever holds it; first() uses it to get the row id and to
     * tell whether the row must be created.
     */
    private static final String SQL_FIRST = "SELECT * FROM %s WHERE deleted = 0 AND identity_name = :identity_name";

    /**
     * Matches only while the row still carries this call's task id, so the value read back is the
     * one this call's update produced.
     */
    private static final String SQL_FIRST_BY_GENERATE_TASK_ID = "SELECT * FROM %s WHERE deleted = 0 AND identity_name = :identity_name AND generate_task_id = :generate_task_id";

    /**
     * Looked up by init through CommonTools.getSystemProperties with the APP_IDENTITY_CARD key and
     * IdentityCard.properties name, and only while null, so a file assigned before the first
     * instance is built is used as is. If it is null or not on disk, nothing is configured and
     * enable stays false.
     */
    public static File APP_IDENTITY_CARD = null;

    private Logger log = LoggerFactory.getLogger(IdentityCard.class);

    /**
     * Replaced by initConn on every reservation and closed in generateIdForNextStep's finally
     * block; the reset path in generateId(int) reuses the same field.
     */
    private CacheDriverExecutor driverExecutor = null;

    private static Long MAX_VALUE_LIMITED = 9223372036854775806L;

    private static Long MIN_VALUE_LIMITED = 1L;

    private static Integer STEP_VALUE_LIMITED = 1;

    private static boolean enable = false;

    private static ConfigProperties configProperties = null;

    private static DriverDataSource dataSource = null;

    private static String dataSourcePath = null;

    private static String tableName = null;

    /**
     * Milliseconds after which another task's claim on the row counts as stale and may be taken
     * over by update; default 10000.
     */
    private static Long timeout = 10000L;

    private static Long maxValue = MAX_VALUE_LIMITED;

    private static Long minValue = MIN_VALUE_LIMITED;

    private static Integer stepValue = STEP_VALUE_LIMITED;

    private String identityName = null;

    /**
     * Fresh for each reservation; update stamps it on the row, and the read-back, reset and clear
     * match on it so they act only on this call's claim.
     */
    private String generateTaskId = null;

    /**
     * CreatedUserId,UpdatedUserId
     */
    private Object userId = null;

    /**
     * <p>
     * 描述：构造
     * </p>
     * 
     * @param identityName
     *            自增身份证名称
     */
    public IdentityCard(String identityName) {

        this.identityName = identityName;

        initValues();
        init();
    }

    /**
     * Seeds both maps only for a name not yet seen; later instances of the same name keep the
     * existing block, so ids already reserved in memory stay usable.
     */
    private synchronized void initValues() {

        if (!CURRENT_VALUES.containsKey(identityName)) {

            /*-
             * CURRENT_VALUES表示当前还可以直接获取的个数;
             * 
             * 当currentValue = 0 时,表示已经没有更多的身份证可以获取,则需要
             * 重新从数据库获取。
             */

            CURRENT_VALUES.put(identityName, 0);

            /*-
             * STEP_LAST_VALUES初始值为0的原因是:
             * 
             * 从数据库中一次最多获取stepValue个自增值;
             * 
             * 所以用最后一个自增值stepLastValue减去本地currentValue;
             * 
             * 例如最后一个自增值为9,本次获取stepValue为5,则可以有4,5,6,7,8的自增值。
             */
            STEP_LAST_VALUES.put(identityName, 0L);

        }

    }

    /**
     * Opens a new connection per reservation with auto-commit off, so the claim, read-back,
     * optional wrap and clear commit or roll back together.
     */
    private void initConn() throws SQLException {

        Connection conn = dataSource.getConnection();
        conn.setAutoCommit(false);
        driverExecutor = new CacheDriverExecutor(conn);
    }

    /**
     * <p>
     * 描述：生成身份证id
     * </p>
     * 
     * @return long
     * @throws SQLException
     */
    public synchronized Long generateId() throws SQLException {

        // Cards of one name share the static block, so they take it one at a time.
        synchronized (CURRENT_VALUES) {
            return generateIdFromBlock();
        }
    }

    /**
     * Only called from generateId(), which holds the CURRENT_VALUES lock around the
     * read-modify-write of both maps. Example with stepValue 5: a refill reads back 15 and sets
     * the count to 5, so calls return 15-5=10, then 11, 12, 13 and 14; the sixth call refills.
     */
    private Long generateIdFromBlock() throws SQLException {

        if (!enable) {
            return null;
        }

        // Refill when the local block is used up: one database round trip reserves stepValue ids,
        // and the next stepValue calls are served from memory. With stepValue at its default of 1
        // every call goes to the database.
        if (CURRENT_VALUES.get(identityName).intValue() <= 0) {

            // 获取下一步最新的id对应的最后一个值
            STEP_LAST_VALUES.put(identityName, generateIdForNextStep());

            // 重置当前需要的步进值
            CURRENT_VALUES.put(identityName, stepValue);
        }

        /*-
         * 例如:
         * 
         * 上一个自增值currentValue为2,新的stepLastValue为10,
         * 
         * 则newValue = 10 - 2 = 8;
         * 
         * 对currentValue自减-1。
         */
        Long val = STEP_LAST_VALUES.get(identityName) - CURRENT_VALUES.get(identityName);

        // 步进值自减
        CURRENT_VALUES.put(identityName, CURRENT_VALUES.get(identityName) - 1);

        return val;
    }

    /**
     * <p>
     * 描述：生成给下一步进值
     * </p>
     * 
     * @return Long
     * @throws SQLException
     */
    public synchronized Long generateIdForNextStep() throws SQLException {

        if (!enable) {
            return null;
        }

        // Stays null unless the conditional update claimed the row; a null at the end raises the
        // 99800 exception below.
        Long nextValue = null;

        try {

            // 初始化数据库连接
            initConn();

            Object id = null;

            /*-
             * 每一步一个任务id,用于标记本次更新的记录
             */
            generateTaskId = CommonTools.generateId(16);

            // Looks the row up by name only; null means this name has never been used, so a row
            // starting at minValue is inserted and read again on the same connection before
            // commit.
            Map<String, Object> item = first();

            // 第一次运行创建新的自增记录
            if (item == null) {
                id = create();

                // 固定逻辑,第一次运行的时候,需要再次查询该数据
                item = first();
            }

            // The row's own id is used from here on, also right after create.
            id = item.get("id");

            /*-
             * 更新数据库生成任务id,并同时更新下一个步进值
             * 
             * 为了避免并发造成的影响,更新后重新获取该记录
             */
            boolean updated = update(id);
            // False means no row matched, because another task holds a claim newer than timeout;
            // nextValue then stays null and the call fails.
            if (updated) {
                item = firstByGenerateTaskId();
                nextValue = Long.parseLong(item.get("identity_value").toString());
            }

            // Wrap-around example with minValue 1, stepValue 5 and maxValue 100: a read-back of
            // 103 becomes 1+5=6 and is stored, so the block handed out is 6-5=1 through 5. reset
            // still matches because the claim is cleared only afterwards.
            if (nextValue != null && nextValue > maxValue) {

                nextValue = minValue + stepValue;
                reset(id, nextValue);
            }

            // 清除任务指令
            clear(id);

            // Commits the claim, the optional wrap and the clear as one transaction.
            driverExecutor.commit();

            if (nextValue == null) {

                final int errorCode = 99800;
                String errorMsg = String.format("The '%s' next value is null.", identityName);
                log.warn(String.format("ERROR CODE: (%s) %s", errorCode, errorMsg));
                throw new SQLException(errorMsg) {

                    @Override
                    public int getErrorCode() {
                        return errorCode;
                    }
                };
            }

            return nextValue;
        } catch (Exception e) {

            // Any failure, including the 99800 case above which this catch also receives, is
            // logged, rolled back and rethrown with code 99802 and the original message; finally
            // closes the connection either way.
            log.warn(e.getMessage(), e);

            if (driverExecutor != null) {
                driverExecutor.rollback();
            }

            final int errorCode = 99802;
            String errorMsg = e.getMessage();
            log.warn(String.format("ERROR CODE: (%s) %s", errorCode, errorMsg));
            throw new SQLException(errorMsg) {

                @Override
                public int getErrorCode() {
                    return errorCode;
                }
            };
        } finally {
            if (driverExecutor != null) {
                driverExecutor.close();
            }
        }
    }

    /**
     * <p>
     * 描述：生成固定长度的自增字符串
     * </p>
     * 
     * @param length
     *            自增字符串长度
     * @return String
     * @throws SQLException
     */
    public synchronized String generateId(int length) throws SQLException {

        if (!enable) {
            return null;
        }

        // Widths below 1 are rejected with code 99801; generateId(length, prefix) reaches this
        // when the prefix is at least as long as length.
        if (length < 1) {

            final int errorCode = 99801;
            String errorMsg = String.format("The value length '%s' cannot be less than 1.", length);
            log.warn(String.format("ERROR CODE: (%s) %s", errorCode, errorMsg));
            throw new SQLException(errorMsg) {

                @Override
                public int getErrorCode() {
                    return errorCode;
                }
            };
        }

        Long val = generateId();

        // A value too wide for length digits forces the stored counter back to minValue; the block
        // cached in memory is dropped, so the next block, starting at minValue, gives the value.
        if (val > getMaxValueForLength(length)) {

            // Uses its own connection and commits the unconditional reset at once, without
            // claiming the row with a task id; the later generateId() call reserves through
            // another connection.
            initConn();

            Map<String, Object> item = first();

            Object id = item.get("id");

            resetForce(id);

            driverExecutor.commit();
            driverExecutor.close();

            // Zeroing the count forces the next generateId() to reserve from the reset row: with
            // stepValue 1 and minValue 1, the row goes to 1, the update raises it to 2, and 2-1
            // gives 1.
            CURRENT_VALUES.put(identityName, 0);
            val = generateId();
        }

        if (val == null) {
            return null;
        }

        // Example: length 6 and value 42 give 000042.
        return String.format("%0" + length + "d", val);
    }

    /**
     * <p>
     * 描述：生成固定长度的带前缀的自增字符串
     * </p>
     * 
     * @param length
     *            自增字符串长度
     * @param prefix
     *            前缀
     * @return String
     * @throws SQLException
     */
    public synchronized String generateId(int length, String prefix) throws SQLException {

        if (!enable) {
            return null;
        }

        // Example: length 10 with prefix AB leaves 8 digits, giving AB00000042 for 42.
        int valLen = length - prefix.length();

        return String.format("%s%s", prefix, generateId(valLen));
    }

    /**
     * 生成格式：
     * <p>
     * [prefix][delimiter][autoIncrement][delimiter][suffix]
     * </p>
     *
     * <p>
     * 描述：生成最长的固定长度的带前缀与后缀的自增字符串
     * </p>
     * 
     * @param length
     *            自增字符串长度
     * @param prefix
     *            前缀
     * @param delimiter
     *            中间分割字符串
     * @param randomSuffixLength
     *            随机后缀字符串的长度
     * @return String
     * @throws SQLException
     */
    public synchronized String generateId(int length, String prefix, String delimiter, int randomSuffixLength)
            throws SQLException {

        if (!enable) {
            return null;
        }

        // A delimiter that CommonTools.isBlank rejects becomes empty, so the length sums below
        // work on a real string.
        if (CommonTools.isBlank(delimiter)) {
            delimiter = "";
        }

        String suffix = "";

        if (randomSuffixLength > 0) {
            // The suffix already contains its delimiter, so suffix.length() below counts that
            // delimiter too.
            suffix = String.format("%s%s", delimiter, CommonTools.generateId(randomSuffixLength).toUpperCase());
        }

        // Example: length 20, prefix INV, delimiter - and suffix -ABCDEF leave 20-3-1-7 = 9
        // digits, giving INV-000000042-ABCDEF.
        int valLen = length - prefix.length() - delimiter.length() - suffix.length();

        // substring cuts the assembled string to length characters.
        return String.format("%s%s%s%s", prefix, delimiter, generateId(valLen), suffix).substring(0, length);
    }

    /**
     * The dataSource null check lets this run again for later instances, but configProperties is
     * created only once, so the load happens once per class. Errors are logged, not thrown; if
     * loading fails before Enable is read, enable stays false and every generator returns null.
     */
    private synchronized void init() {

        if (dataSource == null) {

            try {

                if (APP_IDENTITY_CARD == null) {

                    APP_IDENTITY_CARD = CommonTools.getSystemProperties(IdentityCard.class, "APP_IDENTITY_CARD",
                            "IdentityCard.properties");

                }

                if (APP_IDENTITY_CARD != null && APP_IDENTITY_CARD.exists() && configProperties == null) {

                    configProperties = new ConfigProperties();

                    // The callback runs reload on this first instance and logs the result; reload
                    // touches only static fields, so the bound instance does not matter. When it
                    // runs is up to ConfigProperties.
                    Runnable updatedRun = new Runnable() {

                        @Override
                        public void run() {
                            try {

                                IdentityCard.this.reload();

                                Logger.systemMark(IdentityCard.class, "IdentityCard Reloaded");
                            } catch (Exception e) {

                                log.error(e.getMessage(), e);
                            }
                        }
                    };

                    configProperties.load(APP_IDENTITY_CARD, updatedRun);

                    enable = configProperties.getBoolean("Enable", false);

                    tableName = configProperties.getString("TableName", "identity_card");

                    timeout = configProperties.getMilliSeconds("Timeout", 10000L);

                    maxValue = configProperties.getLong("MaxValue", MAX_VALUE_LIMITED);
                    minValue = configProperties.getLong("MinValue", MIN_VALUE_LIMITED);
                    stepValue = configProperties.getInteger("StepValue", STEP_VALUE_LIMITED);

                    // The configured values are clamped to the limits: maxValue at most
                    // Long.MAX_VALUE - 1, minValue at least 1, and stepValue at least 1.
                    if (maxValue > MAX_VALUE_LIMITED) {
                        maxValue = MAX_VALUE_LIMITED;
                    }

                    if (minValue < MIN_VALUE_LIMITED) {
                        minValue = MIN_VALUE_LIMITED;
                    }

                    if (stepValue < STEP_VALUE_LIMITED) {
                        stepValue = STEP_VALUE_LIMITED;
                    }

                    // The data source is built only when enabled and DataSource is non-blank;
                    // otherwise dataSource stays null.
                    if (enable) {

                        dataSourcePath = configProperties.getString("DataSource");

                        if (!CommonTools.isBlank(dataSourcePath)) {
                            dataSource = new DriverDataSource(new File(dataSourcePath));
                        }
                    }

                }

            } catch (Exception e) {

                this.log.error(e.getMessage(), e);
            }

        }

    }

    /**
     * Applies the same reads and clamps as init. The data source is rebuilt only when the
     * DataSource path is non-blank, differs from the current one and Enable is true; table name,
     * timeout, limits and step take effect on the next reservation. Blocks already in memory keep
     * their old size until used up.
     */
    private void reload() {

        if (configProperties != null) {

            enable = configProperties.getBoolean("Enable", false);

            tableName = configProperties.getString("TableName", "identity_card");

            timeout = configProperties.getMilliSeconds("Timeout", 10000L);

            String reloadDataSourcePath = configProperties.getString("DataSource");

            maxValue = configProperties.getLong("MaxValue", MAX_VALUE_LIMITED);
            minValue = configProperties.getLong("MinValue", MIN_VALUE_LIMITED);
            stepValue = configProperties.getInteger("StepValue", STEP_VALUE_LIMITED);

            if (maxValue > MAX_VALUE_LIMITED) {
                maxValue = MAX_VALUE_LIMITED;
            }

            if (minValue < MIN_VALUE_LIMITED) {
                minValue = MIN_VALUE_LIMITED;
            }

            if (stepValue < STEP_VALUE_LIMITED) {
                stepValue = STEP_VALUE_LIMITED;
            }

            boolean isReload = false;

            if (!CommonTools.isBlank(reloadDataSourcePath)) {
                isReload = !reloadDataSourcePath.equals(dataSourcePath);
            }

            if (isReload) {
                dataSourcePath = reloadDataSourcePath;
            }

            if (enable && isReload) {

                if (!CommonTools.isBlank(dataSourcePath)) {
                    dataSource = new DriverDataSource(new File(dataSourcePath));
                }
            }

        }
    }

    /**
     * Claims the row and reserves stepValue ids in one statement.
     */
    private boolean update(Object id) throws SQLException {

        Clock clock = new Clock();
        Timestamp currentTime = clock.getSqlTimestamp();

        String sql = formatSql(SQL_UPDATE);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("step_value", stepValue);
        params.put("generate_task_id", generateTaskId);
        params.put("updated_user_id", userId);
        params.put("updated_at", currentTime);
        // Example with the default 10000 ms: a claim stamped 5 s ago is newer than now minus 10 s
        // and blocks the update, while one stamped 12 s ago is taken over.
        params.put("timeout_updated_at", new Timestamp(currentTime.getTime() - timeout));

        // True when a row was changed, meaning this call now holds the claim.
        return driverExecutor.execute(sql, params) > 0;
    }

    /**
     * Releases the claim by setting generate_task_id back to '0', but only while this task still
     * holds it.
     */
    private void clear(Object id) throws SQLException {

        Clock clock = new Clock();
        Timestamp currentTime = clock.getSqlTimestamp();

        String sql = formatSql(SQL_CLEAR);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("generate_task_id", generateTaskId);
        params.put("updated_user_id", userId);
        params.put("updated_at", currentTime);

        driverExecutor.execute(sql, params);
    }

    private void reset(Object id, Long resetValue) throws SQLException {

        Clock clock = new Clock();
        Timestamp currentTime = clock.getSqlTimestamp();

        String sql = formatSql(SQL_RESET);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("identity_value", resetValue);
        params.put("generate_task_id", generateTaskId);
        params.put("updated_user_id", userId);
        params.put("updated_at", currentTime);

        driverExecutor.execute(sql, params);
    }

    /**
     * Sets the value to minValue whichever task holds the row; in the shown code only
     * generateId(int) calls it.
     */
    private void resetForce(Object id) throws SQLException {

        Clock clock = new Clock();
        Timestamp currentTime = clock.getSqlTimestamp();

        String sql = formatSql(SQL_RESET_FORCE);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("identity_value", minValue);
        params.put("updated_user_id", userId);
        params.put("updated_at", currentTime);

        driverExecutor.execute(sql, params);
    }

    /**
     * Inserts the row unclaimed (generate_task_id '0') with identity_value minValue, so the first
     * update makes it minValue+stepValue and the first block starts at minValue.
     */
    private Object create() throws SQLException {

        Object id = CommonTools.generateId(16);

        Clock clock = new Clock();
        Timestamp currentTime = clock.getSqlTimestamp();

        Long createIdentityValue = minValue;

        if (createIdentityValue < 0) {
            createIdentityValue = 0L;
        }

        String sql = formatSql(SQL_INSERT);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("identity_name", identityName);
        params.put("identity_value", createIdentityValue);
        params.put("generate_task_id", "0");
        params.put("created_user_id", userId);
        params.put("updated_user_id", userId);
        params.put("deleted_user_id", null);
        params.put("created_at", currentTime);
        params.put("updated_at", currentTime);
        params.put("deleted_at", null);
        params.put("deleted", 0);

        driverExecutor.execute(sql, params);

        return id;
    }

    private Map<String, Object> first() throws SQLException {

        String sql = formatSql(SQL_FIRST);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("identity_name", identityName);

        return driverExecutor.first(sql, params);

    }

    private Map<String, Object> firstByGenerateTaskId() throws SQLException {

        String sql = formatSql(SQL_FIRST_BY_GENERATE_TASK_ID);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("identity_name", identityName);
        params.put("generate_task_id", generateTaskId);

        return driverExecutor.first(sql, params);

    }

    /**
     * Builds a string of length nines: length 3 formats 0 as 000, which becomes 999.
     */
    private Long getMaxValueForLength(int length) {

        String strValue = String.format("%0" + length + "d", 0).replaceAll("0", "9");

        return Long.parseLong(strValue);

    }

    public static DriverDataSource getDataSource() {

        return IdentityCard.dataSource;
    }

    /**
     * Fills the single %s of each SQL template with the configured table name, default
     * identity_card.
     */
    public String formatSql(String sql) {
        return String.format(sql, tableName);
    }

    /**
     * Passes stepValue as a second format argument; String.format ignores surplus arguments, so
     * templates with one %s only get the table name.
     */
    public String formatSql(String sql, Integer stepValue) {
        return String.format(sql, tableName, stepValue);
    }

    /**
     * Written to created_user_id and updated_user_id by the statements this instance runs; null
     * unless set.
     */
    public void setUserId(Object userId) {
        this.userId = userId;
    }

    public Object getUserId() {
        return this.userId;
    }

    public String getIdentityName() {
        return this.identityName;
    }

    public static ConfigProperties getConfigProperties() {
        return IdentityCard.configProperties;
    }
}
