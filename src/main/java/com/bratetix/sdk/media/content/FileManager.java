/*
 * Models a tree in which each node is either a DIRECTORY holding a child list or a FILE holding a
 * disk index and a key. Directories are matched by name ignoring case. addDirectory reuses an
 * existing match, while addFile always appends, so the same key can appear more than once. save
 * writes the tree as nested JSON with dirs and files arrays, and load rebuilds it, using the
 * root's index for any entry missing a disk index. merge grafts one tree into another, and the
 * recursive searches, counts and removals walk every level.
 */
package com.bratetix.sdk.media.content;

import com.bratetix.sdk.media.util.Log;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {
	private static final String TAG = FileManager.class.getSimpleName();
	public final static int DIRECTORY = 1;
	public final static int FILE = 2;
	
	/**
	 * DIRECTORY or FILE, fixed at construction; it decides which of the other fields carry
	 * meaning.
	 */
	private int mType;

	private String mName;
	/**
	 * Meaningful on FILE nodes, and on the root after load, where it is the default for entries
	 * that have no disc value.
	 */
	private int mDiskIndex;
	private String mKey;
	/**
	 * Child nodes; the list is allocated for every node, but only directory nodes get children
	 * through the methods here.
	 */
	private Vector<FileManager> mFiles; 
	
	public FileManager(int type) {
		mType = type;
		mFiles = new Vector<FileManager>();
	}
	
	public int getType() {
		return mType;
	}
	
	public String getName() {
		return mName;
	}

	/**
	 * Ignored on FILE nodes, so files stay nameless, and save writes no name for them.
	 */
	public void setName(String name) {
		if (mType == DIRECTORY) {
			mName = name;
		}
	}
	
	public int getDiskIndex() {
		return mDiskIndex;
	}
	
	public String getKey() {
		return mKey;
	}
	
	/**
	 * Checks direct children only. A case-insensitive match is returned as is, e.g. asking for
	 * 'math' after 'Math' was added returns the 'Math' node; otherwise a new directory is
	 * appended.
	 */
	public FileManager addDirectory(String dirName) {

		for (FileManager file : mFiles) {
			if (file.mType == DIRECTORY && file.mName.equalsIgnoreCase(dirName)) {
				return file;
			}
		}
		
		FileManager file = new FileManager(DIRECTORY);
		file.setName(dirName);
		mFiles.add(file);
		return file;
	}
	
	public boolean existDirectory(String dirName) {
		for (FileManager file : mFiles) {
			if (file.mType == DIRECTORY && file.mName.equalsIgnoreCase(dirName)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Always appends, even for a duplicate disk index and key, and returns the new child count,
	 * e.g. 3 after the third file added to an empty directory.
	 */
	public int addFile(int diskIndex, String key) {
		FileManager file = new FileManager(FILE);
		file.mDiskIndex = diskIndex;
		file.mKey = key;
		mFiles.add(file);
		return mFiles.size();
	}
	
	/**
	 * Moves source's children into target after logging both trees. A directory whose name already
	 * exists in target is merged recursively. Any other directory, and every file, is appended as
	 * the same object rather than a copy, so both trees then share it. Files are appended without
	 * a duplicate check.
	 */
	public static void merge(FileManager source, FileManager target) {
		Log.d (TAG, "+++++++++ merge +++++++++");
		Log.d (TAG, "merge source");
		source.dump();
		Log.d (TAG, "merge target");
		target.dump();
		Log.d (TAG, "--------- merge --------");
		
		for (FileManager iter: source.getFileList()) {
			if (iter.getType() == DIRECTORY) {
				// directory
				if (target.existDirectory(iter.getName())) {
					// existDirectory has just confirmed a match, so findDirectory returns that
					// same node and not null.
					merge (iter, findDirectory(target, iter.getName()));
				} else {
					target.getFileList().add(iter);
				}
			} else {
				// file
				target.getFileList().add(iter);
			}
		}
	}
	
	
	/**
	 * Removes matching direct children only, using equals, which this class leaves as object
	 * identity; deeper nodes are not searched.
	 */
	public void removeFiles(Vector<FileManager> removeList) {
		Iterator<FileManager> it = removeList.iterator();

		while (it.hasNext()) {
			FileManager file = it.next();
			mFiles.remove(file); // this directory!
		}
	}

	/**
	 * Walks the whole subtree and removes every file whose disk index matches and whose key
	 * matches ignoring case. Directories are kept even when they become empty. Removal goes
	 * through the iterator so the list can shrink while it is being walked.
	 */
	public void removeFiles(int diskIndex, String key) {
		Iterator<FileManager> it = mFiles.iterator();
		
		while(it.hasNext()) {
			FileManager file = it.next();
			if (file.mType == DIRECTORY) {
				file.removeFiles(diskIndex, key);
			} else if (file.mType == FILE) {
				if (file.mDiskIndex == diskIndex && file.mKey.equalsIgnoreCase(key)) {
					it.remove();
				}
			}
		}
	}
	
	/**
	 * Searches direct children only and returns null when no directory name matches ignoring case.
	 */
	public static FileManager findDirectory(FileManager dir, String dirName) {
		for (FileManager file: dir.mFiles) {
			if (file.mType == DIRECTORY) {
				Log.d(TAG, String.format("findDirectory name:%s name:%s", file.mName, dirName));
			}
			
			if (file.mType == DIRECTORY && file.mName.equalsIgnoreCase(dirName)) {
				return file;
			}
		}
		
		return null;
	}

	/**
	 * Collects depth-first every FILE node in the given list and below; a directory's files are
	 * added before those of its next sibling.
	 */
	public void findAllFile(Vector<FileManager> parent, Vector<FileManager> new_file) {
		for (FileManager file: parent) {
			if (file.mType == DIRECTORY) {
				file.findAllFile(new_file);
			} else {
				if (file.mType == FILE) {
					new_file.add(file);
				}
			}
		}
	}
	
	// scan directory
	public void findAllFile(Vector<FileManager> new_file) {
		for (FileManager file: mFiles) {
			if (file.mType == DIRECTORY) {
				file.findAllFile(new_file);
			} else {
				if (file.mType == FILE) {
					new_file.add(file);
				}
			}
		}
	}
	
	/**
	 * Counts FILE nodes in the whole subtree whose key equals strKey ignoring case; the disk index
	 * is not compared.
	 */
	public int getFileCount(final String strKey) {
		int cnt = 0;
		for (FileManager file : mFiles) {
			if (file.mType == DIRECTORY) {
				cnt += file.getFileCount(strKey);
			} else {
				if (file.mType == FILE) {
					if (file.mKey.equalsIgnoreCase(strKey)) {
						Log.d(TAG, String.format("Same Content '%s'", strKey));
						++cnt;
					}
				}
			}
		}
		
		return cnt;
	}
	
	/**
	 * True when dir is a descendant at any depth, compared by identity; a node is not treated as
	 * its own child.
	 */
	public boolean isChildDirectory(FileManager dir) {
		for (FileManager file : mFiles) {
			if (file.mType == DIRECTORY) {
				if (file == dir) {
					return true;
				} else if (file.isChildDirectory(dir)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the live list rather than a copy; merge appends through it.
	 */
	public Vector<FileManager> getFileList() {
		return mFiles;
	}

	/**
	 * Writes each child of fileManager into root: directories go into a dirs array as objects
	 * holding a name and their own nested arrays, and files go into a files array as disc and key.
	 * The arrays are created on first need, so an empty directory gets neither. A null root writes
	 * nothing.
	 */
	public static void save (JSONObject root, FileManager fileManager) throws JSONException {
		if (root == null) 
			return;

		for (FileManager curFile : fileManager.mFiles) {
			if (curFile.mType == DIRECTORY) {
				JSONArray dirs;
				try {
					// getJSONArray throws when dirs is absent, and that exception is the signal to
					// create the array the first time.
					dirs = root.getJSONArray("dirs");
				} catch (JSONException e) {
					dirs = new JSONArray();
					root.put("dirs", dirs);
				}
				
				JSONObject dir = new JSONObject();
				dir.put("name", curFile.mName);
				dirs.put(dir);
				save (dir, curFile);
			} else if (curFile.mType == FILE) {
				JSONArray files;
				try {
					files = root.getJSONArray("files");
				} catch (JSONException e) {
					files = new JSONArray();
					root.put("files", files);
				}
				
				
				JSONObject file = new JSONObject();
				file.put("disc", curFile.mDiskIndex);
				file.put("key", curFile.mKey);
				files.put(file);
			}
		}
	}
	
	/**
	 * Replaces this node's children from JSON in the form save produces, and keeps
	 * defaultDiskIndex in this node. The list is cleared before parsing, so a malformed string
	 * throws and leaves the node empty.
	 */
	public void load(String jsonString, int defaultDiskIndex) throws JSONException {
		mFiles.clear();
		mDiskIndex = defaultDiskIndex;
		
		JSONObject root = new JSONObject(jsonString);

		// All directories are added before the root-level files, so the loaded order lists
		// directories first even if files and directories were interleaved before saving.
		if (root.has("dirs") == true) {
			loadDirectories(root, mFiles);
		}
		
		if (root.has("files") == true) {
			loadFiles(root, mFiles);
		}
	}

	private void loadDirectories(JSONObject obj, Vector<FileManager> curFiles) throws JSONException {
		JSONArray dirs = obj.getJSONArray("dirs");
		int CNT = dirs.length();
		
		for (int i = 0; i < CNT; ++i) {
			FileManager file = new FileManager(DIRECTORY);
			file.setName(dirs.getJSONObject(i).getString("name"));
			curFiles.add(file);
			
			if (dirs.getJSONObject(i).has("dirs")) {
				loadDirectories(dirs.getJSONObject(i), file.mFiles);
			}
			
			if (dirs.getJSONObject(i).has("files")) {
				loadFiles(dirs.getJSONObject(i), file.mFiles);
			}
		}
	}

	private void loadFiles(JSONObject obj, Vector<FileManager> curFiles) throws JSONException {
		JSONArray files = obj.getJSONArray("files");
		int CNT = files.length();
		for (int i = 0; i < CNT; ++i) {
			FileManager file = new FileManager(FILE);
			// optInt falls back only when disc is missing or not a number. loadFiles always runs
			// on the node load was called on, so files at every depth share that node's default.
			file.mDiskIndex  = files.getJSONObject(i).optInt("disc", mDiskIndex);
			// key is required; an entry without it throws out of load.
			file.mKey  = files.getJSONObject(i).getString("key");
			curFiles.add(file);
		}
	}

	/**
	 * Builds a sample tree, saves it and logs it, then loads the saved text into a second tree and
	 * logs that, so the two dumps can be compared to check the round trip.
	 */
	public static void testDirectoryManage() {
		FileManager root = new FileManager(FileManager.DIRECTORY);
		
		FileManager mega = root.addDirectory("Mega");
		mega.addFile(0, "1");
		mega.addFile(0, "2");
		mega.addFile(0, "3");

		FileManager st = root.addDirectory("ST&Com");
		FileManager st1 = st.addDirectory("Math");
		st1.addFile(0, "4");
		
		FileManager st2 = st.addDirectory("Eng");
		st2.addFile(0, "5");
		st2.addFile(0, "6");
		
		FileManager soo1chi = root.addDirectory("Soo1chi");
		soo1chi.addFile(0, "7");

		root.addFile(0, "8");
		root.addFile(0, "9");
		
		JSONObject save = new JSONObject();
		try {
			FileManager.save(save, root);
			
			Log.d(TAG, ">>>>>>>>>> 1 >>>>>>>>>>");
			root.dump();
			Log.d(TAG, "<<<<<<<<<< 1 <<<<<<<<<<");
			
			final String jsonString = save.toString();
			Log.d(TAG, "jsonString '" + jsonString + "'");
			
			FileManager root2 = new FileManager(FileManager.DIRECTORY);
			root2.load(jsonString, 0);
			
			Log.d(TAG, ">>>>>>>>>> 2 >>>>>>>>>>");
			root2.dump();
			Log.d(TAG, "<<<<<<<<<< 2 <<<<<<<<<<");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A file node logs its key; a directory logs its children, indented four spaces per level,
	 * e.g. a file in a first-level subdirectory gets four spaces.
	 */
	public void dump() {
		if (mType == FILE) {
			Log.d(TAG, "File Key:" + mKey);
		} else {
			printStructure(mFiles, 0);
		}
	}

	private void printStructure(Vector<FileManager> files, int depth) {
		for (FileManager file : files) {
			String debug = "";
			for (int i = 0; i < depth; ++i) {
				debug += "    ";
			}
			
			if (file.mType == DIRECTORY) {
				debug += ("Dir Name:" + file.mName);
				Log.d (TAG, debug);
				printStructure(file.mFiles, depth + 1);
			} else if (file.mType == FILE) {
				debug += "File DiskIndex:" + file.mDiskIndex + " Key:" + file.mKey;
				Log.d (TAG, debug);
			}
		}
	}
}
