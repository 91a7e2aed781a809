/*
 * Builds the JSON request strings of a command protocol and turns a folder-listing reply into file
 * and folder nodes. Every getJson method opens one object on a fresh JSONStringer, writes cmd and
 * id, adds at most one argument and closes the object. A thrown exception is printed and the
 * stringer's text is returned anyway. getListFromJson reads the files array and passes each entry
 * to getFileFromJson or getFolderFromJson by the sign of its size, keeping only the nodes those
 * helpers return.
 */
package com.obtazo.airburn;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Messages {

    /**
     * Key names of the message objects. The builders below write cmd, id, size, control and path,
     * and the parser reads files, path, size and checksum.
     */
    public static class JsonKey
    {
        public static final String cmd = "cmd";
        public static final String id = "id";
        public static final String progress = "progress";
        public static final String server = "server";
        public static final String version = "version";
        public static final String control = "control";
        public static final String diskspace = "diskspace";
        public static final String code = "code";
        public static final String msg = "msg";
        public static final String path = "path";
        public static final String pathto = "pathto";
        public static final String file = "file";
        public static final String files = "files";
        public static final String folder = "folder";
        public static final String name = "name";
        public static final String size = "size";
        public static final String number = "number";
        public static final String checksum = "checksum";
        public static final String ret = "ret";
    }

    /**
     * Values written under the cmd key. info, burn, cancelburn, erase, list, mkdir, mkfile and
     * remove each have a builder below.
     */
    public static class JsonCmd
    {
        public static final String info = "info";
        public static final String burn = "burn"; //request burn
        public static final String cancelburn = "cancelburn"; //request cancel burn
        public static final String erase = "erase"; //request for erase
        public static final String list = "list"; //request for listing folder
        public static final String  remove = "remove"; //request for removing file/folder
        public static final String copy = "copy"; //request for copying file/folder to destination folder
        public static final String move = "move"; //request for moving file/folder to destination folder
        public static final String mkdir = "mkdir"; //request for creating folder
        public static final String stat = "stat";
        public static final String mkfile = "mkfile"; //request for creating file
    }

    /**
     * Numeric status codes: cmddone is 0, cmdfail is -1, and the rest lie in 100 to 104. preparing
     * (100) is lower than burning (101) even though it is declared after needcheck.
     */
    public static class JsonCode
    {
        public static final int cmddone = 0;
        public static final int burning = 101;
        public static final int nodisc = 102;
        public static final int neederase = 103;
        public static final int needcheck = 104;
        public static final int preparing = 100;
        public static final int cmdfail = -1;
    }

    //get info
    public static String getJsonInfo(int controlId)
    {

        JSONStringer dataStringer = new JSONStringer();
        try
        {
            dataStringer.object();
            dataStringer.key(JsonKey.cmd).value(JsonCmd.info);
            // The id goes out as a JSON string, not a number: getJsonInfo(7) yields
            // {"cmd":"info","id":"7"}.
            dataStringer.key(JsonKey.id).value(String.valueOf(controlId));
            dataStringer.endObject();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return dataStringer.toString();
    }



    //get burn
    public static String getJsonBurn(int controlId, long disksize)
    {

        JSONStringer dataStringer = new JSONStringer();
        try
        {
            dataStringer.object();
            dataStringer.key(JsonKey.cmd).value(JsonCmd.burn);
            dataStringer.key(JsonKey.id).value(String.valueOf(controlId));
            // The disc size is also sent as a string, so getJsonBurn(3, 4700000000L) gives
            // {"cmd":"burn","id":"3","size":"4700000000"}; a value that large would not fit an
            // int.
            dataStringer.key(JsonKey.size).value(Long.toString(disksize));
            dataStringer.endObject();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return dataStringer.toString();
    }



    //get cancel burn
    public static String getJsonCancelBurn(int controlId)
    {

        JSONStringer dataStringer = new JSONStringer();
        try
        {
            dataStringer.object();
            dataStringer.key(JsonKey.cmd).value(JsonCmd.cancelburn);
            dataStringer.key(JsonKey.id).value(String.valueOf(controlId));
            dataStringer.endObject();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return dataStringer.toString();
    }

    //get erase
    public static String getJsonErase(int controlId, int eraseflag)
    {

        JSONStringer dataStringer = new JSONStringer();
        try
        {
            dataStringer.object();
            dataStringer.key(JsonKey.cmd).value(JsonCmd.erase);
            dataStringer.key(JsonKey.id).value(String.valueOf(controlId));
            // Unlike id, the erase flag is written as a JSON number: getJsonErase(2, 1) gives
            // {"cmd":"erase","id":"2","control":1}.
            dataStringer.key(JsonKey.control).value(eraseflag);
            dataStringer.endObject();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return dataStringer.toString();
    }


    //get list folder
    public static String getJsonList(int controlId, String path)
    {

        JSONStringer dataStringer = new JSONStringer();
        try
        {
            dataStringer.object();
            dataStringer.key(JsonKey.cmd).value(JsonCmd.list);
            dataStringer.key(JsonKey.id).value(String.valueOf(controlId));
            // A null path makes value() write JSON null rather than fail.
            dataStringer.key(JsonKey.path).value(path);
            dataStringer.endObject();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return dataStringer.toString();
    }


    //get mkdir
    public static String getJsonMkdir(int controlId, String folder)
    {

        JSONStringer dataStringer = new JSONStringer();
        try
        {
            dataStringer.object();
            dataStringer.key(JsonKey.cmd).value(JsonCmd.mkdir);
            dataStringer.key(JsonKey.id).value(String.valueOf(controlId));
            // The folder goes under the path key, not folder; mkfile and remove below use path as
            // well.
            dataStringer.key(JsonKey.path).value(folder);
            dataStringer.endObject();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return dataStringer.toString();
    }

    //get mkfile
    public static String getJsonMkfile(int controlId, String filename)
    {

        JSONStringer dataStringer = new JSONStringer();
        try
        {
            dataStringer.object();
            dataStringer.key(JsonKey.cmd).value(JsonCmd.mkfile);
            dataStringer.key(JsonKey.id).value(String.valueOf(controlId));
            dataStringer.key(JsonKey.path).value(filename);
            dataStringer.endObject();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return dataStringer.toString();
    }



    //get rm files or folders
    public static String getJsonRemove(int controlId, String filename)
    {

        JSONStringer dataStringer = new JSONStringer();
        try
        {
            dataStringer.object();
            dataStringer.key(JsonKey.cmd).value(JsonCmd.remove);
            dataStringer.key(JsonKey.id).value(String.valueOf(controlId));
            dataStringer.key(JsonKey.path).value(filename);
            dataStringer.endObject();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return dataStringer.toString();
    }

    private static Compilation.FileNode getFileFromJson(JSONObject jfile)
    {
        // A file entry is named by its path field, not name. Without a path the entry yields null
        // and the caller drops it.
        String name = jfile.optString(Messages.JsonKey.path, null);
        // A missing size becomes 0 and a missing checksum stays null on the node.
        long size = jfile.optLong(Messages.JsonKey.size, 0);
        String checksum = jfile.optString(Messages.JsonKey.checksum, null);
        Compilation.FileNode node = null;
        if (name != null)
        {
            node = new Compilation.FileNode(name, "", size);
            node.checksum = checksum;
        }
        return node;
    }

    private static Compilation.FolderNode getFolderFromJson(JSONObject jfolder)
    {
        String name = jfolder.optString(Messages.JsonKey.path, null);
        // Folders get size -1, matching the negative size that marks them in a listing. The
        // entry's own size and checksum are not read.
        return name != null ? new Compilation.FolderNode(name, "", -1L, 0) : null;
    }

    //parse file list; a negative size marks a folder
    public static  ArrayList<Compilation.FileNode> getListFromJson(String strJson)
    {
        ArrayList<Compilation.FileNode> files = new ArrayList<Compilation.FileNode>();
        try {
            JSONTokener jsonParser = new JSONTokener(strJson);
            // A reply that is not valid JSON, or whose top level is not an object, throws here;
            // the catch below then returns the still-empty list.
            JSONObject obj =  (JSONObject) jsonParser.nextValue();
            JSONArray jfiles = obj.optJSONArray(JsonKey.files);
            if (jfiles != null && jfiles.length() > 0)
            {
                int length = jfiles.length();
                for (int n = 0; n < length; ++n)
                {
                    JSONObject fileobj = jfiles.optJSONObject(n);
                    // Array elements that are not objects are skipped rather than ending the loop.
                    if (fileobj != null)
                    {
                        Compilation.FileNode fileNode = null;

                        // optLong defaults to 0, so an entry without a size is treated as a file.
                        // For {"files":[{"path":"a.txt","size":12},{"path":"docs","size":-1}]} the
                        // list holds a FileNode a.txt of size 12, then a FolderNode docs.
                        long size = fileobj.optLong(JsonKey.size);
                        if (size >= 0)
                        {
                            fileNode = getFileFromJson(fileobj);
                        }
                        else
                        {
                            fileNode = getFolderFromJson(fileobj);
                        }
                        if (fileNode != null)
                        {
                            files.add(fileNode);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return files;
    }

}
