package com.elnoza.cache;

import com.elnoza.cache.streamers.DefaultIOObjectStreamer;
import com.elnoza.cache.streamers.IOObjectStreamer;
import com.elnoza.cache.streamers.NullIOObjectStreamer;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.tools.ParameterService;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;

/**
 * The cache manager creates a new DB for temporal storage of the cache entries. This cache will
 * utilize disc space for its work. The cache is initialized when this class is loaded.
 * 
 * 
 */
public class CacheManager {

	private static Logger LOGGER = Logger.getGlobal();

	private static Map<Class<? extends IOObject>, IOObjectStreamer> streamerMap = new HashMap<>();

	private static HTreeMap<CacheEntryKey, CacheEntry> cacheObjectMap;
	private static HTreeMap<CacheEntryKey, Integer> cacheObjectGenerationMap;
	private static HTreeMap<CacheEntryKey, CacheEntryMetaData> cacheMetadataMap;
	private static Object lock = new Object();
	private static boolean enableCache = true;

	static {
		synchronized (lock) {
			if (cacheObjectMap == null) {
				try {
					streamerMap.put(IOObject.class, new DefaultIOObjectStreamer());
					DBMaker.Maker dbMaker = null;
					DB cacheDB = null;

					// create the directories when they do not exist yet
					String directoryName = PluginInitJackhammerExtension.getParameterValue("rmx_toolkit.data_directory");
					// An unset or empty setting falls back to the system temporary directory.
					if ("".equals(directoryName) || directoryName == null) {
						directoryName = System.getProperty("java.io.tmpdir");
					}

					File targetDirectory = new File(directoryName);
					if (!targetDirectory.exists()) {
						targetDirectory.mkdirs();
						LOGGER.log(Level.WARNING, "Jackhammer Extension: Creating Cache Directory '" + targetDirectory.toString() + "'.");
					}

					// look up cache files left over from previous runs
					File[] files = targetDirectory.listFiles(new FileFilter() {

						@Override
						public boolean accept(File pathname) {
							// Matches names such as rm-toolkit-1234.cache. These files are deleted
							// below, so cached data never survives a restart. Deletion failures
							// are ignored.
							return pathname.isFile() && pathname.getName().matches("rm-toolkit-[0-9]*.cache");
						}
					});

					// remove all old cache files
					if (files != null) {
						for (File file : files) {
							try {
								file.delete();
							} catch (SecurityException e) {
								// skip
							}
						}
					}

					// The millisecond suffix keeps the name inside the cleanup pattern for the
					// next start.
					dbMaker = DBMaker.fileDB(new File(targetDirectory, "rm-toolkit-" + System.currentTimeMillis() + ".cache"));
					// Uses this extension's class loader so classes from the plugin can be
					// deserialized.
					dbMaker.cacheLRUEnable().cacheSize(16).serializerClassLoader(CacheManager.class.getClassLoader());
					if ("true".equals(PluginInitJackhammerExtension.getParameterValue("rmx_toolkit.use_memory_mapped_files"))) {
						dbMaker.fileMmapEnableIfSupported();
					}
					dbMaker.closeOnJvmShutdown();
					// Without transactions, writes are not rolled back. The file is discarded on
					// the next start anyway.
					dbMaker.transactionDisable();

					cacheDB = dbMaker.make();

					// Entries expire once the store exceeds the limit (MapDB takes it in GB). The
					// check runs with the map's own operations, at most once a second: MapDB's
					// background expiry skips a store-size limit. Only this map expires entries: a
					// key evicted here can remain in the generation and metadata maps. Callers must
					// therefore handle null from retrieve even after checkCompatibility returned true.
					cacheObjectMap = cacheDB.hashMapCreate("cache").counterEnable().expireStoreSize(getMaximumCacheSize() / 1073741824d)
							.valueSerializer(new IOObjectCacheSerializer()).makeOrGet();

					cacheObjectGenerationMap = cacheDB.hashMapCreate("generation-cache").makeOrGet();
					cacheMetadataMap = cacheDB.hashMapCreate("metadata-cache").makeOrGet();
				} catch (Exception e) {
					enableCache = false;
					LOGGER.log(Level.SEVERE, "Jackhammer Extension: Disabled Cache due to error '" + e.getMessage() + "'.");
				}
			}
		}
	}

	/**
	 * Stores a key-value pair in cache while connecting the generation information with it.<br />
	 * The storage is updated atomically.
	 * 
	 * @param key
	 *            the entry key
	 * @param entry
	 *            the value to store in the cache
	 * @param generationHash
	 *            the hash code of the producing hash generator
	 */
	public static synchronized void store(CacheEntryKey key, CacheEntry entry, int generationHash) {
		// Synchronized only against store and remove. The read methods do not take this lock.
		if (enableCache) {
			cacheObjectMap.put(key, entry);
			cacheObjectGenerationMap.put(key, generationHash);
			cacheMetadataMap.put(key, new CacheEntryMetaData(entry));
		}
	}

	/**
	 * Retrieves an entry from the cache.<br />
	 * The value might have been evicted or never been inserted before causing this method
	 * to return {@code null}.
	 * 
	 * @param key
	 *            the entry key
	 * @return the value or {@code null} if not present in cache
	 */
	public static CacheEntry retrieve(CacheEntryKey key) {
		if (enableCache) {
			return cacheObjectMap.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Retrieves the metadata of an entry from the cache.<br />
	 * The metadata might never have been inserted before causing this method to return
	 * {@code null}.
	 * 
	 * @param key
	 *            the entry key
	 * @return the metadata or {@code null} if not present in cache
	 */
	public static CacheEntryMetaData retrieveMetaData(CacheEntryKey key) {
		if (enableCache) {
			return cacheMetadataMap.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Removes the key from the cache.<br />
	 * The value might have been evicted or never been inserted before.<br />
	 * The storage is updated atomically.
	 * 
	 * @param key
	 *            the entry key
	 */
	public static synchronized void remove(CacheEntryKey key) {
		if (enableCache) {
			cacheObjectMap.remove(key);
			cacheObjectGenerationMap.remove(key);
			cacheMetadataMap.remove(key);
		}
	}

	/**
	 * Returns the number of cached values.
	 * 
	 * @return the number of cached entries or -1 if the cache is disabled
	 */
	public static int getNumberOfCacheEntries() {
		if (enableCache) {
			return cacheObjectMap.size();
		} else {
			return -1;
		}
	}

	/**
	 * Checks if the cache contains an entry and if that entry is consistent with the given
	 * generation hash.
	 * 
	 * @param key
	 *            the entry key
	 * @param generationHash
	 *            the hash code
	 * @return {@code true} if a correct entry is already stored in the cache and {@code false} if
	 *         not
	 */
	public static boolean checkCompatibility(CacheEntryKey key, int generationHash) {
		if (enableCache) {
			// check if we already have the value
			Integer integer = cacheObjectGenerationMap.get(key);
			// Null means never stored or removed. A different hash means the entry was produced
			// from other inputs.
			return integer != null && integer.intValue() == generationHash;
		} else {
			return false;
		}
	}

	/**
	 * Parses the user setting for the maximum cache size in megabytes. If it is not set or cannot
	 * be parsed, this method will return the default size of 1 GB.
	 * 
	 * @return the cache size in bytes
	 */
	public static long getMaximumCacheSize() {
		try {
			// The 1024L makes the product a long: 4096 MB gives 4294967296 bytes, which would
			// overflow an int. An unset value also ends in the catch, because parsing null throws
			// NumberFormatException.
			return Integer.valueOf(ParameterService.getParameterValue("rmx_toolkit.maximal_cache_size")) * 1024L * 1024;
		} catch (NumberFormatException e) {
			// 1024 * 1024 * 1024 bytes.
			return 1073741824L;
		}
	}

	/**
	 * Retrieves the most specific streamer from our internal store.
	 * 
	 * @param object
	 *            the object the streamer is being searched for
	 * @return the most specific streamer for the class hierarchy and supertypes of this object
	 */
	static IOObjectStreamer getMostSpecificStreamer(IOObject object) {
		if (object == null) {
			// Null payload elements get a null streamer so they round-trip as null.
			return new NullIOObjectStreamer();
		}

		@SuppressWarnings("unchecked")
		Class<? extends IOObject> targetClass = (Class<? extends IOObject>) object.getClass();

		Class<? extends IOObject> bestClass = null;

		for (Map.Entry<Class<? extends IOObject>, IOObjectStreamer> entry : streamerMap.entrySet()) {
			Class<? extends IOObject> currentClass = entry.getKey();

			// Keeps the most derived registered type the object is assignable to. For unrelated
			// matching types, the first in HashMap order wins.
			if (currentClass.isAssignableFrom(targetClass)) {
				if (bestClass == null || bestClass.isAssignableFrom(currentClass)) {
					bestClass = currentClass;
				}
			}
		}

		// Never null for a non-null object, since IOObject.class is registered and matches every
		// IOObject.
		return streamerMap.get(bestClass);
	}
}
