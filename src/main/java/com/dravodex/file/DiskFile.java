/*
 * Wraps a local java.io.File as a BaseFile so it can be read, written, linked, deleted and
 * mirrored into RemoteFile paths. Writes open a FileChannel under an exclusive FileLock kept in
 * instance fields until close releases both, and split streams a file in parts through a shared
 * static pool to a FilePart callback. Sibling marker files for modify, access and check act as
 * advisory locks, judged fresh by their mtime against BaseFile timeouts. startFullAsync runs two
 * loops: one walks the local tree and creates or replaces remote entries, the other lists remote
 * rows and force-deletes those whose local copy is gone.
 */
package com.dravodex.file;

import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.datasource.Clock;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The channel and lock fields are shared by write, manualOpen, manualWrite and close, so one
 * instance holds at most one open channel at a time and should not be written from two threads at
 * once.
 */
public class DiskFile extends BaseFile {

	/**
	 * 重试打开文件的限制次数
	 */
	public static final int RETRY_OPEN_LIMITED = 100;

	/**
	 * 允许启用的最大线程数
	 */
	protected static Integer MAX_POOL_SIZE = 100;

	/**
	 * 远程队列同步列表
	 */
	private static final Map<String, Long> QUEUE_PATH_MAPPING = new ConcurrentHashMap<String, Long>();

	/**
	 * 线程池
	 */
	private static ExecutorService splitPool = null;

	/**
	 * 仅复制文件夹结构
	 */
	protected boolean copyStructureOnly = false;

	/**
	 * Set by write and manualOpen and cleared only by close; a non-null lock is what lets
	 * manualWrite write at all.
	 */
	private FileChannel channel = null;
	private FileLock lock = null;
	/**
	 * When greater than zero, applied as the file's mtime after mkdirs, write, manualWrite and
	 * createLink; zero leaves the system-set time alone.
	 */
	private long modifyTimeMs = 0L;

	public DiskFile(String path) {
		super(path);
	}

	public DiskFile(File origin) {
		super(origin);
	}

	/**
	 * 初始化磁盘文件操作线程池
	 * 
	 * @param poolSize 线程池大小
	 */
	public static synchronized void initPool(int poolSize) {

		// The first call wins: a later call with another size is ignored, and so is a call made
		// after split already built the default pool. Both initializers synchronize on the class,
		// so only one pool is ever created.
		if (splitPool == null) {
			MAX_POOL_SIZE = poolSize;
			LoggerFactory.getLogger(DiskFile.class).mark("MAX_POOL_SIZE={}", MAX_POOL_SIZE);
			splitPool = Executors.newFixedThreadPool(MAX_POOL_SIZE);
		}

	}

	private static synchronized void initDefaultPool() {
		if (splitPool == null) {
			LoggerFactory.getLogger(DiskFile.class).mark("MAX_POOL_SIZE={}", MAX_POOL_SIZE);
			splitPool = Executors.newFixedThreadPool(MAX_POOL_SIZE);
		}
	}

	/**
	 * 分片读取文件
	 *
	 * @param partSize 分片大小,单位:字节
	 */
	public void split(final int partSize, final FilePart filePart) throws IOException {

		// Links, folders and missing paths are rejected before a task is queued, so these failures
		// reach the caller as exceptions, while errors inside the task are only logged.
		if (isLink()) {
			throw new IOException(String.format("The disk file '%s' is a link.", origin.getAbsolutePath()));
		}

		if (isDir()) {
			throw new IOException(String.format("The disk file '%s' is a folder.", origin.getAbsolutePath()));
		}

		if (!exists()) {
			throw new IOException(String.format("The disk file '%s' does not exist.", origin.getAbsolutePath()));
		}

		initDefaultPool();

		// Returns before any byte is read. The callback sees process once per part with a 0-based
		// index, completed once after end of file, and ended always. For a 10-byte file and
		// partSize 4, with full reads: parts 0, 1, 2 of sizes 4, 4, 2, then completed(2, t, 10)
		// and ended(2, 10). An empty file gives completed(-1, t, 0).
		splitPool.execute(new Runnable() {

			@Override
			public void run() {
				SeekableByteChannel ch = null;
				int partIndex = -1;
				long fileSize = 0;
				try {

					Path originPath = Paths.get(origin.toURI());
					// Renames the pooled thread; the name stays on that thread for later tasks
					// until something renames it.
					Thread.currentThread().setName(String.format("DiskFile-split-%s", origin.getName()));
					ch = Files.newByteChannel(originPath, StandardOpenOption.READ);

					ByteBuffer bf = ByteBuffer.allocate(partSize);

					// Each pass reads up to partSize bytes; flip exposes just the bytes read, and
					// clear at the end readies the buffer for the next read.
					while (ch.read(bf) != -1) {
						bf.flip();
						partIndex++;

						List<Byte> parts = new ArrayList<>();
						while (bf.hasRemaining()) {
							parts.add(bf.get());
						}

						// The part array is sized to the bytes actually read, so a short final
						// part is not padded with zeros.
						int partsSize = parts.size();

						fileSize += partsSize;

						byte[] part = new byte[partsSize];
						for (int i = 0; i < partsSize; i++) {
							part[i] = parts.get(i);
						}

						filePart.process(partIndex, part);

						bf.clear();
					}

					// Only reached when every part was read without an exception; the time is in
					// the remote clock's zone, from getModifyTimeForClock.
					filePart.completed(partIndex, getModifyTimeForClock(), fileSize);
				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
				} finally {
					if (ch != null) {
						try {
							ch.close();
						} catch (IOException e) {
							LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
						}
					}
					// Runs in finally, so it fires even when opening the file failed, with
					// partIndex -1 and fileSize 0 in that case.
					filePart.ended(partIndex, fileSize);
				}

			}
		});

	}

	@Override
	public void copyTo(String toPath) throws IOException {
		// Files.copy is called without options, so an existing destination throws
		// FileAlreadyExistsException, and for a directory only an empty directory is created, not
		// its contents.
		Path originPath = Paths.get(origin.toURI());
		Path destPath = Paths.get(toPath);
		LoggerFactory.getLogger(DiskFile.class).debug("CopyTo: {} -> {}", originPath, destPath);
		Files.copy(originPath, destPath);
	}

	@Override
	public void moveTo(String toPath) throws IOException {
		Path originPath = Paths.get(origin.toURI());
		Path destPath = Paths.get(toPath);
		LoggerFactory.getLogger(DiskFile.class).debug("MoveTo: {} -> {}", originPath, destPath);
		// An existing destination is deleted first so the move can proceed; a non-empty
		// destination directory makes Files.delete throw, and nothing is moved.
		if (Files.exists(destPath)) {
			Files.delete(destPath);
		}
		Files.move(originPath, destPath);
	}

	/**
	 * 将文件写入到远程
	 * 
	 * @param remoteFile 远程文件
	 * @throws IOException 写入异常
	 * 
	 * @return 返回远程文件
	 */
	public RemoteFile writeToRemote(RemoteFile remoteFile) throws IOException {

		// Delegates with a no-op callback.
		return writeToRemote(remoteFile, new Runnable() {

			@Override
			public void run() {
			}

		});

	}

	/**
	 * 将文件写入到远程
	 * 
	 * @param remoteFile        远程文件
	 * @param completedCallback 回调执行
	 * @throws IOException 写入异常
	 * 
	 * @return 返回远程文件
	 */
	public RemoteFile writeToRemote(RemoteFile remoteFile, Runnable completedCallback) throws IOException {

		// Refuses any remote path that already exists. After copyFrom writes this entry, a
		// directory also gets the background mirror with timerMs 0, so its contents are copied in
		// one pass and completedCallback runs when the root scan finishes; the method returns
		// before that.
		if (remoteFile.exists(true)) {
			throw new IOException(String.format("The remote file '%s' already exists.", remoteFile.getPath()));
		}

		remoteFile.copyFrom(copyStructureOnly, this);

		if (isDir()) {
			startFullAsync(0L, getPath() + "/", remoteFile.getPath() + "/", completedCallback, null);
		}

		return remoteFile;

	}

	/**
	 * 检测系统逻辑是否是写入操作
	 * 
	 * @return 是否是写入中
	 */
	protected boolean isLogicModify() throws Exception {

		// The marker counts as active only if it exists and its mtime is younger than
		// LOGIC_TIMEOUT_MS; a stale marker reads as free even though the file is still on disk. If
		// the timeout were 30000 ms, a marker touched 20 s ago blocks and one touched 40 s ago
		// does not.
		boolean recent = false;

		String tmpPath = toModifyTmpFilePath();
		DiskFile df = null;
		Path logicPath = Paths.get(tmpPath);

		if (Files.exists(logicPath)) {
			df = new DiskFile(tmpPath);
			// copyAttrs gives the marker DiskFile this file's copyStructureOnly and syncRoot.
			copyAttrs(df, copyStructureOnly, syncRoot);

			// The marker's own mtime, not the one shifted to the remote clock's zone, is compared with now.
			Timestamp dfModifyTime = new Timestamp(df.getOrigin().lastModified());
			long diffMs = Calendar.getInstance().getTimeInMillis() - dfModifyTime.getTime();
			recent = diffMs < LOGIC_TIMEOUT_MS;
		}

		return recent;

	}

	/**
	 * 系统正在写入中
	 * 
	 * @return 系统逻辑锁
	 */
	protected DiskFile logicModify() throws Exception {
		// Delegates with no message, so the marker records the calling thread's name and id.
		return logicModify(null);
	}

	/**
	 * 系统正在写入中
	 * 
	 * @param msg 逻辑锁描述
	 * 
	 * @return 系统逻辑锁
	 */
	protected DiskFile logicModify(String msg) throws Exception {

		// 如果父目录不存在则不锁定
		if (getParentFile().exists()) {

			// Returns null, and locks nothing, when no marker path can be derived or, via the
			// outer check, the parent folder is missing.
			String tmpLogicPath = toModifyTmpFilePath();
			if (tmpLogicPath == null) {
				return null;
			}

			Path logicPath = Paths.get(tmpLogicPath);

			DiskFile df = new DiskFile(tmpLogicPath);
			copyAttrs(df, copyStructureOnly, syncRoot);

			if (msg == null) {
				// Writing with append false truncates, so a marker always holds only the latest
				// owner text, and rewriting it renews the lease.
				df.write(String.format("%s-%s", Thread.currentThread().getName(), Thread.currentThread().getId()),
						false);
			} else {
				df.write(msg, false);
			}

			// 设置当前时间
			Files.setLastModifiedTime(logicPath, FileTime.fromMillis(Calendar.getInstance().getTimeInMillis()));

			// The returned DiskFile is the marker itself; callers release it through
			// removeLogicModify rather than through this object.
			return df;

		} else {
			return null;
		}

	}

	/**
	 * 移除系统正在写入中的标志
	 */
	protected void removeLogicModify() {

		// Errors are logged at warn and swallowed, so cleanup paths that call this cannot be
		// interrupted by a failed delete.
		try {
			String tmpPath = toModifyTmpFilePath();
			if (tmpPath != null) {
				DiskFile df = new DiskFile(tmpPath);
				copyAttrs(df, copyStructureOnly, syncRoot);

				if (df.exists()) {
					df.delete();
				}
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).warn(e.getMessage(), e);
		}

	}

	/**
	 * 检测系统逻辑是否是读取操作
	 * 
	 * @return 是否是读取中
	 */
	protected boolean isLogicAccess() throws Exception {

		// Same rule as isLogicModify but for the access marker, with LOGIC_ACCESS_TIMEOUT_MS as
		// the freshness window.
		boolean recent = false;

		String tmpPath = toAccessTmpFilePath();
		DiskFile df = null;
		Path logicPath = Paths.get(tmpPath);

		if (Files.exists(logicPath)) {
			df = new DiskFile(tmpPath);
			copyAttrs(df, copyStructureOnly, syncRoot);

			// The marker's own mtime, not the one shifted to the remote clock's zone, is compared with now.
			Timestamp dfModifyTime = new Timestamp(df.getOrigin().lastModified());
			long diffMs = Calendar.getInstance().getTimeInMillis() - dfModifyTime.getTime();
			recent = diffMs < LOGIC_ACCESS_TIMEOUT_MS;
		}

		return recent;

	}

	/**
	 * 系统正在读取中
	 */
	protected DiskFile logicAccess() throws Exception {
		// Delegates with no message, so the marker records the calling thread's name and id.
		return logicAccess(null);
	}

	/**
	 * 系统正在读取中
	 * 
	 * @param msg 逻辑锁描述
	 */
	protected DiskFile logicAccess(String msg) throws Exception {

		// 如果父目录不存在则不锁定
		if (getParentFile().exists()) {

			// Creates or overwrites the access marker and then stamps it with the current time,
			// which is what isLogicAccess measures against.
			String tmpLogicPath = toAccessTmpFilePath();

			Path logicPath = Paths.get(tmpLogicPath);
			DiskFile df = new DiskFile(tmpLogicPath);
			copyAttrs(df, copyStructureOnly, syncRoot);

			if (msg == null) {
				df.write(String.format("%s-%s", Thread.currentThread().getName(), Thread.currentThread().getId()),
						false);
			} else {
				df.write(msg, false);
			}

			// 设置当前时间
			Files.setLastModifiedTime(logicPath, FileTime.fromMillis(Calendar.getInstance().getTimeInMillis()));

			return df;
		} else {
			return null;
		}
	}

	/**
	 * 移除系统正在读取中的标志
	 */
	protected void removeLogicAccess() {

		// Errors are logged at warn and swallowed, as in removeLogicModify.
		try {
			String tmpPath = toAccessTmpFilePath();
			if (tmpPath != null) {
				DiskFile df = new DiskFile(tmpPath);
				copyAttrs(df, copyStructureOnly, syncRoot);

				if (df.exists()) {
					df.delete();
				}
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).warn(e.getMessage(), e);
		}

	}

	/**
	 * 检测系统逻辑是否是检测操作
	 * 
	 * @return 是否是检测中
	 */
	protected boolean isLogicCheck() throws Exception {

		// Same rule as isLogicModify but for the check marker, with LOGIC_CHECK_TIMEOUT_MS as the
		// window; the scan uses it to keep two passes from handling the same entry.
		boolean recent = false;

		String tmpPath = toCheckTmpFilePath();
		DiskFile df = null;
		Path logicPath = Paths.get(tmpPath);

		if (Files.exists(logicPath)) {
			df = new DiskFile(tmpPath);
			copyAttrs(df, copyStructureOnly, syncRoot);

			// The marker's own mtime, not the one shifted to the remote clock's zone, is compared with now.
			Timestamp dfModifyTime = new Timestamp(df.getOrigin().lastModified());
			long diffMs = Calendar.getInstance().getTimeInMillis() - dfModifyTime.getTime();
			recent = diffMs < LOGIC_CHECK_TIMEOUT_MS;
		}

		return recent;

	}

	/**
	 * 系统正在检测中
	 * 
	 * @return 系统逻辑锁
	 */
	protected DiskFile logicCheck() throws Exception {
		// Delegates with no message, so the marker records the calling thread's name and id.
		return logicCheck(null);
	}

	/**
	 * 系统正在检测中
	 * 
	 * @param msg 逻辑锁描述
	 * @return 系统逻辑锁
	 */
	public DiskFile logicCheck(String msg) throws Exception {

		// 如果父目录不存在则不锁定
		if (getParentFile().exists()) {

			// The scan calls this to claim an entry before examining it; null means nothing was
			// claimed because the parent folder is missing or no marker path exists.
			String tmpLogicPath = toCheckTmpFilePath();
			if (tmpLogicPath == null) {
				return null;
			}

			Path logicPath = Paths.get(tmpLogicPath);

			DiskFile df = new DiskFile(tmpLogicPath);
			copyAttrs(df, copyStructureOnly, syncRoot);

			if (msg == null) {
				df.write(String.format("%s-%s", Thread.currentThread().getName(), Thread.currentThread().getId()),
						false);
			} else {
				df.write(msg, false);
			}

			// 设置当前时间
			Files.setLastModifiedTime(logicPath, FileTime.fromMillis(Calendar.getInstance().getTimeInMillis()));

			return df;
		} else {
			return null;
		}
	}

	/**
	 * 移除正在检测中的标志
	 */
	protected void removeLogicCheck() {

		try {
			String tmpPath = toCheckTmpFilePath();
			if (tmpPath != null) {
				DiskFile df = new DiskFile(tmpPath);
				copyAttrs(df, copyStructureOnly, syncRoot);

				// After this file's marker goes, the parent folder's check marker is removed too
				// if still fresh, and since that call does the same for its parent, clearing
				// climbs upward. Removing /a/b/c's marker clears /a/b's if fresh, then /a's,
				// stopping at the first level whose own marker is absent.
				if (df.exists()) {
					df.delete();

					// 若父文件的检测逻辑存在则删除
					DiskFile pdf = new DiskFile(getOrigin().getParent());
					copyAttrs(pdf, copyStructureOnly, syncRoot);
					if (pdf.isLogicCheck()) {
						pdf.removeLogicCheck();
					}

				}
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).warn(e.getMessage(), e);
		}

	}

	/**
	 * Every before hook here returns true and every after hook is empty; a subclass can return
	 * false from a before hook to veto delete, mkdirs, createLink or write.
	 */
	@Override
	public boolean beforeDelete(boolean realDeleted) {
		return true;
	}

	@Override
	public void afterDelete(boolean realDeleted) {

	}

	@Override
	public boolean beforeMkdirs() {
		return true;
	}

	@Override
	public void afterMkdirs() {

	}

	@Override
	public boolean beforeCreateLink(String target) {
		return true;
	}

	@Override
	public void afterCreateLink(String target) {

	}

	@Override
	public boolean beforeWrite() {
		return true;
	}

	@Override
	public void afterWrite() {

	}

	@Override
	public boolean delete() throws IOException {

		// Delegates to deleteFrom, which does the work.
		return deleteFrom();

	}

	private boolean deleteFrom() throws IOException {

		// A vetoed delete returns false. Otherwise the file, folder and link cases are tried in
		// turn, and true plus afterDelete happen only when an existing entry was removed.
		boolean allowed = beforeDelete(true);

		if (allowed) {

			LoggerFactory.getLogger(DiskFile.class).debug("Delete: {}", getPath());

			if (isFile()) {

				Path originPath = Paths.get(origin.toURI());
				boolean exists = Files.exists(originPath);
				if (exists) {
					Files.deleteIfExists(Paths.get(origin.toURI()));
					afterDelete(true);
					return true;
				}
			}

			if (isDir()) {

				Path originPath = Paths.get(origin.toURI());
				boolean exists = Files.exists(originPath);
				if (exists) {
					// Walking in reverse path order visits children before their parents, so each
					// folder is already empty when File.delete reaches it.
					Files.walk(originPath).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
					afterDelete(true);
					return true;
				}
			}

			if (isLink()) {
				Path originPath = Paths.get(origin.toURI());
				// Files.exists follows the link, so a link whose target is missing is reported as
				// absent here and this branch returns false for it.
				boolean exists = Files.exists(originPath);
				if (exists) {
					Files.deleteIfExists(Paths.get(origin.toURI()));
					afterDelete(true);
					return true;
				}
			}
		}

		return false;

	}

	@Override
	public boolean isFile() throws IOException {
		// Excludes symlinks, so a link to a regular file is classed only as a link, never as a
		// file.
		return origin.isFile() && !isLink();
	}

	@Override
	public boolean isDirectory() throws IOException {
		// Excludes symlinks, so a link to a folder is classed only as a link.
		return origin.isDirectory() && !isLink();
	}

	@Override
	public boolean isLink() throws IOException {
		// Checks the path itself without following it, so dangling links are still reported as
		// links.
		return java.nio.file.Files.isSymbolicLink(Paths.get(origin.toURI()));
	}

	@Override
	public boolean exists() throws IOException {
		// File.exists follows links, so a dangling link counts as not existing.
		return origin.exists();
	}

	@Override
	public boolean mkdirs() throws IOException {

		// A vetoed mkdirs returns false without calling afterMkdirs.
		boolean allowed = beforeMkdirs();

		if (allowed) {
			LoggerFactory.getLogger(DiskFile.class).debug("Mkidrs: {}", getPath());
			boolean created = origin.mkdirs();

			// File.mkdirs returns false when the folder already exists, so the stored mtime is
			// applied only to newly created folders; afterMkdirs runs either way.
			if (created) {
				if (modifyTimeMs > 0L) {
					setModifyTime(new Timestamp(modifyTimeMs));
				}
			}

			afterMkdirs();
			return created;
		}

		return false;
	}

	@Override
	public boolean write(byte[] data, boolean append) throws IOException {

		// A vetoed write returns false before any file is touched, and in that case afterWrite is
		// not called.
		boolean allowed = beforeWrite();
		if (!allowed) {
			return false;
		}

		// Null is written as zero bytes, so write(null, false) truncates an existing file to
		// length 0.
		if (data == null) {
			data = new byte[0];
		}

		try {
			OpenOption[] options = null;
			if (append) {
				options = new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.WRITE,
						StandardOpenOption.APPEND };
			} else {
				options = new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.WRITE,
						StandardOpenOption.TRUNCATE_EXISTING };
			}

			// Missing parent folders are created so that CREATE can make the file itself.
			File parent = origin.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}

			int retryCount = 0;
			Path path = Paths.get(origin.toURI());
			// Each attempt opens a fresh channel and blocks in lock() until the exclusive file
			// lock is free; any exception counts as one attempt.
			while (retryCount < RETRY_OPEN_LIMITED) {
				retryCount++;

				try {
					channel = FileChannel.open(path, options);
					if (channel != null) {
						lock = channel.lock();

						if (lock != null) {
							ByteBuffer buf = ByteBuffer.wrap(data);
							// With TRUNCATE_EXISTING the bytes start at offset 0; with APPEND they
							// go after the current end of the file.
							channel.write(buf);

							if (modifyTimeMs > 0L) {
								setModifyTime(new Timestamp(modifyTimeMs));
							}

							// The finally block below still runs, so the lock and channel are
							// released before the caller sees true.
							return true;
						}
					}
				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).debug(e.getMessage(), e);
					if (retryCount >= RETRY_OPEN_LIMITED) {
						throw new IOException(e.getMessage(), e);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// close runs on every path past the veto, releasing the lock and channel and calling
			// afterWrite.
			close();
		}

		return false;

	}

	/**
	 * 手动打开文件
	 * 
	 * @param append 是否在文件末尾追加
	 * @return 是否打开成功
	 * @throws IOException 打开失败异常
	 */
	public boolean manualOpen(boolean append) throws IOException, FileAlreadyExistsException {
		// Call order is manualOpen, then any number of manualWrite calls, then manualClose or
		// complete; the lock is held across all of them, and false means a before hook vetoed the
		// write.
		boolean allowed = beforeWrite();
		if (!allowed) {
			return false;
		}

		OpenOption[] options = null;
		if (append) {
			options = new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					StandardOpenOption.APPEND };
		} else {
			options = new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					StandardOpenOption.TRUNCATE_EXISTING };
		}

		Path path = Paths.get(origin.toURI());

		// 本地文件父目录的检测
		File parent = origin.getParentFile();
		// mkdirs returns false when another thread created the folder first, so the folder check
		// afterwards decides whether this is a real failure.
		if (parent != null && !parent.exists()) {
			// 尝试创建父目录; another thread may have created it in the meantime
			if (!parent.mkdirs() && !parent.isDirectory()) {
				throw new IOException(String.format("Failed to create parent directory: %s", parent));
			}
		}

		// 文件不存在则先创建
		if (!Files.exists(path)) {
			// If another thread creates the file between the exists check and createFile,
			// FileAlreadyExistsException reaches the caller unchanged.
			try {
				Files.createFile(path);
			} catch (FileAlreadyExistsException e) {
				// 文件创建失败, 抛出异常
				throw e;
			}
		}

		int retryCount = 0;
		while (retryCount < RETRY_OPEN_LIMITED) {
			retryCount++;
			try {
				// 打开文件通道
				channel = FileChannel.open(path, options);
				lock = channel.lock(); // 获取文件锁
				// Returns with the channel and lock still held; nothing releases them until
				// manualClose or complete.
				return lock != null;
			} catch (Exception e) {
				LoggerFactory.getLogger(DiskFile.class).debug(e.getMessage(), e);
				if (retryCount >= RETRY_OPEN_LIMITED) {
					throw new IOException(e.getMessage(), e);
				}
			}
		}
		return false;
	}

	/**
	 * 手动写入文件内容
	 * 
	 * @param data 写入的字节流数据
	 * @throws IOException 写入失败异常
	 */
	public void manualWrite(byte[] data) throws IOException {
		if (data == null) {
			data = new byte[0];
		}

		// Does nothing unless manualOpen acquired the lock. Each call writes at the channel's
		// current position, so successive calls follow one another in the file, and the stored
		// mtime is reapplied after each write.
		if (lock != null) {
			ByteBuffer buf = ByteBuffer.wrap(data);
			channel.write(buf);

			if (modifyTimeMs > 0L) {
				setModifyTime(new Timestamp(modifyTimeMs));
			}
		}
	}

	/**
	 * 手动写入文件内容(以字符串形式)
	 * 
	 * @param data 写入的字符串数据
	 * @throws IOException 写入失败异常
	 */
	public void manualWrite(String data) throws IOException {
		// Encodes with CHARSET; a null string throws NullPointerException here rather than being
		// written as empty.
		manualWrite(data.getBytes(CHARSET));
	}

	/**
	 * 手动关闭文件
	 * 
	 * @throws IOException 关闭失败异常
	 */
	public void manualClose() throws IOException {
		// Releases the lock and channel taken by manualOpen and calls afterWrite.
		close();
	}

	@Override
	public boolean write(byte[] data) throws IOException {
		// Always truncates; use write(data, true) to append.
		return write(data, false);
	}

	@Override
	public boolean write(String data, boolean append) throws IOException {
		// Encodes with CHARSET; a null string throws NullPointerException before the null-to-empty
		// rule in write(byte[], boolean) can apply.
		return write(data.getBytes(CHARSET), append);
	}

	public boolean write(String data, String charset, boolean append) throws IOException {
		// Encodes with the named charset; an unknown name throws UnsupportedEncodingException
		// before the file is opened.
		return write(data.getBytes(charset), append);
	}

	@Override
	public boolean write(String data) throws IOException {
		// Truncating write encoded with CHARSET.
		return write(data.getBytes(CHARSET));
	}

	public boolean write(String data, String charset) throws IOException {
		// Truncating write encoded with the named charset.
		return write(data.getBytes(charset));
	}

	@Override
	public boolean createLink(String target) throws IOException {
		// A vetoed call returns false. The target text is stored as given, so a relative target
		// resolves against the link's own folder when followed.
		boolean allowed = beforeCreateLink(target);

		if (allowed) {
			LoggerFactory.getLogger(DiskFile.class).debug("CreateLink: {}", getPath());
			try {
				Path link = Paths.get(origin.toURI());
				Path targetPath = Paths.get(target);

				java.nio.file.Files.createSymbolicLink(link, targetPath);

				// setModifyTime checks existence through the link and sets the time on what the
				// link points to, so it is skipped when the target does not exist.
				if (modifyTimeMs > 0L) {
					setModifyTime(new Timestamp(modifyTimeMs));
				}

				afterCreateLink(target);

				return true;
			} catch (IOException e) {
				// Any IOException, including an existing entry at this path, is logged and
				// reported as false instead of thrown.
				LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
			}
		}

		return false;
	}

	@Override
	public String readLink() throws IOException {
		Path link = Paths.get(origin.toURI());
		// Returns the stored target text, not a resolved absolute path.
		return java.nio.file.Files.readSymbolicLink(link).toString();
	}

	@Override
	public byte[] readAllBytes() throws IOException {
		return readAllBytesFrom();
	}

	private byte[] readAllBytesFrom() throws IOException {

		// Same guards and order as split, so links, folders and missing paths fail with a
		// descriptive IOException.
		if (isLink()) {
			throw new IOException(String.format("The disk file '%s' is a link.", origin.getAbsolutePath()));
		}

		if (isDir()) {
			throw new IOException(String.format("The disk file '%s' is a folder.", origin.getAbsolutePath()));
		}

		if (!exists()) {
			throw new IOException(String.format("The disk file '%s' does not exist.", origin.getAbsolutePath()));
		}

		return java.nio.file.Files.readAllBytes(Paths.get(getPath()));
	}

	@Override
	public String readAllString() throws IOException {
		return readAllString(CHARSET);
	}

	public String readAllString(String charset) throws IOException {

		ByteArrayOutputStream baos = null;
		try {
			// Bytes come from readAllBytes and inherit its checks; an unknown charset name throws
			// UnsupportedEncodingException when decoding.
			byte[] bytes = readAllBytes();

			baos = new ByteArrayOutputStream();
			baos.write(bytes);
			baos.flush();

			return baos.toString(charset);
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					Logger.systemError(DiskFile.class, e.getMessage(), e);
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
				}
			}
		}

	}

	@Override
	public long size() throws IOException {
		// Only regular non-link files report a size; folders, links and missing paths return 0.
		if (isFile()) {

			Path path = Paths.get(origin.getAbsolutePath());

			return Files.size(path);
		} else {
			return 0L;
		}
	}

	/**
	 * Releases and closes the lock, then closes the channel, setting each field to null in finally
	 * so a second call does nothing to them; errors are logged, not thrown. afterWrite runs on
	 * every call, even when nothing was open.
	 */
	private void close() {
		if (lock != null) {
			try {
				lock.release();
			} catch (IOException e) {
				Logger.systemError(DiskFile.class, e.getMessage(), e);
			}
			try {
				lock.close();
			} catch (IOException e) {
				Logger.systemError(DiskFile.class, e.getMessage(), e);
			} finally {
				lock = null;
			}
		}

		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				Logger.systemError(DiskFile.class, e.getMessage(), e);
			} finally {
				channel = null;
			}
		}

		afterWrite();
	}

	@Override
	public boolean complete() throws IOException {
		// Always reports true; any failure while closing is only logged by close.
		close();

		return true;
	}

	public void setModifyTimeMs(long modifyTimeMs) throws IOException {
		// Stores the time only; it reaches the disk on the next mkdirs that creates a folder,
		// write, manualWrite or createLink.
		this.modifyTimeMs = modifyTimeMs;
	}

	public void setModifyTimeMsFromClock(long modifyTimeMsFromClock) throws IOException {
		// Takes a time expressed in the remote clock's zone and passes it to timeZoneConver with
		// the local zone ID first, storing the result for later writes; nothing touches the disk
		// here.
		String remoteTzId = new Clock().getCalendar().getTimeZone().getID(); // 远程文件服务当前时区ID
		String localTzId = Calendar.getInstance().getTimeZone().getID(); // 本地系统当前时区ID

		Timestamp fileLocalTimestamp = timeZoneConver(localTzId, remoteTzId, new Timestamp(modifyTimeMsFromClock)); // 远程文件的本地时间戳

		modifyTimeMs = fileLocalTimestamp.getTime();
	}

	@Override
	public void setModifyTime(Timestamp modifyTime) throws IOException {
		// Does nothing when the path does not exist; existence and the time change both follow
		// links.
		if (exists()) {

			Path originPath = Paths.get(origin.toURI());
			Files.setLastModifiedTime(originPath, FileTime.fromMillis(modifyTime.getTime()));
		}
	}

	public void setModifyTimeFromClock(Timestamp modifyTimeFromClock) throws IOException {
		String remoteTzId = new Clock().getCalendar().getTimeZone().getID(); // 远程文件服务当前时区ID
		String localTzId = Calendar.getInstance().getTimeZone().getID(); // 本地系统当前时区ID

		// Same zone conversion as setModifyTimeMsFromClock, applied to the disk at once instead of
		// stored.
		Timestamp fileLocalTimestamp = timeZoneConver(localTzId, remoteTzId, modifyTimeFromClock); // 远程文件的本地时间戳

		setModifyTime(fileLocalTimestamp);
	}

	@Override
	public Timestamp getModifyTime() throws IOException {

		// Returns null when the path is missing; Files.exists and readAttributes both follow
		// links.
		Path originPath = Paths.get(origin.toURI());
		if (Files.exists(originPath)) {
			BasicFileAttributes attr = Files.readAttributes(originPath, BasicFileAttributes.class);
			FileTime fileTime = attr.lastModifiedTime();

			Timestamp fileLocalTimestamp = new Timestamp(fileTime.toMillis()); // 本地文件的本地时间戳

			return fileLocalTimestamp;
		}

		return null;
	}

	public Timestamp getModifyTimeForClock() throws IOException {

		Path originPath = Paths.get(origin.toURI());
		if (Files.exists(originPath)) {
			BasicFileAttributes attr = Files.readAttributes(originPath, BasicFileAttributes.class);
			FileTime fileTime = attr.lastModifiedTime();

			Timestamp fileLocalTimestamp = new Timestamp(fileTime.toMillis()); // 本地文件的本地时间戳

			String remoteTzId = new Clock().getCalendar().getTimeZone().getID(); // 远程文件服务当前时区ID
			String localTzId = Calendar.getInstance().getTimeZone().getID(); // 本地系统当前时区ID

			// The reverse of the setter conversion, with the remote zone ID first, so the result
			// can be compared with remote timestamps. split and the scan use this, and the scan
			// skips any entry for which it returns null.
			Timestamp fileRemoteTimestamp = timeZoneConver(remoteTzId, localTzId, fileLocalTimestamp); // 本地文件的远程时间戳

			return fileRemoteTimestamp;
		}

		return null;
	}

	/**
	 * 开始全量本地镜像文件夹到远程的同步,并在新的线程中执行
	 * 
	 * @param timerMs   定时器执行间隔
	 * @param replaceTo 远程路径
	 */
	public void startFullAsync(final long timerMs, String replaceTo) throws IOException {

		// Uses this file's path plus a trailing slash as the local root.
		startFullAsync(timerMs, getPath() + "/", replaceTo, null, null);

	}

	/**
	 * 开始全量本地镜像文件夹到远程的同步,并在新的线程中执行
	 * 
	 * @param timerMs           定时器执行间隔
	 * @param replaceTo         远程路径
	 * @param completedCallback 定时器执行完成后将回调此执行函数
	 */
	public void startFullAsync(final long timerMs, String replaceTo, Runnable completedCallback) throws IOException {

		// Uses this file's path plus a trailing slash as the local root.
		startFullAsync(timerMs, getPath() + "/", replaceTo, completedCallback, null);

	}

	/**
	 * 开始全量本地镜像文件夹到远程的同步,并在新的线程中执行
	 * 
	 * @param timerMs                      定时器执行间隔
	 * @param replaceTo                    远程路径
	 * @param completedCallback            定时器执行完成后将回调此执行函数
	 * @param checkDeleteCompletedCallback 监测远程是否已删除的远程任务执行完成后将回调此执行函数
	 */
	public void startFullAsync(final long timerMs, String replaceTo, Runnable completedCallback,
			Runnable checkDeleteCompletedCallback) throws IOException {

		// Uses this file's path plus a trailing slash as the local root.
		startFullAsync(timerMs, getPath() + "/", replaceTo, completedCallback, checkDeleteCompletedCallback);

	}

	/**
	 * 开始全量本地镜像文件夹到远程的同步,并在新的线程中执行
	 * 
	 * @param timerMs                      定时器执行间隔
	 * @param replaceRootPath              本地根路径
	 * @param replaceTo                    远程路径
	 * @param completedCallback            定时器执行完成后将回调此执行函数
	 * @param checkDeleteCompletedCallback 监测远程是否已删除的远程任务执行完成后将回调此执行函数
	 */
	private void startFullAsync(final long timerMs, final String replaceRootPath, final String replaceTo,
			final Runnable completedCallback, final Runnable checkDeleteCompletedCallback) throws IOException {

		if (!RemoteFile.FIRST_LOADED) {
			// 首次使用时先初始化RemoteFile
			new RemoteFile(replaceTo);
		}

		// The upload scan and the remote-delete loop run on two separate single-thread executors
		// with no ordering between them; each logs its own exceptions.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					startFullAsyncThread(timerMs, replaceRootPath, replaceTo, completedCallback);
				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
				}
			}
		};
		Executors.newFixedThreadPool(1).execute(runnable);

		runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// The delete loop starts at data table -1 and advances one table per timer
					// round.
					startFullSyncForDelete(-1, timerMs, replaceTo, replaceRootPath, checkDeleteCompletedCallback);
				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
				}
			}

		};
		Executors.newFixedThreadPool(1).execute(runnable);

	}

	/**
	 * Synchronized on this instance, but it returns as soon as the listing thread is started, so
	 * the lock covers only setup. An index above getMaxFilePartDataTable wraps to -1: with a
	 * maximum of 3, rounds run -1, 0, 1, 2, 3, then -1 again.
	 */
	private synchronized void startFullSyncForDelete(Integer filePartDataTable, final long timerMs,
			final String replaceTo, final String replaceRootPath, final Runnable completedCallback) throws IOException {

		RemoteFile rootDir = null;

		if (!CommonTools.isBlank(replaceTo)) {
			rootDir = new RemoteFile(replaceTo);
		}

		if (rootDir == null) {
			// A blank remote root ends here; the executor task that called this logs the
			// IOException.
			throw new IOException("The root folder is null.");
		}

		final RemoteFile _rootDir = rootDir;

		Integer maxDataTable = rootDir.getMaxFilePartDataTable();

		Integer _filePartDataTable = filePartDataTable;

		if (filePartDataTable > maxDataTable) {
			_filePartDataTable = -1;
		}

		final Integer finalFilePartDataTable = _filePartDataTable;

		// The filter is installed before the listing thread starts, so every row the remote
		// listing adds is handed to it.
		CacheArray rows = new CacheArray();
		rows.filter(getScanDeleteFilter(rootDir, finalFilePartDataTable, timerMs, replaceTo, replaceRootPath,
				completedCallback));

		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				try {
					_rootDir.listAllForScanDelete(finalFilePartDataTable, rows);
				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
				}

			}
		};
		new Thread(runnable).start();

	}

	private CacheArrayFilter getScanDeleteFilter(RemoteFile rootDir, Integer filePartDataTable, long timerMs,
			String replaceTo, String replaceRootPath, Runnable completedCallback) {

		final DiskFile the = this;

		CacheArrayFilter filter = new CacheArrayFilter(CACHE_ARRAY_FILTER_TIMER) {

			@Override
			public void execute(Integer index, Object o) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) o;

					// Each remote row is a map with id, file_parent_path and file_name, and the
					// remote path is the parent and name joined by a slash.
					Object id = item.get("id");
					String parent = (String) item.get("file_parent_path");
					String fileName = (String) item.get("file_name");

					String pf = String.format("%s/%s", parent, fileName);
					RemoteFile rf = new RemoteFile(pf);

					Thread.currentThread().setName(String.format("DiskFile-startFullSyncForDelete-(DataTable=%s Index=%s)-%s", filePartDataTable, index, fileName));

					// While memory use is at or above RemoteFile.MAX_MEMORY_USAGE, rows are
					// skipped with a warning and are not revisited until a later round.
					if (memoryUsage() < RemoteFile.MAX_MEMORY_USAGE) {

						String toDf = pf;

						if (!CommonTools.isBlank(replaceRootPath) && !CommonTools.isBlank(replaceTo)) {

							// Maps the remote path back to its local mirror by replacing the first
							// occurrence of the remote root, plus any slashes after it, with the
							// local root and one slash. With replaceTo /r and replaceRootPath
							// /home/a, /r/x/y becomes /home/a/x/y; quoting keeps regex and
							// replacement characters literal.
							toDf = pf.replaceFirst(Pattern.quote(replaceTo) + "[/]*", Matcher.quoteReplacement(replaceRootPath + "/"));

						}

						DiskFile df = new DiskFile(toDf);
						copyAttrs(df, copyStructureOnly, syncRoot);

						boolean isDebug = BaseFile.isDebug(rf);
						boolean isRoot = rootDir.getPath().equals(rf.getPath());
						boolean isSyncedHost = rf.isSyncedOnHostname(id);
						boolean rfExists = rf.exists();

						// A remote entry is force-deleted only when the remote root exists, the
						// row is not the root itself, isSyncedOnHostname holds for the row id, the
						// remote entry exists, the local mirror is missing and no fresh modify
						// marker is present locally.
						boolean allowedForceDelete = rootDir.exists() && !isRoot && isSyncedHost && (rfExists)
								&& (!df.exists() && !df.isLogicModify());

						if (allowedForceDelete) {

							// The modify marker is set around the delete, so another pass that
							// reaches the same row meanwhile sees it in isLogicModify and leaves
							// the row alone.
							df.logicModify();

							if (isDebug) {
								LoggerFactory.getLogger(DiskFile.class).mark("ForceRemoteDelete - {}", rf.getPath());
							}

							rf.forceDeleteAll(true);

							df.removeLogicModify();

						}
					} else {
						LoggerFactory.getLogger(DiskFile.class).warn("Over max memory usage 'MAX_MEMORY_USAGE={}'.",
								RemoteFile.MAX_MEMORY_USAGE);
					}
				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
				}
			}

			@Override
			public void completed(Integer size) {

				if (BaseFile.isStopSync()) {
					LoggerFactory.getLogger(DiskFile.class).mark("Stoped start full sync for delete.");
				}

				if (timerMs <= 0L) {
					LoggerFactory.getLogger(DiskFile.class).mark("Completed start full sync for delete.");
				}

				// Only the filter owned by the local root runs the completion callback.
				boolean isRootCompleted = the.getPath().equals(new DiskFile(replaceRootPath).getPath());
				if (isRootCompleted && completedCallback != null) {
					completedCallback.run();
				}

				// 如果设置的定时器时间大于0就执行定时逻辑
				if (!BaseFile.isStopSync()) {
					// With a timer, completed blocks: it sleeps timerMs and then waits until
					// checkUsage allows the remote root, rechecking the stop flag each time,
					// before starting the next data table.
					if (timerMs > 0) {
						boolean allowed = false;
						while (true) {
							if (BaseFile.isStopSync()) {
								return;
							}

							try {
								// An interrupt is logged and the wait goes on; sleep clears the
								// interrupt flag, so the interrupt is not seen again.
								Thread.sleep(timerMs);
							} catch (InterruptedException e) {
								LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
							}

							allowed = BaseFile.checkUsage(rootDir);

							if (allowed) {
								break;
							}

						}

						// 若不是停止状态则再次执行同步
						try {
							if (!BaseFile.isStopSync()) {
								startFullSyncForDelete(filePartDataTable + 1, timerMs, replaceTo, replaceRootPath,
										completedCallback);
							}
						} catch (IOException e) {
							LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
						}
					}

				}

			}

		};
		return filter;
	}

	/**
	 * 本地文件异步扫描发送到远程
	 * 
	 * @param timerMs           定时器执行间隔
	 * @param replaceRootPath   本地根路径
	 * @param replaceTo         远程路径
	 * @param completedCallback 完成后的回调
	 */
	private void startFullAsyncThread(final long timerMs, String replaceRootPath, String replaceTo,
			final Runnable completedCallback) {

		// Each pass clears the stop flag and takes copyStructureOnly from
		// RemoteFile.COPY_STRUCTURE_ONLY, so the configured value applies to every folder scanned.
		stopSync = false;

		// 镜像本地文件夹是否仅仅复制文件夹结构
		setCopyStructureOnly(RemoteFile.COPY_STRUCTURE_ONLY);

		final DiskFile the = this;

		Thread.currentThread().setName(String.format("DiskFile-startFullAsyncThread-%s", the.getOrigin().getName()));

		replaceRootPath = replacePath(replaceRootPath);

		replaceTo = replacePath(replaceTo);

		DiskFile rootDisk = new DiskFile(replaceRootPath);

		boolean rootExists = false;

		try {
			rootExists = rootDisk.exists();
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
		}

		// A missing root is only logged; no children are listed and no timer is set, so the loop
		// for this root ends here.
		if (!rootExists) {
			Logger.systemError(DiskFile.class, "The root path '{}' does not exist.", rootDisk.getPath());
		}

		// 当前本地路径是否是根路径
		boolean isRoot = the.getPath().equals(rootDisk.getPath());

		LoggerFactory.getLogger(DiskFile.class).debug("IsRoot: {} - {}", isRoot, the.getPath());
		LoggerFactory.getLogger(DiskFile.class).debug("CacheArrayUsage: {}", CacheArray.getUsage());

		// 如果根目录存在则执行遍历同步
		if (rootExists) {

			DirectoryStream<Path> stream = null;
			try {

				// 尝试获取同步根路径
				if (syncRoot == null) {

					File replaceRootFile = new File(replaceRootPath);
					if (replaceRootFile.getParent() == null) {
						throw new IOException("Cannot sync the root path.");
					}

					String replaceRootParent = replacePath(replaceRootFile.getParent());

					syncRoot = new File(String.format("%s/%s", replaceRootParent, replaceRootFile.getName()));

				}

				// 生成远程模式根目录
				if (!CommonTools.isBlank(replaceTo)) {
					// A missing remote root is created with this folder's mtime in the remote
					// clock's zone, so later time comparisons treat it as current.
					RemoteFile rootDir = new RemoteFile(replaceTo);
					if (!rootDir.exists()) {
						rootDir.setModifyTime(getModifyTimeForClock());
						rootDir.mkdirs();
					}
				}

				Path originPath = Paths.get(origin.toURI());

				CacheArray rows = new CacheArray();

				CacheArrayFilter filter = getFullAsyncFilter(the, timerMs, replaceRootPath, replaceTo,
						completedCallback);

				rows.filter(filter);

				// Only direct children are listed; deeper levels are reached when the filter calls
				// startFullAsyncThread for each subfolder.
				stream = Files.newDirectoryStream(originPath);

				for (Path p : stream) {
					if (p != null) {
						File f = p.toFile();

						boolean isFile = f.isFile();
						// 如果是临时创建的文件表示存在异常则直接丢弃
						if (isFile) {
							// Leftover .writing.tmp~ files older than RemoteFile.BATCH_SIZE times
							// LOGIC_TIMEOUT_MS since creation are deleted; with a batch size of 10
							// and a 30000 ms timeout, that is anything created over 300000 ms ago.
							boolean isWritingDf = f.getName().matches("^.*\\.writing.tmp~$");
							if (isWritingDf) {

								BasicFileAttributes attributes = Files.readAttributes(p, BasicFileAttributes.class);
								FileTime creationTime = attributes.creationTime();

								boolean timedOut = (Calendar.getInstance().getTimeInMillis() - creationTime.toMillis()) > (RemoteFile.BATCH_SIZE
										* LOGIC_TIMEOUT_MS);

								// 创建超过配置批次大小的最大可操作时间, 直接丢弃此文件
								if (timedOut) {
									try {
										boolean exists = Files.exists(p);
										if (exists) {
											Files.deleteIfExists(p);
										}
									} catch (Exception e) {
										LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
									}

								}

							}

						}

						// Paths rejected by the hidden, link, size and allow or ignore rules are
						// logged at debug and never reach the filter.
						boolean allowedPath = the.checkSyncPathAvailable(p.toString());

						if (!allowedPath) {
							LoggerFactory.getLogger(DiskFile.class).debug("Ignored: {}", p.toString());
						}

						if (allowedPath) {
							rows.add(p);
						}

					}
				}

				// 扫描结尾
				rows.add(null);

			} catch (Exception e) {
				LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);

				// On a scan error the access marker of this folder is cleared, and unless the
				// folder vanished, sync was stopped or no timer is set, the same pass is retried
				// after timerMs on this thread.
				removeLogicAccess();

				// 文件不存在、已停止同步或未设置定时器时, 不执行再次同步
				if (e instanceof NoSuchFileException || isStopSync() || timerMs <= 0L) {
					return;
				}

				// 如果设置的定时器时间大于0就执行定时逻辑
				if (timerMs > 0) {

					try {
						Thread.sleep(timerMs);
					} catch (InterruptedException ee) {
						LoggerFactory.getLogger(DiskFile.class).error(ee.getMessage(), ee);
					}

					// 若不是停止状态则再次执行同步
					if (!isStopSync()) {
						startFullAsyncThread(timerMs, replaceRootPath, replaceTo, completedCallback);
					}
				}
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * rf holds the last remote file this filter processed and is used only for the debug checks in
	 * completed.
	 */
	private CacheArrayFilter getFullAsyncFilter(final DiskFile the, final long timerMs, final String replaceRootPath,
			final String replaceTo, final Runnable completedCallback) {

		return new CacheArrayFilter(CACHE_ARRAY_FILTER_TIMER) {

			RemoteFile rf = null;

			@Override
			public void completed(Integer size) {

				// Only the root folder's filter reschedules, so every timer round restarts from
				// the root and subfolder filters just finish. With a timer, the callback runs
				// after the next root pass has listed its children; with timerMs 0 it runs once at
				// once.
				boolean isRootCompleted = the.getPath().equals(new DiskFile(replaceRootPath).getPath());
				if (isRootCompleted) {
					try {
						if (rf != null) {
							if (DiskFile.isStopSync() && BaseFile.isDebug(rf)) {
								LoggerFactory.getLogger(DiskFile.class).mark("StopedRootScan - {}", the.getPath());
							}
						}

						// 如果设置的定时器时间大于0就执行定时逻辑
						if (!DiskFile.isStopSync()) {
							if (timerMs > 0) {
								Thread.sleep(timerMs);

								// 若不是停止状态则再次执行同步
								if (!DiskFile.isStopSync()) {

									if (rf != null && BaseFile.isDebug(rf)) {
										LoggerFactory.getLogger(DiskFile.class).mark("RootScaning - {}",
												the.getPath());
									}

									the.startFullAsyncThread(timerMs, replaceRootPath, replaceTo, completedCallback);
								}
							}
						}

						if (completedCallback != null) {
							completedCallback.run();
						}

					} catch (Exception e) {
						LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
					}
				}
			}

			@Override
			public void execute(Integer index, Object o) {

				DiskFile df = null;

				try {
					Path p = (Path) o;

					String pf = replacePath(p.toFile().getAbsolutePath());

					Thread.currentThread().setName(String.format("DiskFile-getFullAsyncFilter-%s", p.toFile().getParentFile().getName()));

					// 尝试复制到远程路径
					String toRf = pf;
					if (!CommonTools.isBlank(replaceRootPath) && !CommonTools.isBlank(replaceTo)) {

						// Local to remote mapping, the reverse of the delete loop: with root
						// /home/a and replaceTo /r, /home/a/x becomes /r/x.
						toRf = pf.replaceFirst(Pattern.quote(replaceRootPath) + "[/]*", Matcher.quoteReplacement(replaceTo + "/"));

					}

					df = new DiskFile(pf);
					copyAttrs(df, copyStructureOnly, syncRoot);

					rf = new RemoteFile(toRf);

					// isRoot refers to the folder being scanned, not the child, so direct children
					// of the root are never claimed or checked through the check marker.
					boolean isRoot = the.getPath().equals(new DiskFile(replaceRootPath).getPath());

					boolean allowedConn = BaseFile.checkUsage(rf);

					boolean isDebug = BaseFile.isDebug(rf);

					// 本地镜像管理方式：
					// 本地镜像管理由本地扫描进行比对文件,合并mkdir与copy操作
					// 若远程已存在队列中则丢弃本次镜像操作
					// 若远程文件操作超时则强制删除远程文件

					// ****** 移除超时远程操作 ******
					boolean timedOut = rf.isTimeout();

					// A remote entry whose operation has timed out is force-deleted by whichever
					// thread first wins its RemoteFile queue entry, and only when checkUsage
					// allows the connection.
					if (timedOut && RemoteFile.addQueuePathMapping(rf.getPath())) {
						if (allowedConn) {

							if (isDebug) {
								LoggerFactory.getLogger(DiskFile.class).mark("ForceDelete(Timeouted) - {}",
										rf.getPath());
							}

							rf.forceDeleteFile(false);

							RemoteFile.removeQueuePathMapping(rf.getPath());
						}
					}

					// ****** 移除超时远程操作 ******

					Timestamp modifyTime = df.getModifyTimeForClock();
					// A null time means the local entry vanished after listing, and the entry is
					// skipped this round.
					boolean allowedModifyTime = (modifyTime != null);

					// checkQueuePathMapping also purges stale queue entries; a full queue, a stop
					// request or a refused connection skips the entry until a later round.
					boolean allowed = (DiskFile.checkQueuePathMapping()) && !BaseFile.isStopSync() && allowedModifyTime
							&& allowedConn;

					if (isDebug) {
						debugLog("CheckUsage", rf, this);
					}

					// 系统锁检测
					if (!isRoot && allowed) {
						// An entry with a fresh check marker is being handled by another pass and
						// is skipped; otherwise this pass claims it just below.
						allowed = !df.isLogicCheck();
					}

					// 将本地文件路径存入到远程队列
					if (allowed) {
						if (!isRoot) {
							df.logicCheck();
						}

						// The remote file carries the local time in the remote zone, so the copy
						// created below gets the same mtime.
						rf.setModifyTime(modifyTime);

						long dfModifyTimeMs = modifyTime.getTime();

						boolean blocked = false;

						// 尝试获取远程的最后删除时间和删除用户
						boolean isRealDelete = rf.isLastOperateRealDelete();

						// 若最后做的操作是删除, 则阻塞旧文件同步
						if (isRealDelete) {

							String clientHostname = CommonTools.getHostname();
							String delHostname = rf.getLastSourceHostname();

							// A null remote hostname never equals the local one, so such deletes
							// are judged by the other-host rule.
							boolean isOwnerDel = clientHostname.equals(delHostname);

							if (isOwnerDel) {
								Timestamp deletedTime = rf.getLastOperateTime();

								if (deletedTime != null) {
									// After this host deleted the file, syncing stays blocked
									// while the delete is no more than LOGIC_TIMEOUT_MS old by the
									// remote clock.
									boolean waiting = (new Clock().getTime() - deletedTime.getTime()) <= LOGIC_TIMEOUT_MS;

									if (waiting) {
										blocked = true;
									}
								}

							} else {
								Timestamp deletedTime = rf.getLastOperateTime();
								if (deletedTime != null) {
									// After another host deleted it, an older local copy is
									// blocked so it cannot bring the file back, while a newer
									// local edit still syncs: deleted at 5000 ms, a local mtime of
									// 4000 is blocked and 6000 is not.
									boolean older = modifyTime.getTime() < deletedTime.getTime();

									if (older) {
										blocked = true;
									}
								}
							}
						}

						// Entries whose remote parent does not exist yet wait for a round after
						// the parent folder has been created.
						boolean haveParent = rf.getParentFile().exists();

						if (!blocked && haveParent) {

							if (df.isLink()) {
								// 远程是软链接创建
								if (!df.isLogicAccess()) {
									df.logicAccess();

									// 比对读取文件和修改时间, 若修改时间大于直接更新文件
									if (rf.exists()) {
										if (rf.isLink()) {

											long rfModifyTimeMs = rf.getModifyTime().getTime();

											boolean changedTime = dfModifyTimeMs > rfModifyTimeMs;
											boolean changedValue = !rf.readLink().equals(df.readLink());

											// Both must hold: a newer local time with the same
											// target, or a changed target with an older local
											// time, leaves the remote link as it is.
											boolean changed = changedTime && changedValue;

											if (changed) {

												RemoteFile prf = rf.getParentFile();

												if (prf != null && prf.exists()) {

													if (isDebug) {
														LoggerFactory.getLogger(DiskFile.class).mark("CreateLink - {}",
																rf.getPath());
													}

													rf.forceDeleteLink(false);
													rf.createLink(df.readLink());
												}
											}
										} else {

											// A remote entry of another kind at a link's path is
											// removed and replaced by a link.
											RemoteFile prf = rf.getParentFile();

											if (prf != null && prf.exists()) {

												if (isDebug) {
													LoggerFactory.getLogger(DiskFile.class).mark("CreateLink - {}",
															rf.getPath());
												}

												rf.forceDeleteLink(false);
												rf.createLink(df.readLink());
											}
										}
									} else {
										RemoteFile prf = rf.getParentFile();

										if (prf != null && prf.exists()) {
											if (isDebug) {
												LoggerFactory.getLogger(DiskFile.class).mark("CreateLink - {}",
														rf.getPath());
											}

											// 远程不存在, 直接复制
											rf.createLink(df.readLink());
										}
									}
								}
							} else if (df.isFile()) {

								// Files are skipped while a fresh modify or access marker exists,
								// which covers local writes and uploads already under way.
								if (!df.isLogicModify() && !df.isLogicAccess()) {

									// 比对读取文件和修改时间, 若修改时间大于直接更新文件
									if (rf.exists()) {

										if (rf.isFile()) {

											long rfModifyTimeMs = rf.getModifyTime().getTime();

											// Equal or older local times leave the remote file
											// untouched; only a strictly newer local mtime
											// triggers a replace.
											if (dfModifyTimeMs > rfModifyTimeMs) {

												RemoteFile prf = rf.getParentFile();

												if (prf != null && prf.exists()) {

													// The queue map both caps concurrent uploads and
													// refuses a path already queued; when it refuses,
													// the markers are cleared so a later round can
													// retry.
													allowed = DiskFile.addQueuePathMapping(df.getPath());

													if (allowed) {

														if (isDebug) {
															LoggerFactory.getLogger(DiskFile.class)
																	.mark("RemoteQueuing - {}", df.getPath());
														}

														// 添加到队列之前必须优选给本地加锁，否则不本地加锁会导
														// 致重复添加队列
														df.logicAccess();

														// 先强制删除远程文件
														rf.forceDeleteFile(false);

														df.writeToRemote(rf);

													} else {

														df.removeLogicAccess();
														df.removeLogicCheck();
													}

												}
											}

										} else {

											// 远程同名项不是文件则强制删除
											rf.forceDeleteFile(false);
										}

									} else {

										RemoteFile prf = rf.getParentFile();

										// 远程不存在, 直接复制
										if (prf != null && prf.exists()) {

											allowed = DiskFile.addQueuePathMapping(df.getPath());

											if (allowed) {

												if (isDebug) {
													LoggerFactory.getLogger(DiskFile.class).mark("RemoteQueuing - {}",
															df.getPath());
												}

												// 添加到队列之前必须优选给本地加锁，否则不本地加锁会导
												// 致重复添加队列
												df.logicAccess();

												df.writeToRemote(rf);
											} else {

												df.removeLogicAccess();
												df.removeLogicCheck();
											}

										}
									}
								}
							} else if (df.isDir()) {

								if (BaseFile.isStopSync() && isDebug) {
									LoggerFactory.getLogger(DiskFile.class).mark("Stopping queue");
								}

								// The root is always recursed into; other subfolders are scanned
								// only while the CacheArray pool has spare threads and checkUsage
								// allows the remote path.
								if (!BaseFile.isStopSync()) {
									// 当前使用的线程数小于最大线程数时才扫描子目录
									boolean allowedPoolSize = CacheArray.getUsingPoolSize() < CacheArray.getMaxPoolSize()
											&& BaseFile.checkUsage(rf);

									if (isDebug && allowedPoolSize) {
										LoggerFactory.getLogger(DiskFile.class).debug("Scaning - {}", df.getPath());
									}

									if (isDebug && !allowedPoolSize) {
										LoggerFactory.getLogger(DiskFile.class).debug("Skiped - {}", df.getPath());
									}

									if (rf.exists()) {
										if (rf.isDir()) {

											// --- 本地检测 ---
											if (isRoot || allowedPoolSize) {
												df.startFullAsyncThread(timerMs, replaceRootPath, replaceTo,
														completedCallback);
											}
											// --- 本地检测 ---
										} else {
											// 远程删除同名文件
											if (rf.isDir()) {
												// A remote entry of the wrong kind at a folder's
												// path is removed, the remote folder is recreated,
												// and the local subfolder is then scanned.
												rf.forceDeleteDir(false);
											}
											if (rf.isFile()) {
												rf.forceDeleteFile(false);
											}
											if (rf.isLink()) {
												rf.forceDeleteLink(false);
											}

											RemoteFile prf = rf.getParentFile();

											// 远程不存在, 直接复制
											if (isRoot || (prf != null && prf.exists())) {

												if (isDebug) {
													LoggerFactory.getLogger(DiskFile.class)
															.mark("ReCreateRemoteDir - {}", rf.getPath());
												}

												rf.mkdirs();

												// --- 本地检测 ---
												if (isRoot || allowedPoolSize) {
													df.startFullAsyncThread(timerMs, replaceRootPath, replaceTo,
															completedCallback);
												}
												// --- 本地检测 ---

											}
										}
									} else {

										RemoteFile prf = rf.getParentFile();

										// 远程不存在, 直接复制
										if (isRoot || (prf != null && prf.exists())) {

											if (isDebug) {
												LoggerFactory.getLogger(DiskFile.class).mark("CreateRemoteDir - {}",
														rf.getPath());
											}

											// 远程不存在, 直接复制
											rf.mkdirs();

											// --- 本地检测 ---
											if (isRoot || allowedPoolSize) {
												df.startFullAsyncThread(timerMs, replaceRootPath, replaceTo,
														completedCallback);
											}
											// --- 本地检测 ---
										}
									}

									// A subfolder that was claimed but not scanned gives its check
									// marker back, so a later round can claim it again.
									if (!isRoot) {
										if (!allowedPoolSize) {
											// 未扫描子目录时立即释放锁
											df.removeLogicCheck();
										}
									}
								}
							}

						}
					}

				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);

					// On any error the entry's access marker is cleared, so it is not left blocked
					// until LOGIC_ACCESS_TIMEOUT_MS runs out.
					if (df != null) {
						df.removeLogicAccess();
					}
				}
			}
		};
	}

	/**
	 * 设置是否仅仅镜像远程文件夹结构
	 * 
	 * @param copyStructureOnly 是否仅复制文件夹结构
	 */
	public void setCopyStructureOnly(boolean copyStructureOnly) {
		this.copyStructureOnly = copyStructureOnly;
	}

	/**
	 * 是否仅仅镜像远程文件夹结构
	 * 
	 * @return 是否仅复制文件夹结构
	 */
	public boolean isCopyStructureOnly() {
		return copyStructureOnly;
	}

	@SuppressWarnings("unused")
	private boolean isViEditSwp(String fileName) {

		// Matches names that contain a dot and end with a tilde, or that end in .swp or .swx after
		// a dotted stem.
		return fileName.matches("^.*\\..*~$") || fileName.matches("^.*\\..*\\.sw[xp]$");// VI编辑器备份文件

	}

	/**
	 * 设置DiskFile参数值
	 * 
	 * @param source             目标DiskFile
	 * @param _copyStructureOnly 是否仅复制文件夹结构
	 * @param _syncRoot          同步根路径
	 * @return 设置后的DiskFile
	 */
	protected static DiskFile copyAttrs(DiskFile source, boolean _copyStructureOnly, File _syncRoot) {

		// Mutates and returns the same instance, so a new DiskFile can be configured inline.
		source.setCopyStructureOnly(_copyStructureOnly);
		source.syncRoot = _syncRoot;

		return source;
	}

	public File getParentFile() {
		return new File(getParent());
	}

	/**
	 * 检测同步路径是否可用
	 * 
	 * @param path 路径(本地路径)
	 * @return 是否可用
	 */
	protected boolean checkSyncPathAvailable(String path) {
		try {
			// Delegates with the RemoteFile and BaseFile settings; any exception is logged and the
			// path is treated as unavailable, so the scan ignores it.
			return checkSyncPathAvailable(path, RemoteFile.SHOW_HIDDEN, RemoteFile.SHOW_LINK,
					RemoteFile.MAX_FILE_SZIE, BaseFile.SYNC_PATH_ALLOWED, BaseFile.SYNC_PATH_IGNORED);
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
		}

		return false;
	}

	/**
	 * 添加一个QUEUE PATH的映射
	 * 
	 * @param path 路径
	 * @return 若重复则返回false
	 */
	protected static synchronized boolean addQueuePathMapping(String path) {
		Long addTimeMs = null;

		// Static and synchronized like checkQueuePathMapping, so purging, the size check and the
		// insert happen as one step; false means the queue is full or the path is already queued.
		boolean allowed = checkQueuePathMapping();

		if (!allowed) {
			return false;
		}

		addTimeMs = QUEUE_PATH_MAPPING.get(path);

		if (addTimeMs == null) {
			QUEUE_PATH_MAPPING.put(path, System.currentTimeMillis());
			return true;
		} else {
			return false;
		}
	}

	public static synchronized boolean checkQueuePathMapping() {
		Long addTimeMs = null;

		// 获取QueueMapping
		Map<String, Long> copyQueueMap = getQueuePathMapping();

		// 复制Key列表, 移除超时的Mapping
		List<String> keyList = new ArrayList<>(copyQueueMap.keySet());
		// Iterating over a copied key list lets stale entries be removed during the loop; an entry
		// goes once its age reaches LOGIC_TIMEOUT_MS.
		for (String key : keyList) {
			addTimeMs = copyQueueMap.get(key);

			if (addTimeMs != null) {

				boolean timeout = (System.currentTimeMillis() - addTimeMs) >= LOGIC_TIMEOUT_MS;
				if (timeout) {
					QUEUE_PATH_MAPPING.remove(key);
				}
			}
		}

		// Returns false when the map still holds RemoteFile.MAX_QUEUE_SIZE entries or more after
		// the purge.
		if (QUEUE_PATH_MAPPING.keySet().size() >= RemoteFile.MAX_QUEUE_SIZE) {
			return false;
		}

		return true;
	}

	/**
	 * 移除QUEUE PATH的映射
	 * 
	 * @param path 路径
	 */
	protected static synchronized void removeQueuePathMapping(String path) {

		// Lets a path be queued again before its entry would expire on its own.
		QUEUE_PATH_MAPPING.remove(path);

	}

	/**
	 * 获取QUEUE PATH的映射
	 * 
	 * @return QUEUE PATH映射
	 */
	public static synchronized Map<String, Long> getQueuePathMapping() {
		// Collections.synchronizedMap returns a view backed by QUEUE_PATH_MAPPING, not a copy, so
		// changes made through it change the shared map.
		return Collections.synchronizedMap(QUEUE_PATH_MAPPING);
	}

	private static void debugLog(String point, RemoteFile rf, CacheArrayFilter filter) {
		// Forwards to BaseFile's debugLog with this class as the log source.
		debugLog(DiskFile.class, point, rf, filter);
	}

}
