package com.dravodex.file;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Rows of one remote file are spread over data mappings from the "DataMapping" config; the static
 * maps are shared by all instances and keyed by dsKey, so each data source config keeps its own
 * rotation.
 */
public class RemoteFile extends BaseFile implements RemoteFileSQL {

	private final static Map<String, DriverDataSource> DATASOURCE_REMOTE_FILE = new ConcurrentHashMap<String, DriverDataSource>();
	private final static Map<String, ConfigProperties> DATA_MAPPING = new ConcurrentHashMap<String, ConfigProperties>();
	private final static Map<String, List<String>> DATA_MAPPING_LIST = new ConcurrentHashMap<String, List<String>>();
	private final static Map<String, Integer> DATA_MAPPING_INDEX = new ConcurrentHashMap<String, Integer>();

	protected ConfigProperties configProperties = null;

	protected String tableName = null;
	protected Integer dataMappingTable = null;
	protected String dataMappingDs = null;
	protected DriverDataSource dataMappingDataSourceReader = null;
	protected DriverDataSource dataMappingDataSourceWriter = null;

	protected String dsKey = null;

	/**
	 * Idempotent per mapping: a mapping whose "dsKey.name" entry already exists is skipped, so
	 * repeated calls only add new names and never reset counters.
	 */
	protected synchronized static void loadDataMapping(RemoteFile rf) throws Exception {
		List<String> dmArray = rf.configProperties.getArray("DataMapping", new String[] {});
		int size = dmArray.size();
		List<String> dmList = DATA_MAPPING_LIST.get(rf.dsKey);
		if (dmList == null) {
			dmList = new ArrayList<String>();
		}
		if (!DATA_MAPPING_INDEX.containsKey(rf.dsKey)) {
			DATA_MAPPING_INDEX.put(rf.dsKey, 0);
		}

		for (int i = 0; i < size; i++) {
			String dm = dmArray.get(i);
			String originKey = String.format("DataMapping[%s]", i);
			Map<String, Object> dmMap = rf.configProperties.getMap(originKey);

			String shortKey = String.format("%s.%s", rf.dsKey, dm);

			if (dmMap != null) {
				String.format("%s.%s", rf.dsKey, originKey);
				if (!DATA_MAPPING.containsKey(shortKey)) {
					ConfigProperties dmCp = new ConfigProperties();
					dmCp.putAllAndReturnSlef(dmMap);

					// The first mapping must have Priority of at least 1; a later mapping with
					// Priority 0 is still listed but the writer rotation always skips it.
					int priority = dmCp.getInteger(String.format("%s.Priority", originKey), 0);
					if (i == 0 && priority < 1) {
						throw new Exception("First DataMapping priority cannot be less than 1.");
					}

					String dataSourceFileOriginValue = dmCp.getString(String.format("%s.DataSource", originKey));
					String dataSourceReaderFileOriginValue = dmCp
							.getString(String.format("%s.DataSourceReader", originKey), dataSourceFileOriginValue);
					String dataSourceWriterFileOriginValue = dmCp
							.getString(String.format("%s.DataSourceWriter", originKey), dataSourceFileOriginValue);

					// Data sources are cached by the MD5 of their config path plus a role suffix,
					// so mappings naming the same file share one reader or writer instance.
					String dmDsReaderKey = String.format("%s.reader", CommonTools.md5(dataSourceReaderFileOriginValue));
					String dmDsWriterKey = String.format("%s.writer", CommonTools.md5(dataSourceWriterFileOriginValue));

					DriverDataSource dmDataSourceReader = DATASOURCE_REMOTE_FILE.get(dmDsReaderKey);
					DriverDataSource dmDataSourceWriter = DATASOURCE_REMOTE_FILE.get(dmDsWriterKey);
					if (dmDataSourceReader == null) {
						DATASOURCE_REMOTE_FILE.put(dmDsReaderKey,
								new DriverDataSource(new File(dataSourceReaderFileOriginValue)));
					}
					if (dmDataSourceWriter == null) {
						DATASOURCE_REMOTE_FILE.put(dmDsWriterKey,
								new DriverDataSource(new File(dataSourceWriterFileOriginValue)));
					}

					// TableRange accepts "3-6" (gives 3,4,5,6), "1,4,9" or a single number; it
					// defaults to "0", giving one table with suffix 0.
					String tableRangOriginValue = dmCp.getString(String.format("%s.TableRange", originKey), "0");

					ConfigProperties shortCp = new ConfigProperties();

					List<Integer> tableRange = new ArrayList<Integer>();
					if (tableRangOriginValue.contains("-")) {
						String[] ranges = tableRangOriginValue.split("-");
						Integer begin = Integer.parseInt(ranges[0].trim());
						Integer end = Integer.parseInt(ranges[1].trim());

						for (int j = begin; j <= end; j++) {
							tableRange.add(j);
						}
					} else if (tableRangOriginValue.contains(",")) {
						String[] ranges = tableRangOriginValue.split(",");
						int rangesLen = ranges.length;
						for (int j = 0; j < rangesLen; j++) {
							tableRange.add(Integer.parseInt(ranges[j].trim()));
						}
					} else {
						tableRange.add(Integer.parseInt(tableRangOriginValue.trim()));
					}

					shortCp.put("TableRange", tableRange);

					shortCp.putAndReturnSlef("DataSourceReader", dmDsReaderKey);
					shortCp.putAndReturnSlef("DataSourceWriter", dmDsWriterKey);
					shortCp.putAndReturnSlef("Priority", priority);
					shortCp.putAndReturnSlef("UsingCount", 0);
					shortCp.putAndReturnSlef("Name", dm);

					// The starting table is picked at random from the range; an empty range would
					// make nextInt throw.
					int randomIndex = ThreadLocalRandom.current().nextInt(0, tableRange.size());

					shortCp.putAndReturnSlef("Table", tableRange.get(randomIndex));

					DATA_MAPPING.put(shortKey, shortCp);

					dmList.add(dm);
					DATA_MAPPING_LIST.put(rf.dsKey, dmList);
				}
			}
		}
	}

	protected synchronized static void calculateDataMappingDataSourceReader(RemoteFile rf,
			Map<String, Object> rfRecord) {
		// Restores the mapping a record was written with; if that mapping is no longer configured,
		// the reader is left unchanged.
		rf.dataMappingDs = (String) rfRecord.get("file_part_data_ds");
		rf.dataMappingTable = (Integer) rfRecord.get("file_part_data_table");
		String shortKey = String.format("%s.%s", rf.dsKey, rf.dataMappingDs);
		ConfigProperties cp = DATA_MAPPING.get(shortKey);
		if (cp != null) {
			String dmDsReaderKey = cp.getString("DataSourceReader");
			rf.dataMappingDataSourceReader = DATASOURCE_REMOTE_FILE.get(dmDsReaderKey);
		}
	}

	// Picks the writer by rotating through the data mappings, each one used "Priority" times in a row.
	protected synchronized static void calculateDataMappingDataSourceWriter(RemoteFile rf) {
		// Wraps the rotation index back to the first mapping once it passes the end of the list.
		if (DATA_MAPPING_INDEX.get(rf.dsKey) >= DATA_MAPPING_LIST.get(rf.dsKey).size()) {
			DATA_MAPPING_INDEX.put(rf.dsKey, 0);
		}

		ConfigProperties cp = getDataMapping(rf, DATA_MAPPING_INDEX.get(rf.dsKey));

		List<Integer> tableRange = (List<Integer>) cp.get("TableRange");

		Integer priority = cp.getInteger("Priority", 0);
		Integer usingCount = cp.getInteger("UsingCount", 0);

		String key = String.format("%s.%s", rf.dsKey, cp.getString("Name"));

		// With priorities 2 and 1 the writers go A, A, B, A, A, B; a new random table is drawn on
		// every call.
		if (usingCount < priority) {

			rf.dataMappingDataSourceReader = DATASOURCE_REMOTE_FILE.get(cp.getString("DataSourceReader"));
			rf.dataMappingDataSourceWriter = DATASOURCE_REMOTE_FILE.get(cp.getString("DataSourceWriter"));
			rf.dataMappingDs = cp.getString("Name");
			rf.dataMappingTable = cp.getInteger("Table");

			// The counter is reset when a mapping's turn ends, so the next cycle starts fresh.
			if (++usingCount >= priority) {
				DATA_MAPPING_INDEX.put(rf.dsKey, DATA_MAPPING_INDEX.get(rf.dsKey) + 1);
				cp.putAndReturnSlef("UsingCount", 0);

				int randomIndex = ThreadLocalRandom.current().nextInt(0, tableRange.size());
				cp.putAndReturnSlef("Table", tableRange.get(randomIndex));

				DATA_MAPPING.put(key, cp);
			} else {
				cp.putAndReturnSlef("UsingCount", usingCount);

				int randomIndex = ThreadLocalRandom.current().nextInt(0, tableRange.size());
				cp.putAndReturnSlef("Table", tableRange.get(randomIndex));

				DATA_MAPPING.put(key, cp);
			}
		} else {
			// An exhausted mapping moves on and retries; if every mapping had Priority 0 this
			// recursion would never end, hence the check in loadDataMapping.
			DATA_MAPPING_INDEX.put(rf.dsKey, DATA_MAPPING_INDEX.get(rf.dsKey) + 1);
			calculateDataMappingDataSourceWriter(rf);
		}
	}

	protected synchronized static ConfigProperties getDataMapping(RemoteFile rf, int index) {
		List<String> dmList = DATA_MAPPING_LIST.get(rf.dsKey);
		String dm = dmList.get(index);
		String key = String.format("%s.%s", rf.dsKey, dm);
		return DATA_MAPPING.get(key);
	}

	protected String getDataMappingTableName() {
		// For example, tableName "file" with table 3 gives "file_data_3".
		return String.format("%s_data_%s", tableName, dataMappingTable);
	}

	private static void debugLog(String point, RemoteFile rf, CacheArrayFilter filter) {
		debugLog(RemoteFile.class, point, rf, filter);
	}

}
