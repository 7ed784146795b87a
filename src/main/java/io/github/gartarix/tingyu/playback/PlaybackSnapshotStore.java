/*
 * Persists a playback queue, a playback cursor and a stop-or-clear intent as separate JSON files
 * in one directory, and merges them into a snapshot that can be restored. The constructor loads
 * all three and works out a status string. read() overlays the cursor and intent onto a copy of
 * the queue. save() replaces the queue behind an optimistic revision check, and checkpoint()
 * records position and stop state. nativeOrder() and mode() push the order and mode chosen by the
 * native player into the stored queue. Every public method synchronizes on the store, and every
 * write goes through atomic(), which keeps the previous file as a .bak copy that read(String) can
 * fall back to.
 */
package io.github.gartarix.tingyu.playback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackSnapshotStore {
    /**
     * Directory holding the queue, cursor and intent files, each with .json, .bak and .tmp
     * variants.
     */
    private final File dir;
    /**
     * Names whose .json primary was last loaded by read(String) or written by atomic(); atomic()
     * uses this to decide whether the current primary is worth keeping as the backup.
     */
    private final Set<String> validPrimary = new HashSet<String>();
    /**
     * Last accepted queue document; the cursor and a stop intent only apply to it when their
     * queueId equals its id.
     */
    private JSONObject queue;
    private JSONObject cursor;
    /**
     * Either a clear marker carrying a revision, or a stop marker carrying a queueId.
     */
    private JSONObject intent;
    /**
     * Revision of a clear intent, 0 otherwise; revision() combines it with the queue's revision.
     */
    private long intentRevision;
    /**
     * Last order reported through nativeOrder(); save() merges it back in only when the
     * submission's current key equals nativeAnchor and its mode equals nativeMode.
     */
    private JSONArray nativeOrder;
    private String nativeAnchor="";
    private String nativeMode;
    private String nativeLoopMode;
    /**
     * One of empty, unsupported, corrupt, cleared or restored; the writers only touch the queue
     * when it is restored.
     */
    private String state="empty";

    PlaybackSnapshotStore(File dir) {
        // read("queue") only returns version-above-1 documents or valid version-1 documents, so a
        // loaded queue ends up unsupported, cleared or restored. When neither file loads but one
        // of them exists, the state is corrupt rather than empty.
        this.dir=dir; dir.mkdirs(); queue=read("queue"); if(queue!=null) { if(queue.optInt("v")!=1) state="unsupported"; else if(!valid(queue)) state="corrupt"; else state=queue.optBoolean("cleared")?"cleared":"restored"; } else if(new File(dir,"queue.json").exists()||new File(dir,"queue.bak").exists()) state="corrupt";
        cursor=read("cursor");
        intent=read("intent");
        intentRevision=intent==null?0:intent.optLong("revision");
        // A clear intent overrides the queue only when its revision is at least the queue's:
        // intent 5 against queue 4 gives cleared, while a queue at revision 6 was saved later and
        // stays restored.
        if(intent!=null&&intent.optBoolean("cleared")&&(queue==null||intentRevision>=queue.optLong("revision"))) state="cleared";
    }

    /**
     * Any state other than restored yields only status and revision; otherwise the queue is copied
     * through a string round-trip so the overlays below leave the stored queue untouched.
     */
    public synchronized JSONObject read() throws Exception {
        JSONObject status=new JSONObject().put("status",state).put("revision",revision());
        if(!"restored".equals(state)) return status;
        JSONObject merged=new JSONObject(queue.toString());
        // The cursor applies only if it is version 1, names this queue's id, and its key is still
        // a row. Negative positions clamp to 0, a missing mode falls back to the queue's mode, and
        // a missing paused flag counts as paused.
        if(cursor!=null&&cursor.optInt("v")==1&&queue.optString("id").equals(cursor.optString("queueId"))&&contains(cursor.optString("currentKey"))) merged.put("currentKey",cursor.optString("currentKey")).put("positionMs",Math.max(0,cursor.optLong("positionMs"))).put("mode",cursor.optString("mode",queue.optString("mode"))).put("stopped",cursor.optBoolean("stopped")).put("wasPaused",cursor.optBoolean("paused",true));
        // A stop intent for this same queue forces stopped, even when the cursor says otherwise.
        if(intent!=null&&intent.optBoolean("stopped")&&queue.optString("id").equals(intent.optString("queueId"))) merged.put("stopped",true);
        return status.put("status",merged.optBoolean("stopped")?"stopped":"restored").put("snapshot",merged);
    }
    /**
     * Example: queue revision 3 with no clear intent gives 3; an ended-track clear then writes
     * intent revision 4, so this returns 4.
     */
    public synchronized long revision() { return Math.max(intentRevision,queue==null?0:queue.optLong("revision")); }
    /**
     * Linear scan of the rows' songKey values; a null or empty key, or no queue, gives false.
     */
    public synchronized boolean contains(String key) { if(queue==null||key==null||key.isEmpty())return false; JSONArray q=queue.optJSONArray("queue"); if(q!=null)for(int i=0;i<q.length();i++)if(q.optJSONObject(i)!=null&&key.equals(q.optJSONObject(i).optString("songKey")))return true; return false; }
    /**
     * Callers pass the revision they last saw. Any write since then, whether a save or an
     * ended-track clear, raises revision() and makes this throw stale-revision.
     */
    public synchronized long save(JSONObject next, long expectedRevision, String liveKey) throws Exception {
        if(expectedRevision!=revision()) throw new IOException("stale-revision");
        // Later puts go to this copy, so the caller's object is never changed.
        JSONObject submitted=new JSONObject(next.toString()); if(submitted.optInt("v")!=1||!valid(submitted)) throw new IOException("invalid-queue");
        // When the player reports a live key, a non-cleared submission must name that same key as
        // current.
        if(liveKey!=null&&!liveKey.isEmpty()&&!submitted.optBoolean("cleared")&&!liveKey.equals(submitted.optString("currentKey"))) throw new IOException("stale-js-current");
        // The native order is merged only when it is non-empty, its anchor and mode match the
        // submission, and the row keys sit in the same positions as the stored queue's (or nothing
        // is stored). The native loop mode then replaces the submitted one.
        if((nativeOrder!=null&&nativeOrder.length()>0&&submitted.optString("currentKey").equals(nativeAnchor)&&submitted.optString("mode").equals(nativeMode)) && (queue==null||sameRows(queue,submitted))) submitted.put("order",mergeOrder(submitted.optJSONArray("order"),nativeOrder,submitted.optJSONArray("queue"))).put("loopMode",nativeLoopMode);
        // The store assigns version, next revision, a fresh id and a timestamp. The new id stops
        // the old cursor and stop intent from matching this queue.
        submitted.put("v",1).put("revision",revision()+1).put("id",UUID.randomUUID().toString()).put("at",System.currentTimeMillis());
        // A cursor for the same key written at or after capturedAt is newer than the submission,
        // so its position wins: cursor at 1000 against capturedAt 900 uses the cursor's
        // positionMs.
        if(liveKey!=null&&!liveKey.isEmpty()&&cursor!=null&&submitted.optString("currentKey").equals(cursor.optString("currentKey"))&&cursor.optLong("at")>=submitted.optLong("capturedAt"))submitted.put("positionMs",cursor.optLong("positionMs",0));
        // A clear writes its intent, with the new revision, before the queue. Otherwise, when the
        // current key is unchanged, a stop recorded by the cursor or the intent carries over into
        // the new queue.
        if(submitted.optBoolean("cleared")){ intent=new JSONObject().put("v",1).put("cleared",true).put("revision",submitted.optLong("revision")); atomic("intent",intent); intentRevision=submitted.optLong("revision"); state="cleared";} else if(queue!=null&&submitted.optString("currentKey").equals(queue.optString("currentKey"))){ if(cursor!=null&&cursor.optBoolean("stopped"))submitted.put("stopped",true); else if(intent!=null&&intent.optBoolean("stopped"))submitted.put("stopped",true);} 
        // The cursor is dropped because it names the old queue id. A non-cleared save deletes both
        // intent files and zeroes intentRevision, so revision() then equals the queue's revision.
        atomic("queue",submitted); queue=submitted; cursor=null; state=submitted.optBoolean("cleared")?"cleared":"restored"; if(!submitted.optBoolean("cleared")) { intent=null; intentRevision=0; new File(dir,"intent.json").delete(); new File(dir,"intent.bak").delete(); } return revision();
    }
    /**
     * Returns true only when something was persisted.
     */
    public synchronized boolean checkpoint(String key, long pos, boolean paused, String mode, boolean ended) throws Exception {
        // An ended track whose key is no longer queued clears playback: a clear intent at
        // revision+1 is written while the queue file is left alone. Once cleared, a repeat call
        // falls through and returns false.
        if(ended&&!contains(key)&&!"cleared".equals(state)){ JSONObject clear=new JSONObject().put("v",1).put("cleared",true).put("revision",revision()+1); atomic("intent",clear); intent=clear; intentRevision=clear.optLong("revision"); state="cleared"; return true; }
        // A cursor is recorded only in restored state for a queued key. Pausing keeps an existing
        // stop from the queue or from a stop intent for this queue, but a pause never creates one;
        // only ended does.
        if(!"restored".equals(state)||!contains(key))return false; boolean stopped=ended||(paused&&(queue.optBoolean("stopped")||(intent!=null&&intent.optBoolean("stopped")&&queue.optString("id").equals(intent.optString("queueId"))))); JSONObject c=new JSONObject().put("v",1).put("queueId",queue.optString("id")).put("currentKey",key).put("positionMs",Math.max(0,pos)).put("paused",paused).put("mode",mode).put("stopped",stopped).put("at",System.currentTimeMillis());
        // Persist the stop intent before the queue-specific cursor.
        if(stopped){ intent=new JSONObject().put("v",1).put("queueId",queue.optString("id")).put("stopped",true); atomic("intent",intent);}
        // The in-memory cursor changes only after the write succeeds; a failed write throws and
        // keeps the previous cursor.
        atomic("cursor",c); cursor=c;
        // Active playback removes any stop intent from memory and disk, and any stop carried in
        // the queue; a paused checkpoint keeps them.
        if(!stopped&&!paused){ if(queue.optBoolean("stopped")){ queue.remove("stopped"); atomic("queue",queue); } intent=null; new File(dir,"intent.json").delete(); new File(dir,"intent.bak").delete(); }
        return true;
    }
    /**
     * Shuffle defaults to looping over all tracks.
     */
    public synchronized void nativeOrder(JSONArray order, String mode) throws Exception { nativeOrder(order,mode,true); }
    /**
     * The anchor defaults to the first order entry, which is "" for an empty array.
     */
    public synchronized void nativeOrder(JSONArray order, String mode, boolean loopAll) throws Exception { nativeOrder(order,mode,loopAll,order.optString(0)); }
    /**
     * Order, mode and loop mode are always remembered for a later save(). The stored queue is
     * rewritten in place, without a revision bump, only when restored and the order's first key is
     * queued. Shuffle maps loop mode to all or off; other modes double as the loop mode.
     */
    public synchronized void nativeOrder(JSONArray order, String mode, boolean loopAll, String anchor) throws Exception { nativeAnchor=anchor==null?"":anchor; nativeOrder=new JSONArray(order.toString()); nativeMode=mode; nativeLoopMode="shuffle".equals(mode)?(loopAll?"all":"off"):mode; if(!"restored".equals(state)||order.length()==0||!contains(order.optString(0)))return; queue.put("order",mergeOrder(queue.optJSONArray("order"),order,queue.optJSONArray("queue"))).put("mode",mode).put("loopMode",nativeLoopMode); atomic("queue",queue); if(cursor!=null){cursor.put("mode",mode); atomic("cursor",cursor);}}
    public synchronized void mode(String mode) throws Exception { mode(mode,true); }
    /**
     * Same bookkeeping as nativeOrder() for mode alone; the cursor's mode is kept in step so
     * read() does not overlay a stale mode.
     */
    public synchronized void mode(String mode, boolean loopAll) throws Exception { nativeMode=mode; nativeLoopMode="shuffle".equals(mode)?(loopAll?"all":"off"):mode; if(!"restored".equals(state))return; queue.put("mode",mode).put("loopMode",nativeLoopMode); atomic("queue",queue); if(cursor!=null){cursor.put("mode",mode); atomic("cursor",cursor);} }
    /**
     * Compares songKey position by position; a missing array or a length mismatch counts as
     * different.
     */
    private static boolean sameRows(JSONObject a, JSONObject b){ JSONArray x=a.optJSONArray("queue"),y=b.optJSONArray("queue"); if(x==null||y==null||x.length()!=y.length())return false; for(int i=0;i<x.length();i++)if(!x.optJSONObject(i).optString("songKey").equals(y.optJSONObject(i).optString("songKey")))return false; return true; }
    /**
     * Builds an order holding every row exactly once. It takes JS-order keys that are rows but
     * absent from the native order, then native keys that are rows, then any rows still unseen, in
     * row order. Rows A,B,C,D with js [D,A,B,C] and native [B,A] give [D,C,B,A].
     */
    private static JSONArray mergeOrder(JSONArray js, JSONArray nativeOrder, JSONArray rows){ Set<String> ids=new HashSet<String>(),native_=new HashSet<String>(),seen=new HashSet<String>(); for(int i=0;i<rows.length();i++)ids.add(rows.optJSONObject(i).optString("songKey")); for(int i=0;i<nativeOrder.length();i++)native_.add(nativeOrder.optString(i)); JSONArray out=new JSONArray(); for(int i=0;i<js.length();i++){ String key=js.optString(i); if(ids.contains(key)&&!native_.contains(key)&&seen.add(key))out.put(key); } for(int i=0;i<nativeOrder.length();i++){ String key=nativeOrder.optString(i); if(ids.contains(key)&&seen.add(key))out.put(key); } for(int i=0;i<rows.length();i++){ String key=rows.optJSONObject(i).optString("songKey"); if(seen.add(key))out.put(key); } return out; }
    /**
     * A cleared document must have empty rows and order. Otherwise each row needs a non-empty,
     * unique songKey and a song object, currentKey must be a row, and order must be an exact
     * permutation of the row keys.
     */
    private static boolean valid(JSONObject q){ JSONArray rows=q.optJSONArray("queue"),order=q.optJSONArray("order"); if(rows==null||order==null)return false; if(q.optBoolean("cleared"))return rows.length()==0&&order.length()==0; Set<String> ids=new HashSet<String>(),seen=new HashSet<String>(); for(int i=0;i<rows.length();i++){JSONObject r=rows.optJSONObject(i); if(r==null||r.optString("songKey").isEmpty()||r.optJSONObject("song")==null||!ids.add(r.optString("songKey")))return false;} if(!ids.contains(q.optString("currentKey")))return false; for(int i=0;i<order.length();i++) if(!ids.contains(order.optString(i))||!seen.add(order.optString(i)))return false; return ids.equals(seen); }
    /**
     * Tries .json, then .bak. It skips non-files, files above 33554432 bytes, unparsable text and
     * documents failing the per-name checks, and swallows every exception. Only a winning .json
     * marks the name in validPrimary; null means both failed.
     */
    private JSONObject read(String name){String[] suffixes={".json",".bak"};for(String s:suffixes)try{File f=new File(dir,name+s);if(!f.isFile()||f.length()>33554432L)continue;ByteArrayOutputStream o=new ByteArrayOutputStream();try(InputStream in=new FileInputStream(f)){byte[] b=new byte[8192];for(int n;(n=in.read(b))!=-1;)o.write(b,0,n);}JSONObject v=new JSONObject(o.toString("UTF-8")); if(("queue".equals(name)&&!(v.optInt("v")>1||(v.optInt("v")==1&&valid(v))))||("cursor".equals(name)&&(v.optInt("v")!=1||v.optString("queueId").isEmpty()||v.optString("currentKey").isEmpty()))||("intent".equals(name)&&(v.optInt("v")!=1||(!v.optBoolean("cleared")&&!v.optBoolean("stopped"))))){continue;} if(".json".equals(s))validPrimary.add(name); return v;}catch(Exception ignored){}return null;}
    /**
     * Writes and fsyncs .tmp, then moves the primary to .bak. If the primary was never valid and a
     * backup exists, the primary is deleted instead, so a good backup is not overwritten. If the
     * final rename fails, the backup is moved back before throwing.
     */
    private void atomic(String name,JSONObject value) throws IOException{File file=new File(dir,name+".json"),tmp=new File(dir,name+".tmp"),bak=new File(dir,name+".bak");byte[] bytes=value.toString().getBytes(StandardCharsets.UTF_8);if(bytes.length>33554432L)throw new IOException("snapshot-budget");try(FileOutputStream out=new FileOutputStream(tmp)){out.write(bytes);out.getFD().sync();}if(file.exists()){if(!validPrimary.contains(name)&&bak.exists()){if(!file.delete())throw new IOException("invalid-primary-delete");}else{if(bak.exists()&&!bak.delete())throw new IOException("backup-delete");if(!file.renameTo(bak))throw new IOException("backup-rename");}}if(!tmp.renameTo(file)){if(bak.exists())bak.renameTo(file);throw new IOException("atomic-rename");}validPrimary.add(name);}
}
