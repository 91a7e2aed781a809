/*
 * Keeps an in-memory tree of chosen files and folders under one root folder node, and stores it as
 * nested JSON in a private app file. Callers add paths, remove nodes by id or by node equality,
 * move nodes and rename them. addFiles, removeFiles and moveFile then recompute folder totals
 * through refreshSize and write the whole tree through save, while renameFile only saves. load
 * reads the file back through loadFolder and loadFile, drops entries whose paths no longer exist
 * and recomputes totals. getFilelist and getFilePaths give flattened depth-first views of the
 * tree.
 */
package com.obtazo.airburn;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Compilation {

    /**
     * Root of the tree, with the separator as its display name, an empty path and zero size. load
     * replaces it only when the stored JSON parses into a folder node.
     */
    private FolderNode mCompilation = new FolderNode(File.separator, "", 0, 0);
    /**
     * Scratch buffer for getFilelist; it is cleared before each child and turned into a String at
     * once, so the recursion can reuse it.
     */
    StringBuilder pathBuilder = new StringBuilder();

    /**
     * Name of the private app file that holds the JSON tree.
     */
    private static final String project_name = "compilation.dat";

    public boolean isEmpty() {
        return mCompilation.files == null || mCompilation.files.isEmpty();
    }

    public FileNode getFileNode(int id) {
        return getFileNode(id, mCompilation);
    }

    /**
     * Depth-first search that checks a node before its children and returns the first node whose
     * id matches, or null when none does; a null start node means the root.
     */
    private FileNode getFileNode(int id, FileNode input) {
        if (input == null) input = mCompilation;
        if (input.id == id) return input;

        if (input instanceof FolderNode) {
            FolderNode node = (FolderNode) input;
            if (node.files == null || node.files.isEmpty()) return null;
            for (Iterator<FileNode> iterator = node.files.iterator(); iterator.hasNext(); ) {
                FileNode file = iterator.next();
                if (file == null) continue;
                file = getFileNode(id, file);
                if (file != null) return file;
            }
        }
        return null;
    }

    public FolderNode getParentNode(FileNode input) {
        // Parents are held through a WeakReference, so this returns null for the root, for nodes
        // never attached, or once the referent has been collected.
        if (input.parent != null) return input.parent.get();
        return null;
    }

    /**
     * Reads the whole file and joins the lines without separators, which leaves the JSON intact.
     * Any exception, such as a missing file or bad JSON, is printed and the current tree is kept.
     */
    public void load(Context context) {
        // 讀取專案
        FileInputStream in = null;
        try {
            in = context.openFileInput(project_name);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // 讀入一個資料
            String line = reader.readLine();
            StringBuilder builder = new StringBuilder();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            reader.close();
            in.close();

            String jsonStr = builder.toString();
            JSONTokener tokener = new JSONTokener(jsonStr);
            // Throws ClassCastException when the top-level value is not an object; the catch below
            // handles it.
            JSONObject json = (JSONObject) tokener.nextValue();

            FolderNode node = loadFolder(json);
            if (node != null) mCompilation = node;
            
            // 重新檢查一遍
            validateFiles(true, mCompilation);
            // Totals are rebuilt after pruning, because stored folder sizes and counts may still
            // include dropped files.
            refreshSize(mCompilation);
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) { }
        }
    }

    /**
     * Rewrites the whole tree on every call. Ids, checksum, retryCount and parent links are not
     * written, so reloaded nodes get fresh ids from Util.
     */
    public void save(Context context) {
        String content = saveFolder(mCompilation).toString();
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(project_name, Context.MODE_PRIVATE);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
            writer.write(content);// 寫入資料內容
            writer.flush();// 把writer緩衝的資料寫出
            out.flush();// 把buffer裏緩衝的資料全寫入到檔案之中
            writer.close();// 關閉writer
            out.close();// 關閉out stream
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (out != null) out.close(); } catch (Exception e) { }
        }
    }

    /**
     * A null or empty list does nothing; a null parent means the root.
     */
    public void addFiles(ArrayList<String> files, FolderNode parent) {
        if (files == null || files.isEmpty()) return;

        addFilesInternal(files, parent);
        refreshSize(mCompilation);
        save(ABApplication.getInstance().getApplicationContext());
    }

    /**
     * Each path goes under the node for its parent directory when that directory is also in the
     * list, and otherwise under parent. folderMap makes each listed directory one shared node. For
     * example, with "/a/b.txt" before "/a", getFolderNode creates and attaches "/a" first, so when
     * "/a" comes up node stays null and it is not added twice.
     */
    private void addFilesInternal(ArrayList<String> files, FolderNode parent) {
        if (parent == null) parent = getRootFolder();

        HashMap<String, FolderNode> folderMap = new HashMap<String, FolderNode>();
        fileLoop:
        for (Iterator<String> iterator = files.iterator(); iterator.hasNext(); ) {
            String name = iterator.next();
            Log.w("FILE", name);
            File file = new File(name);
            FileNode node = null;
            FolderNode target = getFolderNode(parent, file, files, folderMap);
            // Paths that cannot be read are skipped without creating a node.
            if (target == null || !file.canRead()) {
                Log.w("FILE", name + "FAILED");
                continue;
            }

            if (file.isDirectory()) {
                if (!folderMap.containsKey(file.getAbsolutePath())) {
                    // A size of -1 is only a placeholder; refreshSize overwrites a folder's size
                    // with the sum of its children.
                    FolderNode newNode = new FolderNode(file.getName(), file.getAbsolutePath(), -1, 0);
                    folderMap.put(file.getAbsolutePath(), newNode);
                    node = newNode;
                }
            } else {
                node = new FileNode(file.getName(), file.getAbsolutePath(), file.length());
            }

            if (target.files == null) {
                target.files = new ArrayList<FileNode>();
            }

            if (node != null) {
                node.parent = new WeakReference<FolderNode>(target);
                // 確認是否有重複檔名
                // 若有重複檔名再加上流水號(從1開始)
                int c = 0;
                // Splits at the last dot. For example, a clash on "photo.jpg" tries "photo-1.jpg",
                // then "photo-2.jpg"; "notes" becomes "notes-1"; ".rc" becomes "-1.rc".
                String name_prefix = node.displayName, name_suffix = "";
                int dotIndex = node.displayName.lastIndexOf('.');
                if (dotIndex >= 0) {
                    name_prefix = node.displayName.substring(0, dotIndex);
                    name_suffix = node.displayName.substring(dotIndex);
                }

                boolean has_dup = true;
                while (has_dup) {
                    if (c > 0) {
                        node.displayName = name_prefix + "-" + c + name_suffix;
                    } else if (c < 0) {
                        continue fileLoop;
                    }

                    boolean isInvalid = false;
                    for (Iterator<FileNode> iterator1 = target.files.iterator(); iterator1.hasNext(); ) {
                        FileNode existingFile = iterator1.next();
                        // Only siblings of the same class count, so a file and a folder may share
                        // a name.
                        if (existingFile.getClass().equals(node.getClass())) {
                            if (existingFile.displayName.equals(node.displayName)) {
                                Log.w("FILE", "HAS SAME FILE");
                                isInvalid = true;
                                break;
                            }
                        }
                    }

                    if (isInvalid) {
                        c++;
                    } else {
                        has_dup = false;
                    }
                }

                if (!has_dup) {
                    target.files.add(node);
                }
            }
        }
    }

    /**
     * Removes every node whose id is listed, along with its whole subtree; a matched folder is not
     * searched further.
     */
    public void removeFiles(ArrayList<Integer> files) {
        if (files == null || files.isEmpty()) return;

        removeFiles(files, mCompilation);
        refreshSize(mCompilation);
        save(ABApplication.getInstance().getApplicationContext());
    }

    private void removeFiles(ArrayList<Integer> files, FolderNode parent) {
        if (parent == null) parent = getRootFolder();
        if (parent.files == null || parent.files.size() == 0) return;

        Iterator<FileNode> iterator = parent.files.iterator();
        while (iterator.hasNext()) {
            FileNode node = iterator.next();
            // The int id is autoboxed, so contains compares values through Integer.equals.
            if (files.contains(node.id)) {
                iterator.remove();
            } else {
                if (node instanceof FolderNode) removeFiles(files, (FolderNode) node);
            }
        }
    }

    /**
     * Nodes are matched through FileNode.equals, that is by class and id, not by path.
     */
    public void removeFiles(ArrayList<FileNode> files, ArrayList<FileNode> folders) {
        if (files == null || files.isEmpty()) return;

        removeFiles(files, folders, mCompilation);
        refreshSize(mCompilation);
        save(ABApplication.getInstance().getApplicationContext());
    }
    private void removeFiles(ArrayList<FileNode> files, ArrayList<FileNode> folders, FolderNode parent) {
        if (parent == null) parent = getRootFolder();
        if (parent.files == null || parent.files.size() == 0) return;

        Iterator<FileNode> iterator = parent.files.iterator();
        while (iterator.hasNext()) {
            FileNode node = iterator.next();
            if (files.contains(node)) {
                iterator.remove();
            } else {
                if (node instanceof FolderNode) removeFiles(files, folders, (FolderNode) node);
            }
        }
    }

    /**
     * The root cannot move, and a folder cannot move into itself or into a descendant. The loop
     * walks up from target through the weak parent links.
     */
    public void moveFile(FileNode node, FolderNode target) {
        if (node == null || target == null) return;
        if (node == getRootFolder()) return;
        // A folder cannot go into itself or into one of its own subfolders.
        for (FolderNode f = target; f != null; f = getParentNode(f)) if (f == node) return;
        // Removes the node from its current parent's subtree; a null parent makes removeFiles
        // search from the root. The name is not checked for duplicates in target.
        removeFiles(new ArrayList<Integer>(){{add(node.id);}}, getParentNode(node));
        node.parent = new WeakReference<FolderNode>(target);
        if (target.files == null) {
            target.files = new ArrayList<FileNode>();
        }
        target.files.add(node);
        refreshSize(mCompilation);
        save(ABApplication.getInstance().getApplicationContext());
    }

    /**
     * Folder totals are not refreshed, since a rename changes no sizes; duplicate names are
     * allowed here.
     */
    public void renameFile(FileNode node, String name) {
        if (node == null) return;
        node.displayName = name;
        save(ABApplication.getInstance().getApplicationContext());
    }

    /**
     * Post-order walk that sets each folder's fileSize to the bytes in its subtree and number to
     * the count of plain files, not folders. For example, files of 10 and 20 bytes beside a
     * subfolder with one 5-byte file give 5/1 for the subfolder and 35/3 for the parent. An empty
     * folder gets 0/0.
     */
    public FileData refreshSize(FolderNode parent) {
        if (parent == null) parent = getRootFolder();

        FileData fd = new FileData();
        if (parent.files == null || parent.files.size() == 0) {
            parent.fileSize = 0;
            parent.number = 0;
            return fd;
        }

        Iterator<FileNode> iterator = parent.files.iterator();
        while (iterator.hasNext()) {
            FileNode node = iterator.next();
            if (node instanceof FolderNode) {
                FileData fdTemp = refreshSize((FolderNode) node);
                fd.size += fdTemp.size;
                fd.number += fdTemp.number;
            } else {
                // A negative size, as left by loadFile when the stored size is missing, is read
                // again from disk.
                if (node.fileSize < 0)node.fileSize = new File(node.absolutePath).length();
                fd.size += node.fileSize;
                fd.number++;
            }
        }
        parent.fileSize = fd.size;
        parent.number = fd.number;
        return fd;
    }

    /**
     * Recomputes totals only when something was removed; the result is not saved here.
     */
    public boolean validateFiles(boolean dropMissingFile) {
        boolean changed = validateFiles(dropMissingFile, mCompilation);
        if (changed) refreshSize(mCompilation);
        return changed;
    }

    /**
     * Removes any entry whose path no longer exists, and a missing folder takes its whole subtree
     * with it. Existing subfolders are checked only when dropMissingFile is true. Returns true if
     * anything was removed at any level, and once changed is true it stays true.
     */
    public boolean validateFiles(boolean dropMissingFile, FolderNode parent) {
        boolean changed = false;
        if (parent == null) parent = getRootFolder();
        if (parent.files == null || parent.files.size() == 0) return changed;

        Iterator<FileNode> iterator = parent.files.iterator();
        while (iterator.hasNext()) {
            FileNode node = iterator.next();
            if (node instanceof FolderNode) {
                File file = new File(node.absolutePath);
                if (file.exists()) {
                    if (dropMissingFile) {
                        boolean subChanged = validateFiles(dropMissingFile, (FolderNode) node);
                        if (!changed) changed = subChanged;
                    }
                } else {
                    iterator.remove();
                    if (!changed) changed = true;
                }
            } else {
                File file = new File(node.absolutePath);
                if (!file.exists()) {
                    iterator.remove();
                    if (!changed) changed = true;
                }
            }
        }

        return changed;
    }
    
    /**
     * Returns new nodes, not tree nodes: each copy gets a fresh id, has no parent, and its display
     * name becomes a path from the root, such as "/a/b.txt". Each folder comes before its
     * contents.
     */
    public ArrayList<FileNode> getFilelist() {
        ArrayList<FileNode> fileNodes = new ArrayList<FileNode>();
        getFilelist(mCompilation, "", fileNodes);
        return fileNodes;
    }

    private void getFilelist(FolderNode node, String parent, ArrayList<FileNode> list) {
        if (node.files == null || node.files.size() <= 0) return;

        for (Iterator<FileNode> iterator = node.files.iterator(); iterator.hasNext(); ) {
            FileNode fileNode = iterator.next();
            String displayName;
            pathBuilder.delete(0, pathBuilder.length());
            // The root's children start with the separator, because the root passes an empty
            // prefix.
            pathBuilder.append(parent).append(File.separator).append(fileNode.displayName);
            displayName = pathBuilder.toString();
            if (fileNode instanceof FolderNode) {
                FolderNode folderNode = new FolderNode(displayName, fileNode.absolutePath, fileNode.fileSize, ((FolderNode) fileNode).number);
                list.add(folderNode);
                getFilelist((FolderNode) fileNode, displayName, list);
            } else {
                FileNode nodeTemp = new FileNode(displayName, fileNode.absolutePath, fileNode.fileSize);
                list.add(nodeTemp);
            }
        }
    }

    /**
     * Lists absolute paths depth first, with each folder before its contents.
     */
    public ArrayList<String> getFilePaths() {
        ArrayList<String> filePaths = new ArrayList<String>();
        getFilePaths(mCompilation, filePaths);
        return filePaths;
    }

    private void getFilePaths(FolderNode node, ArrayList<String> list) {
        if (node.files == null || node.files.size() <= 0) return;
        for (Iterator<FileNode> iterator = node.files.iterator(); iterator.hasNext(); ) {
            FileNode fileNode = iterator.next();
            if (fileNode instanceof FolderNode) {
                list.add(fileNode.absolutePath);
                getFilePaths((FolderNode) fileNode, list);
            } else {
                list.add(fileNode.absolutePath);
            }
        }
    }


    /**
     * Byte and file-count totals that refreshSize returns for one subtree.
     */
    class FileData {
        public long size = 0;
        public int number = 0;

        private FileData() {}
    }

    /**
     * Equality and hashCode depend only on the class and the id taken at construction, so two
     * nodes with the same path are still different.
     */
    public static class FileNode {
        public String displayName;
        public String absolutePath;
        public long fileSize;
        public WeakReference<FolderNode> parent;
        public int id = Util.getNextId();

        /**
         * Neither field is written by saveFile or read by loadFile.
         */
        public String checksum;
        public int retryCount;

        public FileNode(String name, String absPath, long size) {
            this.displayName = name;
            this.absolutePath = absPath;
            this.fileSize = size;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null)
                return false;
            if (getClass() != o.getClass())
                return false;
            FileNode other = (FileNode) o;
            return this.id == other.id;
        }

        @Override
        public int hashCode() {
            return this.id;
        }
    }

    /**
     * files stays null until the first child is added, which is why every reader checks for null.
     * After refreshSize, number holds the count of plain files in the subtree.
     */
    public static class FolderNode extends FileNode {
        public ArrayList<FileNode> files;
        public int number;

        public FolderNode(String name, String absPath, long size, int number) {
            super(name, absPath, size);
            this.number = number;
        }
    }

    /**
     * Returns parent when file's parent directory string is not itself in the list, including the
     * null parent of a top-level path. Otherwise it reuses that directory's node from folderMap,
     * or creates it, registers it and attaches it, recursing upward first.
     */
    private FolderNode getFolderNode(FolderNode parent, File file, ArrayList<String> files, HashMap<String, FolderNode> folderMap) {
        String rootPath = file.getParent();
        if (!files.contains(rootPath)) return parent;

        FolderNode node = folderMap.get(rootPath);
        if (node != null) return node;

        File rootFile = new File(rootPath);
        node = new FolderNode(rootFile.getName(), rootFile.getAbsolutePath(), -1, 0);
        folderMap.put(rootFile.getAbsolutePath(), node);

        FolderNode parentNode = getFolderNode(parent, rootFile, files, folderMap);
        if (parentNode.files == null) {
            parentNode.files = new ArrayList<FileNode>();
        }
        node.parent = new WeakReference<FolderNode>(parentNode);
        parentNode.files.add(node);
        return node;
    }

    /**
     * Produces {"file":{"name","path","size"}}.
     */
    private JSONObject saveFile(FileNode file) {
        JSONObject obj = new JSONObject();
        try {
            JSONObject fileObj = new JSONObject();
            fileObj.put("name", file.displayName);
            fileObj.put("path", file.absolutePath);
            fileObj.put("size", file.fileSize);
            obj.put("file", fileObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Produces {"folder":{"name","path","size","number","files":[...]}}, and leaves out "files"
     * when the folder has no children.
     */
    private JSONObject saveFolder(FolderNode folder) {
        JSONObject obj = new JSONObject();
        try {
            JSONObject folderObj = new JSONObject();
            folderObj.put("name", folder.displayName);
            folderObj.put("path", folder.absolutePath);
            folderObj.put("size", folder.fileSize);
            folderObj.put("number", folder.number);

            if (folder.files != null && folder.files.size() > 0) {
                JSONArray subFiles = new JSONArray();
                for (Iterator<FileNode> iterator = folder.files.iterator(); iterator.hasNext(); ) {
                    FileNode node = iterator.next();
                    if (node instanceof FolderNode) {
                        subFiles.put(saveFolder((FolderNode) node));
                    } else {
                        subFiles.put(saveFile(node));
                    }
                }
                folderObj.put("files", subFiles);
            }
            obj.put("folder", folderObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Drops an entry whose path no longer exists. A missing size becomes -1, so refreshSize reads
     * the length again.
     */
    private FileNode loadFile(JSONObject obj) {
        JSONObject fileObj = (JSONObject) obj.opt("file");
        if (fileObj == null) return null;

        String name = fileObj.optString("name", null);
        String path = fileObj.optString("path", null);
        long size = fileObj.optLong("size", -1);

        if (!new File(path).exists()) return null;

        return (name == null && path == null) ? null : new FileNode(name, path, size);
    }

    /**
     * Returns null when the "folder" key is missing, or when name and path are both missing.
     * Children that load as null are skipped.
     */
    private FolderNode loadFolder(JSONObject obj) {
        JSONObject folderObj = (JSONObject) obj.opt("folder");
        if (folderObj == null) return null;

        String name = folderObj.optString("name", null);
        String path = folderObj.optString("path", null);
        long size = folderObj.optLong("size", -1);
        int number = folderObj.optInt("number", 0);

        FolderNode folder = null;
        if (name != null || path != null) {
            folder = new FolderNode(name, path, size, number);
        }

        JSONArray files = folderObj.optJSONArray("files");
        if (files != null && files.length() > 0) {
            int fileCount = files.length();
            for (int i = 0; i < fileCount; i++) {
                JSONObject fileObj = files.optJSONObject(i);
                if (fileObj == null) continue;
                FileNode node = null;
                // An entry with a "file" key is read as a file; every other entry is tried as a
                // folder.
                if (fileObj.opt("file") != null) {
                    node = loadFile(fileObj);
                } else {
                    node = loadFolder(fileObj);
                }
                if (node != null) {
                    if (folder.files == null) {
                        folder.files = new ArrayList<FileNode>();
                    }
                    node.parent = new WeakReference<FolderNode>(folder);
                    folder.files.add(node);
                }
            }
        }
        return folder;
    }

    /**
     * Returns the live root, so changes made through it reach the next save.
     */
    public FolderNode getRootFolder() {
        return mCompilation;
    }
}
