/*
 * Holds one voice recording's metadata plus its recognition output, and is Serializable so it can
 * be passed as a whole. Two append-only string lists store result segments. getFirst_result and
 * getSecond_result join a range of those segments into reused StringBuilders that the getters also
 * expose. A separate integer list, timetable, is appended to and searched by getTimetable to map a
 * position to the first entry at or above it. Most other fields are plain values with
 * Lombok-generated getters and setters.
 */
package com.mellevia.voice_transcriber;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class VoicesEntity implements Serializable {
    private static final long serialVersionUID = 4559488669743259700L;
    public VoicesEntity(){ }

    /**
     * The lists are stored as given rather than copied, so the caller and this entity share them.
     * The no-argument constructor instead keeps the empty lists created at the field declarations.
     */
    public VoicesEntity(String id,String type, String date, String path, String duration, String fileUploadName, ArrayList<String> first_result, ArrayList<String> second_result, ArrayList<Integer> timetable){
        this.id = id;
        this.type = type;
        this.date = date;
        this.path = path;
        this.duration = duration;
        this.first_result = first_result;
        this.second_result = second_result;
        this.timetable = timetable;
        this.fileUploadName = fileUploadName;
    }

    @Getter
    private StringBuilder all_result = new StringBuilder();
    @Getter
    private StringBuilder all_result2 = new StringBuilder();
    private String id;
    public String getID() { return id; }
    public void setID(String id) { this.id = id; }
    @Getter
    @Setter
    private String duration;
    @Getter
    @Setter
    private String type;
    @Getter
    @Setter
    private String date;
    @Getter
    @Setter
    private String path;
    private boolean converted;
    public void setConverted(boolean converted) { this.converted = converted; }
    public boolean getConverted() { return converted; }
    private boolean isMerged = false;
    public void setIsMerged(boolean isMerged) { this.isMerged = isMerged; }
    public boolean getIsMerged() { return isMerged; }

    @Getter
    @Setter
    private String trans_lanCode = "";
    @Getter
    @Setter
    private String fileUploadName;
    public String getFirst_result(int startPos, int endPos) {
        if(all_result.length()>0) all_result.delete(0, all_result.length());

        // An endPos of -1 means up to the end. Otherwise endPos is exclusive and clamped to the
        // list size, but startPos is not checked, so a negative value throws. For segments a, b,
        // c: (1, -1) gives "bc", (0, 5) is clamped to 3 and gives "abc", and (2, 1) gives an empty
        // string.
        if (endPos==-1){
            for(int i = startPos; i < first_result.size(); i++) all_result.append(first_result.get(i));
        }else {
            if(endPos > first_result.size()) endPos = first_result.size();
            for(int i = startPos; i < endPos; i++) all_result.append(first_result.get(i));
        }
        return all_result.toString();
    }

    /**
     * Appends a segment despite the setter name; nothing already stored is replaced.
     */
    public void setFirst_result(String result) {
        this.first_result.add(result);
    }
    private ArrayList<String> first_result = new ArrayList<>();
    /**
     * Same range rules as getFirst_result, applied to second_result and joined into all_result2.
     */
    public String getSecond_result(int startPos, int endPos) {
        if(all_result2.length()>0) all_result2.delete(0, all_result2.length());

        if (endPos==-1){
            for(int i = startPos; i < second_result.size(); i++) all_result2.append(second_result.get(i));
        }else {
            if(endPos > second_result.size()) endPos = second_result.size();
            for(int i = startPos; i < endPos; i++) all_result2.append(second_result.get(i));
        }
        return all_result2.toString();
    }
    public void setSecond_result(String result) {
        this.second_result.add(result); }
    private ArrayList<String> second_result = new ArrayList<>();

    /**
     * Scans from index 0 and returns the first index whose value is at least currentPosition. It
     * returns -1 when every entry is smaller or the list is empty. For entries 1000, 2500, 4000:
     * 2000 gives 1, 1000 gives 0, and 5000 gives -1.
     */
    public int getTimetable(int currentPosition){
        for(int position = 0; position< timetable.size(); position++){
            if(currentPosition <= timetable.get(position)) return position;
        }
        return -1;
    }
    public void showTimetable(){
        for (int i = 0; i< timetable.size(); i++) {
            Log.i("TAG", "------------------showTimetable: " + i + " " + timetable.get(i));
        }
    }
    /**
     * Returns the last appended value, or 0 when nothing has been added yet.
     */
    public int previousTimetable(){
        if (timetable.size()>0) return timetable.get(timetable.size()-1);
        else return 0;
    }
    public void setTimetable(int position){
        this.timetable.add(position);
    }
    private ArrayList<Integer> timetable = new ArrayList<>();

    private List<String> pcm_files = new ArrayList<String>();
    public List<String> getPcm_files() { return pcm_files; }
    public void setPcm_files(List<String> pcm_files) { this.pcm_files = pcm_files; }
    /**
     * Counts timetable entries, not result segments.
     */
    public int getSize(){return timetable.size(); }
    public void getFinalResultList(int pos) { }
    public void setFinalResultList(String result) {
        // The list is created on the first add, so the public field reads null until then.
        if(finalResultList==null){
            finalResultList =new ArrayList<String>();
        }
        finalResultList.add(result);
    }
    public List<String> finalResultList;
    @Getter
    @Setter
    private String lang_key;
    @Getter
    @Setter
    private String lang_value;
    @Getter
    @Setter
    private String tgt_lang_value;
    @Getter
    @Setter
    private String urls;
    @Getter
    @Setter
    private int real_time;

    /**
     * An out-of-range index logs a warning and yields an empty string instead of throwing.
     */
    public String getFirstResultById(int idx) {
        if (idx < 0 || idx >= first_result.size()) {
            Log.w("VoicesEntity", "getFirstResultById: index越界 -> " + idx);
            return "";
        }
        return first_result.get(idx);
    }
    /**
     * An out-of-range index only logs and leaves the list unchanged; this never appends.
     */
    public void replaceFirstResultById(int idx,String result) {
        if (idx < 0 || idx >= first_result.size()) {
            Log.w("VoicesEntity", "replaceFirstResultById: index越界 -> " + idx);
        } else
            first_result.set(idx,result);
    }
}
